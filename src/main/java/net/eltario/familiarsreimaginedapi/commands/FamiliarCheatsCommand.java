/*
 * Registers two Brigadier command trees: one sets a shared inventory menu button position and
 * broadcasts it to players, and one permission-gated tree of cheats locks or unlocks familiars,
 * their three ability slots and their quests for the ServerPlayer taken from the command source.
 * Each executor reads its arguments from the CommandContext and checks familiar IDs against
 * FamiliarRegistryAPI. It then changes state held by the singleton managers
 * (FamiliarUnlockManager, AbilitySlotUnlockManager, QuestActionManager) and the static
 * QuestProgressTracker, and pushes the result to the client through ModNetworking packets.
 * Executors catch any exception, report its message and return 0. relockFamiliar is the deepest
 * path, undoing the unlock, its quests, slot quests and nearby entities before resyncing.
 */
package net.eltario.familiarsreimaginedapi.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.eltario.familiarsreimaginedapi.entity.custom.BaseFamiliarEntity;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.constructors.QuestConstructors;
import net.eltario.familiarsreimaginedapi.familiars.handler.FamiliarEventHandler;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestActionManager;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestProgressTracker;
import net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.util.config.InventoryButtonConfig;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.network.server.general.FamiliarUnequipPacket;
import net.eltario.familiarsreimaginedapi.network.server.general.RefreshClientDataPacket;
import net.eltario.familiarsreimaginedapi.network.server.quest.QuestCompletionSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.InventoryButtonPositionSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.SyncFamiliarUnlockStatePacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.SyncPlayerFamiliarDataPacket;

/**
 * All members are static and the class keeps no fields, so every command reads and writes state
 * only through the registries and managers it calls.
 */
public class FamiliarCheatsCommand {

