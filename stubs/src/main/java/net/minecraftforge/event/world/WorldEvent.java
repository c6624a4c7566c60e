// Stand-in for Forge (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraftforge.event.world;

import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;

/** Something happened to a level. */
public class WorldEvent extends Event {
    private final Level world;

    public WorldEvent(Level world) {
        this.world = world;
    }

    public Level getWorld() {
        return world;
    }

    /** The level was loaded. */
    public static class Load extends WorldEvent {
        public Load(Level world) {
            super(world);
        }
    }

    /** The level is being unloaded. */
    public static class Unload extends WorldEvent {
        public Unload(Level world) {
            super(world);
        }
    }
}
