package net.eltario.familiarsreimaginedapi.familiars.constructors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.NetworkDirection;
import net.eltario.familiarsreimaginedapi.familiars.handler.FamiliarEventHandler;
import net.eltario.familiarsreimaginedapi.familiars.handler.FamiliarSummonHandler;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestActionManager;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestMetadata;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestProgressTracker;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestWorldDataManager;
import net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.util.annotation.QuestCategory;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;
import net.eltario.familiarsreimaginedapi.familiars.util.interfaces.ITunaOwnableFamiliar;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.network.server.quest.QuestCompletionSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.FamiliarUnlockSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.QuestProgressSyncPacket;

/**
 * Server-side quest trackers behind FamiliarDataFactory's zTRACKER_* methods.
 *
 * A quest id counts, for one player, in these progress slots: every still locked familiar whose
 * unlock quest it is, the active familiar if it is one of its ability slot quests, and otherwise
 * (no familiar links it at all) the standalone namespace "modid:standalone_quests" of the quest's
 * class. Slots that already completed the quest are skipped. Every change is synced to the
 * player with QuestProgressSyncPacket, every completion with QuestCompletionSyncPacket.
 */
public class QuestConstructors {
    /**
     * Last inventory count per player and item quest.
     */
    public static final Map<UUID, Map<String, Integer>> previousItemCounts = new ConcurrentHashMap<>();

    /**
     * This stays null until setServer is called. Until then findHunter finds no owner, so kills by
     * familiars and summons count for nobody.
     */
    private static MinecraftServer server;

    // Timed quest progress is sent once a second rather than every tick
    private static final int TIMED_SYNC_INTERVAL = 20;

