/*
 * Static helpers that route callers to the familiars API: registry and unlock lookups go to
 * FamiliarRegistryAPI and FamiliarUnlockManager, quest tracking goes to QuestConstructors,
 * QuestProgressTracker and QuestActionManager, and abilities go to AbilityActionManager. The class
 * keeps no state of its own; every result comes from those singletons and static registries, so
 * all callers see the same data. Quest checks read FamiliarUnlockManager's per-player maps
 * directly, which link a quest id to the familiars it unlocks or whose ability slots it opens.
 * Standalone quests store progress under a ResourceLocation namespace instead of a familiar id;
 * overloads that take no namespace work it out from the quest's metadata. The gating methods near
 * the end combine active-familiar, unlock and completion state to decide whether a quest or
 * ability event should run.
 */
package net.eltario.factory;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityActionManager;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityMetadata;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilitySlotIndex;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.constructors.QuestConstructors;
import net.eltario.familiarsreimaginedapi.familiars.handler.FamiliarEventHandler;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestActionManager;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestMetadata;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestProgressTracker;
import net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;

public class FamiliarDataFactory {

    public static List<ResourceLocation> getAllFamiliarIds() {
        return FamiliarRegistryAPI.getGlobalFamiliarNames();
    }

    public static int getFamiliarCount() {
        return FamiliarRegistryAPI.getAllGlobalFamiliars();
    }

    public static boolean isFamiliarRegistered(ResourceLocation id) {
        return FamiliarRegistryAPI.isFamiliarRegistered(id);
    }

    public static boolean isEntityFamiliar(EntityType<?> entityType) {
        return FamiliarRegistryAPI.isEntityFamiliar(entityType);
    }

    public static ResourceLocation getFamiliarIdFromEntityType(EntityType<?> entityType) {
        return FamiliarRegistryAPI.getGlobalFamiliarId(entityType);
    }

    public static String getFamiliarDisplayName(ResourceLocation familiarId) {
        return FamiliarRegistryAPI.getGlobalFamiliarDisplayName(familiarId);
    }

    public static FamiliarRegistryAPI.FamiliarData getFamiliarData(ResourceLocation familiarId) {
        return FamiliarRegistryAPI.getGlobalFamiliarData(familiarId);
    }

    public static FamiliarRegistryAPI.FamiliarData getPlayerFamiliarData(UUID playerId, ResourceLocation familiarId) {
        return FamiliarRegistryAPI.getFamiliarData(playerId, familiarId);
    }

    public static List<ResourceLocation> getPlayerFamiliarIds(UUID playerId) {
        return FamiliarRegistryAPI.getAllFamiliarNames(playerId);
    }

    public static ResourceLocation getPlayerFamiliarIdFromEntityType(UUID playerId, EntityType<?> entityType) {
        return FamiliarRegistryAPI.getFamiliarId(playerId, entityType);
    }

    /**
     * Returns null for a null player and never throws: any exception from FamiliarEventHandler is
     * logged once under a fixed key and becomes null, so hasActiveFamiliar reads it as "no active
     * familiar".
     */
    public static ResourceLocation getActiveFamiliarId(Player player) {
        if (player == null) return null;
        try {
            return FamiliarEventHandler.getActiveFamiliarId(player);
        } catch (Exception e) {
            // logErrorOnce is keyed by the constant string, so repeated failures after the first
            // are logged only once even across different players.
            FamiliarsModLogger.logErrorOnce("familiar.getactiveid.failed", "Error getting active familiar ID for player: " + player.m_7755_().getString(), e);
            return null;
        }
    }

    public static boolean hasActiveFamiliar(Player player) {
        return getActiveFamiliarId(player) != null;
    }

    /**
     * Unlike getActiveFamiliarId there is no null check or catch here, so a null player or an
     * exception from FamiliarEventHandler reaches the caller.
     */
    public static ResourceLocation getRequiredActiveFamiliarId(Player player) {
        return FamiliarEventHandler.getActiveFamiliarId(player);
    }

    public static boolean hasFamiliarUnlocked(UUID playerId, ResourceLocation familiarId) {
        return FamiliarUnlockManager.getInstance().isFamiliarUnlocked(playerId, familiarId);
    }

