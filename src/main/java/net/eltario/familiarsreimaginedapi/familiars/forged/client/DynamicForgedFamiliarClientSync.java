/*
 * Stores pending summon registrations keyed by entity id and applies each one the first time an
 * entity with that id joins a world whose m_5776_ check passes. `queue` records an owner UUID and
 * familiar id for an id ahead of time. The high-priority join handler consumes that entry,
 * registers a living entity as a summon through DynamicForgedFamiliarRegistry.registerSummon, and
 * then calls m_6210_ on it.
 */
package net.eltario.familiarsreimaginedapi.familiars.forged.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.eltario.familiarsreimaginedapi.familiars.forged.DynamicForgedFamiliarRegistry;

@Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE, modid = "familiarsreimaginedapi")
public class DynamicForgedFamiliarClientSync {
    
    private static final class PendingRegistration {
        final UUID ownerUUID;
        final ResourceLocation familiarId;
        
        PendingRegistration(UUID ownerUUID, ResourceLocation familiarId) {
            this.ownerUUID = ownerUUID;
            this.familiarId = familiarId;
        }
    }

    /**
     * Keyed by int entity id; queueing the same id twice keeps only the later owner and familiar
     * pair.
     */
    private static final Map<Integer, PendingRegistration> PENDING = new ConcurrentHashMap<>();

    public static void queue(int entityId, UUID ownerUUID, ResourceLocation familiarId) {
        PENDING.put(entityId, new PendingRegistration(ownerUUID, familiarId));
    }

    /**
     * HIGHEST priority registers the summon before lower-priority handlers of the same join event
     * see the entity.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityJoin(EntityJoinWorldEvent event) {
        if (!event.getWorld().m_5776_()) {
            return;
        }
        Entity entity = event.getEntity();
        // Removing rather than reading consumes each entry exactly once; an entry is dropped here
        // even if the entity turns out not to be a LivingEntity.
        PendingRegistration pending = PENDING.remove(entity.m_142049_());
        if (pending == null) {
            return;
        }
        if (entity instanceof LivingEntity living) {
            DynamicForgedFamiliarRegistry.registerSummon(living, pending.ownerUUID, pending.familiarId);
            // m_6210_ runs only after registration, so it sees the entity already recorded as a
            // summon.
            living.m_6210_();
        }
    }
}
