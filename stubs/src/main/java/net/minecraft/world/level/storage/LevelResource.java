// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.world.level.storage;


/** A place in a world folder, by its path relative to the folder. */
public class LevelResource {
    /** The players' data folder. */
    public static final LevelResource f_78176_ = new LevelResource("playerdata");

    /** The world folder itself. */
    public static final LevelResource f_78182_ = new LevelResource(".");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    /** Host-side: the path relative to the world folder. */
    public String getId() {
        return id;
    }
}
