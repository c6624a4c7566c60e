/*
 * Keeps quest progress in memory as nested maps, held in one static ConcurrentHashMap that every
 * caller shares. updateProgress writes a raw value and getCurrentProgressForFamiliar reads it,
 * returning 0 for anything absent. The clear methods drop one quest, one player or everything.
 * updateQuestProgress is the single instance method and only forwards a player's reported progress
 * to QuestConstructors.manualProgressTracker. Every method catches its own exceptions and logs
 * them instead of throwing, and getQuestProgressForPlayerSave hands out detached HashMap copies
 * for saving.
 */
package net.eltario.familiarsreimaginedapi.familiars.quest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.eltario.familiarsreimaginedapi.familiars.constructors.QuestConstructors;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;

/**
 * Progress store for quests: player -> familiar id (or standalone storage namespace) -> quest id
 * -> progress. The same static store is used on the server and, fed by the sync packets, on the
 * client. Storing never syncs; callers that need the client updated send the packets themselves.
 */
public class QuestProgressTracker {
    /**
     * The only instance; the other public methods are static, so it is needed only to reach
     * updateQuestProgress.
     */
    private static final QuestProgressTracker INSTANCE = new QuestProgressTracker();

    /**
     * The inner levels are ConcurrentHashMaps too, created on demand by updateProgress.
     * clearProgressForQuest removes a familiar map once it is empty, but a player's entry stays
     * until clearAllProgressForPlayer or clearAllProgress.
     */
    private static final Map<UUID, Map<ResourceLocation, Map<String, Integer>>> playerProgress = new ConcurrentHashMap<>();

    private QuestProgressTracker() {
        // Singleton
    }

    public static QuestProgressTracker getInstance() {
        return INSTANCE;
    }

    /**
     * One progress value for one familiar (or standalone namespace), as carried by
     * BatchedQuestProgressSyncPacket.
     */
    public static class QuestProgressUpdate {
        public final ResourceLocation familiarId;
        public final String questId;
        public final int progress;

        public QuestProgressUpdate(ResourceLocation familiarId, String questId, int progress) {
            this.familiarId = familiarId;
            this.questId = questId;
            this.progress = progress;
        }
    }

    /**
     * Stores the value as given, replacing the old one.
     */
    public static void updateProgress(UUID playerId, ResourceLocation familiarId, String questId, int progress) {
        try {
            // A null at any level returns silently; ConcurrentHashMap rejects null keys, so
            // without this check such calls would land in the catch block instead.
            if (playerId == null || familiarId == null || questId == null) return;
            // computeIfAbsent creates a missing player or familiar map atomically, so two first
            // writes for the same player share one map. Zero and negative values are stored as
            // given; nothing is clamped.
            playerProgress.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>())
                    .computeIfAbsent(familiarId, k -> new ConcurrentHashMap<>())
                    .put(questId, progress);
        } catch (Exception e) {
            // The exception is logged under a fixed key and swallowed, so callers never see a
            // failure from a store.
            FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestProgressTrackerErrorKeys.UPDATE_PROGRESS_FAILED,
                    "Error updating progress of quest " + questId + " for " + familiarId, e);
        }
    }

    /**
     * Sets the progress a player reports for a quest on every familiar (or the standalone
     * namespace) the quest counts for, and syncs it to the player.
     */
    public void updateQuestProgress(ServerPlayer player, String questId, int progress) {
        try {
            if (player == null || questId == null) return;
            // All distribution work happens in QuestConstructors.manualProgressTracker; this
            // method only rejects a null player or quest id and turns any exception into a log
            // entry.
            QuestConstructors.manualProgressTracker(player, questId, progress);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestProgressTrackerErrorKeys.UPDATE_QUEST_PROGRESS_FAILED,
                    "Error updating quest progress of " + questId, e);
        }
    }

    /**
     * Returns 0 when nothing is stored.
     */
    public static int getCurrentProgressForFamiliar(UUID playerId, ResourceLocation familiarId, String questId) {
        try {
            if (playerId == null || familiarId == null || questId == null) return 0;
            Map<ResourceLocation, Map<String, Integer>> familiars = playerProgress.get(playerId);
            if (familiars == null) return 0;
            Map<String, Integer> quests = familiars.get(familiarId);
            if (quests == null) return 0;
            // A stored 0 and a missing entry read the same, so callers cannot tell an untouched
            // quest from one reset to zero.
            return quests.getOrDefault(questId, 0);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestProgressTrackerErrorKeys.GET_CURRENT_PROGRESS_FAILED,
                    "Error reading progress of quest " + questId + " for " + familiarId, e);
            // A failed read reports 0, the same as no progress.
            return 0;
        }
    }

    public static void clearProgressForQuest(UUID playerId, ResourceLocation familiarId, String questId) {
        try {
            if (playerId == null || familiarId == null || questId == null) return;
            Map<ResourceLocation, Map<String, Integer>> familiars = playerProgress.get(playerId);
            if (familiars == null) return;
            Map<String, Integer> quests = familiars.get(familiarId);
            if (quests == null) return;
            // Removing the last quest also removes the familiar's map, so empty familiar maps do
            // not pile up. The player's map is left in place even when it becomes empty.
            quests.remove(questId);
            if (quests.isEmpty()) {
                familiars.remove(familiarId);
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestProgressTrackerErrorKeys.CLEAR_PROGRESS_FOR_QUEST_FAILED,
                    "Error clearing progress of quest " + questId + " for " + familiarId, e);
        }
    }

    /**
     * Empties the store for every player; like every method here it sends nothing to clients.
     */
    public static void clearAllProgress() {
        try {
            playerProgress.clear();
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestProgressTrackerErrorKeys.CLEAR_ALL_PROGRESS_FAILED,
                    "Error clearing all quest progress", e);
        }
    }

    /**
     * Drops the player's whole subtree in one removal, so familiars and quests need no separate
     * clearing.
     */
    public static void clearAllProgressForPlayer(UUID playerId) {
        try {
            if (playerId == null) return;
            playerProgress.remove(playerId);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestProgressTrackerErrorKeys.CLEAR_ALL_PROGRESS_FOR_PLAYER_FAILED,
                    "Error clearing quest progress for player: " + playerId, e);
        }
    }

    /**
     * A copy of the player's progress (familiar -> quest -> progress), empty when there is none.
     */
    public static Map<ResourceLocation, Map<String, Integer>> getQuestProgressForPlayerSave(UUID playerId) {
        // Built before the try, so a failure midway still returns what was copied so far rather
        // than null.
        Map<ResourceLocation, Map<String, Integer>> copy = new HashMap<>();
        try {
            if (playerId == null) return copy;
            Map<ResourceLocation, Map<String, Integer>> familiars = playerProgress.get(playerId);
            if (familiars != null) {
                familiars.forEach((familiarId, quests) -> {
                    // Empty familiar maps are skipped, and each quest map is copied into a new
                    // HashMap so later updates do not reach the snapshot. For example {fox:
                    // {collect: 3}, cat: {}} copies to {fox: {collect: 3}}.
                    if (!quests.isEmpty()) {
                        copy.put(familiarId, new HashMap<>(quests));
                    }
                });
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestProgressTrackerErrorKeys.GET_QUEST_PROGRESS_FOR_PLAYER_SAVE_FAILED,
                    "Error collecting quest progress for player: " + playerId, e);
        }
        return copy;
    }
}
