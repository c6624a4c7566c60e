/*
 * Tracks item-collection quests. At startup it finds annotated static methods that return sets of
 * items and records each one's target count and title colour. On the server tick, at most once per
 * 20 world ticks per player, it checks whether the player's stacks have changed and sends each
 * quest down one or more paths: the quest that unlocks a familiar, ability slots of the active
 * familiar, or standalone counting with stored progress. Per-player state is kept in static maps
 * until clearQuestData resets it.
 */
package net.eltario.familiarsreimaginedapi.familiars.constructors.questconstructorhandlers;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.eltario.familiarsreimaginedapi.familiars.api.QuestRegistry;
import net.eltario.familiarsreimaginedapi.familiars.constructors.QuestConstructors;
import net.eltario.familiarsreimaginedapi.familiars.handler.FamiliarEventHandler;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestActionManager;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestMetadata;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestProgressTracker;
import net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.util.annotation.QuestCategory;
import net.eltario.familiarsreimaginedapi.familiars.util.annotation.QuestProgress;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;

@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi")
public class ItemQuestHandler {
    /**
     * Keyed by the quest method's simple name, so two quest classes with a method of the same name
     * overwrite each other, and the last one processed wins.
     */
    private static final Map<String, ItemQuestData> itemQuests = new HashMap<>();
    /**
     * World game time (m_46467_) of the last tick that was processed for each player, used to
     * throttle onPlayerTick.
     */
    private static final Map<UUID, Long> lastTickTime = new HashMap<>();
    /**
     * Holds plain quest names for unlock quests and "name_slotN" keys for ability-slot quests.
     * Once a key is present, that quest is rebuilt only when the inventory hash changes.
     */
    private static final Map<UUID, Set<String>> initializedQuests = new HashMap<>();
    /**
     * A missing entry reads as -1, so a player's first processed tick always counts as a change
     * unless the real hash is exactly -1.
     */
    private static final Map<UUID, Integer> lastInventoryHash = new HashMap<>();
    private static final long TICK_INTERVAL = 20;

    /**
     * The flag is set before the registry loop, so a failure part-way through is logged but the
     * scan is never retried.
     */
    private static boolean isInitialized = false;

    /**
     * targetItems comes straight from the quest method, targetCount from QuestProgress.targetInt
     * and color from QuestCategory.titleColor.
     */
    private record ItemQuestData(Set<Item> targetItems, int targetCount, int color) {
    }