    /**
     * Builds both trees on the given dispatcher. No cheat subcommand takes a player argument, so
     * each acts on the ServerPlayer of the source that ran it. The slot argument is bounded by
     * IntegerArgumentType.integer(0, 2), so a slot such as 3 is rejected while parsing, before any
     * executor runs; this matches the three slots that the loops over 0..2 below iterate.
     * StringArgumentType.string() accepts one unquoted word or a quoted string, so a quest ID
     * containing characters outside the unquoted set must be quoted.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Menu button commands - available to all players
        dispatcher.register(Commands.m_82127_("familiarsreimaginedapi")
                .then(Commands.m_82127_("menu")
                        .then(Commands.m_82127_("enable")
                                .executes(context -> setMenuButtonPosition(context, 0))
                        )
                        .then(Commands.m_82127_("disable")
                                .executes(context -> setMenuButtonPosition(context, 4))
                        )
                )
        );

        // Cheat commands - require permission level 2 or the singleplayer owner
        dispatcher.register(Commands.m_82127_("cheats")
                .requires(source -> hasPermission(source, 2))
                .then(Commands.m_82127_("familiarsreimaginedapi")
                        .then(Commands.m_82127_("unlock_familiar")
                                .then(Commands.m_82129_("familiar", ResourceLocationArgument.m_106984_())
                                        .executes(context -> unlockSpecificFamiliar(context, true))
                                )
                        )
                        .then(Commands.m_82127_("lock_familiar")
                                .then(Commands.m_82129_("familiar", ResourceLocationArgument.m_106984_())
                                        .executes(context -> unlockSpecificFamiliar(context, false))
                                )
                        )
                        .then(Commands.m_82127_("unlock_slot")
                                .then(Commands.m_82129_("familiar", ResourceLocationArgument.m_106984_())
                                        .then(Commands.m_82129_("slot", IntegerArgumentType.integer(0, 2))
                                                .executes(context -> unlockSpecificSlot(context, true))
                                        )
                                )
                        )
                        .then(Commands.m_82127_("lock_slot")
                                .then(Commands.m_82129_("familiar", ResourceLocationArgument.m_106984_())
                                        .then(Commands.m_82129_("slot", IntegerArgumentType.integer(0, 2))
                                                .executes(context -> unlockSpecificSlot(context, false))
                                        )
                                )
                        )
                        .then(Commands.m_82127_("grand_unlock")
                                .executes(FamiliarCheatsCommand::grandUnlock)
                        )
                        .then(Commands.m_82127_("unlock_all_familiars")
                                .executes(context -> unlockAllFamiliars(context, true))
                        )
                        .then(Commands.m_82127_("relock_all")
                                .executes(context -> unlockAllFamiliars(context, false))
                        )
                        .then(Commands.m_82127_("unlock_all_slots")
                                .executes(FamiliarCheatsCommand::unlockAllAbilitySlots)
                        )
                        .then(Commands.m_82127_("reset_quest")
                                .then(Commands.m_82129_("quest", StringArgumentType.string())
                                        .executes(FamiliarCheatsCommand::resetSpecificQuest)
                                )
                        )
                )
        );
    }

    /**
     * Serves both unlock_familiar and lock_familiar, with the flag choosing the branch. The
     * familiar must be registered and not disabled. Returns 1 on success and 0 when a check
     * rejects the ID or an exception is caught, and Brigadier takes this as the command result.
     */
    private static int unlockSpecificFamiliar(CommandContext<CommandSourceStack> context, boolean unlock) {
        try {
            CommandSourceStack source = context.getSource();
            ServerPlayer player = source.m_81375_();
            UUID playerId = player.m_142081_();
            // The argument name "familiar" must match the name used when the node was built in
            // register, or the lookup throws and the catch block reports it.
            ResourceLocation familiarId = ResourceLocationArgument.m_107011_(context, "familiar");

            // Check if familiar exists and can be unlocked
            if (!FamiliarRegistryAPI.isFamiliarRegistered(familiarId)) {
                source.m_81352_(new TextComponent("Familiar does not exist: " + familiarId));
                return 0;
            }

            // A disabled familiar is refused even though it is registered, for locking as well as
            // unlocking.
            if (FamiliarRegistryAPI.isFamiliarDisabled(familiarId)) {
                source.m_81352_(new TextComponent("Familiar is disabled: " + familiarId));
                return 0;
            }

            String action;
            if (unlock) {
                FamiliarUnlockManager.getInstance().unlockFamiliar(playerId, familiarId);
                action = "unlocked";
            } else {
                // relockFamiliar returns early when the player has no data for this familiar or it
                // is already locked. The success message below is still sent in that case.
                relockFamiliar(player, familiarId);
                action = "locked";
            }

            // Both the whole familiar map and the slot unlock state are sent after the change, so
            // the client sees the new state whichever branch ran.
            syncPlayerData(player);
            AbilitySlotUnlockManager.getInstance().syncAbilitySlotUnlocks(player);

            source.m_81354_(new TextComponent("Successfully " + action + " familiar " +
                    familiarId + " for " + player.m_7755_().getString()), true);
            return 1;

        } catch (Exception e) {
            context.getSource().m_81352_(new TextComponent("Error: " + e.getMessage()));
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Serves unlock_slot and lock_slot. Beyond the existence and disabled checks, the familiar
     * must already be unlocked for this player, for locking a slot as well as for unlocking one.
     */
    private static int unlockSpecificSlot(CommandContext<CommandSourceStack> context, boolean unlock) {
        try {
            CommandSourceStack source = context.getSource();
            ServerPlayer player = source.m_81375_();
            UUID playerId = player.m_142081_();
            ResourceLocation familiarId = ResourceLocationArgument.m_107011_(context, "familiar");
            // The value is already limited to 0..2 by the argument type, so no range check
            // follows.
            int slotIndex = IntegerArgumentType.getInteger(context, "slot");

            // Check if familiar exists
            if (!FamiliarRegistryAPI.isFamiliarRegistered(familiarId)) {
                source.m_81352_(new TextComponent("Familiar does not exist: " + familiarId));
                return 0;
            }

            if (FamiliarRegistryAPI.isFamiliarDisabled(familiarId)) {
                source.m_81352_(new TextComponent("Familiar is disabled: " + familiarId));
                return 0;
            }

            // Check if familiar is unlocked
            FamiliarRegistryAPI.FamiliarData data = FamiliarRegistryAPI.getFamiliarData(playerId, familiarId);
            // A player with no entry for this familiar and one with a locked entry get the same
            // message.
            if (data == null || !data.isUnlocked()) {
                source.m_81352_(new TextComponent("Familiar is not unlocked: " + familiarId));
                return 0;
            }

            // Only the slot unlock state is synced on this path; syncPlayerData is not called
            // here.
            AbilitySlotUnlockManager.getInstance().setAbilityUnlocked(playerId, familiarId, slotIndex, unlock);
            AbilitySlotUnlockManager.getInstance().syncAbilitySlotUnlocks(player);

            String action = unlock ? "unlocked" : "locked";
            source.m_81354_(new TextComponent("Successfully " + action + " slot " + slotIndex +
                    " for familiar " + familiarId + " for " + player.m_7755_().getString()), true);
            return 1;

        } catch (Exception e) {
            context.getSource().m_81352_(new TextComponent("Error: " + e.getMessage()));
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * For every registered familiar that is not disabled, unlocks the familiar and all three
     * slots, and marks each slot quest as completed. The counters rise on every pass, whether or
     * not the familiar or slot was already unlocked. Example: 4 familiars with 1 disabled gives
     * familiarCount 3 and slotCount 9, and the command returns 12.
     */
    private static int grandUnlock(CommandContext<CommandSourceStack> context) {
        try {
            CommandSourceStack source = context.getSource();
            ServerPlayer player = source.m_81375_();
            UUID playerId = player.m_142081_();

            List<ResourceLocation> allFamiliars = FamiliarRegistryAPI.getGlobalFamiliarNames();
            int familiarCount = 0;
            int slotCount = 0;

            for (ResourceLocation familiarId : allFamiliars) {
                if (FamiliarRegistryAPI.isFamiliarDisabled(familiarId)) {
                    continue;
                }

                FamiliarUnlockManager.getInstance().unlockFamiliar(playerId, familiarId);
                familiarCount++;

                for (int slotIndex = 0; slotIndex < 3; slotIndex++) {
                    AbilitySlotUnlockManager.getInstance().setAbilityUnlocked(playerId, familiarId, slotIndex, true);
                    slotCount++;

                    // The key reuses the familiar's namespace and adds a 1-based slot suffix to
                    // its path. Example: slot index 0 of a familiar with path cat gives path
                    // cat_slot1.
                    ResourceLocation slotKey = new ResourceLocation(familiarId.m_135827_(),
                            familiarId.m_135815_() + "_slot" + (slotIndex + 1));

                    AbilitySlotUnlockManager.UnlockRequirement requirement = AbilitySlotUnlockManager.getInstance()
                            .getAbilityUnlockRequirement(playerId, slotKey);

                    // The lookup may yield null or a requirement with no quest, and only a
                    // non-empty questId is acted on. The quest is marked completed first and its
                    // progress is then cleared, so it ends completed with no partial progress
                    // left.
                    if (requirement != null && requirement.questId != null && !requirement.questId.isEmpty()) {
                        QuestActionManager.getInstance().markQuestAsCompleted(playerId, requirement.questId, familiarId);
                        QuestProgressTracker.clearProgressForQuest(playerId, familiarId, requirement.questId);
                    }
                }
            }

            // Sync happens once after the whole loop rather than once per familiar.
            syncPlayerData(player);
            AbilitySlotUnlockManager.getInstance().syncAbilitySlotUnlocks(player);

            source.m_81354_(new TextComponent("Grand unlock completed! Unlocked " + familiarCount +
                    " familiars and " + slotCount + " ability slots for " +
                    player.m_7755_().getString()), true);
            return familiarCount + slotCount;

        } catch (Exception e) {
            context.getSource().m_81352_(new TextComponent("Error during grand unlock: " + e.getMessage()));
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Shared by unlock_all_familiars and relock_all. The two branches count differently: unlocking
     * counts every familiar that is not disabled, while relocking counts only familiars that were
     * unlocked before. Example: 5 registered, 1 disabled and 2 unlocked gives 4 when unlocking and
     * 2 when relocking.
     */
    private static int unlockAllFamiliars(CommandContext<CommandSourceStack> context, boolean unlock) {
        try {
            CommandSourceStack source = context.getSource();
            ServerPlayer player = source.m_81375_();
            UUID playerId = player.m_142081_();

            List<ResourceLocation> allFamiliars = FamiliarRegistryAPI.getGlobalFamiliarNames();
            int count = 0;

            for (ResourceLocation familiarId : allFamiliars) {
                if (FamiliarRegistryAPI.isFamiliarDisabled(familiarId)) {
                    continue;
                }

                if (unlock) {
                    FamiliarUnlockManager.getInstance().unlockFamiliar(playerId, familiarId);
                    count++;
                } else {
                    // Checking the unlocked state here keeps the count equal to the familiars
                    // actually relocked; relockFamiliar would skip the others anyway.
                    FamiliarRegistryAPI.FamiliarData data = FamiliarRegistryAPI.getFamiliarData(playerId, familiarId);
                    if (data != null && data.isUnlocked()) {
                        relockFamiliar(player, familiarId);
                        count++;
                    }
                }
            }

            syncPlayerData(player);
            AbilitySlotUnlockManager.getInstance().syncAbilitySlotUnlocks(player);

            String action = unlock ? "unlocked" : "relocked";
            source.m_81354_(new TextComponent("Successfully " + action + " " + count +
                    " familiars for " + player.m_7755_().getString()), true);
            return count;

        } catch (Exception e) {
            context.getSource().m_81352_(new TextComponent("Error: " + e.getMessage()));
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Unlocks the missing slots of familiars that this player has already unlocked and that are
     * not disabled; locked familiars are skipped. Only slots that were locked are counted.
     * Example: one unlocked familiar whose slot 0 is already open adds 2. syncPlayerData is not
     * called on this path.
     */
    private static int unlockAllAbilitySlots(CommandContext<CommandSourceStack> context) {
        try {
            CommandSourceStack source = context.getSource();
            ServerPlayer player = source.m_81375_();
            UUID playerId = player.m_142081_();

            List<ResourceLocation> allFamiliars = FamiliarRegistryAPI.getGlobalFamiliarNames();
            int count = 0;

            for (ResourceLocation familiarId : allFamiliars) {
                if (FamiliarRegistryAPI.isFamiliarDisabled(familiarId)) {
                    continue;
                }

                FamiliarRegistryAPI.FamiliarData data = FamiliarRegistryAPI.getFamiliarData(playerId, familiarId);
                if (data != null && data.isUnlocked()) {
                    for (int slotIndex = 0; slotIndex < 3; slotIndex++) {
                        // Because of this check, a second run after everything is open returns 0.
                        if (!AbilitySlotUnlockManager.getInstance().isAbilitySlotUnlocked(playerId, familiarId, slotIndex)) {
                            AbilitySlotUnlockManager.getInstance().setAbilityUnlocked(playerId, familiarId, slotIndex, true);
                            count++;
                        }
                    }
                }
            }

            AbilitySlotUnlockManager.getInstance().syncAbilitySlotUnlocks(player);

            source.m_81354_(new TextComponent("Successfully unlocked " + count +
                    " ability slots for " + player.m_7755_().getString()), true);
            return count;

        } catch (Exception e) {
            context.getSource().m_81352_(new TextComponent("Error: " + e.getMessage()));
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Undoes a familiar's unlock for one player in a fixed order. It removes the active familiar
     * and reads the unlock requirement before clearing the flag, then resets the unlock quest and
     * every slot quest tied to this familiar and handles matching entities near the player. It
     * ends by sending several sync packets. It returns without changes when the player has no data
     * for the familiar or it is not unlocked.
     */
    private static void relockFamiliar(ServerPlayer player, ResourceLocation familiarId) {
        UUID playerId = player.m_142081_();
        FamiliarRegistryAPI.FamiliarData data = FamiliarRegistryAPI.getFamiliarData(playerId, familiarId);
        if (data == null || !data.isUnlocked()) return;

        // Remove active familiar if it's the one being relocked
        ResourceLocation activeFamiliarId = FamiliarEventHandler.getActiveFamiliarId(player);
        // equals is called on familiarId, so a null active ID simply fails the comparison.
        if (familiarId.equals(activeFamiliarId)) {
            FamiliarEventHandler.removeFamiliar(player);
        }

        // Get the quest requirement before resetting
        FamiliarUnlockManager.UnlockRequirement requirement =
                FamiliarUnlockManager.getInstance().getUnlockRequirement(playerId, familiarId);
        // These values are re-registered through setFamiliarUnlockRequirement further down, so the
        // requirement must be read before the unlock flag is cleared. Without a requirement,
        // questId is null and xpLevel is 0.
        String questId = requirement != null ? requirement.requiredQuestId : null;
        int xpLevel = requirement != null ? requirement.getRequiredXpLevel() : 0;

        // Reset to locked
        data.setUnlocked(false);

        // Sync the locked state to the client
        ModNetworking.INSTANCE.sendTo(new SyncFamiliarUnlockStatePacket(playerId, familiarId, false),
                player.f_8906_.m_6198_(),
                NetworkDirection.PLAY_TO_CLIENT);

        // Reset any quest requirements and clear quest progress
        if (questId != null && !questId.isEmpty()) {
            // Reset the quest progress
            QuestProgressTracker.clearProgressForQuest(playerId, familiarId, questId);

            // Remove quest completion status
            QuestActionManager.getInstance().unmarkQuestAsCompleted(playerId, questId, familiarId);

            // Re-register the quest as a requirement
            FamiliarUnlockManager.getInstance().setFamiliarUnlockRequirement(
                    playerId, familiarId, questId, xpLevel);

            // Sync quest status to client
            ModNetworking.INSTANCE.sendTo(
                    new QuestCompletionSyncPacket(playerId, questId, familiarId, false),
                    player.f_8906_.m_6198_(),
                    NetworkDirection.PLAY_TO_CLIENT);
        }

        Set<ResourceLocation> familiarsWithSlotQuests = new HashSet<>();
        familiarsWithSlotQuests.add(familiarId);

        // Reset ability slot quests for this familiar
        Map<String, List<ResourceLocation>> abilitySlotQuestMap = FamiliarUnlockManager.getInstance().playerAbilitySlotQuestMap.get(playerId);
        // The map is keyed by slot quest ID, with the familiars that use each quest as values, and
        // is read straight from the manager's field for this player. It is null when the player
        // has no slot quests, and then this part is skipped. Each quest whose list contains this
        // familiar gets its progress cleared, its completion removed, its registration as a slot
        // quest renewed and a not-completed packet sent.
        if (abilitySlotQuestMap != null) {
            for (Map.Entry<String, List<ResourceLocation>> entry : abilitySlotQuestMap.entrySet()) {
                String slotQuestId = entry.getKey();
                List<ResourceLocation> familiarsForQuest = entry.getValue();

                if (familiarsForQuest.contains(familiarId)) {
                    // Reset the quest progress
                    QuestProgressTracker.clearProgressForQuest(playerId, familiarId, slotQuestId);

                    // Remove quest completion status
                    QuestActionManager.getInstance().unmarkQuestAsCompleted(playerId, slotQuestId, familiarId);

                    // Re-register the quest as a requirement
                    FamiliarUnlockManager.getInstance().registerAbilitySlotQuest(
                            playerId, familiarId, slotQuestId);

                    // Sync quest status to client
                    ModNetworking.INSTANCE.sendTo(
                            new QuestCompletionSyncPacket(playerId, slotQuestId, familiarId, false),
                            player.f_8906_.m_6198_(),
                            NetworkDirection.PLAY_TO_CLIENT);
                }
            }
        }

        // Sync all quest progress to client
        QuestActionManager.syncPlayerQuestProgress(player);

        // Despawn the player's familiar entities of this type within 32 blocks
        player.f_19853_.m_6443_(BaseFamiliarEntity.class,
                        player.m_142469_().m_82400_(32.0),
                        entity -> entity.getFamOwnerUUID().equals(playerId) &&
                                entity.m_6095_().equals(data.entityType.get()))
                .forEach(familiar -> {
                    // A match is an entity whose owner UUID equals this player's and whose type
                    // equals the familiar's registered entityType, found within the player's box
                    // grown by 32.0. Its own unlocked flag is cleared before m_146870_ is called
                    // on it.
                    familiar.setUnlocked(false);
                    familiar.m_146870_();
                });

        // The unequip packet goes out only when this familiar is the one recorded as equipped for
        // the player.
        if (familiarId.equals(FamiliarEventHandler.getEquippedFamiliar(playerId))) {
            ModNetworking.INSTANCE.sendTo(new FamiliarUnequipPacket(),
                    player.f_8906_.m_6198_(),
                    NetworkDirection.PLAY_TO_CLIENT);
        }

        // Sync all data
        syncPlayerData(player);
        // Runs after every reset above, so the client receives the final familiar map and slot
        // state and not an intermediate one.
        AbilitySlotUnlockManager.getInstance().syncAbilitySlotUnlocks(player);

        // Send refresh packet to ensure all data is updated
        ModNetworking.INSTANCE.sendTo(
                new RefreshClientDataPacket(),
                player.f_8906_.m_6198_(),
                NetworkDirection.PLAY_TO_CLIENT);

        // Final unlock state sync through the server executor
        player.f_19853_.m_142572_().execute(() -> {
            // Repeats the locked-state packet sent earlier. This time it is handed to execute on
            // the object from m_142572_ rather than sent inline.
            ModNetworking.INSTANCE.sendTo(new SyncFamiliarUnlockStatePacket(playerId, familiarId, false),
                    player.f_8906_.m_6198_(),
                    NetworkDirection.PLAY_TO_CLIENT);
        });
    }

    /**
     * Resets one quest for one familiar. Progress is cleared through
     * QuestConstructors.resetQuestProgress, which takes the player, rather than through
     * QuestProgressTracker as relockFamiliar does. The completion mark is then removed and a
     * not-completed packet is sent. Callers must re-register the quest as a requirement
     * themselves.
     */
    private static void resetQuestCompletion(ServerPlayer player, String questId, ResourceLocation familiarId) {
        UUID playerId = player.m_142081_();

        // Reset quest progress
        QuestConstructors.resetQuestProgress(player, questId, familiarId);

        // Unmark quest as completed
        QuestActionManager.getInstance().unmarkQuestAsCompleted(playerId, questId, familiarId);

        // Sync quest status
        ModNetworking.INSTANCE.sendTo(
                new QuestCompletionSyncPacket(playerId, questId, familiarId, false),
                player.f_8906_.m_6198_(),
                NetworkDirection.PLAY_TO_CLIENT);
    }

    /**
     * Resets the named quest for every familiar that FamiliarUnlockManager lists as requiring it
     * for this player, and returns how many were reset. Example: a quest shared by two familiars
     * returns 2. An unknown quest ID gives an empty set and the command returns 0 with an error
     * message.
     */
    private static int resetSpecificQuest(CommandContext<CommandSourceStack> context) {
        try {
            CommandSourceStack source = context.getSource();
            ServerPlayer player = source.m_81375_();
            UUID playerId = player.m_142081_();
            String questId = StringArgumentType.getString(context, "quest");

            // Find all familiars that require this quest
            Set<ResourceLocation> familiarsWithQuest = FamiliarUnlockManager.getInstance().getFamiliarsWithQuest(playerId, questId);

            if (familiarsWithQuest.isEmpty()) {
                source.m_81352_(new TextComponent("No familiars found with quest: " + questId));
                return 0;
            }

            int resetCount = 0;
            for (ResourceLocation familiarId : familiarsWithQuest) {
                // Get the current unlock requirement to preserve XP level
                FamiliarUnlockManager.UnlockRequirement requirement =
                        FamiliarUnlockManager.getInstance().getUnlockRequirement(playerId, familiarId);

                // The required XP level is carried over into the re-registered requirement, or 0
                // when there was no requirement.
                int xpLevel = requirement != null ? requirement.getRequiredXpLevel() : 0;

                // Reset quest progress and completion
                resetQuestCompletion(player, questId, familiarId);

                // Re-register the quest as a requirement
                FamiliarUnlockManager.getInstance().setFamiliarUnlockRequirement(
                        playerId, familiarId, questId, xpLevel);

                resetCount++;
            }

            // Sync data
            syncPlayerData(player);
            AbilitySlotUnlockManager.getInstance().syncAbilitySlotUnlocks(player);

            source.m_81354_(new TextComponent("Successfully reset quest " + questId +
                    " for " + resetCount + " familiars"), true);
            return resetCount;

        } catch (Exception e) {
            context.getSource().m_81352_(new TextComponent("Error: " + e.getMessage()));
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns true at once when the m_129792_ check on the server passes, the entity from m_81373_
     * is a ServerPlayer, and m_7779_ accepts that player's profile. In every other case the result
     * of m_6761_ for the required level decides.
     */
    private static boolean hasPermission(CommandSourceStack source, int requiredPermission) {
        if (source.m_81377_().m_129792_() && source.m_81373_() instanceof ServerPlayer player
                && source.m_81377_().m_7779_(player.m_36316_())) {
            return true;
        }
        return source.m_6761_(requiredPermission);
    }

    /**
     * Changes the button position through a static setter that takes no player, so the value
     * applies server-wide rather than to the caller alone. It is then broadcast to every
     * ServerPlayer in the iterated collection. register passes only 0 (enable) or 4 (disable).
     */
    private static int setMenuButtonPosition(CommandContext<CommandSourceStack> context, int newPosition) {
        try {
            CommandSourceStack source = context.getSource();
            ServerPlayer player = source.m_81375_();

            // Set the button position
            InventoryButtonConfig.setButtonPosition(newPosition);

            // Sync to all clients
            for (ServerPlayer serverPlayer : player.m_20194_().m_6846_().m_11314_()) {
                ModNetworking.INSTANCE.sendTo(
                        new InventoryButtonPositionSyncPacket(newPosition),
                        serverPlayer.f_8906_.m_6198_(),
                        NetworkDirection.PLAY_TO_CLIENT
                );
            }

            // Any value other than 4 is reported as enabled.
            String action = newPosition == 4 ? "disabled" : "enabled";
            source.m_81354_(new TextComponent("Successfully " + action + " familiars menu button"), true);
            return 1;

        } catch (Exception e) {
            context.getSource().m_81352_(new TextComponent("Error: " + e.getMessage()));
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Sends this player's whole familiar data map in one packet. When the registry has no entry
     * for the player, nothing is sent.
     */
    private static void syncPlayerData(ServerPlayer player) {
        UUID playerId = player.m_142081_();
        Map<ResourceLocation, FamiliarRegistryAPI.FamiliarData> playerData =
                FamiliarRegistryAPI.getPlayerRegistry().get(playerId);
        if (playerData != null) {
            ModNetworking.INSTANCE.sendTo(new SyncPlayerFamiliarDataPacket(playerData, playerId),
                    player.f_8906_.m_6198_(), NetworkDirection.PLAY_TO_CLIENT);
        }
    }
}
