/*
 * Sends quest metadata from server to client as a table keyed by quest id. fromServerData copies
 * each server QuestMetadata into a QuestMetadataSnapshot of plain values; encode writes the entry
 * count and then each quest id with its eight fields; decode rebuilds the map in that order;
 * handle builds a synced QuestMetadata from each snapshot and stores it in
 * ClientQuestMetadataHandler. Entries are set one at a time, so this packet does not remove quests
 * the client already holds.
 */
package net.eltario.familiarsreimaginedapi.network.server.sync;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestMetadata;
import net.eltario.familiarsreimaginedapi.familiars.quest.client.ClientQuestMetadataHandler;

/**
 * Packet for syncing quest metadata from server to client
 * Uses snapshots of QuestMetadata
 */
public class QuestMetadataSyncPacket {
    /**
     * Keyed by quest id; each snapshot also has a questId field, but encode sends only the key and
     * decode fills the snapshot's id from it.
     */
    private final Map<String, QuestMetadataSnapshot> metadataMap;

    public QuestMetadataSyncPacket(Map<String, QuestMetadataSnapshot> metadataMap) {
        this.metadataMap = metadataMap;
    }

    /**
     * Encodes the packet to be sent over the network
     */
    public static void encode(QuestMetadataSyncPacket packet, FriendlyByteBuf buf) {
        // The count goes first so decode knows how many entries follow; an empty map writes only a
        // zero.
        buf.writeInt(packet.metadataMap.size());

        for (Map.Entry<String, QuestMetadataSnapshot> entry : packet.metadataMap.entrySet()) {
            // The map key is the only quest id written; snapshot.questId is not sent separately.
            buf.m_130070_(entry.getKey()); // Write questId
            QuestMetadataSnapshot snapshot = entry.getValue();

            buf.m_130070_(snapshot.categoryValue); // category as string
            buf.writeInt(snapshot.titleColor); // color as int
            buf.writeInt(snapshot.currentInt); // currentInt
            buf.writeInt(snapshot.targetInt); // targetInt
            buf.m_130070_(snapshot.targetString); // targetString
            buf.writeBoolean(snapshot.useNoCompletion); // useNoCompletion
            buf.writeBoolean(snapshot.intxInt_String); // intxInt_String
            buf.writeBoolean(snapshot.string_IntxInt); // string_IntxInt
        }
    }
    
    /**
     * Decodes the packet from the network buffer
     */
    public static QuestMetadataSyncPacket decode(FriendlyByteBuf buf) {
        // The count drives the loop; zero yields an empty map and the packet then sets nothing on
        // the client.
        int size = buf.readInt();
        Map<String, QuestMetadataSnapshot> map = new HashMap<>();

        for (int i = 0; i < size; i++) {
            String questId = buf.m_130277_();

            // Read the fields in the exact same order as encoded
            String categoryValue = buf.m_130277_();
            int titleColor = buf.readInt();
            int currentInt = buf.readInt();
            int targetInt = buf.readInt();
            String targetString = buf.m_130277_();
            boolean useNoCompletion = buf.readBoolean();
            boolean intxInt_String = buf.readBoolean();
            boolean string_IntxInt = buf.readBoolean();

            // Keys come from the encoder's map, so each id appears once; if an id were repeated,
            // HashMap.put would keep the later entry.
            map.put(questId, new QuestMetadataSnapshot(
                questId, categoryValue, titleColor, currentInt, targetInt,
                targetString, useNoCompletion, intxInt_String, string_IntxInt
            ));
        }
        
        return new QuestMetadataSyncPacket(map);
    }
    
    /**
     * Handles the packet on the client side
     */
    public static void handle(QuestMetadataSyncPacket packet, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        
        // There is no direction check here; every received packet feeds
        // ClientQuestMetadataHandler.
        ctx.enqueueWork(() -> {
            packet.metadataMap.forEach((questId, snapshot) -> {
                // Create new metadata from snapshot
                QuestMetadata newMetadata = QuestMetadata.createSyncedInstance(
                    questId, 
                    snapshot.categoryValue,
                    snapshot.titleColor,
                    snapshot.currentInt,
                    snapshot.targetInt,
                    snapshot.targetString,
                    snapshot.useNoCompletion,
                    snapshot.intxInt_String,
                    snapshot.string_IntxInt
                );
                
                // Update client metadata handler
                ClientQuestMetadataHandler.setQuestMetadata(questId, newMetadata);
            });
        });
        // Marked handled at once, before the queued updates run.
        ctx.setPacketHandled(true);
    }
    
    /**
     * Creates a packet from server-side quest metadata data
     * @param serverData Map of questId to QuestMetadata from server
     * @return A packet ready to send
     */
    public static QuestMetadataSyncPacket fromServerData(Map<String, QuestMetadata> serverData) {
        // A new map is built, so the packet does not hold the server's own map; values are read
        // from each QuestMetadata now, so server changes after this call do not reach an already
        // built packet.
        Map<String, QuestMetadataSnapshot> snapshotMap = new HashMap<>();
        
        serverData.forEach((questId, metadata) -> {
            QuestMetadataSnapshot snapshot = new QuestMetadataSnapshot(
                questId,
                metadata.getCategoryValue(),
                metadata.getColor(),
                metadata.getCurrentInt(),
                metadata.getTargetInt(),
                metadata.getTargetString(),
                metadata.getUseNoCompletion(),
                metadata.isIntxInt_String(),
                metadata.isString_IntxInt()
            );
            // One snapshot per server entry, under the same quest id.
            snapshotMap.put(questId, snapshot);
        });
        
        return new QuestMetadataSyncPacket(snapshotMap);
    }
    
    /**
     * Snapshot representation of quest metadata that can be safely sent over network
     */
    public static class QuestMetadataSnapshot {
        public final String questId;
        public final String categoryValue;
        /**
         * Holds what getColor returns on the server, and is passed back as the color argument on
         * the client.
         */
        public final int titleColor;
        /**
         * The quest's current progress value; QuestProgressSyncPacket swaps in a new number here
         * on the client when progress changes.
         */
        public final int currentInt;
        public final int targetInt;
        public final String targetString;
        /**
         * The three flags are copied as-is from getUseNoCompletion, isIntxInt_String and
         * isString_IntxInt and sent as booleans.
         */
        public final boolean useNoCompletion;
        public final boolean intxInt_String;
        public final boolean string_IntxInt;
        
        /**
         * Stores the values without checks; any string passed here is written as-is by encode.
         */
        public QuestMetadataSnapshot(String questId, String categoryValue, int titleColor, 
                                     int currentInt, int targetInt, String targetString, 
                                     boolean useNoCompletion, boolean intxInt_String, boolean string_IntxInt) {
            this.questId = questId;
            this.categoryValue = categoryValue;
            this.titleColor = titleColor;
            this.currentInt = currentInt;
            this.targetInt = targetInt;
            this.targetString = targetString;
            this.useNoCompletion = useNoCompletion;
            this.intxInt_String = intxInt_String;
            this.string_IntxInt = string_IntxInt;
        }
    }
}
