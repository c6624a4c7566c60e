/*
 * Syncs an entity id and a step height to the client, passing both to
 * EntityStepHeightSyncClient.handleOnClient. encode writes an int and then a float, which decode
 * reads back in the same order. handle queues the work to the main thread and acts only when the
 * reception side is the client.
 */
package net.eltario.familiarsreimaginedapi.network.server.ability.function;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.network.server.ability.function.client.EntityStepHeightSyncClient;

public class EntityStepHeightSyncPacket {
    private final int entityId;
    private final float stepHeight;

    public EntityStepHeightSyncPacket(int entityId, float stepHeight) {
        this.entityId = entityId;
        this.stepHeight = stepHeight;
    }

    public static void encode(EntityStepHeightSyncPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.entityId);
        buf.writeFloat(packet.stepHeight);
    }

    public static EntityStepHeightSyncPacket decode(FriendlyByteBuf buf) {
        return new EntityStepHeightSyncPacket(buf.readInt(), buf.readFloat());
    }

    public static void handle(EntityStepHeightSyncPacket packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            if (context.get().getDirection().getReceptionSide().isClient()) {
                // The logical-side check above is not enough on its own. DistExecutor keeps the
                // client-only class reference inside a nested supplier, so it is reached only on
                // the client dist.
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                    EntityStepHeightSyncClient.handleOnClient(packet.entityId, packet.stepHeight);
                });
            }
        });
        context.get().setPacketHandled(true);
    }
}
