/*
 * Carries one float step height from server to client and hands it to StepHeightSyncClient on the
 * client's main thread; encode and decode must keep the same single-float layout.
 */
package net.eltario.familiarsreimaginedapi.network.server.ability.function;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.network.server.ability.function.client.StepHeightSyncClient;

/**
 * Sets the local player's step height; 0.6 is the default.
 */
public class StepHeightSyncPacket {
    private final float stepHeight;

    public StepHeightSyncPacket(float stepHeight) {
        this.stepHeight = stepHeight;
    }

    public static void encode(StepHeightSyncPacket packet, FriendlyByteBuf buf) {
        // No range check happens here; the client receives exactly the float written.
        buf.writeFloat(packet.stepHeight);
    }

    public static StepHeightSyncPacket decode(FriendlyByteBuf buf) {
        return new StepHeightSyncPacket(buf.readFloat());
    }

    public static void handle(StepHeightSyncPacket packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            // Only the client acts on the packet; on the server side it is marked handled and
            // ignored, and DistExecutor keeps the client call out of a dedicated server.
            if (context.get().getDirection().getReceptionSide().isClient()) {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                    StepHeightSyncClient.handleOnClient(packet.stepHeight);
                });
            }
        });
        context.get().setPacketHandled(true);
    }
}
