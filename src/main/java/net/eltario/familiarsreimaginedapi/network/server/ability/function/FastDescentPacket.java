package net.eltario.familiarsreimaginedapi.network.server.ability.function;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.network.server.ability.function.client.FastDescentClient;

/**
 * Tells the client to speed up the local player's descent while slow fall is active and sneak is
 * held.
 */
public class FastDescentPacket {

    /**
     * There are no fields. encode writes nothing and decode reads nothing, so the payload is zero
     * bytes on both sides.
     */
    public FastDescentPacket() {
    }

    public static void encode(FastDescentPacket packet, FriendlyByteBuf buf) {
        // No data to encode - this packet is just a signal
    }

    public static FastDescentPacket decode(FriendlyByteBuf buf) {
        return new FastDescentPacket();
    }

    public static void handle(FastDescentPacket packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            // If the server receives this packet it does nothing. unsafeRunWhenOn keeps the
            // client-only class from loading on a dedicated server.
            if (context.get().getDirection().getReceptionSide().isClient()) {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                    FastDescentClient.handleOnClient();
                });
            }
        });
        // This is set outside enqueueWork, so the packet is marked handled right away, before the
        // queued work runs.
        context.get().setPacketHandled(true);
    }
}
