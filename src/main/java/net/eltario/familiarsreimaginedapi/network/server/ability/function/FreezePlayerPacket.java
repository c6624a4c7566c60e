/*
 * Carries one boolean from server to client, written and read as a single byte, and passes it to
 * FreezePlayerClient on the client's main thread.
 */
package net.eltario.familiarsreimaginedapi.network.server.ability.function;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.network.server.ability.function.client.FreezePlayerClient;

/**
 * Freezes the local player in place (true) or releases it (false).
 */
public class FreezePlayerPacket {
    private final boolean freeze;

    public FreezePlayerPacket(boolean freeze) {
        this.freeze = freeze;
    }

    public static void encode(FreezePlayerPacket packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.freeze);
    }

    public static FreezePlayerPacket decode(FriendlyByteBuf buf) {
        return new FreezePlayerPacket(buf.readBoolean());
    }

    public static void handle(FreezePlayerPacket packet, Supplier<NetworkEvent.Context> context) {
        // Handling is queued onto the main thread and runs only when the receiving side is the
        // client. A copy that arrives at the server is still marked handled but does nothing.
        context.get().enqueueWork(() -> {
            if (context.get().getDirection().getReceptionSide().isClient()) {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                    FreezePlayerClient.handleOnClient(packet.freeze);
                });
            }
        });
        context.get().setPacketHandled(true);
    }
}
