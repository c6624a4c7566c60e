/*
 * Tells a client that the entity with a given network id is a forged familiar summoned by a given
 * owner. It is sent as an int, a UUID and a resource location, and decode reads them back in that
 * same order. Handling runs on the main thread, and only when the packet arrives on the client
 * side, where ClientForgedPacketHandlers.handleSyncForgedSummon reads the fields through the
 * getters.
 */
package net.eltario.familiarsreimaginedapi.network.server.forged;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.network.client.ClientForgedPacketHandlers;

public class SyncForgedSummonPacket {
    private final int entityId;
    private final UUID ownerUUID;
    private final ResourceLocation familiarId;
    
    public SyncForgedSummonPacket(int entityId, UUID ownerUUID, ResourceLocation familiarId) {
        this.entityId = entityId;
        this.ownerUUID = ownerUUID;
        this.familiarId = familiarId;
    }
    
    public void encode(FriendlyByteBuf buf) {
        // Write order must stay int, UUID, resource location, matching the argument order in
        // decode.
        buf.writeInt(entityId);
        buf.m_130077_(ownerUUID);
        buf.m_130085_(familiarId);
    }
    
    public static SyncForgedSummonPacket decode(FriendlyByteBuf buf) {
        return new SyncForgedSummonPacket(
            buf.readInt(),
            buf.m_130259_(),
            buf.m_130281_()
        );
    }
    
    public static void handle(SyncForgedSummonPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            if (ctx.getDirection().getReceptionSide().isClient()) {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientForgedPacketHandlers.handleSyncForgedSummon(msg));
            }
        });
        ctx.setPacketHandled(true);
    }
    
    public int getEntityId() { return entityId; }
    public UUID getOwnerUUID() { return ownerUUID; }
    public ResourceLocation getFamiliarId() { return familiarId; }
}