    public static void unlockFamiliar(UUID playerId, ResourceLocation familiarId) {
        FamiliarUnlockManager.getInstance().unlockFamiliar(playerId, familiarId);
    }

    public static boolean isFamiliarDisabled(ResourceLocation familiarId) {
        return FamiliarRegistryAPI.isFamiliarDisabled(familiarId);
    }

    public static void setFamiliarDisabled(ResourceLocation familiarId, boolean disable) {
        FamiliarRegistryAPI.setDisabledFamiliar(familiarId, disable);
    }

    public static Set<ResourceLocation> getDisabledFamiliars() {
        return FamiliarRegistryAPI.getGlobalDisabledFamiliarsRaw();
    }

    public static ResourceLocation getCurrentSkin(UUID playerId, ResourceLocation familiarId) {
        return FamiliarRegistryAPI.getCurrentSkin(playerId, familiarId);
    }

    public static void setSkinIndex(UUID playerId, ResourceLocation familiarId, int skinIndex) {
        FamiliarRegistryAPI.setSkinIndex(playerId, familiarId, skinIndex);
    }

    public static int getSkinIndex(UUID playerId, ResourceLocation familiarId) {
        return FamiliarRegistryAPI.getSkinIndex(playerId, familiarId);
    }

    public static Map<ResourceLocation, FamiliarRegistryAPI.FamiliarData> getGlobalRegistry() {
        return FamiliarRegistryAPI.getGlobalRegistry();
    }

    public static Map<UUID, Map<ResourceLocation, FamiliarRegistryAPI.FamiliarData>> getPlayerRegistry() {
        return FamiliarRegistryAPI.getPlayerRegistry();
    }

    /**
     * True only when this player's ability-slot quest map exists and has questId as a key; a
     * player with no map entry gives false rather than an exception.
     */
    public static boolean isAbilitySlotQuest(UUID playerId, String questId) {
        Map<String, List<ResourceLocation>> abilitySlotMap = FamiliarUnlockManager.getInstance().playerAbilitySlotQuestMap.get(playerId);
        return abilitySlotMap != null && abilitySlotMap.containsKey(questId);
    }

    /**
     * Same lookup as isAbilitySlotQuest but against the quest-to-familiar unlock map, so a quest
     * id can count as both kinds for one player.
     */
    public static boolean isFamiliarUnlockQuest(UUID playerId, String questId) {
        Map<String, List<ResourceLocation>> questMap = FamiliarUnlockManager.getInstance().playerQuestToFamiliarMap.get(playerId);
        return questMap != null && questMap.containsKey(questId);
    }

    public static boolean isFamiliarAbilitySlotQuest(UUID playerId, ResourceLocation familiarId, String questId) {
        return AbilitySlotUnlockManager.getInstance().isAbilitySlotQuestForFamiliar(playerId, familiarId, questId);
    }

    /**
     * Checks only the single requiredQuestId of the familiar's unlock requirement; a familiar
     * without a requirement yields false.
     */
    public static boolean isFamiliarUnlockQuest(UUID playerId, ResourceLocation familiarId, String questId) {
        FamiliarUnlockManager.UnlockRequirement req = FamiliarUnlockManager.getInstance().getUnlockRequirement(playerId, familiarId);
        return req != null && req.requiredQuestId.equals(questId);
    }

    /**
     * False when no familiar is active; otherwise asks whether questId opens an ability slot on
     * that active familiar for this player.
     */
    public static boolean isActiveAbilitySlotQuest(Player player, String questId) {
        UUID playerId = player.m_142081_();
        ResourceLocation activeFamiliar = FamiliarEventHandler.getActiveFamiliarId(player);
        
        return activeFamiliar != null && 
               AbilitySlotUnlockManager.getInstance().isAbilitySlotQuestForFamiliar(playerId, activeFamiliar, questId);
    }

