/*
 * Keeps, per player, the XP level and optional quest needed to unlock each familiar. It also keeps
 * indexes of which familiars each quest unlocks or opens an ability slot for, and a client-side
 * set of familiars counted as unlocked. Registering a requirement works out an effective unlock
 * state from stored familiar data, completed quests and a default flag. Unlocking on the server
 * goes through FamiliarRegistryAPI and then marks the requirement's quest complete and clears its
 * progress. Unlock checks read the player's familiar data first and, on the server, fall back to a
 * shared server template entry. All state lives in one singleton and can be cleared for everyone
 * or per player, or sent to a client as one packet per familiar.
 */
package net.eltario.familiarsreimaginedapi.familiars.unlock;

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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.util.thread.EffectiveSide;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestActionManager;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestProgressTracker;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;
import net.eltario.familiarsreimaginedapi.familiars.util.interfaces.IUnlockableFamiliar;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.network.server.sync.FamiliarXpSyncPacket;

public class FamiliarUnlockManager {
    /**
     * Single shared instance, so every caller of getInstance reads and writes the same maps.
     */
    private static final FamiliarUnlockManager INSTANCE = new FamiliarUnlockManager();

    public static FamiliarUnlockManager getInstance() {
        return INSTANCE;
    }

    /**
     * Filled only when running on the client distribution or through unlockFamiliarClient; maps
     * each player to the familiars treated as unlocked locally.
     */
    private final Map<UUID, Set<ResourceLocation>> clientUnlockedFamiliars = new HashMap<>();
    /**
     * Maps player ID to familiar ID to its requirement; the server template ID holds the defaults
     * installed by loadServerUnlockRequirements.
     */
    public final Map<UUID, Map<ResourceLocation, UnlockRequirement>> playerUnlockRequirements = new ConcurrentHashMap<>();
    /**
     * Maps player ID to quest ID to the familiars that quest unlocks; lists are appended without a
     * duplicate check, so registering the same pair twice lists the familiar twice.
     */
    public final Map<UUID, Map<String, List<ResourceLocation>>> playerQuestToFamiliarMap = new ConcurrentHashMap<>();
    /**
     * Same shape as the quest index but for ability slot quests; getFamiliarsWithQuest merges the
     * two.
     */
    public final Map<UUID, Map<String, List<ResourceLocation>>> playerAbilitySlotQuestMap = new ConcurrentHashMap<>();

    /**
     * Pairs the XP level with the quest ID for one familiar; a null or empty quest ID means no
     * quest is needed, and the fields are never changed after construction.
     */
    public static class UnlockRequirement {
        private final int requiredXpLevel;
        public final String requiredQuestId;

        public UnlockRequirement(int xpLevel, String questId) {
            this.requiredXpLevel = xpLevel;
            this.requiredQuestId = questId;
        }

        public int getRequiredXpLevel() {
            return requiredXpLevel;
        }
    }

