package net.eltario.familiarsreimaginedapi.network.server.ability.function;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.network.server.ability.function.client.SlowFallClient;

/**
 * Tells the client to slow the local player's fall while slow fall is active and sneak is not
 * held.
 */
public class SlowFallPacket {

    /**
     * There are no fields. Both sides agree on an empty payload because encode writes nothing and
     * decode reads nothing.
     */
    public SlowFallPacket() {
    }

    public static void encode(SlowFallPacket packet, FriendlyByteBuf buf) {
        // No data to encode - this packet is just a signal
    }

    public static SlowFallPacket decode(FriendlyByteBuf buf) {
        return new SlowFallPacket();
    }

    public static void handle(SlowFallPacket packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            // If the server receives this packet it does nothing. unsafeRunWhenOn keeps
            // SlowFallClient from loading on a dedicated server.
            if (context.get().getDirection().getReceptionSide().isClient()) {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                    SlowFallClient.handleOnClient();
                });
            }
        });
        // This is set before the queued work runs, because it is called outside enqueueWork.
        context.get().setPacketHandled(true);
    }
}
