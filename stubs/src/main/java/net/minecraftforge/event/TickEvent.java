// Stand-in for Forge (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraftforge.event;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

public class TickEvent extends Event {
    protected TickEvent() {
    }

    public TickEvent.Phase phase;

    public static class ClientTickEvent extends TickEvent {
        protected ClientTickEvent() {
        }
    }

    public enum Phase {
        END, START;
    }

    public static class PlayerTickEvent extends TickEvent {
        protected PlayerTickEvent() {
        }

        public Player player;
    }

    public static class RenderTickEvent extends TickEvent {
        protected RenderTickEvent() {
        }
    }
}