    /**
     * Stores the requirement and indexes any quest, then settles the unlock state. A real player
     * who has earned the unlock keeps it; any other player, or the template, takes
     * isUnlockedByDefault. For example, a player whose data is already unlocked, with default
     * false, stays unlocked. A player with no flag and no completed quest, with default true,
     * becomes unlocked.
     */
    public void registerUnlockRequirements(UUID playerId, ResourceLocation familiarResourceLocation,
                                           String questId, int xpLevel, boolean isUnlockedByDefault) {
        try {
            this.playerUnlockRequirements.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>());
            UnlockRequirement requirement = new UnlockRequirement(xpLevel, questId);
            this.playerUnlockRequirements.get(playerId).put(familiarResourceLocation, requirement);
            if (questId != null && !questId.isEmpty()) {
                this.playerQuestToFamiliarMap.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>())
                        .computeIfAbsent(questId, k -> new ArrayList<>())
                        .add(familiarResourceLocation);
            }
            // The server template ID can never count as having earned an unlock, so its state
            // always comes from isUnlockedByDefault alone.
            UUID serverTemplateUUID = new UUID(0L, 0L);
            boolean isServerTemplate = playerId.equals(serverTemplateUUID);
            FamiliarRegistryAPI.FamiliarData existingData = FamiliarRegistryAPI.getFamiliarData(playerId, familiarResourceLocation);
            boolean unlockFlagSet = (existingData != null && existingData.isUnlocked());
            // Quest completion is only asked for when a non-empty quest ID was given; otherwise
            // only the stored flag can mark the unlock as earned.
            boolean questCompleted = questId != null && !questId.isEmpty() &&
                    QuestActionManager.getInstance().isQuestCompleted(playerId, familiarResourceLocation, questId);
            boolean playerHasEarnedUnlock = (!isServerTemplate && (unlockFlagSet || questCompleted));
            boolean effectiveUnlockState = playerHasEarnedUnlock || isUnlockedByDefault;
            // The client-side set mirrors the effective state both ways: it adds the familiar when
            // unlocked and removes it when not, so a repeated registration can relock a familiar
            // in this set.
            if (FMLEnvironment.dist.isClient()) {
                if (effectiveUnlockState) {
                    this.clientUnlockedFamiliars.computeIfAbsent(playerId, k -> new HashSet<>()).add(familiarResourceLocation);
                } else {
                    Set<ResourceLocation> unlockedFamiliars = this.clientUnlockedFamiliars.get(playerId);
                    if (unlockedFamiliars != null) {
                        unlockedFamiliars.remove(familiarResourceLocation);
                    }
                }
            }
            // Only data that has not earned an unlock, or template data, is overwritten with the
            // default, so an unlock the player earned is never reset to locked here; with no
            // existing data nothing is created.
            if (existingData != null && (isServerTemplate || !playerHasEarnedUnlock)) {
                existingData.setUnlocked(isUnlockedByDefault);
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("familiarunlock.requirements.registration.failed", "Error in registerUnlockRequirements", e);
        }
    }

    /**
     * Records only the ability slot quest index; null or empty quest IDs are ignored and no unlock
     * requirement is stored.
     */
    public void registerAbilitySlotQuest(UUID playerId, ResourceLocation familiarId, String questId) {
        try {
            if (questId != null && !questId.isEmpty()) {
                this.playerAbilitySlotQuestMap.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>())
                        .computeIfAbsent(questId, k -> new ArrayList<>())
                        .add(familiarId);
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("familiarunlock.abilityslot.quest.registration.failed", "Error in registerAbilitySlotQuest", e);
        }
    }

    /**
     * Removing the template entry first makes this a full replace rather than a merge: familiars
     * missing from the new map lose their template requirement. Entries are copied into a fresh
     * concurrent map instead of keeping the caller's map.
     */
    public void loadServerUnlockRequirements(Map<ResourceLocation, UnlockRequirement> requirements) {
        UUID serverUUID = new UUID(0L, 0L);
        this.playerUnlockRequirements.remove(serverUUID);
        Map<ResourceLocation, UnlockRequirement> serverReqs =
                this.playerUnlockRequirements.computeIfAbsent(serverUUID, k -> new ConcurrentHashMap<>());
        for (Map.Entry<ResourceLocation, UnlockRequirement> entry : requirements.entrySet()) {
            ResourceLocation familiarId = entry.getKey();
            UnlockRequirement req = entry.getValue();
            serverReqs.put(familiarId, req);
        }
    }

    /**
     * On the client only the local mirror is updated. On the server, a familiar already unlocked
     * returns at once, so repeat calls leave quest state untouched.
     */
    public void unlockFamiliar(UUID playerId, ResourceLocation familiarResourceLocation) {
        try {
            if (EffectiveSide.get().isClient()) {
                unlockFamiliarClient(playerId, familiarResourceLocation);
                return;
            }
            if (!FamiliarRegistryAPI.isFamiliarUnlocked(playerId, familiarResourceLocation)) {
                // The requirement is read before the unlock so its quest ID is known for the
                // completion step below.
                UnlockRequirement requirement = getUnlockRequirement(playerId, familiarResourceLocation);
                FamiliarRegistryAPI.unlockFamiliar(playerId, familiarResourceLocation);
                getPlayerByUUID(playerId);
                // Only a requirement with a non-empty quest ID touches quest state; the quest is
                // marked complete for this familiar and its tracked progress cleared, so no
                // partial count is left behind.
                if (requirement != null && requirement.requiredQuestId != null && !requirement.requiredQuestId.isEmpty()) {
                    QuestActionManager.getInstance().markQuestAsCompleted(playerId, requirement.requiredQuestId, familiarResourceLocation);
                    QuestProgressTracker.clearProgressForQuest(playerId, familiarResourceLocation, requirement.requiredQuestId);
                }
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("familiarunlock.unlock.familiar.failed", "Error in unlockFamiliar", e);
        }
    }

    /**
     * Client path: records the familiar in the local set and in FamiliarRegistryAPI, with no
     * requirement lookup or quest handling.
     */
    @OnlyIn(Dist.CLIENT)
    public void unlockFamiliarClient(UUID playerId, ResourceLocation familiarResourceLocation) {
        try {
            this.clientUnlockedFamiliars.computeIfAbsent(playerId, k -> new HashSet<>()).add(familiarResourceLocation);
            FamiliarRegistryAPI.unlockFamiliar(playerId, familiarResourceLocation);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("familiarunlock.unlock.familiar.client.failed", "Error in unlockFamiliarClient", e);
        }
    }

    /**
     * Entities that do not implement IUnlockableFamiliar are left unchanged; others receive the
     * result of isFamiliarUnlocked.
     */
    public void assignUnlockStateToEntity(LivingEntity entity, UUID playerId, ResourceLocation familiarId) {
        try {
            boolean isUnlocked = isFamiliarUnlocked(playerId, familiarId);
            if (entity instanceof IUnlockableFamiliar unlockableFamiliar) {
                unlockableFamiliar.setUnlocked(isUnlocked);
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("familiarunlock.assign.unlock.state.failed", "Error in assignUnlockStateToEntity", e);
        }
    }

    /**
     * Checks in order: the player's data flag, the registry's own check, then forged familiars and
     * the client side both stop as locked. Only on the server does it fall back to the template.
     * Example: on the server, a non-forged familiar with no unlocked player data but unlocked
     * template data returns true.
     */
    public boolean isFamiliarUnlocked(UUID playerId, ResourceLocation familiarResourceLocation) {
        try {
            FamiliarRegistryAPI.FamiliarData familiarData = FamiliarRegistryAPI.getFamiliarData(playerId, familiarResourceLocation);
            if (familiarData != null && familiarData.isUnlocked()) {
                return true;
            }
            if (FamiliarRegistryAPI.isFamiliarUnlocked(playerId, familiarResourceLocation)) {
                return true;
            }
            // Forged familiars never inherit the template's unlock state.
            if (ForgedFamiliarRegistry.isForgedFamiliar(familiarResourceLocation)) {
                return false;
            }
            if (EffectiveSide.get().isClient()) {
                return false;
            } else {
                UUID serverTemplateUUID = new UUID(0L, 0L);
                FamiliarRegistryAPI.FamiliarData serverTemplate = FamiliarRegistryAPI.getFamiliarData(serverTemplateUUID, familiarResourceLocation);
                return serverTemplate != null && serverTemplate.isUnlocked();
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("familiarunlock.status.check.failed", "Error in isFamiliarUnlocked", e);
            // Any failure reports locked rather than unlocked.
            return false;
        }
    }

    /**
     * Also wipes the template requirements, so loadServerUnlockRequirements has to run again
     * before defaults exist.
     */
    public void clearAllData() {
        try {
            this.clientUnlockedFamiliars.clear();
            this.playerUnlockRequirements.clear();
            this.playerQuestToFamiliarMap.clear();
            this.playerAbilitySlotQuestMap.clear();
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("familiarunlock.clear.all.data.failed", "Error in clearAllData", e);
        }
    }

    /**
     * Drops only this player's entries from all four maps; template data stays unless its ID is
     * passed.
     */
    public void clearPlayerData(UUID playerId) {
        try {
            this.clientUnlockedFamiliars.remove(playerId);
            this.playerUnlockRequirements.remove(playerId);
            this.playerQuestToFamiliarMap.remove(playerId);
            this.playerAbilitySlotQuestMap.remove(playerId);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("familiarunlock.clear.player.data.failed", "Error clearing player data for: " + playerId, e);
        }
    }

    private Player getPlayerByUUID(UUID playerId) {
        try {
            // Returns null when no server is running, and also when the lookup throws.
            if (ServerLifecycleHooks.getCurrentServer() == null) return null;
            return ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(playerId);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("familiarunlock.getter.player.failed", "Error in getPlayerByUUID", e);
            return null;
        }
    }

    /**
     * Returns null both when the player has no requirements map and when the familiar has no entry
     * in it.
     */
    public UnlockRequirement getUnlockRequirement(UUID playerId, ResourceLocation familiarResourceLocation) {
        try {
            Map<ResourceLocation, UnlockRequirement> requirements = this.playerUnlockRequirements.get(playerId);
            return requirements != null ? requirements.get(familiarResourceLocation) : null;
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("familiarunlock.get.unlock.requirement.failed", "Error in getUnlockRequirement", e);
            return null;
        }
    }

    /**
     * Collecting into a set means a familiar listed under both indexes, or listed twice, appears
     * once; an unknown player or quest gives an empty set, never null.
     */
    public Set<ResourceLocation> getFamiliarsWithQuest(UUID playerId, String questId) {
        try {
            Set<ResourceLocation> familiars = new HashSet<>();
            Map<String, List<ResourceLocation>> questMap = this.playerQuestToFamiliarMap.get(playerId);
            if (questMap != null && questMap.containsKey(questId)) {
                familiars.addAll(questMap.get(questId));
            }
            Map<String, List<ResourceLocation>> abilitySlotMap = this.playerAbilitySlotQuestMap.get(playerId);
            if (abilitySlotMap != null && abilitySlotMap.containsKey(questId)) {
                familiars.addAll(abilitySlotMap.get(questId));
            }
            return familiars;
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("familiarunlock.get.familiars.with.quest.failed", "Error in getFamiliarsWithQuest", e);
            return new HashSet<>();
        }
    }

    /**
     * Only changes players who already have a requirements map; for others nothing is stored. An
     * existing quest ID is kept, and a new entry gets an empty quest ID. Errors here go to
     * standard error, not the mod logger.
     */
    public void setFamiliarXpRequirement(UUID playerId, ResourceLocation familiarId, int xpLevel) {
        try {
            Map<ResourceLocation, UnlockRequirement> requirements = this.playerUnlockRequirements.get(playerId);
            if (requirements != null) {
                UnlockRequirement existingReq = requirements.get(familiarId);
                if (existingReq != null) {
                    UnlockRequirement newReq = new UnlockRequirement(xpLevel, existingReq.requiredQuestId);
                    requirements.put(familiarId, newReq);
                } else {
                    UnlockRequirement newReq = new UnlockRequirement(xpLevel, "");
                    requirements.put(familiarId, newReq);
                }
            }
        } catch (Exception e) {
            System.err.println("Error updating XP requirement: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void setFamiliarUnlockRequirement(UUID playerId, ResourceLocation familiarId, String questId, int xpLevel) {
        try {
            // First removes the familiar from every quest list of this player and drops quests
            // left empty, so afterwards it is indexed under the new quest only. The ability slot
            // index is not touched.
            Map<String, List<ResourceLocation>> questMap = this.playerQuestToFamiliarMap.get(playerId);
            if (questMap != null) {
                for (Map.Entry<String, List<ResourceLocation>> entry : questMap.entrySet()) {
                    entry.getValue().removeIf(id -> id.equals(familiarId));
                }
                questMap.entrySet().removeIf(questEntry -> questEntry.getValue().isEmpty());
            }
            UnlockRequirement requirement = new UnlockRequirement(xpLevel, questId);
            this.playerUnlockRequirements.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>())
                    .put(familiarId, requirement);
            if (questId != null && !questId.isEmpty()) {
                this.playerQuestToFamiliarMap.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>())
                        .computeIfAbsent(questId, k -> new ArrayList<>())
                        .add(familiarId);
                // Progress toward the newly assigned quest starts at zero for this familiar.
                QuestProgressTracker.updateProgress(playerId, familiarId, questId, 0);
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("familiarunlock.assign.unlock.state.failed", "Error setting familiar unlock requirement: " + familiarId, e);
        }
    }

    /**
     * Removes the familiar from every player's requirements, including the template, and from both
     * quest indexes and all client sets. Quest entries whose lists become empty are kept here,
     * unlike in setFamiliarUnlockRequirement.
     */
    public void removeForgedUnlocks(ResourceLocation familiarId) {
        for (Map<ResourceLocation, UnlockRequirement> requirements : playerUnlockRequirements.values()) {
            requirements.remove(familiarId);
        }
        for (Map<String, List<ResourceLocation>> questMap : playerQuestToFamiliarMap.values()) {
            for (List<ResourceLocation> familiarList : questMap.values()) {
                familiarList.remove(familiarId);
            }
        }
        for (Map<String, List<ResourceLocation>> abilitySlotMap : playerAbilitySlotQuestMap.values()) {
            for (List<ResourceLocation> familiarList : abilitySlotMap.values()) {
                familiarList.remove(familiarId);
            }
        }
        for (Set<ResourceLocation> unlockedSet : clientUnlockedFamiliars.values()) {
            unlockedSet.remove(familiarId);
        }
    }

    public void syncFamiliarXpRequirements(ServerPlayer player) {
        try {
            UUID playerId = player.m_142081_();
            // A player with no requirements gets an empty map and so no packets.
            Map<ResourceLocation, UnlockRequirement> requirements =
                    playerUnlockRequirements.getOrDefault(playerId, new HashMap<>());
            for (Map.Entry<ResourceLocation, UnlockRequirement> entry : requirements.entrySet()) {
                ResourceLocation familiarId = entry.getKey();
                UnlockRequirement requirement = entry.getValue();
                FamiliarRegistryAPI.FamiliarData familiarData =
                        FamiliarRegistryAPI.getFamiliarData(playerId, familiarId);
                // The flag sent as isUnlockedByDefault is the player's current unlocked state from
                // familiar data, false when no data exists.
                boolean isUnlockedByDefault = familiarData != null ? familiarData.isUnlocked() : false;
                ModNetworking.INSTANCE.sendTo(
                        new FamiliarXpSyncPacket(
                                playerId,
                                familiarId,
                                requirement.getRequiredXpLevel(),
                                requirement.requiredQuestId != null ? requirement.requiredQuestId : "",
                                isUnlockedByDefault
                        ),
                        player.f_8906_.m_6198_(),
                        NetworkDirection.PLAY_TO_CLIENT
                );
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("familiarunlock.sync.xp.requirements.failed", "Error syncing familiar XP requirements to client", e);
        }
    }
}
