/*
 * Drives the familiar system through a server player's session on the Forge event bus: login,
 * logout, dimension change, death and respawn. Login first runs a synchronous setup that attempts
 * the one-time global load and fires pre-login hooks. It then queues five server tasks that load
 * saved data, push sync packets in stages and finalize, and a later task spawns the equipped
 * familiar. The playersCurrentlyLoggingIn set marks a login in progress until that spawn task
 * ends, an error path clears it, or the player logs out. Registered login and logout handlers are
 * called at fixed points, each call wrapped in its own try/catch.
 */
package net.eltario.familiarsreimaginedapi.familiars.handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityActionManager;
import net.eltario.familiarsreimaginedapi.familiars.api.AbilityRegistry;
import net.eltario.familiarsreimaginedapi.familiars.api.AsyncPlayerDataManager;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarBatchRegistry;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.api.QuestRegistry;
import net.eltario.familiarsreimaginedapi.familiars.data.FamiliarSaveLoadHandler;
import net.eltario.familiarsreimaginedapi.familiars.data.JsonLoader;
import net.eltario.familiarsreimaginedapi.familiars.forged.DynamicForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestActionManager;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestWorldDataManager;
import net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarCleanupHandler;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;
import net.eltario.familiarsreimaginedapi.familiars.util.interfaces.IFamiliarLoginHandler;
import net.eltario.familiarsreimaginedapi.familiars.util.interfaces.IFamiliarLogoutHandler;
import net.eltario.familiarsreimaginedapi.network.server.forged.SyncAllForgedFamiliarsPacket;

@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi")
public class PlayerEventHandler {

    /**
     * Becomes true only after every step in ensureServerSystemsLoaded succeeds; any exception
     * leaves it false, so the next login attempts the whole load again.
     */
    private static final AtomicBoolean SERVER_SYSTEMS_LOADED = new AtomicBoolean(false);
    /**
     * Guards the second check in ensureServerSystemsLoaded so two logins cannot run the global
     * load at the same time.
     */
    private static final Object SERVER_LOAD_LOCK = new Object();

    /**
     * Plain ArrayLists: handlers run in registration order, and a handler added twice is called
     * twice.
     */
    private static final List<IFamiliarLoginHandler> loginHandlers = new ArrayList<>();
    private static final List<IFamiliarLogoutHandler> logoutHandlers = new ArrayList<>();

    /**
     * Ids of players whose login sequence is still running; while an id is present, a repeated
     * login event for it is ignored. The synchronized wrapper makes each add, remove and contains
     * call atomic.
     */
    private static final Set<UUID> playersCurrentlyLoggingIn = Collections.synchronizedSet(new HashSet<>());

    /**
     * These hooks are called at the pre-login, data-loaded and post-login points of the login
     * sequence.
     */
    public static void registerFamiliarLoginHooks(IFamiliarLoginHandler handler) {
        loginHandlers.add(handler);
    }

    /**
     * These hooks are called in three full passes at logout: pre-logout, save, then cleanup.
     */
    public static void registerFamiliarLogoutHooks(IFamiliarLogoutHandler handler) {
        logoutHandlers.add(handler);
    }

