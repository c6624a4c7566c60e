// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;
import java.util.concurrent.CompletableFuture;

public class NetworkEvent extends Event {
    protected NetworkEvent() {
    }

    public static class Context {
        protected Context() {
        }

        public CompletableFuture<Void> enqueueWork(Runnable p0) {
            return null;
        }

        public NetworkDirection getDirection() {
            return null;
        }

        public ServerPlayer getSender() {
            return null;
        }

        public void setPacketHandled(boolean p0) {
        }
    }
}
