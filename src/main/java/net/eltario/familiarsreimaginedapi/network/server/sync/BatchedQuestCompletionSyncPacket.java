/*
 * Carries a batch of quest completion changes for one player across the network and applies them
 * to the QuestActionManager singleton on the receiving side. The constructor converts
 * QuestActionManager.QuestCompletion entries into QuestCompletionData. decode rebuilds the same
 * entries through createFromData, and handle replays them on the receiver's work queue. encode and
 * decode must keep the same field order, because the buffer holds no field names.
 */
package net.eltario.familiarsreimaginedapi.network.server.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestActionManager;

public class BatchedQuestCompletionSyncPacket {
    public final UUID playerId;
    public final List<QuestCompletionData> completions;
    
    /**
     * One entry of the batch; familiarId may be null, and the wire format carries a presence flag
     * for that case.
     */
    public static class QuestCompletionData {
        public final String questId;
        public final ResourceLocation familiarId;
        public final boolean isCompleted;
        
        public QuestCompletionData(String questId, ResourceLocation familiarId, boolean isCompleted) {
            this.questId = questId;
            this.familiarId = familiarId;
            this.isCompleted = isCompleted;
        }
        
        /**
         * Copies the three field values out of a manager-side completion record.
         */
        public QuestCompletionData(QuestActionManager.QuestCompletion completion) {
            this.questId = completion.questId;
            this.familiarId = completion.familiarId;
            this.isCompleted = completion.isCompleted;
        }
    }

    /**
     * Entries keep the input order, and an empty list gives a packet whose encoded count is 0; a
     * null list fails at completions.size().
     */
    public BatchedQuestCompletionSyncPacket(UUID playerId, List<QuestActionManager.QuestCompletion> completions) {
        this.playerId = playerId;
        this.completions = new ArrayList<>(completions.size());
        for (QuestActionManager.QuestCompletion completion : completions) {
            this.completions.add(new QuestCompletionData(completion));
        }
    }
    
    /**
     * Used by decode, which already holds QuestCompletionData rather than QuestCompletion; it
     * builds a packet from an empty list and then fills its list, keeping the decoded order.
     */
    private static BatchedQuestCompletionSyncPacket createFromData(UUID playerId, List<QuestCompletionData> completions) {
        BatchedQuestCompletionSyncPacket packet = new BatchedQuestCompletionSyncPacket(playerId, new ArrayList<>());
        packet.completions.clear();
        packet.completions.addAll(completions);
        return packet;
    }

    /**
     * Writes the player id and an int entry count, then for each entry the quest id, a boolean
     * saying whether a familiarId follows, that familiarId if present, and the completed flag. For
     * example, two entries whose second has a null familiar write one familiarId and four
     * booleans; any exception is rethrown wrapped in a RuntimeException naming this packet.
     */
    public static void encode(BatchedQuestCompletionSyncPacket packet, FriendlyByteBuf buf) {
        try {
            buf.m_130077_(packet.playerId);
            
            buf.writeInt(packet.completions.size());
            
            for (QuestCompletionData completion : packet.completions) {
                buf.m_130070_(completion.questId);
                // This flag lets a null familiarId survive the round trip; decode reads it to
                // decide whether a ResourceLocation follows.
                buf.writeBoolean(completion.familiarId != null);
                if (completion.familiarId != null) {
                    buf.m_130085_(completion.familiarId);
                }
                buf.writeBoolean(completion.isCompleted);
            }
        } catch (Exception e) {
            throw new RuntimeException("Error encoding BatchedQuestCompletionSyncPacket", e);
        }
    }

    public static BatchedQuestCompletionSyncPacket decode(FriendlyByteBuf buf) {
        try {
            UUID playerId = buf.m_130259_();
            
            // The count drives the loop, and each pass must read exactly the fields encode wrote
            // for one entry, or every later read is misaligned.
            int size = buf.readInt();
            List<QuestCompletionData> completions = new ArrayList<>(size);
            
            for (int i = 0; i < size; i++) {
                String questId = buf.m_130277_();
                ResourceLocation familiarId = null;
                if (buf.readBoolean()) {
                    familiarId = buf.m_130281_();
                }
                boolean isCompleted = buf.readBoolean();
                
                completions.add(new QuestCompletionData(questId, familiarId, isCompleted));
            }
            
            return createFromData(playerId, completions);
        } catch (Exception e) {
            throw new RuntimeException("Error decoding BatchedQuestCompletionSyncPacket", e);
        }
    }

    /**
     * The loop runs later through enqueueWork, while setPacketHandled is called at once. Entries
     * are applied in list order, so a quest listed twice ends in the state of its last entry. An
     * exception is printed and not rethrown: it stops the remaining entries, but the packet still
     * counts as handled.
     */
    public static void handle(BatchedQuestCompletionSyncPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            try {
                QuestActionManager manager = QuestActionManager.getInstance();
                
                for (QuestCompletionData completion : packet.completions) {
                    // True marks the quest completed and false unmarks it; both pass the
                    // familiarId exactly as received, null included.
                    if (completion.isCompleted) {
                        manager.markQuestAsCompleted(packet.playerId, completion.questId, completion.familiarId);
                    } else {
                        manager.unmarkQuestAsCompleted(packet.playerId, completion.questId, completion.familiarId);
                    }
                }
                
                System.out.println(String.format("[BatchedQuestCompletionSyncPacket] Updated %d quest completions for player %s", 
                    packet.completions.size(), packet.playerId));
            } catch (Exception e) {
                System.err.println("[BatchedQuestCompletionSyncPacket] Error handling batched quest completions: " + e.getMessage());
                e.printStackTrace();
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
