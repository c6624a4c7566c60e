// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.world.level.storage;


public class LevelResource {
    protected LevelResource() {
    }

    public static LevelResource f_78176_;

    public static LevelResource f_78182_;
}
