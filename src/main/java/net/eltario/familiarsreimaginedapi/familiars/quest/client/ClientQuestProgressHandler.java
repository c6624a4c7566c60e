package net.eltario.familiarsreimaginedapi.familiars.quest.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.common.Mod;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;
import net.eltario.familiarsreimaginedapi.network.server.sync.BatchedQuestCompletionSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.BatchedQuestProgressSyncPacket;

/**
 * Client-side handler for quest progress data with batching support
 */
@Mod.EventBusSubscriber(Dist.CLIENT)
@OnlyIn(Dist.CLIENT)
public class ClientQuestProgressHandler {
    
    // Client-side quest progress storage
    private static final Map<String, Map<ResourceLocation, Integer>> clientProgress = new ConcurrentHashMap<>();
    
    // Client-side quest completion storage
    private static final Map<String, Set<ResourceLocation>> clientQuestCompletions = new ConcurrentHashMap<>();
    
    // Client-side global quest completions (questId only)
    private static final Set<String> clientGlobalQuestCompletions = ConcurrentHashMap.newKeySet();
    


    // ========== CLIENT-SIDE PROGRESS MANAGEMENT ==========
    
    /**
     * Sets client-side progress for a quest and familiar
     */
    public static void setProgress(ResourceLocation familiarId, String questId, int progress) {
        try {
            // Inner maps are created lazily per quest id and are concurrent so updates and reads
            // can overlap; a repeated set for the same familiar overwrites the old value.
            clientProgress.computeIfAbsent(questId, k -> new ConcurrentHashMap<>())
                          .put(familiarId, progress);
        } catch (Exception e) {
            // Failures are logged once under a fixed key and swallowed, so the caller never sees
            // an exception.
            FamiliarsModLogger.logErrorOnce("client.progress.set.failed", "Error setting client quest progress", e);
        }
    }
    
    /**
     * Gets client-side progress for a quest and familiar
     */
    public static int getProgress(ResourceLocation familiarId, String questId) {
        try {
            Map<ResourceLocation, Integer> questData = clientProgress.get(questId);
            // An unknown quest or familiar reads as 0, the same value returned on error, so "no
            // data" and "zero progress" are indistinguishable.
            if (questData == null) return 0;
            
            return questData.getOrDefault(familiarId, 0);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("client.progress.get.failed", "Error getting client quest progress", e);
            return 0;
        }
    }
    
        /**
     * Handles batched progress updates from server
     */
    public static void handleBatchedProgressUpdate(BatchedQuestProgressSyncPacket packet) {
        try {
            // Verify this update is for the local player
            Minecraft mc = Minecraft.m_91087_();
            // Updates are dropped when there is no local player yet or the packet names another
            // player, so a stray packet never overwrites this client's progress.
            if (mc.f_91074_ == null || !mc.f_91074_.m_142081_().equals(packet.playerId)) {
                FamiliarsModLogger.logWarning(String.format(
                    "[ClientQuestProgressHandler] Received progress update for wrong player: %s (expected: %s)",
                    packet.playerId, mc.f_91074_ != null ? mc.f_91074_.m_142081_() : "null"
                ));
                return;
            }
            
            // Process all progress updates in the batch
            for (BatchedQuestProgressSyncPacket.QuestProgressData update : packet.progressUpdates) {
                // Entries are applied in packet order, so if one quest and familiar appear twice
                // the last entry wins.
                setProgress(update.familiarId, update.questId, update.progress);
            }
            
            FamiliarsModLogger.logInfo(String.format(
                "[ClientQuestProgressHandler] Processed batched progress update: %d entries",
                packet.progressUpdates.size()
            ));
            
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("client.progress.batch.failed", "Error handling batched progress update", e);
        }
    }
    
    // ========== CLIENT-SIDE COMPLETION MANAGEMENT ==========
    
