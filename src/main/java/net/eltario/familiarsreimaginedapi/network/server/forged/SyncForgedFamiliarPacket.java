/*
 * Carries one forged familiar's metadata from the server to a client as a single NBT compound,
 * which toNBT builds on send and fromNBT rebuilds on receipt. On arrival the metadata is
 * registered in both ForgedFamiliarRegistry and FamiliarRegistryAPI. Then, only when the packet
 * arrives on the client side, every loaded living entity summoned as that familiar has its size
 * recalculated. The client step reads the world through Minecraft, so it is kept in a separate
 * method that is reached only through DistExecutor.
 */
package net.eltario.familiarsreimaginedapi.network.server.forged;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.forged.DynamicForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;

public class SyncForgedFamiliarPacket {
    private final ForgedFamiliarMetadata metadata;
    
    public SyncForgedFamiliarPacket(ForgedFamiliarMetadata metadata) {
        this.metadata = metadata;
    }

    public void encode(FriendlyByteBuf buf) {
        CompoundTag tag = metadata.toNBT();
        buf.m_130079_(tag);
    }

    public static SyncForgedFamiliarPacket decode(FriendlyByteBuf buf) {
        CompoundTag tag = buf.m_130260_();
        ForgedFamiliarMetadata metadata = ForgedFamiliarMetadata.fromNBT(tag);
        return new SyncForgedFamiliarPacket(metadata);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Registration and refresh are queued onto the main game thread instead of running on the
        // network thread, while setPacketHandled is called right away outside the queued work.
        ctx.get().enqueueWork(() -> {
            // Register the forged familiar with the API
            ForgedFamiliarRegistry.registerForgedFamiliar(metadata, null);
            // Both registries receive the same metadata; the forged registry is updated first,
            // with null as its second argument.
            FamiliarRegistryAPI.registerForgedFamiliar(metadata);
            
            // Refresh dimensions of the loaded instances on the client
            if (ctx.get().getDirection().getReceptionSide().isClient()) {
                // The nested supplier means the client-only method reference is only evaluated
                // when running on the client dist.
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> refreshClientDimensions(metadata));
            }
        });
        ctx.get().setPacketHandled(true);
    }
    
    private static void refreshClientDimensions(ForgedFamiliarMetadata metadata) {
        Minecraft mc = Minecraft.m_91087_();
        // With no client level loaded there are no entities to walk, so the method does nothing.
        if (mc.f_91073_ != null) {
            int refreshCount = 0;
            // Refresh all instances of this familiar that are currently rendered
            for (Entity entity : mc.f_91073_.m_104735_()) {
                if (entity instanceof LivingEntity) {
                    DynamicForgedFamiliarRegistry.SummonData data = DynamicForgedFamiliarRegistry.getSummonData((LivingEntity) entity);
                    // Only living entities whose summon data names this exact familiar id are
                    // refreshed; entities without summon data, or summoned as another familiar,
                    // keep their current size.
                    if (data != null && data.getFamiliarId().equals(metadata.getFamiliarId())) {
                        // Force this entity to refresh its dimensions
                        entity.m_6210_();
                        
                        // Force a position update to trigger bounding box recalculation
                        entity.m_6034_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
                        refreshCount++;
                    }
                }
            }
        }
    }
}
