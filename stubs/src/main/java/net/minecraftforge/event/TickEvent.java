// Stand-in for Forge (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraftforge.event;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

/** Fired at the start and at the end of each tick. */
public class TickEvent extends Event {
    public final TickEvent.Phase phase;

    public TickEvent(TickEvent.Phase phase) {
        this.phase = phase;
    }

    /** The client's tick. */
    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent(TickEvent.Phase phase) {
            super(phase);
        }
    }

    public enum Phase {
        /**
         * Forge declares START before END, so ordinals here are swapped.
         */
        END, START;
    }

    /** A player's tick (on the side whose player it is). */
    public static class PlayerTickEvent extends TickEvent {
        public final Player player;

        public PlayerTickEvent(TickEvent.Phase phase, Player player) {
            super(phase);
            this.player = player;
        }
    }

    /** A frame drawn on the client. */
    public static class RenderTickEvent extends TickEvent {
        public RenderTickEvent(TickEvent.Phase phase) {
            super(phase);
        }
    }
}