    /**
     * The id is marked before any work, so a repeated event during the login window returns early.
     * If setup or scheduling throws, the mark is dropped so a later login can start over.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // The UUID from m_142081_ keys every per-player lookup in this class.
        UUID playerId = player.m_142081_();

        if (playersCurrentlyLoggingIn.contains(playerId)) {
            return;
        }

        playersCurrentlyLoggingIn.add(playerId);

        try {
            long loginStartTime = System.currentTimeMillis();

            // Setup runs before scheduling so the global load has been attempted and pre-login
            // hooks have fired before any queued task runs.
            performInstantCriticalSetup(player, playerId);

            scheduleProgressiveDataLoading(player, playerId, loginStartTime);

        } catch (Exception e) {
            // On success the mark stays until the delayed spawn task's finally block; only this
            // catch and the error paths inside the queued tasks release it earlier.
            playersCurrentlyLoggingIn.remove(playerId);
            FamiliarsModLogger.logErrorOnce("playerevent.login.failed", "Error during optimized player login: " + e.getMessage(), e);
        }
    }

    /**
     * Tears down in a fixed order: despawn the active familiar, release a tagged mount, drop
     * cached async data, run logout hooks, save, run cleanup hooks, then final cleanup. One outer
     * try covers the sequence, so an exception in a core step skips everything after it. Each hook
     * call has its own try, so one failing hook does not stop the others.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        UUID playerId = player.m_142081_();
        try {
            // Clearing the mark here keeps a quick rejoin from being ignored by onPlayerLogin.
            playersCurrentlyLoggingIn.remove(playerId);
            FamiliarEventHandler.removeActiveFamiliar(player);
            // Applies only when m_20159_ holds and the entity from m_20202_ is a LivingEntity
            // whose persistent data has a ForgedFamiliarId key. Then m_8127_ and m_146870_ are
            // called and the summon is unregistered from DynamicForgedFamiliarRegistry.
            if (player.m_20159_() && player.m_20202_() instanceof LivingEntity vehicle &&
                vehicle.getPersistentData().m_128441_("ForgedFamiliarId")) {
                player.m_8127_();
                vehicle.m_146870_();
                DynamicForgedFamiliarRegistry.unregisterSummon(vehicle);
            }
            AsyncPlayerDataManager.getInstance().cleanupPlayerData(playerId);
            // Each pass iterates the whole list, so every pre-logout hook finishes before any save
            // hook starts.
            logoutHandlers.forEach(handler -> {
                try {
                    handler.onPreLogout(player);
                } catch (Exception e) {
                    FamiliarsModLogger.logErrorOnce("handler.logout.failed", "Logout handler failed", e);
                }
            });
            logoutHandlers.forEach(handler -> {
                try {
                    handler.onSaveData(player);
                } catch (Exception e) {
                    FamiliarsModLogger.logErrorOnce("handler.save.failed", "Save handler failed", e);
                }
            });
            // The core player save follows the hook save pass. Customizations are saved for the
            // level from f_19853_, cast to ServerLevel.
            FamiliarSaveLoadHandler.savePlayerData(player);
            FamiliarSaveLoadHandler.saveServerFamiliarCustomizations((ServerLevel) player.f_19853_, true, false);
            // Cleanup hooks run only after both core saves have returned.
            logoutHandlers.forEach(handler -> {
                try {
                    handler.onCleanup(player);
                } catch (Exception e) {
                    FamiliarsModLogger.logErrorOnce("handler.cleanup.failed", "Cleanup handler failed", e);
                }
            });
            FamiliarCleanupHandler.cleanupPlayer(player);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("playerevent.logout.failed", "Error during player logout: " + e.getMessage(), e);
        }
    }

    /**
     * Nothing happens unless an equipped familiar is recorded for the player; the move itself is
     * delegated to FamiliarEventHandler.
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        UUID playerId = player.m_142081_();
        try {
            ResourceLocation familiarId = FamiliarEventHandler.getEquippedFamiliar(playerId);
            if (familiarId != null) {
                FamiliarEventHandler.handleDimensionChange(player, familiarId);
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("playerevent.dimension.failed", "Error during dimension change for player: " + player.m_7755_().getString(), e);
        }
    }

    /**
     * LivingDeathEvent fires for every living entity, and the ServerPlayer check limits this to
     * players. The familiar removed here is brought back by onPlayerRespawn.
     */
    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        try {
            FamiliarEventHandler.removeActiveFamiliar(player);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("playerevent.death.failed", "Error during player death handling: " + player.m_7755_().getString(), e);
        }
    }

    /**
     * Spawns the equipped familiar again unless one of the two shoulder tags read from the player
     * already carries it.
     */
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        UUID playerId = player.m_142081_();
        try {
            ResourceLocation equippedFamiliarId = FamiliarEventHandler.getEquippedFamiliar(playerId);
            if (equippedFamiliarId != null) {
                CompoundTag leftShoulder = player.m_36331_();
                CompoundTag rightShoulder = player.m_36332_();
                // A shoulder counts only if its tag fails m_128456_, has a ForgedFamiliarId key,
                // and that string equals the equipped id's toString. For example, equipped id
                // mymod:fox matches a tag whose ForgedFamiliarId is "mymod:fox".
                boolean onLeftShoulder = !leftShoulder.m_128456_() &&
                    leftShoulder.m_128441_("ForgedFamiliarId") &&
                    leftShoulder.m_128461_("ForgedFamiliarId").equals(equippedFamiliarId.toString());
                boolean onRightShoulder = !rightShoulder.m_128456_() &&
                    rightShoulder.m_128441_("ForgedFamiliarId") &&
                    rightShoulder.m_128461_("ForgedFamiliarId").equals(equippedFamiliarId.toString());
                if (!onLeftShoulder && !onRightShoulder) {
                    // The spawn is handed to execute on the object from m_20194_ rather than run
                    // inline. It passes true, unlike the false used after login.
                    player.m_20194_().execute(() -> FamiliarEventHandler.spawnFamiliar(player, equippedFamiliarId, true));
                }
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("playerevent.respawn.failed", "Error during player respawn: " + player.m_7755_().getString(), e);
        }
    }

    /**
     * Synchronous part of login. It attempts the global load, fetches essential player data, and
     * runs pre-login hooks. Background preparation starts only after every hook has run.
     */
    private static void performInstantCriticalSetup(ServerPlayer player, UUID playerId) {
        ensureServerSystemsLoaded(player);
        AsyncPlayerDataManager.getInstance().getEssentialDataInstant(playerId);
        for (IFamiliarLoginHandler handler : loginHandlers) {
            try {
                handler.onPreLogin(player);
            } catch (Exception e) {
                FamiliarsModLogger.logErrorOnce("handler.prelogin.failed", "Login handler failed during prelogin", e);
            }
        }
        AsyncPlayerDataManager.getInstance().startBackgroundDataPreparation(playerId);
    }

    /**
     * Queues five tasks with TickTask numbers 1 to 5 through m_6937_. Each task has its own try,
     * so a phase error calls handleLoadingError but does not cancel the phases queued after it;
     * finalizeLogin still runs after a failed first phase.
     */
    private static void scheduleProgressiveDataLoading(ServerPlayer player, UUID playerId, long startTime) {
        player.m_20194_().m_6937_(new TickTask(1, () -> {
            try {
                // Saved data loads first. If initializePlayerDataSynchronously reports failure,
                // the player is filled from the global template instead.
                FamiliarSaveLoadHandler.loadPlayerData(player);
                QuestWorldDataManager.getInstance().initializePlayerData(playerId);
                boolean success = AsyncPlayerDataManager.getInstance().initializePlayerDataSynchronously(playerId);
                if (!success) {
                    JsonLoader.initializePlayerFromGlobalTemplate(playerId);
                }
                // Client send order in this phase: all valid forged familiars, sync stage 1,
                // inventory button position, familiar XP requirements, then ability slot XP
                // requirements. Data-loaded hooks run only after these sends.
                Map<ResourceLocation, ForgedFamiliarMetadata> forgedFamiliars = ForgedFamiliarRegistry.getValidFamiliars();
                net.eltario.familiarsreimaginedapi.network.ModNetworking.INSTANCE.sendTo(
                    new SyncAllForgedFamiliarsPacket(forgedFamiliars.values()),
                    player.f_8906_.m_6198_(),
                    NetworkDirection.PLAY_TO_CLIENT
                );
                AsyncPlayerDataManager.getInstance().sendProgressiveSync(player, 1);
                net.eltario.familiarsreimaginedapi.network.ModNetworking.INSTANCE.sendTo(
                    new net.eltario.familiarsreimaginedapi.network.server.sync.InventoryButtonPositionSyncPacket(net.eltario.familiarsreimaginedapi.familiars.util.config.InventoryButtonConfig.getButtonPosition()),
                    player.f_8906_.m_6198_(),
                    NetworkDirection.PLAY_TO_CLIENT
                );
                // Both XP senders catch their own exceptions, so a failure in them never reaches
                // handleLoadingError and the data-loaded hooks still run.
                sendAllFamiliarXpDataToClient(player, playerId);
                sendAllAbilitySlotXpDataToClient(player, playerId);
                for (IFamiliarLoginHandler handler : loginHandlers) {
                    try {
                        handler.onDataLoaded(player);
                    } catch (Exception e) {
                        FamiliarsModLogger.logErrorOnce("handler.dataloaded.failed", "Login handler failed during data loaded", e);
                    }
                }
            } catch (Exception e) {
                handleLoadingError(player, playerId, "progressive.tick1", e);
            }
        }));

        // Stages 2 to 4 of the progressive sync each run as a separate queued task, submitted
        // after stage 1.
        player.m_20194_().m_6937_(new TickTask(2, () -> {
            try {
                AsyncPlayerDataManager.getInstance().sendProgressiveSync(player, 2);
            } catch (Exception e) {
                handleLoadingError(player, playerId, "progressive.tick2", e);
            }
        }));

        player.m_20194_().m_6937_(new TickTask(3, () -> {
            try {
                AsyncPlayerDataManager.getInstance().sendProgressiveSync(player, 3);
            } catch (Exception e) {
                handleLoadingError(player, playerId, "progressive.tick3", e);
            }
        }));

        player.m_20194_().m_6937_(new TickTask(4, () -> {
            try {
                AsyncPlayerDataManager.getInstance().sendProgressiveSync(player, 4);
            } catch (Exception e) {
                handleLoadingError(player, playerId, "progressive.tick4", e);
            }
        }));

        // Last queued phase. finalizeLogin catches its own errors, so this catch only sees what
        // escapes it.
        player.m_20194_().m_6937_(new TickTask(5, () -> {
            try {
                finalizeLogin(player, playerId, startTime);
            } catch (Exception e) {
                handleLoadingError(player, playerId, "progressive.tick5", e);
            }
        }));
    }

    /**
     * Syncs quest data and progress, runs post-login hooks and checks the registry. It then queues
     * one more task, with TickTask number 15, to spawn the equipped familiar. That task's finally
     * block is where a successful login releases the player's id, whether or not the spawn worked.
     */
    private static void finalizeLogin(ServerPlayer player, UUID playerId, long startTime) {
        try {
            QuestWorldDataManager.getInstance().syncAllDataToClient(player);
            QuestActionManager.syncPlayerQuestProgress(player);
            for (IFamiliarLoginHandler handler : loginHandlers) {
                try {
                    handler.onPostLogin(player);
                } catch (Exception e) {
                    FamiliarsModLogger.logErrorOnce("handler.postlogin.failed", "Login handler failed during post login", e);
                }
            }
            // This check only logs; it never changes data or stops the login.
            validatePlayerDataAfterSync(player, playerId);
            player.m_20194_().m_6937_(new TickTask(15, () -> {
                try {
                    spawnEquippedFamiliarAfterWorldLoad(player, playerId);
                } catch (Exception e) {
                    FamiliarsModLogger.logErrorOnce("playerevent.spawn.delayed.failed", "Error during delayed familiar spawn for player: " + player.m_7755_().getString(), e);
                } finally {
                    playersCurrentlyLoggingIn.remove(playerId);
                }
            }));
        } catch (Exception e) {
            // The spawn task is never queued on this path, so the id is released here.
            // handleLoadingError removes it again, and removing an absent id does nothing.
            playersCurrentlyLoggingIn.remove(playerId);
            handleLoadingError(player, playerId, "progressive.finalize", e);
        }
    }

    /**
     * With no equipped familiar, nothing is touched. Otherwise the player's familiars in range are
     * removed and abilities are cleared and reprocessed, so the single fresh spawn is not added
     * next to an existing one.
     */
    private static void spawnEquippedFamiliarAfterWorldLoad(ServerPlayer player, UUID playerId) {
        ResourceLocation equippedFamiliarId = FamiliarEventHandler.getEquippedFamiliar(playerId);
        if (equippedFamiliarId != null) {
            FamiliarEventHandler.removeAllPlayerFamiliarsInRadius(player);
            AbilityActionManager.getInstance().removeAbilities(player);
            AbilityActionManager.getInstance().processChanges(player);
            FamiliarEventHandler.spawnFamiliar(player, equippedFamiliarId, false);
        }
    }

    /**
     * Fallback used by handleLoadingError. It attempts the global load again, creates a registry
     * entry only when none exists, then applies the global template. Errors are logged, not
     * thrown.
     */
    private static void initializeMinimalPlayerData(ServerPlayer player, UUID playerId) {
        try {
            ensureServerSystemsLoaded(player);
            if (!FamiliarRegistryAPI.getPlayerRegistry().containsKey(playerId)) {
                FamiliarRegistryAPI.initializePlayerFamiliarData(playerId);
            }
            JsonLoader.initializePlayerFromGlobalTemplate(playerId);
            FamiliarsModLogger.logInfo("Initialized player data with template for: " + player.m_7755_().getString());
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("minimal.init.failed", "Failed to initialize minimal player data", e);
        }
    }

    /**
     * Double-checked: the unlocked get skips the lock once loading has succeeded, and the second
     * get inside the lock stops a waiting thread from loading again. Each registry is forced only
     * if it reports incomplete. The flag is set last, so any exception makes a later login repeat
     * every step, including loadGlobalJsonDataOnce.
     */
    private static void ensureServerSystemsLoaded(ServerPlayer player) {
        if (!SERVER_SYSTEMS_LOADED.get()) {
            synchronized (SERVER_LOAD_LOCK) {
                if (!SERVER_SYSTEMS_LOADED.get()) {
                    try {
                        JsonLoader.loadGlobalJsonDataOnce();
                        if (!FamiliarBatchRegistry.isBatchProcessingCompleted()) {
                            FamiliarsModLogger.logInfo("Forcing familiar batch processing completion...");
                            FamiliarBatchRegistry.forceBatchProcessing();
                        }
                        if (!AbilityRegistry.isGlobalRegistrationCompleted()) {
                            FamiliarsModLogger.logInfo("Forcing ability registration completion...");
                            AbilityRegistry.forceBatchProcessing();
                            AbilityRegistry.completeGlobalRegistration();
                        }
                        if (!QuestRegistry.isGlobalRegistrationCompleted()) {
                            FamiliarsModLogger.logInfo("Forcing quest registration completion...");
                            QuestRegistry.forceBatchProcessing();
                            QuestRegistry.completeGlobalRegistration();
                        }
                        AbilityActionManager.getInstance().ensureGlobalAbilityDataLoaded();
                        QuestActionManager.getInstance().loadGlobalQuestMetadata();
                        SERVER_SYSTEMS_LOADED.set(true);
                    } catch (Exception e) {
                        FamiliarsModLogger.logErrorOnce("server.systems.load.failed", "Failed to load server systems", e);
                    }
                }
            }
        }
    }

    /**
     * Releases the id first so a failed phase never blocks the next login attempt. It logs under a
     * key that includes the phase name, then applies minimal template data.
     */
    private static void handleLoadingError(ServerPlayer player, UUID playerId, String phase, Exception e) {
        playersCurrentlyLoggingIn.remove(playerId);
        FamiliarsModLogger.logErrorOnce("loading.error." + phase, "Error during " + phase + " for player: " + player.m_7755_().getString(), e);
        try {
            initializeMinimalPlayerData(player, playerId);
        } catch (Exception fallbackError) {
            FamiliarsModLogger.logErrorOnce("loading.error.fallback.failed", "Fallback initialization also failed", fallbackError);
        }
    }

    /**
     * Logs a warning and returns when the player has no registry entry or an empty one.
     */
    private static void validatePlayerDataAfterSync(ServerPlayer player, UUID playerId) {
        try {
            Map<ResourceLocation, FamiliarRegistryAPI.FamiliarData> playerData = FamiliarRegistryAPI.getPlayerRegistry().get(playerId);
            if (playerData == null || playerData.isEmpty()) {
                FamiliarsModLogger.logWarning("Player " + player.m_7755_().getString() + " has no familiar data after sync!");
                return;
            }
            int familiarsWithDescriptions = 0;
            int totalFamiliars = playerData.size();
            for (Map.Entry<ResourceLocation, FamiliarRegistryAPI.FamiliarData> entry : playerData.entrySet()) {
                FamiliarRegistryAPI.FamiliarData data = entry.getValue();
                if (data.getDescription() != null && !data.getDescription().isEmpty() && !data.getDescription().equals("empty")) {
                    familiarsWithDescriptions++;
                }
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("sync.validation.failed", "Failed to validate player data after sync", e);
        }

    }

    /**
     * Sends one FamiliarXpSyncPacket per requirement in the template map. The unlocked flag comes
     * from the player's own FamiliarData, or false when the player has no entry for that familiar.
     * A null quest id is sent as an empty string. Any exception stops the remaining packets and is
     * printed to standard error instead of the mod logger.
     */
    private static void sendAllFamiliarXpDataToClient(ServerPlayer player, UUID playerId) {
        try {
            // Get the server template UUID for requirements
            UUID serverTemplateUUID = new UUID(0L, 0L);
            // An absent template entry yields an empty map, so no packets are sent.
            Map<ResourceLocation, FamiliarUnlockManager.UnlockRequirement> requirements =
                FamiliarUnlockManager.getInstance().playerUnlockRequirements.getOrDefault(serverTemplateUUID, new HashMap<>());
            for (Map.Entry<ResourceLocation, FamiliarUnlockManager.UnlockRequirement> entry : requirements.entrySet()) {
                ResourceLocation familiarId = entry.getKey();
                FamiliarUnlockManager.UnlockRequirement requirement = entry.getValue();
                FamiliarRegistryAPI.FamiliarData familiarData =
                    FamiliarRegistryAPI.getFamiliarData(playerId, familiarId);
                boolean isUnlockedByDefault =
                    (familiarData != null) ? familiarData.isUnlocked() : false;
                net.eltario.familiarsreimaginedapi.network.ModNetworking.INSTANCE.sendTo(
                    new net.eltario.familiarsreimaginedapi.network.server.sync.FamiliarXpSyncPacket(
                        playerId,
                        familiarId,
                        requirement.getRequiredXpLevel(),
                        requirement.requiredQuestId != null ? requirement.requiredQuestId : "",
                        isUnlockedByDefault
                    ),
                    player.f_8906_.m_6198_(),
                    net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT
                );
            }
        } catch (Exception e) {
            System.err.println("Error sending familiar XP data to client on login: " + e.getMessage());
        }
    }

    /**
     * Sends one AbilitySlotXpSyncPacket per requirement key whose path contains _slot; other keys
     * are skipped silently.
     */
    private static void sendAllAbilitySlotXpDataToClient(ServerPlayer player, UUID playerId) {
        try {
            // Get the server template UUID for ability slot requirements
            UUID serverTemplateUUID = new UUID(0L, 0L);
            Map<ResourceLocation, AbilitySlotUnlockManager.UnlockRequirement> requirements =
                AbilitySlotUnlockManager.getInstance().playerAbilityUnlockRequirements.getOrDefault(serverTemplateUUID, new HashMap<>());
            // Send each ability slot requirement that exists in the general template
            for (Map.Entry<ResourceLocation, AbilitySlotUnlockManager.UnlockRequirement> entry : requirements.entrySet()) {
                ResourceLocation slotKey = entry.getKey();
                AbilitySlotUnlockManager.UnlockRequirement requirement = entry.getValue();
                // Parse familiar ID and slot number from slotKey
                String path = slotKey.m_135815_(); // Get path without namespace
                if (path.contains("_slot")) {
                    // For mymod:fox_slot2, the text before the last _slot gives familiar
                    // mymod:fox, the five characters of _slot are skipped, and 2 minus 1 gives
                    // slot index 1. Using lastIndexOf keeps names that contain _slot intact:
                    // a_slot_b_slot1 gives familiar a_slot_b.
                    String familiarPath = path.substring(0, path.lastIndexOf("_slot"));
                    ResourceLocation familiarId = new ResourceLocation(slotKey.m_135827_(), familiarPath);
                    // A suffix that is not an integer, such as fox_slot or fox_slotA, throws
                    // NumberFormatException. The catch below then ends the loop for every
                    // remaining key.
                    int slotNumber = Integer.parseInt(path.substring(path.lastIndexOf("_slot") + 5)) - 1; // -1 for 0-based indexing
                    net.eltario.familiarsreimaginedapi.network.ModNetworking.INSTANCE.sendTo(
                        new net.eltario.familiarsreimaginedapi.network.server.sync.AbilitySlotXpSyncPacket(
                            playerId,
                            familiarId,
                            slotNumber,
                            requirement.xpLevel,
                            requirement.questId != null ? requirement.questId : ""
                        ),
                        player.f_8906_.m_6198_(),
                        net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT
                    );
                }
            }
        } catch (Exception e) {
            // As in the familiar sender, errors go to standard error and are not rethrown, so the
            // login phase continues.
            System.err.println("Error sending ability slot XP data to client on login: " + e.getMessage());
        }
    }
}
