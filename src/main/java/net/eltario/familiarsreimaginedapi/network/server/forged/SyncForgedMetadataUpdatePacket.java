/*
 * Carries a whole ForgedFamiliarMetadata as one NBT compound. encode serialises it with toNBT and
 * writes the tag; decode reads the tag back and rebuilds the object with fromNBT. Both ends
 * therefore depend on the tag layout those two methods define. On arrival the work is queued to
 * the main thread and passed to ClientForgedPacketHandlers, but only on the client.
 */
package net.eltario.familiarsreimaginedapi.network.server.forged;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.network.client.ClientForgedPacketHandlers;

/**
 * Sends a forged familiar's changed metadata to the clients, which register it again and refresh
 * the sizes of its summoned instances.
 */
public class SyncForgedMetadataUpdatePacket {
    private final ForgedFamiliarMetadata metadata;

    public SyncForgedMetadataUpdatePacket(ForgedFamiliarMetadata metadata) {
        this.metadata = metadata;
    }

    public ForgedFamiliarMetadata getMetadata() {
        return metadata;
    }

    public void encode(FriendlyByteBuf buf) {
        // metadata must not be null, because toNBT is called on it directly.
        CompoundTag tag = metadata.toNBT();
        buf.m_130079_(tag);
    }

    public static SyncForgedMetadataUpdatePacket decode(FriendlyByteBuf buf) {
        CompoundTag tag = buf.m_130260_();
        ForgedFamiliarMetadata metadata = ForgedFamiliarMetadata.fromNBT(tag);
        return new SyncForgedMetadataUpdatePacket(metadata);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            if (ctx.get().getDirection().getReceptionSide().isClient()) {
                // The handler receives the whole packet and reads the metadata through
                // getMetadata.
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientForgedPacketHandlers.handleSyncForgedMetadataUpdate(this));
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