    public static void setServer(MinecraftServer minecraftServer) {
        try {
            server = minecraftServer;
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestConstructorErrorKeys.SET_SERVER_FAILED, "Error setting the quest server", e);
        }
    }

    // ========== TRACKERS ==========

    /**
     * Adds increment, capped at targetCount, and never completes the quest. Returns whether any
     * slot took the progress.
     */
    public static boolean noCompletionTracker(Player player, String questId, int increment, int targetCount) {
        try {
            if (!isServerPlayer(player) || questId == null) return false;
            // completeAt is 0, so the quest never completes here. A targetCount of 0 or less
            // removes the cap as well.
            return track(player, questId, increment, true, targetCount, 0, 1);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestConstructorErrorKeys.NO_COMPLETION_TRACKER_FAILED, "Error in noCompletionTracker for quest: " + questId, e);
            return false;
        }
    }

    /**
     * Sets progress to exactValue and never completes the quest. Returns whether any slot took
     * the progress.
     */
    public static boolean manualProgressTracker(Player player, String questId, int exactValue) {
        try {
            if (!isServerPlayer(player) || questId == null) return false;
            // With no cap and no completion, the exact value is stored as given, even past the
            // quest's target.
            return track(player, questId, exactValue, false, 0, 0, 1);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestConstructorErrorKeys.MANUAL_COMPLETION_TRACKER_FAILED, "Error in manualProgressTracker for quest: " + questId, e);
            return false;
        }
    }

    /**
     * Sets progress to exactValue and completes the quest once it reaches the quest's own target.
     * A quest without a target is never completed here.
     */
    public static void manualCompletionTrackerCheck(Player player, String questId, int exactValue) {
        try {
            if (!isServerPlayer(player) || questId == null) return;
            int target = QuestActionManager.getInstance().getTargetProgress(questId);
            // A negative target becomes 0, which track reads as "never complete".
            track(player, questId, exactValue, false, 0, Math.max(target, 0), 1);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestConstructorErrorKeys.MANUAL_COMPLETION_TRACKER_FAILED, "Error in manualCompletionTrackerCheck for quest: " + questId, e);
        }
    }

    /**
     * Adds increment, capped at targetCount, and completes the quest on reaching it.
     */
    public static void autoCompletionTracker(Player player, String questId, int increment, int targetCount) {
        try {
            if (!isServerPlayer(player) || questId == null) return;
            // With a targetCount of 0 or less there is neither a cap nor a completion, so progress
            // only grows.
            track(player, questId, increment, true, targetCount, targetCount, 1);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestConstructorErrorKeys.AUTO_COMPLETION_TRACKER_FAILED, "Error in autoCompletionTracker for quest: " + questId, e);
        }
    }

    // ========== EVENT QUESTS ==========

    /**
     * One step for each entity of the type the player kills.
     */
    public static void constructKillQuest(LivingDeathEvent event, EntityType<?> entityType, String questId, int targetCount) {
        try {
            if (event == null || entityType == null) return;
            Entity victim = event.getEntity();
            if (victim == null || victim.m_6095_() != entityType || event.getSource() == null) return;
            if (event.getSource().m_7639_() instanceof Player player) {
                autoCompletionTracker(player, questId, 1, targetCount);
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestConstructorErrorKeys.CONSTRUCT_KILL_QUEST_FAILED, "Error in kill quest: " + questId, e);
        }
    }

    /**
     * Like a kill quest, but kills by the player's familiars and summons count for their owner
     * too.
     */
    public static void constructHuntQuest(LivingDeathEvent event, EntityType<?> entityType, String questId, int targetCount) {
        try {
            if (event == null || entityType == null) return;
            Entity victim = event.getEntity();
            if (victim == null || victim.m_6095_() != entityType || event.getSource() == null) return;
            // findHunter resolves a familiar or summon to its owner. Only a Player is ever
            // returned.
            Player hunter = findHunter(event.getSource().m_7639_());
            if (hunter != null) {
                autoCompletionTracker(hunter, questId, 1, targetCount);
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestConstructorErrorKeys.CONSTRUCT_HUNT_QUEST_FAILED, "Error in hunt quest: " + questId, e);
        }
    }

    /**
     * One step for each baby the player breeds from parents of the type.
     */
    public static void constructBreedQuest(BabyEntitySpawnEvent event, EntityType<?> entityType, String questId, int targetCount) {
        try {
            if (event == null || entityType == null) return;
            Player player = event.getCausedByPlayer();
            // Only parent A's type is checked, so a cross-bred baby counts if that parent matches.
            Mob parent = event.getParentA();
            if (player != null && parent != null && parent.m_6095_() == entityType) {
                autoCompletionTracker(player, questId, 1, targetCount);
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestConstructorErrorKeys.CONSTRUCT_BREED_QUEST_FAILED, "Error in breed quest: " + questId, e);
        }
    }

    /**
     * Counts every smelted item of the target taken out of a furnace.
     */
    public static void constructSmeltQuest(PlayerEvent.ItemSmeltedEvent event, Item targetItem, String questId, int targetCount) {
        try {
            if (event == null || targetItem == null) return;
            ItemStack smelted = event.getSmelting();
            if (smelted != null && !smelted.m_41619_() && smelted.m_41720_() == targetItem) {
                // The whole stack counts, so taking 16 smelted items out at once adds 16. On the
                // client side the tracker returns at once and adds nothing.
                autoCompletionTracker(event.getPlayer(), questId, smelted.m_41613_(), targetCount);
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestConstructorErrorKeys.CONSTRUCT_SMELT_QUEST_FAILED, "Error in smelt quest: " + questId, e);
        }
    }

    /**
     * Counts every crafted item matching the target, which may be an Item, a Block, an ItemStack
     * or a collection of those.
     */
    public static void constructCraftQuest(PlayerEvent.ItemCraftedEvent event, Object target, String questId, int targetCount) {
        try {
            if (event == null || target == null) return;
            ItemStack crafted = event.getCrafting();
            if (crafted != null && !crafted.m_41619_() && matchesTarget(target, crafted.m_41720_())) {
                // As with smelting, the whole crafted stack counts, so one craft that yields 4
                // items adds 4.
                autoCompletionTracker(event.getPlayer(), questId, crafted.m_41613_(), targetCount);
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestConstructorErrorKeys.CONSTRUCT_CRAFT_QUEST_FAILED, "Error in craft quest: " + questId, e);
        }
    }

    /**
     * Counts one step per server tick it is called for, completing at targetTicks. The client
     * hears about it once a second and on completion.
     */
    public static void constructTimedQuest(TickEvent.PlayerTickEvent event, String questId, int targetTicks) {
        try {
            // Player ticks fire in two phases. Taking only END makes each server tick count once,
            // not twice.
            if (event == null || event.phase != TickEvent.Phase.END) return;
            Player player = event.player;
            if (!isServerPlayer(player) || questId == null) return;
            // For example, with targetTicks 1200 the client hears about progress at 20, 40 and so
            // on up to 1200. Values in between are stored but not sent.
            track(player, questId, 1, true, targetTicks, targetTicks, TIMED_SYNC_INTERVAL);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestConstructorErrorKeys.CONSTRUCT_TIMED_QUEST_FAILED, "Error in timed quest: " + questId, e);
        }
    }

    /**
     * Counts whole blocks walked horizontally. Each progress slot keeps the last counted block
     * position in its quest world data under lastXKey and lastZKey; the first call only stores
     * it.
     */
    public static void processMovementQuest(Player player, String questId, String lastXKey, String lastZKey, int targetCount) {
        try {
            if (!isServerPlayer(player) || questId == null || lastXKey == null || lastZKey == null) return;
            UUID playerId = player.m_142081_();
            // Both coordinates are floored, so only a change of block counts, and moving within
            // one block adds nothing.
            int x = (int) Math.floor(player.m_20185_());
            int z = (int) Math.floor(player.m_20189_());

            List<QuestProgressSyncPacket.QuestUpdate> updates = new ArrayList<>();
            List<ResourceLocation> completed = new ArrayList<>();
            for (ResourceLocation slotId : resolveProgressSlots(player, questId)) {
                if (isQuestCompletedAlready(playerId, slotId, questId)) continue;

                CompoundTag data = QuestWorldDataManager.getInstance().getFamiliarPersistentData(player, slotId);
                // Each slot keeps its own last position. A slot that starts counting later begins
                // from wherever the player stood at that point.
                if (!data.m_128441_(lastXKey) || !data.m_128441_(lastZKey)) {
                    QuestWorldDataManager.getInstance().setFamiliarPersistentData(player, slotId, lastXKey, x);
                    QuestWorldDataManager.getInstance().setFamiliarPersistentData(player, slotId, lastZKey, z);
                    continue;
                }

                int dx = x - data.m_128451_(lastXKey);
                int dz = z - data.m_128451_(lastZKey);
                // The distance is a straight line, truncated. For example, going from (0,0) to
                // (1,1) gives 1.41, which counts as 1. The stored position moves only once a whole
                // block is counted, so short steps build up until they reach one block, but the
                // fraction left over at that point is lost.
                int distance = (int) Math.sqrt((double) dx * dx + (double) dz * dz);
                if (distance < 1) continue;

                QuestWorldDataManager.getInstance().setFamiliarPersistentData(player, slotId, lastXKey, x);
                QuestWorldDataManager.getInstance().setFamiliarPersistentData(player, slotId, lastZKey, z);

                int current = QuestProgressTracker.getCurrentProgressForFamiliar(playerId, slotId, questId);
                // The result is capped at targetCount. Since targetCount is also passed as
                // completeAt, reaching it completes the slot.
                int progress = Math.min(current + distance, targetCount);
                applyToSlot(playerId, slotId, questId, current, progress, targetCount, 1, updates, completed);
            }
            sendChanges(player, questId, updates, completed);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestConstructorErrorKeys.PROCESS_MOVEMENT_QUEST_FAILED, "Error in movement quest: " + questId, e);
        }
    }

    /**
     * Movement quest with the keys "<questId>_lastX" and "<questId>_lastZ".
     */
    public static void processMovementQuest(Player player, String questId, int targetCount) {
        // For example, questId "walk" uses the keys "walk_lastX" and "walk_lastZ".
        processMovementQuest(player, questId, questId + "_lastX", questId + "_lastZ", targetCount);
    }

    // ========== RESET, QUERY AND COMPLETION ==========

    /**
     * Clears the quest's progress for the given familiar, or with none given for every familiar
     * and standalone namespace that holds it, and tells the player. Completion is left as it is.
     */
    public static void resetQuestProgress(Player player, String questId, @Nullable ResourceLocation specificFamiliarId) {
        try {
            if (player == null || questId == null) return;
            UUID playerId = player.m_142081_();

            Set<ResourceLocation> slots = new LinkedHashSet<>();
            if (specificFamiliarId != null) {
                // A familiar given by id is cleared even if the quest does not count there at the
                // moment.
                slots.add(specificFamiliarId);
            } else {
                slots.addAll(allProgressSlots(player, questId));
            }

            List<QuestProgressSyncPacket.QuestUpdate> updates = new ArrayList<>();
            for (ResourceLocation slotId : slots) {
                // Only the count is cleared. A slot that already completed the quest stays
                // completed and still takes no progress.
                QuestProgressTracker.clearProgressForQuest(playerId, slotId, questId);
                updates.add(new QuestProgressSyncPacket.QuestUpdate(slotId, questId, 0));
            }

            Map<String, Integer> itemCounts = previousItemCounts.get(playerId);
            if (itemCounts != null) {
                // Only this quest's last inventory count is dropped. The player's other quests
                // keep theirs.
                itemCounts.remove(questId);
            }

            // Unlike the trackers, this runs without the server-side check. sendChanges sends only
            // to a ServerPlayer.
            sendChanges(player, questId, updates, new ArrayList<>());
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestConstructorErrorKeys.RESET_QUEST_PROGRESS_FAILED, "Error resetting progress of quest: " + questId, e);
        }
    }

    /**
     * The highest progress the player holds for the quest over every familiar and standalone
     * namespace it counts for.
     */
    public static int getQuestProgressForActions(Player player, String questId) {
        try {
            if (player == null || questId == null) return 0;
            UUID playerId = player.m_142081_();
            int highest = 0;
            for (ResourceLocation slotId : allProgressSlots(player, questId)) {
                // This takes the highest value, not the sum, so progress held in several slots is
                // never added together.
                highest = Math.max(highest, QuestProgressTracker.getCurrentProgressForFamiliar(playerId, slotId, questId));
            }
            return highest;
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestConstructorErrorKeys.GET_QUEST_PROGRESS_FOR_ACTIONS_FAILED, "Error reading progress of quest: " + questId, e);
            return 0;
        }
    }

    /**
     * Marks the quest completed for every progress slot it currently counts in.
     */
    public static void completeQuest(Player player, String questId) {
        try {
            if (!isServerPlayer(player) || questId == null) return;
            UUID playerId = player.m_142081_();
            List<ResourceLocation> completed = new ArrayList<>();
            // Only the slots the quest counts in now are marked. An unlocked familiar, or the slot
            // quest of a familiar that is not active, is left unmarked.
            for (ResourceLocation slotId : resolveProgressSlots(player, questId)) {
                if (isQuestCompletedAlready(playerId, slotId, questId)) continue;
                QuestActionManager.getInstance().markQuestAsCompleted(playerId, questId, slotId);
                completed.add(slotId);
            }
            sendChanges(player, questId, new ArrayList<>(), completed);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestConstructorErrorKeys.COMPLETE_QUEST_FAILED, "Error completing quest: " + questId, e);
        }
    }

    /**
     * Worker for ItemQuestHandler: progress is the number of target items in the inventory
     * (shulker boxes included), completing at targetCount unless the category asks for a manual
     * completion check.
     */
    public static void zDoNotUse_ItemQuestHandlerConstructor(Player player, Set<Item> targetItems, String questName, int targetCount, QuestCategory category) {
        try {
            if (!isServerPlayer(player) || targetItems == null || questName == null) return;
            int count = countItemsInInventory(player, targetItems);
            // The count is stored before tracking, so it is kept even when no slot takes the
            // progress.
            previousItemCounts.computeIfAbsent(player.m_142081_(), k -> new ConcurrentHashMap<>()).put(questName, count);

            boolean manualCompletion = category != null && category.ManualCompletionCheckItemQuest();
            // Progress is set to the count rather than added, so dropping items lowers it. With no
            // cap it can pass targetCount. A slot that is already completed is skipped, so
            // dropping items afterwards does not undo the completion.
            track(player, questName, count, false, 0, manualCompletion ? 0 : targetCount, 1);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestConstructorErrorKeys.ZDNU_ITEM_QUEST_HANDLER_FAILED, "Error in item quest: " + questName, e);
        }
    }

    // ========== HELPERS ==========

    private static boolean isServerPlayer(Player player) {
        // A player without a level, or on the client, never counts as a server player.
        return player != null && player.f_19853_ != null && !player.f_19853_.f_46443_;
    }

    private static boolean isQuestCompletedAlready(UUID playerId, ResourceLocation slotId, String questId) {
        try {
            return QuestActionManager.getInstance().isQuestCompleted(playerId, slotId, questId);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(FamiliarsModLogger.QuestConstructorErrorKeys.IS_QUEST_COMPLETED_ALREADY_FAILED, "Error checking completion of quest: " + questId, e);
            // If the check fails, the quest reads as not completed, so the slot stays open to
            // progress.
            return false;
        }
    }

    /**
     * The slots the quest counts in now (see the class comment), in a stable order.
     */
    private static Set<ResourceLocation> resolveProgressSlots(Player player, String questId) {
        UUID playerId = player.m_142081_();
        FamiliarUnlockManager unlockManager = FamiliarUnlockManager.getInstance();
        Set<ResourceLocation> slots = new LinkedHashSet<>();

        Map<String, List<ResourceLocation>> unlockQuestMap = unlockManager.playerQuestToFamiliarMap.get(playerId);
        boolean isUnlockQuest = unlockQuestMap != null && unlockQuestMap.containsKey(questId);
        if (isUnlockQuest) {
            // The loop runs over a copy of the list. A familiar counts only while it is locked and
            // its requirement still names this quest.
            for (ResourceLocation familiarId : new ArrayList<>(unlockQuestMap.get(questId))) {
                FamiliarUnlockManager.UnlockRequirement requirement = unlockManager.getUnlockRequirement(playerId, familiarId);
                if (requirement != null && questId.equals(requirement.requiredQuestId)
                        && !unlockManager.isFamiliarUnlocked(playerId, familiarId)) {
                    slots.add(familiarId);
                }
            }
        }

        ResourceLocation activeFamiliar = FamiliarEventHandler.getActiveFamiliarId(player);
        // A slot quest counts only for the familiar that is active, so progress made with another
        // familiar out goes nowhere.
        if (activeFamiliar != null && AbilitySlotUnlockManager.getInstance().isAbilitySlotQuestForFamiliar(playerId, activeFamiliar, questId)) {
            slots.add(activeFamiliar);
        }

        // Same rule as ItemQuestHandler: standalone only when no familiar links the quest at all
        Map<String, List<ResourceLocation>> abilitySlotMap = unlockManager.playerAbilitySlotQuestMap.get(playerId);
        boolean isAbilitySlotQuest = abilitySlotMap != null && abilitySlotMap.containsKey(questId);
        // A quest linked to any familiar, even one already unlocked or not active, never falls
        // back to the standalone namespace. Such a quest can end up counting in no slot at all,
        // and track then returns false.
        if (!isUnlockQuest && !isAbilitySlotQuest) {
            QuestMetadata metadata = QuestActionManager.getInstance().getQuestMetadata(questId);
            if (metadata != null) {
                // A quest id without metadata gets no standalone slot.
                slots.add(extractStorageNamespace(metadata));
            }
        }
        return slots;
    }

    /**
     * Every slot that may hold progress for the quest, completed or locked or not: the familiars
     * that link it, the current slots and the standalone namespace of a known quest.
     */
    private static Set<ResourceLocation> allProgressSlots(Player player, String questId) {
        Set<ResourceLocation> slots = new LinkedHashSet<>(
                FamiliarUnlockManager.getInstance().getFamiliarsWithQuest(player.m_142081_(), questId));
        // Unlike resolveProgressSlots, this also covers unlocked familiars, completed slots and
        // the standalone namespace of a linked quest, so resets and reads reach all stored
        // progress.
        slots.addAll(resolveProgressSlots(player, questId));
        QuestMetadata metadata = QuestActionManager.getInstance().getQuestMetadata(questId);
        if (metadata != null) {
            slots.add(extractStorageNamespace(metadata));
        }
        return slots;
    }

    // Same namespace as ItemQuestHandler and FamiliarDataFactory: the third package segment of the
    // quest's class, falling back to "familiars"
    private static ResourceLocation extractStorageNamespace(QuestMetadata metadata) {
        try {
            if (metadata.getQuestMethod() != null) {
                // For example, a quest declared in net.eltario.familiarsexample.ExampleQuests is
                // stored under familiarsexample:standalone_quests.
                String[] parts = metadata.getQuestMethod().getDeclaringClass().getPackage().getName().split("\\.");
                if (parts.length >= 3) {
                    return new ResourceLocation(parts[2], "standalone_quests");
                }
            }
        } catch (Exception e) {
            // Fall back below
        }
        // A method of null, a package with fewer than three segments, or any error all end up in
        // familiars:standalone_quests.
        return new ResourceLocation("familiars", "standalone_quests");
    }

    /**
     * Applies value to every open slot: added to the stored progress or set, capped at cap when
     * cap > 0, completing at completeAt when completeAt > 0. Returns whether any slot was open.
     */
    private static boolean track(Player player, String questId, int value, boolean add, int cap, int completeAt, int syncInterval) {
        UUID playerId = player.m_142081_();
        List<QuestProgressSyncPacket.QuestUpdate> updates = new ArrayList<>();
        List<ResourceLocation> completed = new ArrayList<>();
        boolean tracked = false;

        for (ResourceLocation slotId : resolveProgressSlots(player, questId)) {
            // A completed slot does not set tracked, so once every slot is done the trackers
            // report false.
            if (isQuestCompletedAlready(playerId, slotId, questId)) continue;
            tracked = true;

            int current = QuestProgressTracker.getCurrentProgressForFamiliar(playerId, slotId, questId);
            // For example, with current 4, value 3 and cap 5, adding gives 5, while setting gives
            // 3.
            int progress = add ? current + value : value;
            if (cap > 0) {
                progress = Math.min(progress, cap);
            }
            applyToSlot(playerId, slotId, questId, current, progress, completeAt, syncInterval, updates, completed);
        }

        sendChanges(player, questId, updates, completed);
        return tracked;
    }

    private static void applyToSlot(UUID playerId, ResourceLocation slotId, String questId, int current, int progress, int completeAt,
                                    int syncInterval, List<QuestProgressSyncPacket.QuestUpdate> updates, List<ResourceLocation> completed) {
        // Completion is checked even when progress did not change, so a slot already at completeAt
        // but not yet marked completes on the next call.
        boolean completes = completeAt > 0 && progress >= completeAt;
        if (progress != current) {
            QuestProgressTracker.updateProgress(playerId, slotId, questId, progress);
            // A stored value is sent only on a multiple of the interval or on completion. With
            // interval 20, a value of 37 stays on the server until 40.
            if (completes || syncInterval <= 1 || progress % syncInterval == 0) {
                updates.add(new QuestProgressSyncPacket.QuestUpdate(slotId, questId, progress));
            }
        }
        if (completes) {
            QuestActionManager.getInstance().markQuestAsCompleted(playerId, questId, slotId);
            completed.add(slotId);
        }
    }

    private static void sendChanges(Player player, String questId, List<QuestProgressSyncPacket.QuestUpdate> updates, List<ResourceLocation> completed) {
        // For any other player nothing is sent, and the familiar and slot unlocks below never run,
        // even though the completions above were already marked.
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        UUID playerId = player.m_142081_();
        // All progress updates go in one packet, while each completion gets its own packet.
        if (!updates.isEmpty()) {
            ModNetworking.INSTANCE.sendTo(
                new QuestProgressSyncPacket(playerId, updates),
                serverPlayer.f_8906_.m_6198_(),
                NetworkDirection.PLAY_TO_CLIENT
            );
        }
        for (ResourceLocation slotId : completed) {
            ModNetworking.INSTANCE.sendTo(
                new QuestCompletionSyncPacket(playerId, questId, slotId, true),
                serverPlayer.f_8906_.m_6198_(),
                NetworkDirection.PLAY_TO_CLIENT
            );
            // A completed unlock quest earns its familiar (as registerUnlockRequirements counts it),
            // a completed slot quest the slots whose requirement names it
            FamiliarUnlockManager.UnlockRequirement requirement = FamiliarUnlockManager.getInstance().getUnlockRequirement(playerId, slotId);
            // Only a locked familiar whose requirement names this quest is unlocked, so a repeated
            // completion sends no second unlock.
            if (requirement != null && questId.equals(requirement.requiredQuestId)
                    && !FamiliarUnlockManager.getInstance().isFamiliarUnlocked(playerId, slotId)) {
                FamiliarUnlockManager.getInstance().unlockFamiliar(playerId, slotId);
                ModNetworking.INSTANCE.sendTo(new FamiliarUnlockSyncPacket(playerId, slotId), serverPlayer.f_8906_.m_6198_(), NetworkDirection.PLAY_TO_CLIENT);
            }
            // Slot ids count from 1 and indexes from 0, so for mod:wisp the ids are mod:wisp_slot1
            // to mod:wisp_slot3. The familiar unlock above runs first, so a quest that is both its
            // unlock quest and a slot quest opens both in one pass.
            for (int slotIndex = 0; slotIndex < 3; slotIndex++) {
                AbilitySlotUnlockManager.UnlockRequirement slotRequirement = AbilitySlotUnlockManager.getInstance().getAbilityUnlockRequirement(
                        playerId, new ResourceLocation(slotId.m_135827_(), slotId.m_135815_() + "_slot" + (slotIndex + 1)));
                if (slotRequirement != null && questId.equals(slotRequirement.questId)
                        && FamiliarUnlockManager.getInstance().isFamiliarUnlocked(playerId, slotId)) {
                    AbilitySlotUnlockManager.getInstance().unlockAbilitySlot(serverPlayer, slotId, slotIndex);
                }
            }
        }
    }

    /**
     * The player who made the kill: the killer itself, or the owner of a familiar or summon.
     */
    private static Player findHunter(Entity killer) {
        if (killer == null) return null;
        if (killer instanceof Player player) return player;

        UUID ownerId = null;
        if (killer instanceof ITunaOwnableFamiliar ownable) {
            // The familiar's own owner id takes precedence, and the summon owner is looked up only
            // when it has none.
            ownerId = ownable.getFamOwnerUUID();
        }
        if (ownerId == null && killer instanceof LivingEntity living) {
            ownerId = FamiliarSummonHandler.getOwnerUUID(living);
        }
        // Without a server set, no player is looked up and the kill counts for nobody.
        if (ownerId == null || server == null) return null;
        return server.m_6846_().m_11259_(ownerId);
    }

    private static boolean matchesTarget(Object target, Item item) {
        if (target instanceof Item targetItem) return targetItem == item;
        if (target instanceof Block block) return block.m_5456_() == item;
        if (target instanceof ItemStack stack) return !stack.m_41619_() && stack.m_41720_() == item;
        // Collections are searched recursively, so nested collections work, and null entries are
        // skipped. Any other kind of target never matches.
        if (target instanceof Collection<?> collection) {
            for (Object entry : collection) {
                if (entry != null && matchesTarget(entry, item)) return true;
            }
        }
        return false;
    }

    // Counts like ItemQuestHandler: main inventory plus the contents of shulker boxes in it
    private static int countItemsInInventory(Player player, Set<Item> targetItems) {
        int count = 0;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_41619_()) continue;

            if (targetItems.contains(stack.m_41720_())) {
                count += stack.m_41613_();
            }

            // A shulker box's contents are counted whether or not the box itself is a target. A
            // box that is itself a target counts both itself and its contents.
            if (stack.m_41720_() instanceof BlockItem blockItem && blockItem.m_40614_() instanceof ShulkerBoxBlock) {
                CompoundTag blockEntityTag = stack.m_41737_("BlockEntityTag");
                // A box whose tag holds no item list adds nothing from inside.
                if (blockEntityTag != null && blockEntityTag.m_128425_("Items", 9)) {
                    NonNullList<ItemStack> shulkerItems = NonNullList.m_122780_(27, ItemStack.f_41583_);
                    ContainerHelper.m_18980_(blockEntityTag, shulkerItems);
                    for (ItemStack shulkerStack : shulkerItems) {
                        if (targetItems.contains(shulkerStack.m_41720_())) {
                            count += shulkerStack.m_41613_();
                        }
                    }
                }
            }
        }
        return count;
    }
}
