/*
 * Turns a server map of AbilityMetadata into plain snapshots and writes them as a count followed
 * by one fixed-order record per ability. On receipt, each record is rebuilt into a synced
 * AbilityMetadata and stored in ClientAbilityMetadataHandler. fromServerData is the producer side:
 * it copies each metadata's category annotation value and scalar fields into an
 * AbilityMetadataSnapshot. encode and decode must keep the same record order, since the buffer
 * carries no field names.
 */
package net.eltario.familiarsreimaginedapi.network.server.sync;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityMetadata;
import net.eltario.familiarsreimaginedapi.familiars.ability.client.ClientAbilityMetadataHandler;

/**
 * Packet for syncing ability metadata from server to client
 */
public class AbilityMetadataSyncPacket {
    /**
     * Keyed by ability ID, and each snapshot built here carries that same ID.
     */
    private final Map<String, AbilityMetadataSnapshot> metadataMap;
    
    public AbilityMetadataSyncPacket(Map<String, AbilityMetadataSnapshot> metadataMap) {
        this.metadataMap = metadataMap;
    }
    
    public static void encode(AbilityMetadataSyncPacket packet, FriendlyByteBuf buf) {
        // The entry count goes first, as an int, so decode knows how many records follow.
        buf.writeInt(packet.metadataMap.size());
        for (Map.Entry<String, AbilityMetadataSnapshot> entry : packet.metadataMap.entrySet()) {
            // The map key, not snapshot.abilityId, goes on the wire, so decode takes the ID from
            // the key. A snapshot whose own ID differed from its key would arrive under its key.
            buf.m_130070_(entry.getKey());
            AbilityMetadataSnapshot snapshot = entry.getValue();
            buf.m_130070_(snapshot.categoryValue);
            buf.writeBoolean(snapshot.ticking);
            buf.m_130070_(snapshot.potionEffect);
            buf.writeInt(snapshot.amplifier);
            buf.writeInt(snapshot.cooldown);
            buf.m_130070_(snapshot.targetString);
            buf.writeInt(snapshot.targetInt);
            buf.writeInt(snapshot.color);
            buf.writeBoolean(snapshot.stringFirst);
        }
    }
    
    public static AbilityMetadataSyncPacket decode(FriendlyByteBuf buf) {
        // This is the count written by encode. A value of zero or less leaves the loop idle and
        // yields an empty map.
        int size = buf.readInt();
        Map<String, AbilityMetadataSnapshot> map = new HashMap<>();
        
        for (int i = 0; i < size; i++) {
            String abilityId = buf.m_130277_();
            String categoryValue = buf.m_130277_();
            boolean ticking = buf.readBoolean();
            String potionEffect = buf.m_130277_();
            int amplifier = buf.readInt();
            int cooldown = buf.readInt();
            String targetString = buf.m_130277_();
            int targetInt = buf.readInt();
            int color = buf.readInt();
            boolean stringFirst = buf.readBoolean();
            
            AbilityMetadataSnapshot snapshot = new AbilityMetadataSnapshot(
                abilityId, categoryValue, ticking, potionEffect, amplifier, 
                cooldown, targetString, targetInt, color, stringFirst
            );
            // A repeated ID would overwrite the earlier entry, keeping the last one read.
            map.put(abilityId, snapshot);
        }
        
        return new AbilityMetadataSyncPacket(map);
    }
    
    public static void handle(AbilityMetadataSyncPacket packet, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // Each entry is rebuilt with AbilityMetadata.createSyncedInstance and stored under its ID,
        // in the map's iteration order.
        ctx.enqueueWork(() -> {
            // Process on client side
            packet.metadataMap.forEach((abilityId, snapshot) -> {
                // Store synced metadata in client handler
                ClientAbilityMetadataHandler.setAbilityMetadata(
                    abilityId,
                    AbilityMetadata.createSyncedInstance(
                        abilityId,
                        snapshot.categoryValue,
                        snapshot.ticking,
                        snapshot.potionEffect,
                        snapshot.amplifier,
                        snapshot.cooldown,
                        snapshot.targetString,
                        snapshot.targetInt,
                        snapshot.color,
                        snapshot.stringFirst
                    )
                );
            });
        });
        ctx.setPacketHandled(true);
    }
    
    /**
     * Builds a packet from live AbilityMetadata. The category is reduced to its annotation's
     * value() string, which the client later passes to createSyncedInstance.
     */
    public static AbilityMetadataSyncPacket fromServerData(Map<String, AbilityMetadata> serverData) {
        Map<String, AbilityMetadataSnapshot> snapshotMap = new HashMap<>();
        serverData.forEach((abilityId, meta) -> {
            AbilityMetadataSnapshot snapshot = new AbilityMetadataSnapshot(
                abilityId,
                meta.getCategoryAnnotation().value(),
                meta.isTicking(),
                meta.getPotionEffect(),
                meta.getAmplifier(),
                meta.getCooldown(),
                meta.getTargetString(),
                meta.getTargetInt(),
                meta.getColor(),
                meta.isStringFirst()
            );
            snapshotMap.put(abilityId, snapshot);
        });
        return new AbilityMetadataSyncPacket(snapshotMap);
    }
    
    /**
     * Snapshot of ability metadata for network transmission
     */
    public static class AbilityMetadataSnapshot {
        /**
         * Not written by encode; on decode it is filled from the map key.
         */
        public final String abilityId;
        public final String categoryValue;
        public final boolean ticking;
        public final String potionEffect;
        public final int amplifier;
        public final int cooldown;
        public final String targetString;
        public final int targetInt;
        public final int color;
        public final boolean stringFirst;
        
        /**
         * A plain field copy with no checks. The argument order after the ID matches the wire
         * order.
         */
        public AbilityMetadataSnapshot(String abilityId, String categoryValue, boolean ticking,
                                     String potionEffect, int amplifier, int cooldown, String targetString,
                                     int targetInt, int color, boolean stringFirst) {
            this.abilityId = abilityId;
            this.categoryValue = categoryValue;
            this.ticking = ticking;
            this.potionEffect = potionEffect;
            this.amplifier = amplifier;
            this.cooldown = cooldown;
            this.targetString = targetString;
            this.targetInt = targetInt;
            this.color = color;
            this.stringFirst = stringFirst;
        }
    }
}
