// Stand-in for Forge (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraftforge.client.event;

import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    protected ClientPlayerNetworkEvent() {
    }

    public static class LoggedInEvent extends ClientPlayerNetworkEvent {
        protected LoggedInEvent() {
        }

        public LocalPlayer getPlayer() {
            return null;
        }
    }

    public static class LoggedOutEvent extends ClientPlayerNetworkEvent {
        protected LoggedOutEvent() {
        }
    }
}
