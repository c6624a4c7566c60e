// Stand-in for Forge (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraftforge.event.entity.player;


public class PlayerContainerEvent extends PlayerEvent {
    protected PlayerContainerEvent() {
    }

    public static class Close extends PlayerContainerEvent {
        protected Close() {
        }
    }

    public static class Open extends PlayerContainerEvent {
        protected Open() {
        }
    }
}
