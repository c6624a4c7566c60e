// Stand-in for Forge (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraftforge.event.world;

import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;

public class WorldEvent extends Event {
    protected WorldEvent() {
    }

    public Level getWorld() {
        return null;
    }

    public static class Load extends WorldEvent {
        protected Load() {
        }
    }

    public static class Unload extends WorldEvent {
        protected Unload() {
        }
    }
}
