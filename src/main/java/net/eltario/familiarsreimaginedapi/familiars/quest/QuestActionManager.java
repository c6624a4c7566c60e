package net.eltario.familiarsreimaginedapi.familiars.quest;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.eltario.familiarsreimaginedapi.familiars.api.QuestRegistry;
import net.eltario.familiarsreimaginedapi.familiars.util.annotation.QuestCategory;
import net.eltario.familiarsreimaginedapi.familiars.util.annotation.QuestProgress;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.network.server.sync.BatchedQuestCompletionSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.BatchedQuestProgressSyncPacket;

/**
 * Registers quests from annotated classes and keeps which quests each player has completed. The
 * quest id is the name of the annotated method.
 *
 * Completions come in three kinds, matching the save format: global (no familiar), per familiar
 * (familiar unlock and ability slot quests) and standalone (stored under a
 * "modid:standalone_quests" namespace).
 */
public class QuestActionManager {
    private static final QuestActionManager INSTANCE = new QuestActionManager();

    // Guards one-time global quest loading
    private static boolean GLOBAL_QUEST_DATA_LOADED = false;
    private static final Object QUEST_LOAD_LOCK = new Object();

    // Path of the namespaces standalone quests are stored under
    private static final String STANDALONE_PATH = "standalone_quests";

    public static QuestActionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Concurrent, because the client also puts placeholder entries in here.
     */
    public final Map<String, QuestMetadata> questMetadataMap = new ConcurrentHashMap<>();

    /**
     * Namespace per declaring class; questIdNamespaces holds the same namespace per quest id for
     * lookups by id.
     */
    private final Map<Class<?>, String> questClassNamespaces = new ConcurrentHashMap<>();
    private final Map<String, String> questIdNamespaces = new ConcurrentHashMap<>();
    // Quests used as ability slot quests, with the base of their translation keys
    private final Map<String, String> abilitySlotQuestLangKeys = new ConcurrentHashMap<>();

    // Global completions: questId -> players
    private final Map<String, Set<UUID>> familiarSlotCompletionStatus = new ConcurrentHashMap<>();
    // Per familiar completions: questId -> player -> familiar ids
    private final Map<String, Map<UUID, Set<ResourceLocation>>> abilitySlotCompletionStatus = new ConcurrentHashMap<>();
    // Standalone completions: player -> questId -> storage namespaces
    private final Map<UUID, Map<String, Set<ResourceLocation>>> standaloneQuestCompletions = new ConcurrentHashMap<>();

    /**
     * One completion flag as carried by BatchedQuestCompletionSyncPacket. A null familiarId is a
     * global completion.
     */
    public static class QuestCompletion {
        public final String questId;
        public final ResourceLocation familiarId;
        public final boolean isCompleted;

        public QuestCompletion(String questId, ResourceLocation familiarId, boolean isCompleted) {
            this.questId = questId;
            this.familiarId = familiarId;
            this.isCompleted = isCompleted;
        }
    }

    private QuestActionManager() {
        // Singleton
    }

    /**
     * Register namespace mapping for quests from a specific class
     *
     * @param questClass The class declaring the quests
     * @param modId The namespace mod ID
     */
    public void registerQuestClassNamespace(Class<?> questClass, String modId) {
        // A null class or mod id is ignored without logging.
        if (questClass != null && modId != null) {
            questClassNamespaces.put(questClass, modId);
            // In batch mode the class's quests may already be registered when the namespace
            // arrives, so their ids are updated here as well.
            for (QuestMetadata metadata : questMetadataMap.values()) {
                Method method = metadata.getQuestMethod();
                // Only quests whose method this exact class declares are remapped; quests of other
                // classes keep their namespace.
                if (method != null && method.getDeclaringClass() == questClass) {
                    questIdNamespaces.put(metadata.getQuestId(), modId);
                }
            }
        }
    }