    /**
     * Sets client-side quest completion status
     * @param questId The quest ID
     * @param familiarId The familiar ID (null for global quests)
     * @param isCompleted Whether the quest is completed
     */
    public static void setQuestCompleted(String questId, ResourceLocation familiarId, boolean isCompleted) {
        try {
            // A null familiar id selects the global set, which is kept apart from the per-familiar
            // sets; the same quest id can be in both.
            if (familiarId == null) {
                // Global quest completion
                if (isCompleted) {
                    clientGlobalQuestCompletions.add(questId);
                } else {
                    clientGlobalQuestCompletions.remove(questId);
                }
            } else {
                // Familiar-specific quest completion
                Set<ResourceLocation> completedFamiliars = clientQuestCompletions.computeIfAbsent(questId, k -> ConcurrentHashMap.newKeySet());
                
                if (isCompleted) {
                    completedFamiliars.add(familiarId);
                } else {
                    completedFamiliars.remove(familiarId);
                    // An emptied per-familiar set is removed so its quest id stops appearing in
                    // getCompletedQuests.
                    if (completedFamiliars.isEmpty()) {
                        clientQuestCompletions.remove(questId);
                    }
                }
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("client.completion.set.failed", "Error setting client quest completion", e);
        }
    }
    
    /**
     * Checks if quest is completed (client-side)
     * @param questId The quest ID
     * @param familiarId The familiar ID (null for global quests)
     * @return True if the quest is completed
     */
    public static boolean isQuestCompleted(String questId, ResourceLocation familiarId) {
        try {
            if (familiarId == null) {
                // Global quest completion check - just check if questId is in global completions
                return clientGlobalQuestCompletions.contains(questId);
            } else {
                // Familiar-specific quest completion
                Set<ResourceLocation> completedFamiliars = clientQuestCompletions.get(questId);
                // A quest with no per-familiar entry counts as not completed.
                return completedFamiliars != null && completedFamiliars.contains(familiarId);
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("client.completion.get.failed", "Error checking client quest completion", e);
            return false;
        }
    }
    
        /**
     * Handles batched completion updates from server
     */
    public static void handleBatchedCompletionUpdate(BatchedQuestCompletionSyncPacket packet) {
        try {
            // Verify this update is for the local player
            Minecraft mc = Minecraft.m_91087_();
            // Same local player check as the progress batch; mismatched or early packets are
            // ignored.
            if (mc.f_91074_ == null || !mc.f_91074_.m_142081_().equals(packet.playerId)) {
                FamiliarsModLogger.logWarning(String.format(
                    "[ClientQuestProgressHandler] Received completion update for wrong player: %s (expected: %s)",
                    packet.playerId, mc.f_91074_ != null ? mc.f_91074_.m_142081_() : "null"
                ));
                return;
            }
            
            // Process all completion updates in the batch
            for (BatchedQuestCompletionSyncPacket.QuestCompletionData completion : packet.completions) {
                // Completion flags are applied in order, so a later false for the same quest and
                // familiar undoes an earlier true.
                setQuestCompleted(completion.questId, completion.familiarId, completion.isCompleted);
            }
            
            FamiliarsModLogger.logInfo(String.format(
                "[ClientQuestProgressHandler] Processed batched completion update: %d entries",
                packet.completions.size()
            ));
            
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("client.completion.batch.failed", "Error handling batched completion update", e);
        }
    }
    
    // ========== BULK DATA ACCESS ==========
    
    /**
     * Gets all quest progress data for a familiar (for bulk operations)
     */
    public static Map<String, Integer> getAllProgressForFamiliar(ResourceLocation familiarId) {
        try {
            Map<String, Integer> result = new HashMap<>();
            for (Map.Entry<String, Map<ResourceLocation, Integer>> questEntry : clientProgress.entrySet()) {
                String questId = questEntry.getKey();
                Map<ResourceLocation, Integer> questData = questEntry.getValue();
                Integer progress = questData.get(familiarId);
                // Zero or negative progress is left out, so the returned map only lists quests the
                // familiar has actually advanced.
                if (progress != null && progress > 0) {
                    result.put(questId, progress);
                }
            }
            return result;
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("client.progress.bulk.failed", "Error getting bulk progress data", e);
            return new HashMap<>();
        }
    }
    
    /**
     * Gets all quest completion data (for bulk operations)
     */
    public static Set<String> getCompletedQuests() {
        // Returns a fresh copy, so callers can modify it without touching the stored sets.
        try {
            Set<String> result = new HashSet<>();
            // Add global completions first
            result.addAll(clientGlobalQuestCompletions);
            // Add familiar completions
            result.addAll(clientQuestCompletions.keySet());
            return result;
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("client.completion.bulk.failed", "Error getting bulk completion data", e);
            return new HashSet<>();
        }
    }

    /**
     * Clears all client-side data
     */
    public static void clearAllProgress() {
        try {
            // The three stores are cleared one after another, not atomically, so a concurrent read
            // may see some cleared and others not.
            clientProgress.clear();
            clientQuestCompletions.clear();
            clientGlobalQuestCompletions.clear();
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("client.cleanup.all.failed", "Error clearing all quest data", e);
        }
    }
}