    /**
     * Returns a new set built from the mapped list, so the caller can change it freely and a
     * familiar listed twice appears once; unknown player or quest gives an empty set, never null.
     */
    public static Set<ResourceLocation> getFamiliarsWithAbilitySlotQuest(UUID playerId, String questId) {
        Map<String, List<ResourceLocation>> abilitySlotMap = FamiliarUnlockManager.getInstance().playerAbilitySlotQuestMap.get(playerId);
        if (abilitySlotMap != null && abilitySlotMap.containsKey(questId)) {
            return new HashSet<>(abilitySlotMap.get(questId));
        }
        return new HashSet<>();
    }

    public static Set<ResourceLocation> getFamiliarsWithUnlockQuest(UUID playerId, String questId) {
        Map<String, List<ResourceLocation>> questMap = FamiliarUnlockManager.getInstance().playerQuestToFamiliarMap.get(playerId);
        if (questMap != null && questMap.containsKey(questId)) {
            return new HashSet<>(questMap.get(questId));
        }
        return new HashSet<>();
    }

    /**
     * Collects every quest tied to one familiar: its unlock quest, if set and non-empty, plus each
     * ability-slot quest whose familiar list contains it. With unlock quest "q1" and slot map
     * {"q2": [fox], "q3": [cat]}, asking for fox gives {"q1", "q2"}.
     */
    public static Set<String> getAllQuestsForFamiliar(UUID playerId, ResourceLocation familiarId) {
        Set<String> quests = new HashSet<>();

        FamiliarUnlockManager.UnlockRequirement req = FamiliarUnlockManager.getInstance().getUnlockRequirement(playerId, familiarId);
        if (req != null && req.requiredQuestId != null && !req.requiredQuestId.isEmpty()) {
            quests.add(req.requiredQuestId);
        }

        Map<String, List<ResourceLocation>> abilitySlotMap = FamiliarUnlockManager.getInstance().playerAbilitySlotQuestMap.get(playerId);
        if (abilitySlotMap != null) {
            // Scans every entry because the map is keyed by quest, not by familiar, so the cost
            // grows with the player's number of ability-slot quests.
            for (Map.Entry<String, List<ResourceLocation>> entry : abilitySlotMap.entrySet()) {
                if (entry.getValue().contains(familiarId)) {
                    quests.add(entry.getKey());
                }
            }
        }

        return quests;
    }

    /**
     * Guards noCompletionTracker so progress only counts while the active familiar has questId as
     * an ability-slot quest; otherwise it returns false without touching progress.
     */
    public static boolean zTRACKER_NoCompletion_AbilitySlotSpecific(Player player, String questId, int increment, int targetCount) {
        UUID playerId = player.m_142081_();
        ResourceLocation activeFamiliar = FamiliarEventHandler.getActiveFamiliarId(player);

        if (activeFamiliar != null && AbilitySlotUnlockManager.getInstance().isAbilitySlotQuestForFamiliar(playerId, activeFamiliar, questId)) {
            return QuestConstructors.noCompletionTracker(player, questId, increment, targetCount);
        }

        return false;
    }

    public static boolean zTRACKER_NoCompletion(Player player, String questId, int increment, int targetCount) {
        return QuestConstructors.noCompletionTracker(player, questId, increment, targetCount);
    }

    /**
     * Sets progress to exactValue instead of adding to it.
     */
    public static boolean zTRACKER_NoCompletion_SetDirectValue(Player player, String questId, int exactValue) {
        return QuestConstructors.manualProgressTracker(player, questId, exactValue);
    }

    /**
     * Passes an exact value to QuestConstructors' completion check; whatever it completes or
     * stores is decided there.
     */
    public static void zTRACKER_ManualCompletionCheck(Player player, String questId, int exactValue) {
        QuestConstructors.manualCompletionTrackerCheck(player, questId, exactValue);
    }

    public static void zTRACKER_AutoCompletion_Generic(Player player, String questId, int increment, int targetCount) {
        QuestConstructors.autoCompletionTracker(player, questId, increment, targetCount);
    }

    public static void zTRACKER_AutoCompletion_KillQuest(LivingDeathEvent event, EntityType<?> entityType, String questId, int targetCount) {
        QuestConstructors.constructKillQuest(event, entityType, questId, targetCount);
    }

