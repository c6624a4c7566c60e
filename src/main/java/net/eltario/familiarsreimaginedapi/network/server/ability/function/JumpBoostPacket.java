/*
 * Carries one float multiplier from server to client and hands it to JumpBoostClient on the
 * client's main thread; encode and decode must keep the same single-float layout.
 */
package net.eltario.familiarsreimaginedapi.network.server.ability.function;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.network.server.ability.function.client.JumpBoostClient;

/**
 * Sets the local player's jump multiplier; 1.0 resets it.
 */
public class JumpBoostPacket {
    private final float multiplier;

    public JumpBoostPacket(float multiplier) {
        this.multiplier = multiplier;
    }

    public static void encode(JumpBoostPacket packet, FriendlyByteBuf buf) {
        // The multiplier is sent as given, with no range check.
        buf.writeFloat(packet.multiplier);
    }

    public static JumpBoostPacket decode(FriendlyByteBuf buf) {
        return new JumpBoostPacket(buf.readFloat());
    }

    public static void handle(JumpBoostPacket packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            // The side check skips the packet on the server, and DistExecutor runs the inner
            // lambda only on a client distribution, so JumpBoostClient is not touched on a
            // dedicated server.
            if (context.get().getDirection().getReceptionSide().isClient()) {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                    JumpBoostClient.handleOnClient(packet.multiplier);
                });
            }
        });
        context.get().setPacketHandled(true);
    }
}
