// Stand-in for Forge (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraftforge.client.event;

import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.eventbus.api.Event;

/** An event about the local player's connection to the server. */
public class ClientPlayerNetworkEvent extends Event {
    private final LocalPlayer player;

    protected ClientPlayerNetworkEvent(LocalPlayer player) {
        this.player = player;
    }

    public LocalPlayer getPlayer() {
        return player;
    }

    /** The local player has logged in. */
    public static class LoggedInEvent extends ClientPlayerNetworkEvent {
        /** Host-side: the player who logged in. */
        public LoggedInEvent(LocalPlayer player) {
            super(player);
        }
    }

    /** The local player has logged out. */
    public static class LoggedOutEvent extends ClientPlayerNetworkEvent {
        /** Host-side: the player who logged out. */
        public LoggedOutEvent(LocalPlayer player) {
            super(player);
        }
    }
}