    public static void zTRACKER_AutoCompletion_BreedQuest(BabyEntitySpawnEvent event, EntityType<?> entityType, String questId, int targetCount) {
        QuestConstructors.constructBreedQuest(event, entityType, questId, targetCount);
    }

    public static void zTRACKER_AutoCompletion_SmeltQuest(PlayerEvent.ItemSmeltedEvent event, Item targetItem, String questId, int targetCount) {
        QuestConstructors.constructSmeltQuest(event, targetItem, questId, targetCount);
    }

    public static void zTRACKER_AutoCompletion_CraftQuest(PlayerEvent.ItemCraftedEvent event, Object target, String questId, int targetCount) {
        QuestConstructors.constructCraftQuest(event, target, questId, targetCount);
    }

    public static void zTRACKER_AutoCompletion_HuntQuest(LivingDeathEvent event, EntityType<?> entityType, String questId, int targetCount) {
        QuestConstructors.constructHuntQuest(event, entityType, questId, targetCount);
    }

    public static void zTRACKER_AutoCompletion_TimedQuest(TickEvent.PlayerTickEvent event, String questId, int targetTicks) {
        QuestConstructors.constructTimedQuest(event, questId, targetTicks);
    }

    /**
     * Two overloads: this one names the keys that hold the last X and Z positions; the one below
     * leaves that choice to QuestConstructors.
     */
    public static void zTRACKER_AutoCompletion_MovementQuest(Player player, String questId, String lastXKey, String lastZKey, int targetCount) {
        QuestConstructors.processMovementQuest(player, questId, lastXKey, lastZKey, targetCount);
    }

    public static void zTRACKER_AutoCompletion_MovementQuest(Player player, String questId, int targetCount) {
        QuestConstructors.processMovementQuest(player, questId, targetCount);
    }

    public static void zTRACKER_ResetQuestProgress(Player player, String questId, ResourceLocation specificFamiliarId) {
        QuestConstructors.resetQuestProgress(player, questId, specificFamiliarId);
    }

    /**
     * Reads progress stored for one familiar. The standalone methods use the same store with a
     * namespace in the familiar slot.
     */
    public static int getQuestProgress(UUID playerId, ResourceLocation familiarId, String questId) {
        return QuestProgressTracker.getCurrentProgressForFamiliar(playerId, familiarId, questId);
    }

    /**
     * zInitializePreemptiveQuestChecks treats this value as the player's current progress when
     * comparing it with the target.
     */
    public static int getHighestQuestProgress(Player player, String questId) {
        return QuestConstructors.getQuestProgressForActions(player, questId);
    }

    /**
     * Target comes from QuestActionManager; getQuestTarget further down reads it from the quest
     * metadata instead, with 0 when there is none.
     */
    public static int getQuestTargetProgress(String questId) {
        return QuestActionManager.getInstance().getTargetProgress(questId);
    }

    public static boolean isQuestCompleted(UUID playerId, ResourceLocation familiarId, String questId) {
        return QuestActionManager.getInstance().isQuestCompleted(playerId, familiarId, questId);
    }

    /**
     * Stops at the first familiar whose instance of the quest is completed; a player with no
     * familiars using the quest gets false.
     */
    public static boolean isAnyQuestInstanceCompleted(UUID playerId, String questId) {
        Set<ResourceLocation> familiarsWithQuest = FamiliarUnlockManager.getInstance().getFamiliarsWithQuest(playerId, questId);
        for (ResourceLocation familiarId : familiarsWithQuest) {
            if (QuestActionManager.getInstance().isQuestCompleted(playerId, familiarId, questId)) {
                return true;
            }
        }
        return false;
    }

    public static void zCompleteQuest(Player player, String questId) {
        QuestConstructors.completeQuest(player, questId);
    }

    /**
     * Standalone progress is stored by passing storageNamespace where the familiar-keyed methods
     * pass a familiar id, so each namespace keeps its own separate count per player and quest.
     */
    public static void zSTANDALONE_UpdateProgress(UUID playerId, ResourceLocation storageNamespace, String questId, int progress) {
        QuestProgressTracker.updateProgress(playerId, storageNamespace, questId, progress);
    }

