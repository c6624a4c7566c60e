package net.eltario.familiarsreimaginedapi.familiars.unlock;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityActionManager;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.handler.FamiliarEventHandler;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestActionManager;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestMetadata;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarRarity;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.network.server.sync.AbilitySlotXpSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.QuestMetadataSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.SyncAbilityUnlocksPacket;

/**
 * Manager for ability slot unlocking and synchronization. Keeps its own data stores for
 * slot unlocks and unlock requirements.
 */
public class AbilitySlotUnlockManager {
    // Singleton
    private static final AbilitySlotUnlockManager INSTANCE = new AbilitySlotUnlockManager();

    /**
     * Gets the singleton instance of this manager
     * @return The singleton instance
     */
    public static AbilitySlotUnlockManager getInstance() {
        return INSTANCE;
    }

    // Data storage
    private final Map<UUID, Map<ResourceLocation, boolean[]>> unlockedSlotsPerFamiliar = new ConcurrentHashMap<>();
    /**
     * Keyed by player UUID, then by slot key of the form familiar path plus "_slot1" to "_slot3".
     * Public, so other classes can write here directly without going through the register method.
     */
    public final Map<UUID, Map<ResourceLocation, UnlockRequirement>> playerAbilityUnlockRequirements = new ConcurrentHashMap<>();

    /**
     * Unlock requirement for an ability slot
     */
    public static class UnlockRequirement {
        public final String questId;
        /**
         * Not final, because setSlotXpRequirement changes the level in place on an existing
         * requirement.
         */
        public int xpLevel;
        public UnlockRequirement(String questId, int xpLevel) {
            this.questId = questId;
            this.xpLevel = xpLevel;
        }
    }

