/*
 * Client-side handlers for two forged-familiar sync packets. A summon sync attaches owner and
 * familiar id to a living entity already present in the current level, or hands them to
 * DynamicForgedFamiliarClientSync.queue when no such entity is found. A metadata update registers
 * the new metadata and then refreshes every loaded living entity that is summoned as that
 * familiar.
 */
package net.eltario.familiarsreimaginedapi.network.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.eltario.familiarsreimaginedapi.familiars.forged.DynamicForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.forged.client.DynamicForgedFamiliarClientSync;
import net.eltario.familiarsreimaginedapi.network.server.forged.SyncForgedMetadataUpdatePacket;
import net.eltario.familiarsreimaginedapi.network.server.forged.SyncForgedSummonPacket;

public class ClientForgedPacketHandlers {
    
    /**
     * Returns without doing anything when no level is loaded, so the packet is dropped rather than
     * queued.
     */
    public static void handleSyncForgedSummon(SyncForgedSummonPacket msg) {
        Minecraft mc = Minecraft.m_91087_();
        Level level = mc.f_91073_;
        
        if (level == null) {
            return;
        }
        
        int entityId = msg.getEntityId();
        Entity entity = level.m_6815_(entityId);
        
        // The queue branch, keyed by the raw entity id, is taken both when the id is unknown and
        // when the entity exists but is not a LivingEntity.
        if (entity instanceof LivingEntity living) {
            DynamicForgedFamiliarRegistry.registerSummon(
                living,
                msg.getOwnerUUID(),
                msg.getFamiliarId()
            );
            
            // After registration the entity goes through m_6210_ and then m_6034_ with values read
            // back from the entity itself, so nothing new is passed in.
            living.m_6210_();
            living.m_6034_(living.m_20185_(), living.m_20186_(), living.m_20189_());
        } else {
            DynamicForgedFamiliarClientSync.queue(entityId, msg.getOwnerUUID(), msg.getFamiliarId());
        }
    }
    
    public static void handleSyncForgedMetadataUpdate(SyncForgedMetadataUpdatePacket msg) {
        Minecraft mc = Minecraft.m_91087_();
        
        if (mc.f_91073_ != null) {
            ForgedFamiliarMetadata metadata = msg.getMetadata();
            
            // The metadata is registered before the entity scan, with a null second argument, so
            // entities refreshed below already see it.
            ForgedFamiliarRegistry.registerForgedFamiliar(metadata, null);
            
            for (Entity entity : mc.f_91073_.m_104735_()) {
                if (entity instanceof LivingEntity living) {
                    DynamicForgedFamiliarRegistry.SummonData data = 
                        DynamicForgedFamiliarRegistry.getSummonData(living);
                    
                    // Matches on familiar id only. Entities with no summon data are skipped.
                    if (data != null && data.getFamiliarId().equals(metadata.getFamiliarId())) {
                        living.m_6210_();
                    }
                }
            }
        }
    }
}