    public static int zSTANDALONE_GetProgress(UUID playerId, ResourceLocation storageNamespace, String questId) {
        return QuestProgressTracker.getCurrentProgressForFamiliar(playerId, storageNamespace, questId);
    }

    public static boolean zSTANDALONE_IsCompleted(UUID playerId, ResourceLocation storageNamespace, String questId) {
        return QuestActionManager.getInstance().isQuestCompleted(playerId, storageNamespace, questId);
    }

    /**
     * Note the argument order: questId comes before storageNamespace here, unlike the other
     * standalone methods.
     */
    public static void zSTANDALONE_CompleteQuest(UUID playerId, String questId, ResourceLocation storageNamespace) {
        QuestActionManager.getInstance().markQuestAsCompleted(playerId, questId, storageNamespace);
    }

    public static void zSTANDALONE_ClearProgress(UUID playerId, ResourceLocation storageNamespace, String questId) {
        QuestProgressTracker.clearProgressForQuest(playerId, storageNamespace, questId);
    }

    /**
     * Adds to progress but never completes: a quest already marked completed returns false and
     * stays unchanged; otherwise progress is capped at targetCount and true is returned. With
     * progress 3, increment 2 and target 4, min(5, 4) stores 4.
     */
    public static boolean zSTANDALONE_IncrementProgress(Player player, ResourceLocation storageNamespace, String questId, int increment, int targetCount) {
        UUID playerId = player.m_142081_();
        if (zSTANDALONE_IsCompleted(playerId, storageNamespace, questId)) return false;
        
        int currentProgress = zSTANDALONE_GetProgress(playerId, storageNamespace, questId);
        int newProgress = Math.min(currentProgress + increment, targetCount);
        
        zSTANDALONE_UpdateProgress(playerId, storageNamespace, questId, newProgress);
        return true;
    }

    /**
     * Returns true only on the call that reaches the target and marks completion; earlier calls
     * still store progress but return false, and a completed quest returns false at once.
     */
    public static boolean zSTANDALONE_IncrementAndComplete(Player player, ResourceLocation storageNamespace, String questId, int increment, int targetCount) {
        UUID playerId = player.m_142081_();
        if (zSTANDALONE_IsCompleted(playerId, storageNamespace, questId)) return false;
        
        int currentProgress = zSTANDALONE_GetProgress(playerId, storageNamespace, questId);
        // Not capped here, unlike zSTANDALONE_IncrementProgress: progress 3 plus increment 2 with
        // target 4 stores 5, and 5 >= 4 then completes the quest.
        int newProgress = currentProgress + increment;
        
        zSTANDALONE_UpdateProgress(playerId, storageNamespace, questId, newProgress);
        
        if (newProgress >= targetCount) {
            zSTANDALONE_CompleteQuest(playerId, questId, storageNamespace);
            return true;
        }
        
        return false;
    }

    public static QuestMetadata zSTANDALONE_GetMetadata(String questId) {
        return QuestActionManager.getInstance().getQuestMetadata(questId);
    }

    public static Map<String, QuestMetadata> zSTANDALONE_GetAllMetadata() {
        return QuestActionManager.getInstance().getAllQuestMetadata();
    }

    /**
     * Returns 0 when no metadata is registered for questId, which callers cannot tell apart from a
     * real target of 0.
     */
    public static int zSTANDALONE_GetTargetFromMetadata(String questId) {
        QuestMetadata metadata = zSTANDALONE_GetMetadata(questId);
        return metadata != null ? metadata.getTargetInt() : 0;
    }