    /**
     * Every declared method carrying @QuestCategory becomes a quest named after the method;
     * @QuestProgress is optional. A later method with the same name replaces the earlier one.
     */
    public void registerQuestsFromClass(Class<?> questClass) {
        if (questClass == null) return;

        String namespace = questClassNamespaces.get(questClass);

        for (Method method : questClass.getDeclaredMethods()) {
            try {
                // Caught per method, so one failing method is logged and the class's other quests
                // still register.
                if (!method.isAnnotationPresent(QuestCategory.class)) continue;
                String questId = method.getName();
                QuestCategory category = method.getAnnotation(QuestCategory.class);
                QuestProgress progress = method.getAnnotation(QuestProgress.class);
                // The quest id is only the method name, so a same-named method in any registered
                // class replaces this entry and its namespace mapping.
                questMetadataMap.put(questId, new QuestMetadata(questId, category, progress, method));

                // Without a namespace yet, the id gets one later from registerQuestClassNamespace.
                // Until then ability slot keys fall back to the default namespace.
                if (namespace != null) {
                    questIdNamespaces.put(questId, namespace);
                }
            } catch (Exception e) {
                FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestErrorKeys.QUEST_REGISTRATION,
                        "Failed to register quest " + method.getName() + " from class: " + questClass.getName(), e);
            }
        }
    }

    /**
     * Loads global quest data once, guarded by a lock.
     * Completes global registration in the QuestRegistry if it hasn't been completed yet.
     */
    public void loadGlobalQuestMetadata() {
        // Fast path
        if (GLOBAL_QUEST_DATA_LOADED) return;

        synchronized (QUEST_LOAD_LOCK) {
            // Rechecked under the lock so a caller that waited while another thread loaded returns
            // without registering twice.
            if (GLOBAL_QUEST_DATA_LOADED) return;

            // Only perform global registration if it hasn't been completed yet
            if (!QuestRegistry.isGlobalRegistrationCompleted()) {
                // Force batch processing of any pending registrations and complete global registration
                QuestRegistry.forceBatchProcessing();
                QuestRegistry.completeGlobalRegistration();
            }

            // Set only after registration returns; if it throws, the flag stays false and the next
            // call tries again.
            GLOBAL_QUEST_DATA_LOADED = true;
        }
    }

    /**
     * Records that the quest is used as an ability slot quest, with the base of its translation
     * keys ("quest.<namespace>.<questId>").
     */
    public void registerAbilitySlotQuestLang(String questId) {
        try {
            // A null or empty id registers nothing.
            if (questId == null || questId.isEmpty()) return;
            // For example, "findBone" under namespace "mymod" gives "quest.mymod.findBone"; with
            // no namespace it gives "quest.familiarsreimaginedapi.findBone". The key is fixed here
            // and is not updated if a namespace is registered afterwards.
            String namespace = questIdNamespaces.getOrDefault(questId, "familiarsreimaginedapi");
            abilitySlotQuestLangKeys.put(questId, String.format("quest.%s.%s", namespace, questId));
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestErrorKeys.ABILITY_SLOT_LANG,
                    "Failed to register translation keys for ability slot quest: " + questId, e);
        }
    }

    /**
     * Returns null for an unknown quest.
     */
    public QuestMetadata getQuestMetadata(String questId) {
        // The backing map is a ConcurrentHashMap, which throws on a null key, hence the guard.
        if (questId == null) return null;
        return questMetadataMap.get(questId);
    }

    /**
     * Get a copy of all registered quest metadata
     */
    public Map<String, QuestMetadata> getAllQuestMetadata() {
        // Only the map is copied; the QuestMetadata objects are shared, and later registrations
        // don't appear in the copy.
        return new HashMap<>(questMetadataMap);
    }

    /**
     * The quest's target value; -1 when the quest is unknown or has no @QuestProgress.
     */
    public int getTargetProgress(String questId) {
        QuestMetadata metadata = getQuestMetadata(questId);
        return metadata != null ? metadata.getTargetInt() : -1;
    }

    /**
     * Quests not marked standalone. Together with getStandaloneQuestCount this is every entry.
     */
    public int getFamiliarQuestCount() {
        int count = 0;
        for (QuestMetadata metadata : questMetadataMap.values()) {
            QuestCategory category = metadata.getCategoryAnnotation();
            // A null category counts here, never as standalone.
            if (category == null || !category.standalone()) {
                count++;
            }
        }
        return count;
    }

    public int getStandaloneQuestCount() {
        int count = 0;
        for (QuestMetadata metadata : questMetadataMap.values()) {
            QuestCategory category = metadata.getCategoryAnnotation();
            if (category != null && category.standalone()) {
                count++;
            }
        }
        return count;
    }

    public int getTotalRegisteredQuests() {
        return questMetadataMap.size();
    }

    /**
     * A null id is never standalone. Only m_135815_() is compared with STANDALONE_PATH, so ids
     * that differ elsewhere all count as standalone.
     */
    private static boolean isStandaloneNamespace(ResourceLocation id) {
        return id != null && STANDALONE_PATH.equals(id.m_135815_());
    }

    /**
     * True for a completion under this familiar (or standalone namespace), or a global one.
     */
    public boolean isQuestCompleted(UUID playerId, ResourceLocation familiarId, String questId) {
        try {
            // Null keys would throw from the concurrent maps; a missing player or quest simply
            // reads as not completed.
            if (playerId == null || questId == null) return false;

            // Checked first, so a global completion counts for any familiar id, standalone
            // namespaces included.
            Set<UUID> globalPlayers = familiarSlotCompletionStatus.get(questId);
            if (globalPlayers != null && globalPlayers.contains(playerId)) {
                return true;
            }
            // Without a familiar id only the global completion can apply.
            if (familiarId == null) return false;

            if (isStandaloneNamespace(familiarId)) {
                Map<String, Set<ResourceLocation>> playerQuests = standaloneQuestCompletions.get(playerId);
                Set<ResourceLocation> namespaces = playerQuests != null ? playerQuests.get(questId) : null;
                // Compared on the full id, so the same quest completed under another mod's
                // standalone namespace does not count.
                return namespaces != null && namespaces.contains(familiarId);
            }

            Map<UUID, Set<ResourceLocation>> playerMap = abilitySlotCompletionStatus.get(questId);
            Set<ResourceLocation> familiars = playerMap != null ? playerMap.get(playerId) : null;
            return familiars != null && familiars.contains(familiarId);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestErrorKeys.QUEST_STATUS,
                    "Error checking completion of quest: " + questId, e);
            return false;
        }
    }

    /**
     * A null familiarId marks a global completion; a "modid:standalone_quests" id a standalone
     * one; any other id a completion for that familiar.
     */
    public void markQuestAsCompleted(UUID playerId, String questId, ResourceLocation familiarId) {
        try {
            if (playerId == null || questId == null) return;

            if (familiarId == null) {
                // Concurrent key sets keep simultaneous marks from losing entries. Marking an
                // existing completion again changes nothing.
                familiarSlotCompletionStatus.computeIfAbsent(questId, k -> ConcurrentHashMap.newKeySet()).add(playerId);
            } else if (isStandaloneNamespace(familiarId)) {
                standaloneQuestCompletions.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>())
                        .computeIfAbsent(questId, k -> ConcurrentHashMap.newKeySet())
                        .add(familiarId);
            } else {
                abilitySlotCompletionStatus.computeIfAbsent(questId, k -> new ConcurrentHashMap<>())
                        .computeIfAbsent(playerId, k -> ConcurrentHashMap.newKeySet())
                        .add(familiarId);
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestErrorKeys.QUEST_COMPLETION,
                    "Error marking quest as completed: " + questId, e);
        }
    }

    /**
     * Removes only the completion of the same kind; a global completion stays when a familiar id
     * is given.
     */
    public void unmarkQuestAsCompleted(UUID playerId, String questId, ResourceLocation familiarId) {
        try {
            if (playerId == null || questId == null) return;

            if (familiarId == null) {
                Set<UUID> players = familiarSlotCompletionStatus.get(questId);
                if (players != null) {
                    players.remove(playerId);
                    // Empty sets and maps are removed so no quest or player is left with an empty
                    // entry in the copies or in sync.
                    if (players.isEmpty()) {
                        familiarSlotCompletionStatus.remove(questId);
                    }
                }
            } else if (isStandaloneNamespace(familiarId)) {
                Map<String, Set<ResourceLocation>> playerQuests = standaloneQuestCompletions.get(playerId);
                if (playerQuests != null) {
                    Set<ResourceLocation> namespaces = playerQuests.get(questId);
                    if (namespaces != null) {
                        namespaces.remove(familiarId);
                        if (namespaces.isEmpty()) {
                            playerQuests.remove(questId);
                        }
                    }
                    // Checked even when the quest had no entry, so an empty player map left behind
                    // is also dropped.
                    if (playerQuests.isEmpty()) {
                        standaloneQuestCompletions.remove(playerId);
                    }
                }
            } else {
                Map<UUID, Set<ResourceLocation>> playerMap = abilitySlotCompletionStatus.get(questId);
                if (playerMap != null) {
                    Set<ResourceLocation> familiars = playerMap.get(playerId);
                    if (familiars != null) {
                        familiars.remove(familiarId);
                        if (familiars.isEmpty()) {
                            playerMap.remove(playerId);
                        }
                    }
                    if (playerMap.isEmpty()) {
                        abilitySlotCompletionStatus.remove(questId);
                    }
                }
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestErrorKeys.QUEST_COMPLETION,
                    "Error unmarking quest as completed: " + questId, e);
        }
    }

    /**
     * A copy of the global completions: questId -> players.
     */
    public Map<String, Set<UUID>> getFamiliarSlotCompletionStatus() {
        Map<String, Set<UUID>> copy = new HashMap<>();
        try {
            // Nested sets are copied too, so callers can change the result without touching stored
            // completions. If reading fails midway, the partial copy is returned.
            familiarSlotCompletionStatus.forEach((questId, players) -> copy.put(questId, new HashSet<>(players)));
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestErrorKeys.QUEST_GETTER,
                    "Error reading global quest completions", e);
        }
        return copy;
    }

    /**
     * A copy of the per familiar completions: questId -> player -> familiar ids.
     */
    public Map<String, Map<UUID, Set<ResourceLocation>>> getAbilitySlotCompletionStatus() {
        Map<String, Map<UUID, Set<ResourceLocation>>> copy = new HashMap<>();
        try {
            abilitySlotCompletionStatus.forEach((questId, playerMap) -> {
                Map<UUID, Set<ResourceLocation>> playersCopy = new HashMap<>();
                playerMap.forEach((playerId, familiars) -> playersCopy.put(playerId, new HashSet<>(familiars)));
                copy.put(questId, playersCopy);
            });
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestErrorKeys.QUEST_GETTER,
                    "Error reading familiar quest completions", e);
        }
        return copy;
    }

    /**
     * A copy of one player's standalone completions: questId -> storage namespaces.
     */
    public Map<String, Set<ResourceLocation>> getStandaloneQuestCompletions(UUID playerId) {
        Map<String, Set<ResourceLocation>> copy = new HashMap<>();
        try {
            // A null player yields an empty map rather than a null-key lookup on the concurrent
            // map.
            Map<String, Set<ResourceLocation>> playerQuests = playerId != null ? standaloneQuestCompletions.get(playerId) : null;
            if (playerQuests != null) {
                playerQuests.forEach((questId, namespaces) -> copy.put(questId, new HashSet<>(namespaces)));
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestErrorKeys.QUEST_GETTER,
                    "Error reading standalone quest completions for player: " + playerId, e);
        }
        return copy;
    }

    /**
     * Removes the player from all three kinds of completion.
     */
    public void clearPlayerData(UUID playerId) {
        try {
            if (playerId == null) return;
            familiarSlotCompletionStatus.values().forEach(players -> players.remove(playerId));
            // Drops quests that had only this player, keeping the no-empty-entries rule of
            // unmarkQuestAsCompleted.
            familiarSlotCompletionStatus.values().removeIf(Set::isEmpty);
            // Removes the player's whole familiar set for each quest at once.
            abilitySlotCompletionStatus.values().forEach(playerMap -> playerMap.remove(playerId));
            abilitySlotCompletionStatus.values().removeIf(Map::isEmpty);
            // Standalone data is keyed by player, so one removal clears all of it.
            standaloneQuestCompletions.remove(playerId);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestErrorKeys.QUEST_CLEANUP,
                    "Error clearing quest data for player: " + playerId, e);
        }
    }

    private List<QuestCompletion> getCompletionsForPlayer(UUID playerId) {
        List<QuestCompletion> completions = new ArrayList<>();
        // Every entry built here has isCompleted true; nothing in this list encodes a removal.
        familiarSlotCompletionStatus.forEach((questId, players) -> {
            if (players.contains(playerId)) {
                completions.add(new QuestCompletion(questId, null, true));
            }
        });
        abilitySlotCompletionStatus.forEach((questId, playerMap) -> {
            Set<ResourceLocation> familiars = playerMap.get(playerId);
            if (familiars != null) {
                familiars.forEach(familiarId -> completions.add(new QuestCompletion(questId, familiarId, true)));
            }
        });
        // Standalone entries carry their storage namespace in the familiarId slot.
        // markQuestAsCompleted routes such ids back to the standalone map, so all three kinds fit
        // one packet type.
        getStandaloneQuestCompletions(playerId).forEach((questId, namespaces) ->
                namespaces.forEach(namespace -> completions.add(new QuestCompletion(questId, namespace, true))));
        return completions;
    }

    /**
     * Sends the player all their quest progress and completions, each kind in one batched packet.
     * A kind with nothing stored sends nothing.
     */
    public static void syncPlayerQuestProgress(ServerPlayer player) {
        if (player == null) return;
        // One try covers both sends, so a failure while building or sending progress also skips
        // the completion packet.
        try {
            UUID playerId = player.m_142081_();

            List<QuestProgressTracker.QuestProgressUpdate> progressUpdates = new ArrayList<>();
            // Flattens familiarId -> questId -> progress into one update per pair.
            QuestProgressTracker.getQuestProgressForPlayerSave(playerId).forEach((familiarId, quests) ->
                    quests.forEach((questId, progress) ->
                            progressUpdates.add(new QuestProgressTracker.QuestProgressUpdate(familiarId, questId, progress))));
            if (!progressUpdates.isEmpty()) {
                ModNetworking.INSTANCE.sendTo(
                    new BatchedQuestProgressSyncPacket(playerId, progressUpdates),
                    player.f_8906_.m_6198_(),
                    NetworkDirection.PLAY_TO_CLIENT
                );
            }

            // The method is static, so the completion maps are read through INSTANCE.
            List<QuestCompletion> completions = INSTANCE.getCompletionsForPlayer(playerId);
            if (!completions.isEmpty()) {
                ModNetworking.INSTANCE.sendTo(
                    new BatchedQuestCompletionSyncPacket(playerId, completions),
                    player.f_8906_.m_6198_(),
                    NetworkDirection.PLAY_TO_CLIENT
                );
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestErrorKeys.QUEST_STATUS,
                    "Error syncing quest progress to player: " + player.m_7755_().getString(), e);
        }
    }
}
