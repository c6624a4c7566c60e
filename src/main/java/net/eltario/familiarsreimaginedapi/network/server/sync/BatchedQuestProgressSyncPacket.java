/*
 * Carries a batch of quest progress values for one player and passes each one to
 * QuestProgressTracker.updateProgress on the receiving side. It follows the same path as the
 * completion batch: the constructor converts tracker updates, decode rebuilds entries through
 * createFromData, and handle replays them on the work queue. Each entry is written familiar first,
 * and there is no null flag for the familiar.
 */
package net.eltario.familiarsreimaginedapi.network.server.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestProgressTracker;

public class BatchedQuestProgressSyncPacket {
    public final UUID playerId;
    public final List<QuestProgressData> progressUpdates;
    
    public static class QuestProgressData {
        public final ResourceLocation familiarId;
        public final String questId;
        public final int progress;
        
        public QuestProgressData(ResourceLocation familiarId, String questId, int progress) {
            this.familiarId = familiarId;
            this.questId = questId;
            this.progress = progress;
        }
        
        /**
         * Copies familiarId, questId and progress from a tracker-side update record.
         */
        public QuestProgressData(QuestProgressTracker.QuestProgressUpdate update) {
            this.familiarId = update.familiarId;
            this.questId = update.questId;
            this.progress = update.progress;
        }
    }

    /**
     * Entries keep the input order; an empty list encodes as a count of 0 and makes handle update
     * nothing.
     */
    public BatchedQuestProgressSyncPacket(UUID playerId, List<QuestProgressTracker.QuestProgressUpdate> updates) {
        this.playerId = playerId;
        this.progressUpdates = new ArrayList<>(updates.size());
        for (QuestProgressTracker.QuestProgressUpdate update : updates) {
            this.progressUpdates.add(new QuestProgressData(update));
        }
    }
    
    /**
     * Lets decode, which holds QuestProgressData rather than tracker updates, build a packet from
     * an empty list and then fill it in decoded order.
     */
    private static BatchedQuestProgressSyncPacket createFromData(UUID playerId, List<QuestProgressData> progressUpdates) {
        BatchedQuestProgressSyncPacket packet = new BatchedQuestProgressSyncPacket(playerId, new ArrayList<>());
        packet.progressUpdates.clear();
        packet.progressUpdates.addAll(progressUpdates);
        return packet;
    }

    /**
     * Writes the player id and an int count, then for each entry the familiarId, the quest id and
     * the progress int. For example, one entry with progress 5 ends with the int 5. Failures are
     * rethrown wrapped in a RuntimeException.
     */
    public static void encode(BatchedQuestProgressSyncPacket packet, FriendlyByteBuf buf) {
        try {
            buf.m_130077_(packet.playerId);
            
            buf.writeInt(packet.progressUpdates.size());
            
            for (QuestProgressData update : packet.progressUpdates) {
                // Unlike the completion batch, no presence flag is written, so decode reads a
                // familiarId for every entry.
                buf.m_130085_(update.familiarId);
                buf.m_130070_(update.questId);
                buf.writeInt(update.progress);
            }
        } catch (Exception e) {
            throw new RuntimeException("Error encoding BatchedQuestProgressSyncPacket", e);
        }
    }

    public static BatchedQuestProgressSyncPacket decode(FriendlyByteBuf buf) {
        try {
            UUID playerId = buf.m_130259_();
            
            // Each pass of the loop must read familiarId, questId and progress in the order encode
            // wrote them.
            int size = buf.readInt();
            List<QuestProgressData> progressUpdates = new ArrayList<>(size);
            
            for (int i = 0; i < size; i++) {
                ResourceLocation familiarId = buf.m_130281_();
                String questId = buf.m_130277_();
                int progress = buf.readInt();
                
                progressUpdates.add(new QuestProgressData(familiarId, questId, progress));
            }
            
            return createFromData(playerId, progressUpdates);
        } catch (Exception e) {
            throw new RuntimeException("Error decoding BatchedQuestProgressSyncPacket", e);
        }
    }

    /**
     * Updates are applied one at a time in list order after the packet is already marked handled.
     * A thrown exception is only printed, so the entries after the failing one are skipped.
     */
    public static void handle(BatchedQuestProgressSyncPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            try {
                for (QuestProgressData update : packet.progressUpdates) {
                    QuestProgressTracker.updateProgress(packet.playerId, update.familiarId, update.questId, update.progress);
                }
                
                System.out.println(String.format("[BatchedQuestProgressSyncPacket] Updated %d quest progress entries for player %s", 
                    packet.progressUpdates.size(), packet.playerId));
            } catch (Exception e) {
                System.err.println("[BatchedQuestProgressSyncPacket] Error handling batched quest progress: " + e.getMessage());
                e.printStackTrace();
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