    // Uses the third package segment of the quest method's class as the mod id, falling back to "familiars"
    private static ResourceLocation extractStorageNamespaceFromQuest(String questId) {
        // Any exception while resolving, including one from the ResourceLocation constructor for a
        // segment that is not a valid namespace, is swallowed and leads to the default below.
        try {
            QuestMetadata metadata = QuestActionManager.getInstance().getQuestMetadata(questId);
            if (metadata != null && metadata.getQuestMethod() != null) {
                Class<?> declaringClass = metadata.getQuestMethod().getDeclaringClass();
                String packageName = declaringClass.getPackage().getName();
                String[] parts = packageName.split("\\.");
                
                // For a quest method declared in package a.b.mymod.quests, the parts are [a, b,
                // mymod, quests], giving mymod:standalone_quests; a package with fewer than three
                // segments uses the default.
                if (parts.length >= 3) {
                    String modId = parts[2];
                    return new ResourceLocation(modId, "standalone_quests");
                }
            }
        } catch (Exception e) {
        }
        
        return new ResourceLocation("familiars", "standalone_quests");
    }

    /**
     * These overloads work out the namespace from metadata on every call, so each must resolve to
     * the same namespace the namespaced calls used, or reads and writes go to different storage.
     */
    public static void zSTANDALONE_UpdateProgress(UUID playerId, String questId, int progress) {
        ResourceLocation storageNamespace = extractStorageNamespaceFromQuest(questId);
        zSTANDALONE_UpdateProgress(playerId, storageNamespace, questId, progress);
    }

    public static int zSTANDALONE_GetProgress(UUID playerId, String questId) {
        ResourceLocation storageNamespace = extractStorageNamespaceFromQuest(questId);
        return zSTANDALONE_GetProgress(playerId, storageNamespace, questId);
    }

    public static boolean zSTANDALONE_IsCompleted(UUID playerId, String questId) {
        ResourceLocation storageNamespace = extractStorageNamespaceFromQuest(questId);
        return zSTANDALONE_IsCompleted(playerId, storageNamespace, questId);
    }

    public static void zSTANDALONE_CompleteQuest(UUID playerId, String questId) {
        ResourceLocation storageNamespace = extractStorageNamespaceFromQuest(questId);
        zSTANDALONE_CompleteQuest(playerId, questId, storageNamespace);
    }

    public static void zSTANDALONE_ClearProgress(UUID playerId, String questId) {
        ResourceLocation storageNamespace = extractStorageNamespaceFromQuest(questId);
        zSTANDALONE_ClearProgress(playerId, storageNamespace, questId);
    }

    public static boolean zSTANDALONE_IncrementProgress(Player player, String questId, int increment, int targetCount) {
        ResourceLocation storageNamespace = extractStorageNamespaceFromQuest(questId);
        return zSTANDALONE_IncrementProgress(player, storageNamespace, questId, increment, targetCount);
    }

    public static boolean zSTANDALONE_IncrementAndComplete(Player player, String questId, int increment, int targetCount) {
        ResourceLocation storageNamespace = extractStorageNamespaceFromQuest(questId);
        return zSTANDALONE_IncrementAndComplete(player, storageNamespace, questId, increment, targetCount);
    }

    /**
     * False on the client or for a null player. Then a quest whose current progress already
     * reached a positive target is skipped: target 10 with progress 10 gives false. A target of 0
     * or less skips this comparison and leaves the decision to processFullCheck.
     */
    public static boolean zInitializePreemptiveQuestChecks(Player player, String questId, TickEvent.PlayerTickEvent event) {
        if (player == null || MethodCreationFactory.isClientSide(player)) {
            return false;
        }

        int currentProgress = getHighestQuestProgress(player, questId);
        int targetProgress = getQuestTargetProgress(questId);

        if (targetProgress > 0 && currentProgress >= targetProgress) {
            return false;
        }

        return processFullCheck(player, questId);
    }

    public static boolean zInitializePreemptiveQuestChecks(Player player, String questId) {
        return zInitializePreemptiveQuestChecks(player, questId, null);
    }