    /**
     * Registers the unlock requirement for an ability slot.
     * @param playerId The player's UUID.
     * @param slotId The ability slot's ResourceLocation.
     * @param questId The required quest ID.
     * @param xpLevel The required XP level (0 if not required).
     */
    public void registerAbilityUnlockRequirement(UUID playerId, ResourceLocation slotId, String questId, int xpLevel) {
        try {
            // Store the requirement in our own map
            playerAbilityUnlockRequirements.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>())
                    .put(slotId, new UnlockRequirement(questId, xpLevel));

            // Register with FamiliarUnlockManager
            String path = slotId.m_135815_();
            // Slot keys without "_slot" are still stored above, but are not passed on to
            // FamiliarUnlockManager and get no quest registration. lastIndexOf is used, so a
            // familiar path that itself contains "_slot" keeps its own text; for example
            // "fox_slot_slot2" gives the familiar path "fox_slot".
            if (path.contains("_slot")) {
                String familiarPath = path.substring(0, path.lastIndexOf("_slot"));
                ResourceLocation familiarId = new ResourceLocation(slotId.m_135827_(), familiarPath);
                FamiliarUnlockManager.getInstance().registerAbilitySlotQuest(playerId, familiarId, questId);

                // Register the quest's translation keys
                if (questId != null && !questId.isEmpty()) {
                    QuestActionManager.getInstance().registerAbilitySlotQuestLang(questId);

                    // Sync quest metadata to client if on server side
                    if (!FMLEnvironment.dist.isClient()) {
                        Player player = getPlayerByUUID(playerId);
                        if (player instanceof ServerPlayer) {
                            ServerPlayer serverPlayer = (ServerPlayer) player;
                            // Get quest metadata from QuestActionManager
                            Map<String, QuestMetadata> allMetadata = QuestActionManager.getInstance().getAllQuestMetadata();
                            // Create and send the packet to the client
                            ModNetworking.INSTANCE.sendTo(
                                QuestMetadataSyncPacket.fromServerData(allMetadata),
                                serverPlayer.f_8906_.m_6198_(),
                                NetworkDirection.PLAY_TO_CLIENT
                            );
                        }
                    }
                }
            }
        } catch (Exception e) {
            // logErrorOnce with a fixed key, so repeated failures here are logged only the first
            // time.
            FamiliarsModLogger.logErrorOnce("abilityslot.requirement.registration.failed", 
                "Error in registerAbilityUnlockRequirement", e);
        }
    }

    /**
     * Checks if an ability slot is unlocked.
     * @param playerId The player's UUID.
     * @param familiarId The familiar's ResourceLocation.
     * @param slotIndex The index of the ability slot (0, 1, or 2).
     * @return True if the ability slot is unlocked, false otherwise.
     */
    public boolean isAbilitySlotUnlocked(UUID playerId, ResourceLocation familiarId, int slotIndex) {
        try {
            Map<ResourceLocation, boolean[]> familiarSlots = unlockedSlotsPerFamiliar.get(playerId);
            boolean[] slots = familiarSlots != null ? familiarSlots.get(familiarId) : null;

            // If not found, fall back to the data stored under the default (zero) UUID
            if (slots == null) {
                // The zero UUID holds entries written by setAbilityUnlocked when it is given a
                // null player. Any player with no entry for this familiar inherits those flags.
                slots = getInstance().getUnlockedSlotsForPlayer(new UUID(0, 0)).get(familiarId);
            }

            // Indexes outside the array read as locked instead of throwing.
            return slots != null && slotIndex >= 0 && slotIndex < slots.length && slots[slotIndex];
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("abilityslot.status.check.failed", 
                "Error in isAbilitySlotUnlocked", e);
            return false;
        }
    }

    /**
     * Checks if a quest ID is an ability slot quest for the given familiar.
     * @param playerId The player's UUID.
     * @param familiarId The familiar's ResourceLocation.
     * @param questId The quest ID to check.
     * @return True if the quest ID is an ability slot quest for this familiar, false otherwise.
     */
    public boolean isAbilitySlotQuestForFamiliar(UUID playerId, ResourceLocation familiarId, String questId) {
        try {
            // Check all valid slot indexes (0, 1, 2)
            for (int slotIndex = 0; slotIndex < 3; slotIndex++) {
                ResourceLocation slotKey = new ResourceLocation(familiarId.m_135827_(), 
                    familiarId.m_135815_() + "_slot" + (slotIndex + 1));
                UnlockRequirement requirement = getAbilityUnlockRequirement(playerId, slotKey);
                if (requirement != null && requirement.questId != null && requirement.questId.equals(questId)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("abilityslot.status.check.failed", 
                "Error in isAbilitySlotQuestForFamiliar", e);
            return false;
        }
    }

    /**
     * Direct internal unlock method.
     * @param playerId The player's UUID.
     * @param familiarId The familiar's ResourceLocation.
     * @param slotIndex The index of the ability slot (0, 1, or 2).
     */
    private void applyUnlock(UUID playerId, ResourceLocation familiarId, int slotIndex) {
        try {
            // Creates the player map and the three-slot array on first use, so unlocking works
            // before any sync has happened.
            Map<ResourceLocation, boolean[]> playerUnlocks = unlockedSlotsPerFamiliar.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>());
            boolean[] slots = playerUnlocks.computeIfAbsent(familiarId, k -> new boolean[]{false, false, false});
            // Returning early on an already unlocked slot avoids sending the chat message again
            // and re-activating abilities.
            if (slots[slotIndex]) return;

            // The flag is set before the player lookup, so an offline player still gets the unlock
            // recorded, just with no message.
            slots[slotIndex] = true;
            Player player = getPlayerByUUID(playerId);
            if (player != null) {
                // Use FamiliarRegistryAPI to get familiar data directly from global registry
                FamiliarRegistryAPI.FamiliarData familiarData = FamiliarRegistryAPI.getGlobalFamiliarData(familiarId);
                // Assumes the global registry knows this familiar. A null result throws, and the
                // catch below only logs it, but the slot stays unlocked.
                String translationKey = familiarData.getDisplayName();
                FamiliarRarity rarity = familiarData.getRarity();

                // Create the translation component for the familiar name with color
                TranslatableComponent message = (TranslatableComponent) new TranslatableComponent(
                        "message.familiarsreimaginedapi.unlocked_ability",
                        new TranslatableComponent(translationKey)
                                .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(rarity.getColor())))
                ).m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(rarity.getColor())));

                // Send the message with translation support but no ability name
                player.m_6352_(message, player.m_142081_());
                // Abilities are only re-applied when the unlocked familiar is the one currently
                // active; otherwise they are picked up when that familiar becomes active.
                ResourceLocation activeFamiliarId = FamiliarEventHandler.getActiveFamiliarId(player);
                if (activeFamiliarId != null && activeFamiliarId.equals(familiarId)) {
                    AbilityActionManager.getInstance().activateAbilities(player, familiarId);
                    AbilityActionManager.getInstance().processChanges(player);
                }
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("abilityslot.apply.unlock.failed", 
                "Error in applyUnlock", e);
        }
    }

    /**
     * Server-authoritative unlock logic. Checks XP and quest requirements, then unlocks and syncs.
     * @param player The player
     * @param familiarId The familiar ID
     * @param slotIndex The slot index (0-2)
     */
    public void unlockAbilitySlot(ServerPlayer player, ResourceLocation familiarId, int slotIndex) {
        try {
            UUID playerId = player.m_142081_();
            String abilityId = familiarId.m_135815_() + "_slot" + (slotIndex + 1);
            // The key carries the familiar's namespace, as the registered keys do
            UnlockRequirement requirement = getAbilityUnlockRequirement(playerId, new ResourceLocation(familiarId.m_135827_(), abilityId));
            if (requirement != null) {
                // Either condition alone unlocks the slot, so meeting the XP level skips the
                // quest, and the reverse. A null questId always counts as completed. The chat
                // message names XP whenever the level is met, even if the quest is also done.
                // A level of 0 counts as met only when no quest is named, as a slot with no cost.
                boolean hasRequiredLevels = (requirement.xpLevel > 0 || requirement.questId == null || requirement.questId.isEmpty())
                    && player.f_36078_ >= requirement.xpLevel;
                boolean hasCompletedQuest = requirement.questId == null ||
                    QuestActionManager.getInstance().isQuestCompleted(playerId, familiarId, requirement.questId);
                if (hasRequiredLevels || hasCompletedQuest) {
                    applyUnlock(playerId, familiarId, slotIndex);
                    syncAbilitySlotUnlocks(player);
                    player.m_6352_(new TextComponent(
                            "Ability slot " + (slotIndex + 1) + " unlocked for " + familiarId.m_135815_() +
                                    " due to " + (hasRequiredLevels ? "XP" : "Quest") + " requirement!"), player.m_142081_());
                } else {
                    player.m_6352_(new TextComponent(
                            "To unlock ability slot " + (slotIndex + 1) + " for " + familiarId.m_135815_() + ", you need more XP or complete the quest " + requirement.questId + "."), player.m_142081_());
                }
            } else {
                // No requirement, just unlock and sync
                applyUnlock(playerId, familiarId, slotIndex);
                syncAbilitySlotUnlocks(player);
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("abilityslot.unlock.slot.failed", 
                "Error in unlockAbilitySlot", e);
        }
    }

    /**
     * Syncs all ability slot unlocks to the client. Should be called on the server.
     * @param player The server player to sync data for
     */
    public void syncAbilitySlotUnlocks(ServerPlayer player) {
        try {
            UUID playerId = player.m_142081_();
            Map<ResourceLocation, boolean[]> playerData = getUnlockedSlotsForPlayer(playerId);
            // Converts the boolean arrays to sets of set indexes for the packet. For example
            // {true, false, true} becomes {0, 2}.
            Map<ResourceLocation, Set<Integer>> unlockedSlots = new HashMap<>();
            playerData.forEach((familiarId, slots) -> {
                Set<Integer> unlockedIndexes = new HashSet<>();
                for (int i = 0; i < slots.length; i++) {
                    if (slots[i]) unlockedIndexes.add(i);
                }
                unlockedSlots.put(familiarId, unlockedIndexes);
            });

            ModNetworking.INSTANCE.sendTo(
                    new SyncAbilityUnlocksPacket(playerId, unlockedSlots),
                    player.f_8906_.m_6198_(),
                    NetworkDirection.PLAY_TO_CLIENT
            );
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("abilityslot.sync.unlocks.failed", 
                "Error in syncAbilitySlotUnlocks", e);
        }
    }

    public void syncQuestMetadataAfterUnlockSync(ServerPlayer player) {
        try {
            UUID playerId = player.m_142081_();
            // The default empty map means a player with no requirements sends nothing.
            Map<ResourceLocation, UnlockRequirement> requirements = playerAbilityUnlockRequirements.getOrDefault(playerId, new HashMap<>());
            
            // One packet is sent per requirement with a known quest, and a failure on one entry
            // does not stop the rest. Two slots that share a quest send the same metadata twice.
            requirements.forEach((slotId, requirement) -> {
                try {
                    String questId = requirement.questId;
                    if (questId != null && !questId.isEmpty()) {
                        QuestMetadata questMetadata = QuestActionManager.getInstance().getQuestMetadata(questId);
                        if (questMetadata != null) {
                            Map<String, QuestMetadataSyncPacket.QuestMetadataSnapshot> snapshotMap = 
                                Collections.singletonMap(
                                    questId,
                                    new QuestMetadataSyncPacket.QuestMetadataSnapshot(
                                        questId,
                                        questMetadata.getCategoryValue(),
                                        questMetadata.getColor(),
                                        questMetadata.getCurrentInt(),
                                        questMetadata.getTargetInt(),
                                        questMetadata.getTargetString(),
                                        questMetadata.getUseNoCompletion(),
                                        questMetadata.isIntxInt_String(),
                                        questMetadata.isString_IntxInt()
                                    ));
                            
                            ModNetworking.INSTANCE.sendTo(
                                new QuestMetadataSyncPacket(snapshotMap),
                                player.f_8906_.m_6198_(),
                                NetworkDirection.PLAY_TO_CLIENT
                            );
                        }
                    }
                } catch (Exception ex) {
                    FamiliarsModLogger.logErrorOnce("abilityslot.sync.quest.metadata.failed", 
                        "Error processing requirement in syncQuestMetadataAfterUnlockSync", ex);
                }
            });
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("abilityslot.sync.quest.metadata.failed", 
                "Error in syncQuestMetadataAfterUnlockSync", e);
        }
    }

    /**
     * Sends one AbilitySlotXpSyncPacket per registered requirement. A null questId is sent as "".
     */
    public void syncAbilitySlotXpRequirements(ServerPlayer player) {
        try {
            UUID playerId = player.m_142081_();
            
            // Get all player ability unlock requirements from our own map
            Map<ResourceLocation, UnlockRequirement> requirements = playerAbilityUnlockRequirements.getOrDefault(playerId, new HashMap<>());
            
            // For each slot requirement, create and send an AbilitySlotXpSyncPacket
            for (Map.Entry<ResourceLocation, UnlockRequirement> entry : requirements.entrySet()) {
                ResourceLocation slotKey = entry.getKey();
                UnlockRequirement requirement = entry.getValue();
                
                // Extract familiarId and slotNumber from the ResourceLocation
                String path = slotKey.m_135815_();
                if (!path.contains("_slot")) continue;
                
                String familiarPath = path.substring(0, path.lastIndexOf("_slot"));
                ResourceLocation familiarId = new ResourceLocation(slotKey.m_135827_(), familiarPath);
                // The number after the last "_slot" is converted to a 0-based index, for example
                // "fox_slot3" gives 2. A non-numeric suffix throws NumberFormatException, which
                // goes to the outer catch and aborts the rest of the loop.
                int slotNumber = Integer.parseInt(path.substring(path.lastIndexOf("_slot") + 5)) - 1; // slot1 -> 0, slot2 -> 1, slot3 -> 2
                
                // Send the packet to the client
                ModNetworking.INSTANCE.sendTo(
                    new AbilitySlotXpSyncPacket(playerId, familiarId, slotNumber, requirement.xpLevel, requirement.questId != null ? requirement.questId : ""),
                    player.f_8906_.m_6198_(),
                    NetworkDirection.PLAY_TO_CLIENT
                );
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("abilityslot.sync.xp.requirements.failed", 
                "Error syncing ability slot XP requirements to client", e);
        }
    }

    /**
     * Stores unlock data received for a player, replacing the slot flags of each familiar in the map.
     * @param playerId The player's UUID
     * @param unlockedSlots Map of unlocked slots by familiar ID
     */
    public void syncUnlockData(UUID playerId, Map<ResourceLocation, Set<Integer>> unlockedSlots) {
        try {
            Map<ResourceLocation, boolean[]> playerUnlocks = unlockedSlotsPerFamiliar.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>());
            unlockedSlots.forEach((familiarId, slotsSet) -> {
                try {
                    // Each listed familiar is replaced by a new array, so slots missing from the
                    // set become locked. Familiars not in the map keep their current flags, and
                    // indexes outside 0 to 2 are dropped.
                    boolean[] slotArray = new boolean[3];
                    for (Integer slot : slotsSet) {
                        if (slot >= 0 && slot < slotArray.length) {
                            slotArray[slot] = true;
                        }
                    }
                    playerUnlocks.put(familiarId, slotArray);
                } catch (Exception ex) {
                    FamiliarsModLogger.logErrorOnce("abilityslot.sync.unlock.data.failed", 
                        "Error processing syncUnlockData for familiar: " + familiarId, ex);
                }
            });
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("abilityslot.sync.unlock.data.failed", 
                "Error in syncUnlockData", e);
        }
    }

    // Getter and setter methods

    public UnlockRequirement getAbilityUnlockRequirement(UUID playerId, ResourceLocation slotId) {
        try {
            Map<ResourceLocation, UnlockRequirement> requirements = playerAbilityUnlockRequirements.get(playerId);
            return requirements != null ? requirements.get(slotId) : null;
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("abilityslot.getter.setter.failed", 
                "Error in getAbilityUnlockRequirement", e);
            return null;
        }
    }

    public Player getPlayerByUUID(UUID playerId) {
        try {
            if (ServerLifecycleHooks.getCurrentServer() == null) return null;
            return ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(playerId);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("abilityslot.getter.setter.failed", 
                "Error in getPlayerByUUID", e);
            return null;
        }
    }

    public Map<ResourceLocation, boolean[]> getUnlockedSlotsForPlayer(UUID playerId) {
        try {
            // Returns the live inner map when present, so callers can change the stored data. The
            // fallback is a fresh map that is not stored.
            return unlockedSlotsPerFamiliar.getOrDefault(playerId, new HashMap<>());
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("abilityslot.getter.setter.failed", 
                "Error in getUnlockedSlotsForPlayer", e);
            return new HashMap<>();
        }
    }

    public void setSlotsForFamiliar(UUID playerId, ResourceLocation familiarId, boolean[] slots) {
        try {
            Map<ResourceLocation, boolean[]> playerSlots = unlockedSlotsPerFamiliar.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>());
            // An array longer than three throws inside the loop and is logged, leaving any earlier
            // index already changed in the stored array.
            boolean[] currentSlots = playerSlots.getOrDefault(familiarId, new boolean[]{false, false, false});
            // Only update slots that are true in the incoming array (never clear unlocked slots)
            for (int i = 0; i < slots.length; i++) {
                currentSlots[i] = currentSlots[i] || slots[i];
            }
            playerSlots.put(familiarId, currentSlots);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("abilityslot.getter.setter.failed", 
                "Error in setSlotsForFamiliar", e);
        }
    }

    public void setAbilityUnlocked(UUID playerId, ResourceLocation familiarId, int slotIndex, boolean isUnlocked) {
        try {
            // Use the default (zero) UUID if playerId is null
            UUID targetId = playerId != null ? playerId : new UUID(0, 0);

            Map<ResourceLocation, boolean[]> playerUnlocks = unlockedSlotsPerFamiliar.computeIfAbsent(targetId, k -> new ConcurrentHashMap<>());
            boolean[] slots = playerUnlocks.computeIfAbsent(familiarId, k -> new boolean[]{false, false, false});

            // Unlike setSlotsForFamiliar, this can also lock a slot again. An index outside 0 to 2
            // throws and is only logged.
            slots[slotIndex] = isUnlocked;
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("abilityslot.getter.setter.failed", 
                "Error in setAbilityUnlocked", e);
        }
    }

    public void setSlotXpRequirement(UUID playerId, ResourceLocation slotKey, int xpLevel) {
        try {
            // Get the unlock requirements for this player
            Map<ResourceLocation, UnlockRequirement> requirements = playerAbilityUnlockRequirements.get(playerId);
            // Nothing is stored for a player who has no requirement map yet.
            if (requirements != null) {
                // Update XP requirement, keeping existing quest ID if present or using empty string
                UnlockRequirement existingReq = requirements.get(slotKey);
                if (existingReq != null) {
                    // Modify existing requirement instead of replacing with final fields
                    existingReq.xpLevel = xpLevel;
                } else {
                    // Create new requirement with empty quest ID
                    UnlockRequirement newReq = new UnlockRequirement("", xpLevel);
                    requirements.put(slotKey, newReq);
                }
            }
        } catch (Exception e) {
            System.err.println("Error updating slot XP requirement: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Clears all ability slot unlock data.
     */
    public void clearAllSlotsData() {
        try {
            // Only the unlock flags are cleared; the requirement maps are kept.
            unlockedSlotsPerFamiliar.clear();
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("abilityslot.cleanup.failed", 
                "Error in clearAllSlotsData", e);
        }
    }

    /**
     * Clears slot data for a specific player.
     * @param playerId The player's UUID whose data to clear.
     */
    public void clearPlayerSlotsData(UUID playerId) {
        try {
            playerAbilityUnlockRequirements.remove(playerId);
            unlockedSlotsPerFamiliar.remove(playerId);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("abilityslot.cleanup.failed", 
                "Error in clearPlayerSlotsData", e);
        }
    }

    /**
     * Clears slot data for a specific familiar.
     * @param familiarId The familiar's ResourceLocation whose data to clear.
     */
    public void clearSlotsForFamiliar(ResourceLocation familiarId) {
        try {
            // Remove from all player unlock requirements
            for (Map<ResourceLocation, UnlockRequirement> requirements : playerAbilityUnlockRequirements.values()) {
                // Create the base path for this familiar
                String familiarPath = familiarId.m_135815_();
                // Cleanup covers only slots 1 to 3, matching the fixed three-slot layout used
                // throughout.
                String namespace = familiarId.m_135827_();

                // Remove all three possible slots for this familiar using resource locations
                requirements.remove(new ResourceLocation(namespace, familiarPath + "_slot1"));
                requirements.remove(new ResourceLocation(namespace, familiarPath + "_slot2"));
                requirements.remove(new ResourceLocation(namespace, familiarPath + "_slot3"));
            }

            // Remove from all player unlocks
            for (Map<ResourceLocation, boolean[]> playerSlots : unlockedSlotsPerFamiliar.values()) {
                playerSlots.remove(familiarId);
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("abilityslot.cleanup.failed", 
                "Error in clearSlotsForFamiliar", e);
        }
    }
}