    public static void initialize() {
        try {
            if (isInitialized) {
                return;
            }
            isInitialized = true;

            // Any quest classes registered after this runs are not picked up, because of the guard
            // above.
            for (Class<?> questClass : QuestRegistry.getRegisteredQuestClasses()) {
                processQuestClass(questClass);
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("ItemQuestHandler.initialize", "Unexpected error during initialization", e);
        }
    }

    /**
     * A method is used only if it has both QuestCategory and QuestProgress and the category value
     * is exactly "itemQuest". invoke(null) with no arguments works only for static methods without
     * parameters; others throw, and that error is logged separately for that method while the loop
     * goes on.
     */
    private static void processQuestClass(Class<?> questClass) {
        try {
            for (Method method : questClass.getDeclaredMethods()) {
                QuestCategory category = method.getAnnotation(QuestCategory.class);
                QuestProgress progress = method.getAnnotation(QuestProgress.class);

                if (category == null || progress == null || !"itemQuest".equals(category.value())) {
                    continue;
                }

                try {
                    method.setAccessible(true);
                    // The cast checks only that the result is a Set. Its element types are not
                    // checked here, so a wrong element type shows up only later, when the set is
                    // compared with a stack's item.
                    @SuppressWarnings("unchecked")
                    Set<Item> targetItems = (Set<Item>) method.invoke(null);

                    String questName = method.getName();
                    itemQuests.put(questName, new ItemQuestData(
                            targetItems,
                            progress.targetInt(),
                            category.titleColor()
                    ));

                } catch (Exception e) {
                    FamiliarsModLogger.logErrorOnce("ItemQuestHandler.processQuestClass." + method.getName(), "Failed to register item quest: " + method.getName(), e);
                }
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("ItemQuestHandler.processQuestClass.unexpected", "Unexpected error while processing quest class: " + questClass.getName(), e);
        }
    }

    /**
     * Adds Objects.hash(item, count) over every non-empty stack, and empty stacks add 0. Because
     * it is a sum, it does not depend on order: moving a stack to another slot gives the same
     * value. Int overflow simply wraps. If an error occurs it returns -1, the same value used as
     * the "never seen" default.
     */
    private static int calculateInventoryHash(Player player) {
        try {
            return player.m_150109_().f_35974_.stream()
                    .mapToInt(stack -> stack.m_41619_() ? 0 : Objects.hash(stack.m_41720_(), stack.m_41613_()))
                    .sum();
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("ItemQuestHandler.calculateInventoryHash.unexpected", "Unexpected error calculating inventory hash", e);
            return -1;
        }
    }

    /**
     * The new hash is stored before the comparison, so each call uses up the change. Example: the
     * first call gets 512 against the default -1 and returns true; the next call, with the stacks
     * unchanged, gets 512 against 512 and returns false.
     */
    private static boolean hasInventoryChanged(Player player) {
        try {
            UUID playerId = player.m_142081_();
            int currentHash = calculateInventoryHash(player);
            int previousHash = lastInventoryHash.getOrDefault(playerId, -1);

            lastInventoryHash.put(playerId, currentHash);
            return previousHash != currentHash;
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("ItemQuestHandler.hasInventoryChanged.unexpected", "Unexpected error in hasInventoryChanged", e);
            return false;
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        try {
            // Work happens only in the END phase, and is skipped whenever
            // event.player.f_19853_.f_46443_ is true.
            if (event.phase != TickEvent.Phase.END || event.player.f_19853_.f_46443_) {
                return;
            }

            Player player = event.player;
            UUID playerId = player.m_142081_();
            ResourceLocation activeFamiliar = FamiliarEventHandler.getActiveFamiliarId(player);
            long currentTick = player.f_19853_.m_46467_();

            // Throttle: if the last processed tick was 100, ticks 101 to 119 return here, and tick
            // 120 passes because 120 - 100 = 20 is not less than 20.
            if (lastTickTime.containsKey(playerId) &&
                    currentTick - lastTickTime.get(playerId) < TICK_INTERVAL) {
                return;
            }
            lastTickTime.put(playerId, currentTick);

            // Worked out once for all quests. Because hasInventoryChanged overwrites the stored
            // hash, calling it once per quest would make every quest after the first see false.
            boolean inventoryChanged = hasInventoryChanged(player);

            for (Map.Entry<String, ItemQuestData> entry : itemQuests.entrySet()) {
                String questName = entry.getKey();
                ItemQuestData questData = entry.getValue();

                // Familiars whose unlock is tied to this quest name for this player, taken from
                // FamiliarUnlockManager's per-player map. It stays empty when the player or quest
                // has no entry.
                Set<ResourceLocation> unlockQuestFamiliars = new HashSet<>();

                Map<String, List<ResourceLocation>> unlockQuestMap =
                        FamiliarUnlockManager.getInstance().playerQuestToFamiliarMap.get(playerId);
                if (unlockQuestMap != null && unlockQuestMap.containsKey(questName)) {
                    unlockQuestFamiliars.addAll(unlockQuestMap.get(questName));
                }

                boolean isFamiliarLinkedQuest = !unlockQuestFamiliars.isEmpty();

                // This depends on the active familiar, unlike isRegisteredAsAbilitySlot below,
                // which only checks that the quest name appears in the player's ability-slot map.
                boolean isAbilitySlotQuest = activeFamiliar != null && AbilitySlotUnlockManager.getInstance()
                        .isAbilitySlotQuestForFamiliar(playerId, activeFamiliar, questName);

                boolean isRegisteredAsAbilitySlot = false;
                Map<String, List<ResourceLocation>> abilitySlotMap =
                        FamiliarUnlockManager.getInstance().playerAbilitySlotQuestMap.get(playerId);
                if (abilitySlotMap != null && abilitySlotMap.containsKey(questName)) {
                    isRegisteredAsAbilitySlot = true;
                }

                // The global path runs only if at least one linked familiar is still locked and
                // its unlock requirement names this exact quest. The break keeps it to one run per
                // quest per tick, even when several familiars qualify.
                if (isFamiliarLinkedQuest) {
                    for (ResourceLocation familiarId : unlockQuestFamiliars) {
                        if (!FamiliarUnlockManager.getInstance().isFamiliarUnlocked(playerId, familiarId)) {
                            FamiliarUnlockManager.UnlockRequirement requirement =
                                    FamiliarUnlockManager.getInstance().getUnlockRequirement(playerId, familiarId);
                            if (requirement != null && requirement.requiredQuestId.equals(questName)) {
                                processGlobalQuest(player, questName, questData, inventoryChanged);
                                break;
                            }
                        }
                    }
                }

                // This does not exclude the global path above, so one quest can be built both as
                // an unlock quest and as a slot quest in the same tick.
                if (isAbilitySlotQuest) {
                    processActiveSlotQuest(player, activeFamiliar, questName, questData, inventoryChanged);
                }

                // Standalone counting is used only for quests that are neither unlock-linked nor
                // listed in the ability-slot map. A quest in the slot map for a familiar that is
                // not active gets no processing at all this tick.
                if (!isFamiliarLinkedQuest && !isRegisteredAsAbilitySlot) {
                    processStandaloneQuest(player, questName, questData, inventoryChanged);
                }
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("ItemQuestHandler.onPlayerTick.unexpected", "Unexpected error in onPlayerTick", e);
        }
    }

    /**
     * The quest is built through QuestConstructors the first time it is seen for a player, and
     * again on every inventory change. The name is marked as initialized only after metadata is
     * found, so a quest without metadata is tried again on each processed tick.
     */
    private static void processGlobalQuest(Player player, String questName, ItemQuestData questData, boolean inventoryChanged) {
        try {
            UUID playerId = player.m_142081_();
            Set<String> initializedSet = initializedQuests.computeIfAbsent(playerId, k -> new HashSet<>());
            if (!initializedSet.contains(questName) || inventoryChanged) {
                QuestProgressTracker.getInstance();
                QuestMetadata metadata = QuestActionManager.getInstance().getQuestMetadata(questName);
                if (metadata != null) {
                    QuestConstructors.zDoNotUse_ItemQuestHandlerConstructor(
                            player,
                            questData.targetItems(),
                            questName,
                            questData.targetCount(),
                            metadata.getCategoryAnnotation()
                    );
                    initializedSet.add(questName);
                }
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("ItemQuestHandler.processGlobalQuest.unexpected." + questName, "Unexpected error processing global quest: " + questName, e);
        }
    }

    /**
     * Checks the active familiar's three slot ids and builds the quest once for each slot whose
     * requirement names it. Each slot's initialized state is tracked on its own.
     */
    private static void processActiveSlotQuest(Player player, ResourceLocation activeFamiliar, String questName, ItemQuestData questData, boolean inventoryChanged) {
        try {
            UUID playerId = player.m_142081_();
            Set<String> initializedSet = initializedQuests.computeIfAbsent(playerId, k -> new HashSet<>());
            for (int slotIndex = 0; slotIndex < 3; slotIndex++) {
                // The slot id keeps the familiar's m_135827_() value and adds "_slot1" to "_slot3"
                // to the m_135815_() value. Example: "mymod:cat" at slotIndex 0 gives
                // "mymod:cat_slot1".
                net.minecraft.resources.ResourceLocation slotId = new net.minecraft.resources.ResourceLocation(
                        activeFamiliar.m_135827_(), activeFamiliar.m_135815_() + "_slot" + (slotIndex + 1)
                );

                net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager.UnlockRequirement slotReq =
                        net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager.getInstance()
                                .getAbilityUnlockRequirement(playerId, slotId);

                if (slotReq != null && questName.equals(slotReq.questId)) {
                    // The key uses the zero-based index, so the slot id ending in "_slot1" is
                    // tracked as "questName_slot0".
                    String uniqueQuestKey = questName + "_slot" + slotIndex;
                    if (!initializedSet.contains(uniqueQuestKey) || inventoryChanged) {
                        QuestMetadata metadata = QuestActionManager.getInstance().getQuestMetadata(questName);
                        if (metadata != null) {
                            QuestConstructors.zDoNotUse_ItemQuestHandlerConstructor(
                                    player,
                                    questData.targetItems(),
                                    questName,
                                    questData.targetCount(),
                                    metadata.getCategoryAnnotation()
                            );
                            initializedSet.add(uniqueQuestKey);
                        }
                    }
                }
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("ItemQuestHandler.processActiveSlotQuest.unexpected." + questName, "Unexpected error processing active slot quest: " + questName, e);
        }
    }

    /**
     * Runs only on ticks where the inventory hash changed, and a player's first processed tick
     * counts as one. Quests already completed under the storage namespace are skipped before any
     * counting.
     */
    private static void processStandaloneQuest(Player player, String questName, ItemQuestData questData, boolean inventoryChanged) {
        try {
            if (!inventoryChanged) {
                return;
            }

            UUID playerId = player.m_142081_();

            QuestMetadata metadata = QuestActionManager.getInstance().getQuestMetadata(questName);
            if (metadata == null) {
                return;
            }

            ResourceLocation storageNamespace = extractStorageNamespace(metadata);

            boolean isCompleted = QuestActionManager.getInstance().isQuestCompleted(playerId, storageNamespace, questName);
            if (isCompleted) {
                return;
            }

            // Progress is written on every change, including when the count drops, so the stored
            // value follows what the player holds right now rather than the highest count reached.
            int currentCount = countItemsInInventory(player, questData.targetItems());
            QuestProgressTracker.getInstance();
            QuestProgressTracker.updateProgress(playerId, storageNamespace, questName, currentCount);

            // Example: with a target of 64 and a count of 70, the quest is marked complete here,
            // unless the category asks for ManualCompletionCheckItemQuest, in which case only
            // progress is stored.
            if (currentCount >= questData.targetCount()) {
                if (!metadata.getCategoryAnnotation().ManualCompletionCheckItemQuest()) {
                    QuestActionManager.getInstance().markQuestAsCompleted(playerId, questName, storageNamespace);
                }
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("ItemQuestHandler.processStandaloneQuest.unexpected." + questName, "Unexpected error processing standalone quest: " + questName, e);
        }
    }

    /**
     * Example: a declaring class in package "net.example.mymod.quests" splits into four segments
     * and gives "mymod:standalone_quests". With no quest method, fewer than three segments, or an
     * exception (logged once), it falls back to "familiars:standalone_quests".
     */
    private static ResourceLocation extractStorageNamespace(QuestMetadata metadata) {
        try {
            if (metadata.getQuestMethod() != null) {
                Class<?> declaringClass = metadata.getQuestMethod().getDeclaringClass();
                String packageName = declaringClass.getPackage().getName();

                // The third package segment of the quest's declaring class is taken as the mod id
                String[] parts = packageName.split("\\.");
                if (parts.length >= 3) {
                    String modId = parts[2];
                    return new ResourceLocation(modId, "standalone_quests");
                }
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("ItemQuestHandler.extractStorageNamespace.failed", "Failed to extract mod ID from quest metadata, using fallback", e);
        }

        return new ResourceLocation("familiars", "standalone_quests");
    }

    /**
     * Only per-player tracking is cleared; itemQuests and isInitialized are kept, so registered
     * quests survive. Afterwards, each player's next tick is processed at once and treated as an
     * inventory change.
     */
    public static void clearQuestData() {
        try {
            lastTickTime.clear();
            initializedQuests.clear();
            lastInventoryHash.clear();
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("ItemQuestHandler.clearQuestData.unexpected", "Unexpected error clearing quest data", e);
        }
    }

    /**
     * Counts matching items across the stacks in player.m_150109_().f_35974_. For stacks whose
     * item is a BlockItem whose m_40614_() is a ShulkerBoxBlock, it also adds matching items
     * stored inside. A shulker box that is itself a target item counts as well. On error it
     * returns 0.
     */
    private static int countItemsInInventory(Player player, Set<Item> targetItems) {
        try {
            int count = 0;
            for (ItemStack stack : player.m_150109_().f_35974_) {
                if (stack.m_41619_()) continue;

                if (targetItems.contains(stack.m_41720_())) {
                    count += stack.m_41613_();
                }

                if (stack.m_41720_() instanceof BlockItem blockItem &&
                        blockItem.m_40614_() instanceof ShulkerBoxBlock) {

                    CompoundTag blockEntityTag = stack.m_41737_("BlockEntityTag");
                    // Contents are read only when "BlockEntityTag" exists and holds "Items" with
                    // tag type 9. They are loaded through ContainerHelper.m_18980_ into a 27-entry
                    // list filled with ItemStack.f_41583_. Only one level is read: boxes inside
                    // the box are not opened.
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
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("ItemQuestHandler.countItemsInInventory.unexpected", "Unexpected error counting items in inventory", e);
            return 0;
        }
    }

    /**
     * Maps every entry of Registry.f_122824_.m_123024_() to its item via Block::m_5456_ and drops
     * the two excluded Items constants. The results go into an unmodifiable set, so blocks that
     * share an item appear only once. On error it returns an empty set.
     */
    public static Set<Item> ALL_BLOCKS() {
        try {
            return Registry.f_122824_.m_123024_()
                    .map(Block::m_5456_)
                    .filter(item -> item != Items.f_41852_ && item != Items.f_42127_)
                    .collect(Collectors.toUnmodifiableSet());
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("ItemQuestHandler.ALL_BLOCKS.unexpected", "Unexpected error in ALL_BLOCKS", e);
            return java.util.Collections.emptySet();
        }
    }

    /**
     * Returns an immutable set of 17 fixed Items constants. Set.of throws on a duplicate element,
     * and that error is caught here, giving an empty set.
     */
    public static Set<Item> ALL_FLOWERS() {
        try {
            return Set.of(
                    Items.f_41939_, Items.f_41940_, Items.f_41941_, Items.f_41942_, Items.f_41943_,
                    Items.f_41944_, Items.f_41945_, Items.f_41946_, Items.f_41947_, Items.f_41948_,
                    Items.f_41949_, Items.f_41950_, Items.f_41951_, Items.f_42206_, Items.f_42207_,
                    Items.f_42208_, Items.f_42209_
            );
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("ItemQuestHandler.ALL_FLOWERS.unexpected", "Unexpected error in ALL_FLOWERS", e);
            return java.util.Collections.emptySet();
        }
    }
}