    /**
     * Allows an ability only if it is mapped to a slot on the active familiar and that slot is
     * unlocked for the player; no active familiar or no matching slot gives false.
     */
    public static boolean zInitializePreemptiveAbilityChecks(Player player, String abilityId) {
        if (player == null || MethodCreationFactory.isClientSide(player)) {
            return false;
        }

        ResourceLocation activeFamiliarId = FamiliarEventHandler.getActiveFamiliarId(player);
        if (activeFamiliarId == null) return false;

        Map<String, String> familiarAbilities = AbilityActionManager.getInstance().getAbilitiesForFamiliar(activeFamiliarId);
        String slotKey = null;
        
        // The map goes from slot key to ability id, so it is searched by value; if one ability
        // fills several slots, the first in the map's iteration order decides.
        for (Map.Entry<String, String> entry : familiarAbilities.entrySet()) {
            if (entry.getValue().equals(abilityId)) {
                slotKey = entry.getKey();
                break;
            }
        }

        if (slotKey == null) return false;

        // The slot key is turned into the numeric index that AbilitySlotUnlockManager tracks
        // unlocks by.
        int slotIndex = AbilitySlotIndex.getSlotIndex(slotKey);
        return AbilitySlotUnlockManager.getInstance()
                .isAbilitySlotUnlocked(player.m_142081_(), activeFamiliarId, slotIndex);
    }

    /**
     * True only when the event is relevant to the player and at least one instance of the quest is
     * still incomplete.
     */
    public static boolean processFullCheck(Player player, String questId) {
        if (!shouldProcessQuestEvent(player, questId)) {
            return false;
        }

        return !areAllQuestInstancesCompleted(player, questId);
    }

    /**
     * Three cases decide. A quest used by none of the player's familiars is treated as standalone
     * and processed only if its metadata is registered. An unlock quest is processed while any
     * familiar it unlocks is still locked: with familiars A unlocked and B locked, the result is
     * true. Otherwise it must be an ability-slot quest of the active familiar.
     */
    public static boolean shouldProcessQuestEvent(Player player, String questId) {
        // Returns false when the player is null or player.f_19853_.f_46443_ is true;
        // zInitializePreemptiveQuestChecks makes its own client-side check through
        // MethodCreationFactory first.
        if (player == null || player.f_19853_.f_46443_) {
            return false;
        }

        UUID playerId = player.m_142081_();
        ResourceLocation activeFamiliar = FamiliarEventHandler.getActiveFamiliarId(player);

        Set<ResourceLocation> familiarsWithQuest = FamiliarUnlockManager.getInstance().getFamiliarsWithQuest(playerId, questId);

        if (familiarsWithQuest.isEmpty()) {
            QuestMetadata metadata = QuestActionManager.getInstance().getQuestMetadata(questId);
            return metadata != null;
        }

        // This test uses the unlock map only, while familiarsWithQuest comes from
        // getFamiliarsWithQuest; a quest that is both an unlock and an ability-slot quest goes
        // down the unlock branch.
        if (isFamiliarUnlockQuest(playerId, questId)) {
            boolean anyFamiliarStillLocked = false;
            for (ResourceLocation familiarId : familiarsWithQuest) {
                if (!FamiliarRegistryAPI.isFamiliarUnlocked(playerId, familiarId)) {
                    anyFamiliarStillLocked = true;
                    break;
                }
            }
            return anyFamiliarStillLocked;
        } else {
            return activeFamiliar != null &&
                    AbilitySlotUnlockManager.getInstance().isAbilitySlotQuestForFamiliar(playerId, activeFamiliar, questId);
        }
    }

    /**
     * Unlock instances must all be complete; an empty unlock set passes at once. The ability-slot
     * part counts as done when no familiar is active, when the quest is not a slot quest of the
     * active familiar, or when that instance is completed.
     */
    public static boolean areAllQuestInstancesCompleted(Player player, String questId) {
        UUID playerId = player.m_142081_();
        ResourceLocation activeFamiliar = FamiliarEventHandler.getActiveFamiliarId(player);

        Set<ResourceLocation> unlockFamiliars = getFamiliarsWithUnlockQuest(playerId, questId);
        for (ResourceLocation familiarId : unlockFamiliars) {
            if (!isQuestCompleted(playerId, familiarId, questId)) {
                return false;
            }
        }

        // Only the active familiar's ability-slot instance is checked, so incomplete slot
        // instances on inactive familiars do not make this false.
        return activeFamiliar == null ||
                !isFamiliarAbilitySlotQuest(playerId, activeFamiliar, questId) ||
                isQuestCompleted(playerId, activeFamiliar, questId);
    }

