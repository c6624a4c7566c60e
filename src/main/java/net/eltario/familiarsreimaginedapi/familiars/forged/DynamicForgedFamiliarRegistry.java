/*
 * Tracks which living entities are forged-familiar summons, keyed by entity UUID, with each
 * summon's owner, familiar id and creation time. registerSummon records an entity in a shared
 * static map, tags the entity's persistent data with the familiar id and, on the server,
 * broadcasts a sync packet to all clients. The lookup, count and removal methods all read or prune
 * that same map. Entries leave only through the removal methods or clearAll, so an entity that is
 * gone stays counted until one of them runs.
 */
package net.eltario.familiarsreimaginedapi.familiars.forged;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.util.thread.EffectiveSide;

import org.jetbrains.annotations.Nullable;

public class DynamicForgedFamiliarRegistry {
    /**
     * Static and concurrent, so every caller shares one map and reads can overlap other threads'
     * writes; the map lives only in memory.
     */
    private static final Map<UUID, SummonData> SUMMONS_BY_ENTITY_UUID = new ConcurrentHashMap<>();

    public static class SummonData {
        private final UUID ownerUUID;
        private final ResourceLocation familiarId;
        private final long spawnTime;

        public SummonData(UUID ownerUUID, ResourceLocation familiarId) {
            this.ownerUUID = ownerUUID;
            this.familiarId = familiarId;
            // Wall-clock milliseconds taken at construction; getAgeMs subtracts this from the
            // current clock, so 1500 ms later it returns 1500.
            this.spawnTime = System.currentTimeMillis();
        }

        public UUID getOwnerUUID() {
            return ownerUUID;
        }

        public ResourceLocation getFamiliarId() {
            return familiarId;
        }

        public long getSpawnTime() {
            return spawnTime;
        }

        public long getAgeMs() {
            return System.currentTimeMillis() - spawnTime;
        }
    }

    public static void registerSummon(LivingEntity entity, UUID ownerUUID, ResourceLocation familiarId) {
        // A second registration for the same entity replaces the earlier entry, resetting its
        // owner, id and spawn time.
        SUMMONS_BY_ENTITY_UUID.put(entity.m_142081_(), new SummonData(ownerUUID, familiarId));

        // canHandle in ForgedFamiliarInventoryHandler reads this key back, so the id stays on the
        // entity even after the map is cleared.
        entity.getPersistentData().m_128359_("ForgedFamiliarId", familiarId.toString());

        // The packet is sent only when both checks pass, so a call made on the client still fills
        // the local map but sends nothing.
        if (!entity.f_19853_.f_46443_ && EffectiveSide.get() == LogicalSide.SERVER) {
            net.eltario.familiarsreimaginedapi.network.server.forged.SyncForgedSummonPacket packet =
                new net.eltario.familiarsreimaginedapi.network.server.forged.SyncForgedSummonPacket(
                    entity.m_142049_(),
                    ownerUUID,
                    familiarId
                );
            net.eltario.familiarsreimaginedapi.network.ModNetworking.INSTANCE.send(
                net.minecraftforge.network.PacketDistributor.ALL.noArg(),
                packet
            );
        }
    }

    public static @Nullable SummonData getSummonData(LivingEntity entity) {
        return SUMMONS_BY_ENTITY_UUID.get(entity.m_142081_());
    }

    public static boolean isSummon(LivingEntity entity) {
        return SUMMONS_BY_ENTITY_UUID.containsKey(entity.m_142081_());
    }

    public static void unregisterSummon(LivingEntity entity) {
        SUMMONS_BY_ENTITY_UUID.remove(entity.m_142081_());
    }

    public static void removeAllSummonsForOwner(UUID ownerUUID) {
        SUMMONS_BY_ENTITY_UUID.entrySet().removeIf(entry ->
            entry.getValue().getOwnerUUID().equals(ownerUUID));
    }

    public static void clearAll() {
        SUMMONS_BY_ENTITY_UUID.clear();
    }

    public static int getSummonCount(UUID ownerUUID) {
        return (int) SUMMONS_BY_ENTITY_UUID.values().stream()
            .filter(data -> data.getOwnerUUID().equals(ownerUUID))
            .count();
    }

    public static void removeAllSummonsForFamiliar(ResourceLocation familiarId) {
        SUMMONS_BY_ENTITY_UUID.entrySet().removeIf(entry ->
            entry.getValue().getFamiliarId().equals(familiarId));
    }

    /**
     * Unlike the overload above, each matching entity that the given level returns also has
     * m_146870_ called on it.
     */
    public static void removeAllSummonsForFamiliar(net.minecraft.server.level.ServerLevel level, ResourceLocation familiarId) {
        SUMMONS_BY_ENTITY_UUID.entrySet().removeIf(entry -> {
            SummonData data = entry.getValue();
            if (data.getFamiliarId().equals(familiarId)) {
                net.minecraft.world.entity.Entity entity = level.m_8791_(entry.getKey());
                if (entity != null) {
                    entity.m_146870_();
                }
                // The entry is removed even when the given level returns no entity for that UUID.
                return true;
            }
            return false;
        });
    }
}
