// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;
import java.util.concurrent.CompletableFuture;

public class NetworkEvent extends Event {
    protected NetworkEvent() {
    }

    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        /** Host-side: made by SimpleChannel for each message it delivers. */
        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        /** The host has one thread: the work runs at once. A task that throws is reported on stderr. */
        public CompletableFuture<Void> enqueueWork(Runnable p0) {
            try {
                // The task is done before enqueueWork returns, whereas Forge runs it later on the
                // main thread.
                p0.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                e.printStackTrace();
                return CompletableFuture.failedFuture(e);
            }
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        /** The player who sent a message to the server; null on the client. */
        public ServerPlayer getSender() {
            return sender;
        }

        public void setPacketHandled(boolean p0) {
            packetHandled = p0;
        }
    }
}