    public static void triggerCustomAbility(Player player, String abilityId, Runnable action) {
        AbilityActionManager.getInstance().triggerCustomAbility(player, abilityId, action);
    }

    public static void zSTANDALONE_ActivateAbility(Player player, String abilityId) {
        AbilityActionManager.getInstance().activateStandaloneAbility(player, abilityId);
    }

    public static void zSTANDALONE_TriggerHotkey(Player player, String abilityId) {
        AbilityActionManager.getInstance().triggerStandaloneHotkeyAbility(player, abilityId);
    }

    public static boolean zSTANDALONE_IsAbilityActive(Player player, String abilityId) {
        return AbilityActionManager.getInstance().isStandaloneAbilityActive(player, abilityId);
    }

    public static void zSTANDALONE_DeactivateAbility(Player player, String abilityId) {
        AbilityActionManager.getInstance().deactivateStandaloneAbility(player, abilityId);
    }

    public static void zSTANDALONE_RemoveAllAbilities(Player player) {
        AbilityActionManager.getInstance().removeAllStandaloneAbilities(player);
    }

    public static AbilityMetadata getAbilityMetadata(String abilityId) {
        return AbilityActionManager.getInstance().getCachedMetadata(abilityId);
    }

    public static Map<String, AbilityMetadata> getAllAbilityMetadata() {
        return AbilityActionManager.getInstance().getAllAbilityMetadata();
    }

    /**
     * Falls back to 0xFFFFFF when the ability has no cached metadata.
     */
    public static int getAbilityColor(String abilityId) {
        AbilityMetadata metadata = getAbilityMetadata(abilityId);
        return metadata != null ? metadata.getColor() : 0xFFFFFF;
    }

    public static int getAbilityCooldownValue(String abilityId) {
        AbilityMetadata metadata = getAbilityMetadata(abilityId);
        return metadata != null ? metadata.getCooldown() : 0;
    }

    /**
     * Returns the literal "empty" when no metadata exists, so callers can display it without a
     * null check.
     */
    public static String getAbilityDisplayString(String abilityId) {
        AbilityMetadata metadata = getAbilityMetadata(abilityId);
        return metadata != null ? metadata.getTargetString() : "empty";
    }

    /**
     * Null when either the metadata or its category annotation is missing; otherwise the
     * annotation's value().
     */
    public static String getAbilityCategory(String abilityId) {
        AbilityMetadata metadata = getAbilityMetadata(abilityId);
        return metadata != null && metadata.getCategoryAnnotation() != null ? 
               metadata.getCategoryAnnotation().value() : null;
    }

    /**
     * False for unknown abilities as well as for registered abilities that do not tick.
     */
    public static boolean isAbilityTicking(String abilityId) {
        AbilityMetadata metadata = getAbilityMetadata(abilityId);
        return metadata != null && metadata.isTicking();
    }

    /**
     * The quest getters below go through the zSTANDALONE_ metadata methods, so they use the same
     * QuestActionManager registry.
     */
    public static QuestMetadata getQuestMetadata(String questId) {
        return zSTANDALONE_GetMetadata(questId);
    }

    public static Map<String, QuestMetadata> getAllQuestMetadata() {
        return zSTANDALONE_GetAllMetadata();
    }

    public static int getQuestColor(String questId) {
        QuestMetadata metadata = getQuestMetadata(questId);
        return metadata != null ? metadata.getColor() : 0xFFFFFF;
    }

    public static int getQuestTarget(String questId) {
        return zSTANDALONE_GetTargetFromMetadata(questId);
    }

    /**
     * Same defaults as the ability getters: "empty" for an unknown quest, and 0xFFFFFF for the
     * color above.
     */
    public static String getQuestDisplayString(String questId) {
        QuestMetadata metadata = getQuestMetadata(questId);
        return metadata != null ? metadata.getTargetString() : "empty";
    }

    /**
     * Unlike getAbilityCategory, this reads the category through getCategoryValue and is null only
     * when the metadata is missing.
     */
    public static String getQuestCategory(String questId) {
        QuestMetadata metadata = getQuestMetadata(questId);
        return metadata != null ? metadata.getCategoryValue() : null;
    }
}
