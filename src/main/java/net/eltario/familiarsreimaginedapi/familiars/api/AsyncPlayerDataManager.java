/*
 * Builds per-player familiar state from a template entry in the shared player registry and pushes
 * that state to the client. startBackgroundDataPreparation runs computePlayerDataPackage on a
 * two-thread pool and caches the resulting future for each player. Later, applyPrecomputedData or
 * applyPrecomputedDataSafely copies a finished package into the registry, the ability manager and
 * the unlock managers, then drops the cache entry. initializePlayerDataSynchronously does
 * comparable work on the calling thread without using the cache. sendProgressiveSync sends the
 * player's state in four numbered phases, one phase per call, so the caller controls their order
 * and timing; cleanupPlayerData and shutdown release cached futures and the pool.
 */
package net.eltario.familiarsreimaginedapi.familiars.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityActionManager;
import net.eltario.familiarsreimaginedapi.familiars.handler.FamiliarEventHandler;
import net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;
import net.eltario.familiarsreimaginedapi.network.server.sync.SyncPlayerFamiliarDataPacket;

/**
 * Prepares player familiar data from the server template in the background
 * and syncs it to the client in stages.
 */
public class AsyncPlayerDataManager {
    
    /**
     * Created when the class loads. getInstance only ever returns this object, so all pending work
     * for every player sits in one cache map.
     */
    private static final AsyncPlayerDataManager INSTANCE = new AsyncPlayerDataManager();
    /**
     * Only two worker threads run all background preparation, so at most two packages are computed
     * at once and further requests wait in the pool's queue. The threads are daemons and do not
     * keep the JVM alive if shutdown is never called. Every thread gets the same name.
     */
    private static final ExecutorService BACKGROUND_EXECUTOR = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "FamiliarsAPI-AsyncLoader");
        t.setDaemon(true);
        return t;
    });
    
    // Cache for precomputed player data ready to be applied instantly
    private final ConcurrentHashMap<UUID, CompletableFuture<PlayerDataPackage>> precomputedPlayerData = new ConcurrentHashMap<>();
    
    /**
     * Container for essential data sent immediately at login
     */
    public static class EssentialLoginData {
        /**
         * Holds the copy made in getEssentialDataInstant, so later changes to the global disabled
         * set are not reflected here.
         */
        final Set<ResourceLocation> disabledFamiliars;
        /**
         * Null when the player has nothing equipped, and also on the failure path.
         */
        final ResourceLocation equippedFamiliar;
        /**
         * True only when the player registry already has an entry for this player. It says nothing
         * about which fields differ from the template.
         */
        final boolean hasCustomizations;
        
        /**
         * Stores the given values by reference. The caller builds the set, so this holder does not
         * copy it again.
         */
        EssentialLoginData(Set<ResourceLocation> disabled, ResourceLocation equipped, boolean customizations) {
            this.disabledFamiliars = disabled;
            this.equippedFamiliar = equipped;
            this.hasCustomizations = customizations;
        }
    }
    
    /**
     * Container for all player data that can be precomputed in background
     */
    private static class PlayerDataPackage {
        /**
         * Fresh per-familiar copies built from the template, keyed by familiar id. The apply
         * methods insert these objects into the player registry as they are.
         */
        final java.util.Map<ResourceLocation, FamiliarRegistryAPI.FamiliarData> familiarData;
        /**
         * A shallow copy of the ability manager's whole map. The outer map is new, but the inner
         * string maps are the manager's own until an apply method wraps them in new HashMaps.
         */
        final java.util.Map<ResourceLocation, java.util.Map<String, String>> abilityData;
        /**
         * Holds only the familiars whose template requirement was non-null.
         */
        final java.util.Map<ResourceLocation, FamiliarUnlockManager.UnlockRequirement> familiarUnlockRequirements;
        /**
         * Keyed by slot id, which is the familiar id followed by "_slot" and a number from 1 to 3.
         * Only slots that have a template requirement appear.
         */
        final java.util.Map<ResourceLocation, AbilitySlotUnlockManager.UnlockRequirement> abilitySlotUnlockRequirements;
        /**
         * Holds every template familiar id, including those without unlock requirements. It feeds
         * the quest requirement registration in both apply methods.
         */
        final Set<ResourceLocation> familiarIds;
        
        /**
         * Keeps all five collections by reference. The empty-template path passes immutable empty
         * collections, so nothing may write into a package's collections.
         */
        PlayerDataPackage(java.util.Map<ResourceLocation, FamiliarRegistryAPI.FamiliarData> familiars,
                         java.util.Map<ResourceLocation, java.util.Map<String, String>> abilities,
                         java.util.Map<ResourceLocation, FamiliarUnlockManager.UnlockRequirement> familiarUnlocks,
                         java.util.Map<ResourceLocation, AbilitySlotUnlockManager.UnlockRequirement> slotUnlocks,
                         Set<ResourceLocation> ids) {
            this.familiarData = familiars;
            this.abilityData = abilities;
            this.familiarUnlockRequirements = familiarUnlocks;
            this.abilitySlotUnlockRequirements = slotUnlocks;
            this.familiarIds = ids;
        }
    }
    
    public static AsyncPlayerDataManager getInstance() {
        return INSTANCE;
    }
    
    /**
     * Gets essential login data that should be sent to client immediately.
     * This includes disabled familiars and current equipped state.
     */
    public EssentialLoginData getEssentialDataInstant(UUID playerId) {
        // Any exception from the three lookups below is turned into the neutral result in the
        // catch block, so the login path does not fail.
        try {
            // Get disabled familiars
            Set<ResourceLocation> globalDisabled = new java.util.HashSet<>(FamiliarRegistryAPI.getGlobalDisabledFamiliarsRaw());
            
            // Get currently equipped familiar
            ResourceLocation equipped = FamiliarEventHandler.getEquippedFamiliar(playerId);
            
            // Check if player has any customizations
            boolean hasCustomizations = FamiliarRegistryAPI.getPlayerRegistry().containsKey(playerId);
            
            // Example: with two globally disabled ids, nothing equipped and no registry entry, the
            // result holds a two-element set, null and false.
            return new EssentialLoginData(globalDisabled, equipped, hasCustomizations);
            
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("async.essential.failed", 
                "Failed to get essential login data", e);
            // This fallback looks the same as a player with nothing disabled, nothing equipped and
            // no saved data, so callers cannot tell an error from that case.
            return new EssentialLoginData(java.util.Collections.emptySet(), null, false);
        }
    }
    
    /**
     * Starts background precomputation of player data.
     * This work happens in background threads and doesn't block the main thread.
     */
    public CompletableFuture<Void> startBackgroundDataPreparation(UUID playerId) {
        // computeIfAbsent starts at most one computation per player while an entry exists. A
        // second call, whether during or after the computation, gets the same future back and
        // triggers no new work. The task runs on BACKGROUND_EXECUTOR, not the common pool.
        CompletableFuture<PlayerDataPackage> future = precomputedPlayerData.computeIfAbsent(playerId, pid -> 
            CompletableFuture.supplyAsync(() -> computePlayerDataPackage(pid), BACKGROUND_EXECUTOR)
        );
        
        // The returned future carries no data and only signals that the work ended. exceptionally
        // swallows the error and yields null, so this future completes normally even when
        // preparation fails. Callers must check the apply methods' result to know whether data
        // exists.
        return future.thenAccept(data -> {
            // Data is ready, nothing to do except ensure it's computed
        }).exceptionally(throwable -> {
            // The playerId is captured from the outer call, so the log names the player even
            // though the throwable comes from a worker thread.
            FamiliarsModLogger.logErrorOnce("async.background.failed", 
                "Background data preparation failed for player: " + playerId, throwable);
            // Dropping the failed future lets a later call here or to prewarmPlayerData start a
            // fresh computation instead of reusing the failure.
            precomputedPlayerData.remove(playerId);
            return null;
        });
    }
    
    /**
     * Applies precomputed data instantly if available, otherwise returns false.
     */
    public boolean applyPrecomputedData(UUID playerId) {
        // A plain lookup with no waiting. Applying never blocks on the background thread.
        CompletableFuture<PlayerDataPackage> future = precomputedPlayerData.get(playerId);
        
        // If the entry is missing or still running, nothing changes and the entry stays in place,
        // so a later call can still apply it once it finishes.
        if (future != null && future.isDone()) {
            try {
                // The future is already done, so get returns at once. A failed computation makes
                // get throw ExecutionException, and a cancelled one throws CancellationException;
                // the catch below handles both.
                PlayerDataPackage dataPackage = future.get();
                
                // Apply all precomputed data instantly
                applyFamiliarData(playerId, dataPackage.familiarData);
                // setAbilitiesForFamiliar takes no player id, so this writes the manager's entry
                // for each familiar whichever player is being applied.
                applyAbilityData(dataPackage.abilityData);
                // Registers every requirement in the package for this player. Unlike the safe
                // variant, it does not first check for requirements the player already has.
                registerUnlockRequirements(playerId, dataPackage.familiarUnlockRequirements, dataPackage.abilitySlotUnlockRequirements);
                
                // Register player quest requirements
                net.eltario.familiarsreimaginedapi.familiars.data.JsonLoader.registerPlayerQuestRequirements(playerId, dataPackage.familiarIds);
                
                // Clean up cache
                precomputedPlayerData.remove(playerId);
                
                // The cache entry was removed after all steps ran, so a later call for this player
                // finds nothing and returns false.
                return true;
                
            } catch (Exception e) {
                FamiliarsModLogger.logErrorOnce("async.apply.failed", 
                    "Failed to apply precomputed data for player: " + playerId, e);
                // Steps that ran before the exception stay applied. The package is discarded, so
                // it is not retried.
                precomputedPlayerData.remove(playerId);
                // False here means the package failed, while the false below means it is missing
                // or unfinished. The return value alone cannot tell these apart.
                return false;
            }
        }
        
        // Data not ready
        return false;
    }
    
    /**
     * Safe version of applyPrecomputedData that preserves existing player data.
     * Only adds new familiars and abilities that don't already exist.
     */
    public boolean applyPrecomputedDataSafely(UUID playerId) {
        // Follows the same flow as applyPrecomputedData, but each step checks the player's current
        // state first. State loaded before this call is therefore kept.
        CompletableFuture<PlayerDataPackage> future = precomputedPlayerData.get(playerId);
        
        if (future != null && future.isDone()) {
            try {
                PlayerDataPackage dataPackage = future.get();
                
                // Apply data safely - only adding missing entries, preserving existing data
                applyFamiliarDataSafely(playerId, dataPackage.familiarData);
                // A familiar's package abilities are written only when the manager holds null or
                // an empty map for it.
                applyAbilityDataSafely(dataPackage.abilityData);
                // Familiar requirements, slot requirements and slot states are each registered
                // only where the player has none yet.
                registerUnlockRequirementsSafely(playerId, dataPackage.familiarUnlockRequirements, dataPackage.abilitySlotUnlockRequirements);
                
                // Register player quest requirements
                net.eltario.familiarsreimaginedapi.familiars.data.JsonLoader.registerPlayerQuestRequirements(playerId, dataPackage.familiarIds);
                
                // Clean up cache
                precomputedPlayerData.remove(playerId);
                
                return true;
                
            } catch (Exception e) {
                FamiliarsModLogger.logErrorOnce("async.apply.safely.failed", 
                    "Failed to safely apply precomputed data for player: " + playerId, e);
                // As in the unsafe variant, a failure drops the package and leaves earlier steps
                // applied.
                precomputedPlayerData.remove(playerId);
                return false;
            }
        }
        
        // Data not ready
        return false;
    }
    
    /**
     * Synchronous player data initialization from the server template.
     * Order: global JSON data, then template familiars, then abilities, then quest requirements.
     */
    public boolean initializePlayerDataSynchronously(UUID playerId) {
        // The whole method is one try block. An exception midway leaves earlier steps applied and
        // returns false.
        try {
            // === Load global JSON data first (only loaded once) ===
            net.eltario.familiarsreimaginedapi.familiars.data.JsonLoader.loadGlobalJsonDataOnce();
            
            // === ENSURE PLAYER DATA EXISTS ===
            if (!FamiliarRegistryAPI.getPlayerRegistry().containsKey(playerId)) {
                // Creates the player's registry entry when it is missing. The playerData lookup
                // below relies on a map being present under the player id after this call.
                FamiliarRegistryAPI.initializePlayerFamiliarData(playerId);
            }
            
            // === STEP 1: Apply server template data ===
            java.util.UUID serverUUID = new java.util.UUID(0L, 0L);
            // The template lives in the same registry as player data, under serverUUID. Without it
            // there is nothing to copy.
            java.util.Map<ResourceLocation, FamiliarRegistryAPI.FamiliarData> serverData = 
                FamiliarRegistryAPI.getPlayerRegistry().get(serverUUID);
                
            if (serverData == null) {
                FamiliarsModLogger.logWarning("No server template data found for player initialization");
                // This early return happens before abilities or quest requirements are touched.
                return false;
            }
            
            // Sync player data with server template - only add NEW familiars, preserve existing data
            java.util.Map<ResourceLocation, FamiliarRegistryAPI.FamiliarData> playerData = 
                FamiliarRegistryAPI.getPlayerRegistry().get(playerId);
            int addedCount = 0;
            for (java.util.Map.Entry<ResourceLocation, FamiliarRegistryAPI.FamiliarData> entry : serverData.entrySet()) {
                ResourceLocation familiarId = entry.getKey();
                FamiliarRegistryAPI.FamiliarData templateData = entry.getValue();
                
                // Existing entries are never overwritten, so saved player state survives. Example:
                // if the template holds fox and cat and the player already has fox, only cat is
                // copied.
                if (!playerData.containsKey(familiarId)) {
                    // The player's entry is a new object built from the template's fields. Its
                    // disabled and unlocked flags can change without altering the template's own
                    // object.
                    FamiliarRegistryAPI.FamiliarData playerFamiliarData = new FamiliarRegistryAPI.FamiliarData(
                        templateData.entityType,
                        templateData.displayName,
                        templateData.getRarity(),
                        templateData.scale,
                        templateData.getYOffset(),
                        templateData.getPackName(),
                        templateData.getMenuSkins(),
                        templateData.getDescription()
                    );
                    
                    // A familiar is disabled if the global disabled set lists it or the template
                    // itself is marked disabled.
                    boolean isDisabled = FamiliarRegistryAPI.getGlobalDisabledFamiliarsRaw().contains(familiarId) 
                        || templateData.isDisabled();
                    playerFamiliarData.setDisabled(isDisabled);
                    // The initial unlock state is copied straight from the template.
                    playerFamiliarData.setUnlocked(templateData.isUnlocked());
                    playerData.put(familiarId, playerFamiliarData);
                    addedCount++;
                }
            }
            
            // === STEP 2: Apply server ability data ===
            java.util.Map<ResourceLocation, java.util.Map<String, String>> serverAbilities = 
                AbilityActionManager.getInstance().getAllFamiliarAbilities();
            // Writes each non-empty ability map back into the manager under the same familiar id,
            // as a new HashMap. The stored map is then a different instance from the one
            // getAllFamiliarAbilities returned. Null or empty maps are skipped.
            for (java.util.Map.Entry<ResourceLocation, java.util.Map<String, String>> entry : serverAbilities.entrySet()) {
                ResourceLocation familiarId = entry.getKey();
                java.util.Map<String, String> abilities = entry.getValue();
                if (abilities != null && !abilities.isEmpty()) {
                    AbilityActionManager.getInstance().setAbilitiesForFamiliar(
                        familiarId,
                        new java.util.HashMap<>(abilities)
                    );
                }
            }
            
            // === STEP 3: Register player quest requirements ===
            net.eltario.familiarsreimaginedapi.familiars.data.JsonLoader.registerPlayerQuestRequirements(playerId, serverData.keySet());
            
            // Quest requirements were registered for every template id, not just the ones added in
            // step 1.
            return true;
            
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("sync.init.failed", 
                "Failed to initialize player data synchronously for: " + playerId, e);
            return false;
        }
    }
    
    /**
     * Computes all player data in background from the server template only.
     */
    private PlayerDataPackage computePlayerDataPackage(UUID playerId) {
        // Runs on a worker thread through startBackgroundDataPreparation. It reads whatever the
        // registry and managers hold at that moment.
        try {
            // === ENSURE PLAYER DATA INITIALIZED ===
            if (!FamiliarRegistryAPI.getPlayerRegistry().containsKey(playerId)) {
                // The player's registry entry is created here on the worker thread, although the
                // package built below never reads it.
                FamiliarRegistryAPI.initializePlayerFamiliarData(playerId);
            }
            
            // === GATHER TEMPLATE DATA ONLY ===
            java.util.UUID serverUUID = new java.util.UUID(0L, 0L);
            java.util.Map<ResourceLocation, FamiliarRegistryAPI.FamiliarData> serverData = 
                FamiliarRegistryAPI.getPlayerRegistry().get(serverUUID);
                
            if (serverData == null) {
                // With no template, an empty package is returned instead of an error. Applying it
                // copies nothing and the apply methods still return true.
                return new PlayerDataPackage(
                    java.util.Collections.emptyMap(),
                    java.util.Collections.emptyMap(),
                    java.util.Collections.emptyMap(),
                    java.util.Collections.emptyMap(),
                    java.util.Collections.emptySet()
                );
            }
            
            // === BUILD TEMPLATE DATA PACKAGE ===
            java.util.Map<ResourceLocation, FamiliarRegistryAPI.FamiliarData> playerFamiliarData = new java.util.HashMap<>();
            java.util.Set<ResourceLocation> familiarIds = new java.util.HashSet<>();
            java.util.Map<ResourceLocation, FamiliarUnlockManager.UnlockRequirement> familiarUnlockReqs = new java.util.HashMap<>();
            java.util.Map<ResourceLocation, AbilitySlotUnlockManager.UnlockRequirement> abilitySlotUnlockReqs = new java.util.HashMap<>();
            
            // Every template familiar gets a fresh copy, whether or not the player already has
            // that id. The apply step decides what to keep.
            for (java.util.Map.Entry<ResourceLocation, FamiliarRegistryAPI.FamiliarData> entry : serverData.entrySet()) {
                ResourceLocation familiarId = entry.getKey();
                FamiliarRegistryAPI.FamiliarData templateData = entry.getValue();
                
                // Create player-specific data from template
                FamiliarRegistryAPI.FamiliarData playerData = new FamiliarRegistryAPI.FamiliarData(
                    templateData.entityType,
                    templateData.displayName,
                    templateData.getRarity(),
                    templateData.scale,
                    templateData.getYOffset(),
                    templateData.getPackName(),
                    templateData.getMenuSkins(),
                    templateData.getDescription()
                );
                
                // Uses the same disabled rule as initializePlayerDataSynchronously: the global set
                // or the template's own flag.
                boolean isDisabled = FamiliarRegistryAPI.getGlobalDisabledFamiliarsRaw().contains(familiarId) 
                    || templateData.isDisabled();
                playerData.setDisabled(isDisabled);
                
                playerFamiliarData.put(familiarId, playerData);
                familiarIds.add(familiarId);
                
                // Gather unlock requirements from template
                FamiliarUnlockManager.UnlockRequirement serverFamiliarReq = 
                    FamiliarUnlockManager.getInstance().getUnlockRequirement(serverUUID, familiarId);
                // The requirement is read under the template id, not the player's, and is stored
                // only when present.
                if (serverFamiliarReq != null) {
                    familiarUnlockReqs.put(familiarId, serverFamiliarReq);
                }
                
                // Gather all 3 ability slot requirements
                for (int i = 1; i <= 3; i++) {
                    // The slot id is built from the familiar id's string form. For example,
                    // namespace "m" and path "fox" give "m:fox_slot1" through "m:fox_slot3". Only
                    // these three slots are looked up.
                    ResourceLocation slotId = new ResourceLocation(familiarId + "_slot" + i);
                    AbilitySlotUnlockManager.UnlockRequirement serverSlotReq = 
                        AbilitySlotUnlockManager.getInstance().getAbilityUnlockRequirement(serverUUID, slotId);
                    if (serverSlotReq != null) {
                        abilitySlotUnlockReqs.put(slotId, serverSlotReq);
                    }
                }
            }
            
            // Gather ability data
            java.util.Map<ResourceLocation, java.util.Map<String, String>> abilityData = 
                new java.util.HashMap<>(AbilityActionManager.getInstance().getAllFamiliarAbilities());
            
            // The ability map is gathered once after the loop and covers every familiar the
            // manager holds, not just template ones.
            return new PlayerDataPackage(playerFamiliarData, abilityData, familiarUnlockReqs, abilitySlotUnlockReqs, familiarIds);
            
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("async.compute.failed", 
                "Failed to compute player data package for: " + playerId, e);
            // Rethrowing as an unchecked exception makes the supplyAsync future complete
            // exceptionally. That triggers the cleanup in startBackgroundDataPreparation and the
            // catch blocks in the apply methods.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Adds package entries only for ids the player lacks, inserting the package's objects
     * directly. If the player has no registry entry, nothing happens.
     */
    private void applyFamiliarData(UUID playerId, java.util.Map<ResourceLocation, FamiliarRegistryAPI.FamiliarData> familiarData) {
        java.util.Map<ResourceLocation, FamiliarRegistryAPI.FamiliarData> playerRegistry = 
            FamiliarRegistryAPI.getPlayerRegistry().get(playerId);
            
        if (playerRegistry != null) {
            for (java.util.Map.Entry<ResourceLocation, FamiliarRegistryAPI.FamiliarData> entry : familiarData.entrySet()) {
                ResourceLocation familiarId = entry.getKey();
                if (!playerRegistry.containsKey(familiarId)) {
                    playerRegistry.put(familiarId, entry.getValue());
                }
            }
        }
    }
    
    /**
     * Uses the same insertion rule as applyFamiliarData, plus one info log line per familiar
     * saying whether it was added or kept.
     */
    private void applyFamiliarDataSafely(UUID playerId, java.util.Map<ResourceLocation, FamiliarRegistryAPI.FamiliarData> familiarData) {
        java.util.Map<ResourceLocation, FamiliarRegistryAPI.FamiliarData> playerRegistry = 
            FamiliarRegistryAPI.getPlayerRegistry().get(playerId);
            
        if (playerRegistry != null) {
            for (java.util.Map.Entry<ResourceLocation, FamiliarRegistryAPI.FamiliarData> entry : familiarData.entrySet()) {
                ResourceLocation familiarId = entry.getKey();
                FamiliarRegistryAPI.FamiliarData dataToAdd = entry.getValue();
                
                if (!playerRegistry.containsKey(familiarId)) {
                    // Only add completely new familiars from template data
                    FamiliarsModLogger.logInfo("Adding template data for new familiar: " + familiarId);
                    playerRegistry.put(familiarId, dataToAdd);
                } else {
                    // Preserve existing saved data - do not overwrite existing familiars
                    FamiliarsModLogger.logInfo("Preserving saved data for familiar: " + familiarId);
                }
            }
        }
    }
    
    /**
     * Replaces each familiar's abilities with a new HashMap of the package's map, skipping null or
     * empty maps. It ignores whatever the manager currently holds.
     */
    private void applyAbilityData(java.util.Map<ResourceLocation, java.util.Map<String, String>> abilityData) {
        for (java.util.Map.Entry<ResourceLocation, java.util.Map<String, String>> entry : abilityData.entrySet()) {
            java.util.Map<String, String> abilities = entry.getValue();
            if (abilities != null && !abilities.isEmpty()) {
                AbilityActionManager.getInstance().setAbilitiesForFamiliar(
                    entry.getKey(),
                    new java.util.HashMap<>(abilities)
                );
            }
        }
    }
    
    /**
     * Treats a null or empty current map as having no abilities and fills it from the package. Any
     * non-empty current map is left untouched.
     */
    private void applyAbilityDataSafely(java.util.Map<ResourceLocation, java.util.Map<String, String>> abilityData) {
        for (java.util.Map.Entry<ResourceLocation, java.util.Map<String, String>> entry : abilityData.entrySet()) {
            ResourceLocation familiarId = entry.getKey();
            java.util.Map<String, String> templateAbilities = entry.getValue();
            
            // Check if abilities already exist for this familiar
            java.util.Map<String, String> existingAbilities = AbilityActionManager.getInstance()
                .getAbilitiesForFamiliar(familiarId);
                
            if (existingAbilities == null || existingAbilities.isEmpty()) {
                // Only apply template abilities if none exist for this familiar
                if (templateAbilities != null && !templateAbilities.isEmpty()) {
                    FamiliarsModLogger.logInfo("Setting template abilities for: " + familiarId);
                    AbilityActionManager.getInstance().setAbilitiesForFamiliar(
                        familiarId,
                        new java.util.HashMap<>(templateAbilities)
                    );
                }
            } else {
                // Preserve existing saved abilities
                FamiliarsModLogger.logInfo("Preserving saved abilities for: " + familiarId);
            }
        }
    }
    
    /**
     * For each familiar requirement, registers the quest id and XP level for the player, with an
     * initial unlocked flag taken from the template. Then, for each slot, it registers the slot
     * requirement and copies the template's unlock state for that slot index.
     */
    private void registerUnlockRequirements(UUID playerId, 
            java.util.Map<ResourceLocation, FamiliarUnlockManager.UnlockRequirement> familiarReqs,
            java.util.Map<ResourceLocation, AbilitySlotUnlockManager.UnlockRequirement> slotReqs) {
        
        try {
            java.util.UUID serverTemplateUUID = new java.util.UUID(0L, 0L);
            
            // Register familiar requirements with proper unlock state from template
            for (java.util.Map.Entry<ResourceLocation, FamiliarUnlockManager.UnlockRequirement> entry : familiarReqs.entrySet()) {
                ResourceLocation familiarId = entry.getKey();
                FamiliarUnlockManager.UnlockRequirement req = entry.getValue();
                
                // Get the server template data to check if familiar should be unlocked by default
                FamiliarRegistryAPI.FamiliarData serverTemplateData = 
                    FamiliarRegistryAPI.getFamiliarData(serverTemplateUUID, familiarId);
                
                // Use template data to set initial unlock state - locked when no template exists
                boolean isUnlockedByDefault = (serverTemplateData != null) ? serverTemplateData.isUnlocked() : false;
                
                
                // Example: a familiar whose template data is unlocked is registered unlocked. One
                // with no template FamiliarData is registered locked.
                FamiliarUnlockManager.getInstance().registerUnlockRequirements(
                    playerId, 
                    familiarId, 
                    req.requiredQuestId, 
                    req.getRequiredXpLevel(),
                    isUnlockedByDefault
                );
            }
            
            // Register ability slot requirements with proper unlock state from template
            for (java.util.Map.Entry<ResourceLocation, AbilitySlotUnlockManager.UnlockRequirement> entry : slotReqs.entrySet()) {
                ResourceLocation slotId = entry.getKey();
                AbilitySlotUnlockManager.UnlockRequirement req = entry.getValue();
                
                AbilitySlotUnlockManager.getInstance().registerAbilityUnlockRequirement(
                    playerId,
                    slotId,
                    req.questId,
                    req.xpLevel
                );
                
                // Copy the slot's unlock state from the server template
                String slotIdString = slotId.toString();
                // Turns the one-based number after the last "_slot" into a zero-based index. A
                // result of -1 means the id did not match, and the slot's state is then left
                // unset.
                int slotIndex = getSlotIndexFromSlotId(slotIdString);
                
                if (slotIndex >= 0) {
                    // Extract familiar ID from slot ID (e.g., "test_unlock_slot1" -> "test_unlock")
                    String familiarIdString = slotIdString.substring(0, slotIdString.lastIndexOf("_slot"));
                    // The prefix keeps the namespace because slotId.toString includes it. The
                    // rebuilt id therefore equals the familiar id the slot id was made from.
                    ResourceLocation familiarId = new ResourceLocation(familiarIdString);
                    
                    // Check if this slot should be unlocked by default based on server template
                    boolean isUnlocked = AbilitySlotUnlockManager.getInstance()
                        .isAbilitySlotUnlocked(serverTemplateUUID, familiarId, slotIndex);
                    // The player's slot takes the template's flag for the same familiar and index.
                    AbilitySlotUnlockManager.getInstance().setAbilityUnlocked(playerId, familiarId, slotIndex, isUnlocked);
                }
            }
            
        } catch (Exception e) {
            // One try block covers both loops. An exception stops the remaining registrations,
            // keeps earlier ones, and does not reach the apply method, which still returns true.
            FamiliarsModLogger.logErrorOnce("async.register.requirements.failed", 
                "Failed to register unlock requirements for player: " + playerId, e);
        }
    }
    
    /**
     * Follows the same steps as registerUnlockRequirements, but registers each familiar or slot
     * requirement only when the player has none.
     */
    private void registerUnlockRequirementsSafely(UUID playerId, 
            java.util.Map<ResourceLocation, FamiliarUnlockManager.UnlockRequirement> familiarReqs,
            java.util.Map<ResourceLocation, AbilitySlotUnlockManager.UnlockRequirement> slotReqs) {
        
        try {
            java.util.UUID serverTemplateUUID = new java.util.UUID(0L, 0L);
            
            // Register familiar requirements
            for (java.util.Map.Entry<ResourceLocation, FamiliarUnlockManager.UnlockRequirement> entry : familiarReqs.entrySet()) {
                ResourceLocation familiarId = entry.getKey();
                FamiliarUnlockManager.UnlockRequirement req = entry.getValue();
                
                // Check if player already has requirements for this familiar
                FamiliarUnlockManager.UnlockRequirement existingReq = 
                    FamiliarUnlockManager.getInstance().getUnlockRequirement(playerId, familiarId);
                    
                // An existing requirement is left as it is, together with its unlock state.
                if (existingReq == null) {
                    // Get the server template data to check if familiar should be unlocked by default
                    FamiliarRegistryAPI.FamiliarData serverTemplateData = 
                        FamiliarRegistryAPI.getFamiliarData(serverTemplateUUID, familiarId);
                    
                    // Use template data to set initial unlock state - locked when no template exists
                    boolean isUnlockedByDefault = (serverTemplateData != null) ? serverTemplateData.isUnlocked() : false;
                    
                    FamiliarUnlockManager.getInstance().registerUnlockRequirements(
                        playerId, 
                        familiarId, 
                        req.requiredQuestId, 
                        req.getRequiredXpLevel(),
                        isUnlockedByDefault
                    );
                }
            }
            
            // Register ability slot requirements
            for (java.util.Map.Entry<ResourceLocation, AbilitySlotUnlockManager.UnlockRequirement> entry : slotReqs.entrySet()) {
                ResourceLocation slotId = entry.getKey();
                AbilitySlotUnlockManager.UnlockRequirement req = entry.getValue();
                
                AbilitySlotUnlockManager.UnlockRequirement existingSlotReq = 
                    AbilitySlotUnlockManager.getInstance().getAbilityUnlockRequirement(playerId, slotId);
                    
                // When the player already has a requirement for this slot id, both the requirement
                // and the slot state are skipped.
                if (existingSlotReq == null) {
                    AbilitySlotUnlockManager.getInstance().registerAbilityUnlockRequirement(
                        playerId,
                        slotId,
                        req.questId,
                        req.xpLevel
                    );
                    
                    // Copy the slot's unlock state from the server template
                    String slotIdString = slotId.toString();
                    int slotIndex = getSlotIndexFromSlotId(slotIdString);
                    
                    if (slotIndex >= 0) {
                        // Extract familiar ID from slot ID (e.g., "test_unlock_slot1" -> "test_unlock")
                        String familiarIdString = slotIdString.substring(0, slotIdString.lastIndexOf("_slot"));
                        ResourceLocation familiarId = new ResourceLocation(familiarIdString);
                        
                        // Check if this slot should be unlocked by default based on server template
                        boolean isUnlockedByDefault = AbilitySlotUnlockManager.getInstance()
                            .isAbilitySlotUnlocked(serverTemplateUUID, familiarId, slotIndex);
                        
                        // Check current state before setting
                        Boolean currentState = AbilitySlotUnlockManager.getInstance()
                            .isAbilitySlotUnlocked(playerId, familiarId, slotIndex);
                        
                        // The template state is applied only when the player's state reads null. A
                        // stored true or false is never replaced.
                        if (currentState == null) {
                            AbilitySlotUnlockManager.getInstance().setAbilityUnlocked(playerId, familiarId, slotIndex, isUnlockedByDefault);
                        }
                    }
                }
            }
            
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("async.register.requirements.safely.failed", 
                "Failed to safely register unlock requirements for player: " + playerId, e);
        }
    }
    
    /**
     * Helper method to extract the zero-based slot index from a slot ID string.
     */
    private static int getSlotIndexFromSlotId(String slotIdString) {
        // Example: "m:fox_slot2" leaves "2" and gives index 1. "m:fox_slot" leaves an empty
        // string, so parseInt fails and -1 is returned. "_slot0" also yields -1, which callers
        // treat as no match.
        try {
            if (!slotIdString.contains("_slot")) return -1;
            // Using lastIndexOf means a path containing "_slot" earlier still takes the final
            // number. For example, "m:a_slotb_slot3" leaves "3".
            String slotPart = slotIdString.substring(slotIdString.lastIndexOf("_slot") + "_slot".length());
            return Integer.parseInt(slotPart) - 1; // Convert 1-3 to 0-2
        } catch (NumberFormatException e) {
            return -1;
        }
    }
    
    /**
     * Progressive sync system that sends data in phases to reduce main thread load.
     */
    public void sendProgressiveSync(ServerPlayer player, int phase) {
        UUID playerId = player.m_142081_();
        
        // Phases other than 1 to 4 do nothing. Each phase is independent, so if a caller skips
        // one, that data is simply not sent.
        switch (phase) {
            case 1:
                // Phase 1: Essential disabled familiars data
                sendAllDisabledFamiliars(player);
                break;
                
            case 2:
                // Phase 2: Ability slots and current familiar
                sendAbilitySlotUnlocks(player);
                sendCurrentFamiliarData(player, playerId);
                break;
                
            case 3:
                // Phase 3: All familiar data
                sendRemainingFamiliarData(player, playerId);
                break;
                
            case 4:
                // Phase 4: Quest, ability and quick swap metadata
                sendQuestAndAbilityMetadata(player);
                break;
        }
    }
    
    /**
     * Phase 1: Sends all disabled familiars data
     */
    private void sendAllDisabledFamiliars(ServerPlayer player) {
        try {
            // Read once before the loop; every membership check uses this set.
            Set<ResourceLocation> serverDisabled = FamiliarRegistryAPI.getGlobalDisabledFamiliarsRaw();
            // Sends one packet per known familiar carrying true or false, so the client gets a
            // state for every id, not just the disabled ones.
            for (ResourceLocation familiarId : FamiliarRegistryAPI.getGlobalFamiliarNames()) {
                boolean isDisabled = serverDisabled.contains(familiarId);
                net.eltario.familiarsreimaginedapi.network.ModNetworking.INSTANCE.sendTo(
                    new net.eltario.familiarsreimaginedapi.network.server.sync.FamiliarDisableSyncPacket(familiarId, isDisabled),
                    player.f_8906_.m_6198_(),
                    net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT
                );
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("async.sync.disabled.failed", 
                "Failed to send disabled familiars data", e);
        }
    }
    
    /**
     * Phase 2: Sends ability slot unlocks, quest metadata and XP requirements
     */
    private void sendAbilitySlotUnlocks(ServerPlayer player) {
        try {
            // All four syncs share one try block. If one throws, the ones after it are not sent
            // during this call.
            AbilitySlotUnlockManager.getInstance().syncAbilitySlotUnlocks(player);

            // Sync quest metadata first, then XP requirements after
            AbilitySlotUnlockManager.getInstance().syncQuestMetadataAfterUnlockSync(player);
            // Familiar XP requirements go out after quest metadata and before slot XP
            // requirements.
            FamiliarUnlockManager.getInstance().syncFamiliarXpRequirements(player);
            AbilitySlotUnlockManager.getInstance().syncAbilitySlotXpRequirements(player);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("ability.slots.sync.failed", 
                    "Failed to sync ability slots", e);
        }
    }
    
    /**
     * Phase 2: Sends currently equipped familiar data
     */
    private void sendCurrentFamiliarData(ServerPlayer player, UUID playerId) {
        try {
            // Only the equipped familiar is sent in this phase; the full map follows in phase 3.
            ResourceLocation equipped = FamiliarEventHandler.getEquippedFamiliar(playerId);
            
            Map<ResourceLocation, FamiliarRegistryAPI.FamiliarData> dataToSend = new HashMap<>();
            if (equipped != null) {
                FamiliarRegistryAPI.FamiliarData equipData = FamiliarRegistryAPI.getFamiliarData(playerId, equipped);
                if (equipData != null) {
                    dataToSend.put(equipped, equipData);
                }
            }
            
            // No data packet is sent when nothing is equipped or when the player has no data for
            // the equipped id.
            if (!dataToSend.isEmpty()) {
                net.eltario.familiarsreimaginedapi.network.ModNetworking.INSTANCE.sendTo(
                    new SyncPlayerFamiliarDataPacket(dataToSend, playerId),
                    player.f_8906_.m_6198_(),
                    net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT
                );
            }
            
            // Sync abilities for current familiar
            if (equipped != null) {
                // The ability packet goes out whenever a familiar is equipped, even if the data
                // packet above was skipped. It carries whatever the manager returns for that id.
                Map<String, String> abilities = AbilityActionManager.getInstance().getAbilitiesForFamiliar(equipped);
                Map<ResourceLocation, Map<String, String>> abilityMap = new HashMap<>();
                abilityMap.put(equipped, abilities);
                
                net.eltario.familiarsreimaginedapi.network.ModNetworking.INSTANCE.sendTo(
                    new net.eltario.familiarsreimaginedapi.network.server.sync.SyncFamiliarAbilitiesPacket(playerId, abilityMap),
                    player.f_8906_.m_6198_(),
                    net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT
                );
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("async.sync.current.failed", 
                    "Failed to send current familiar data", e);
        }
    }
    
    /**
     * Phase 3: Sends all remaining familiar data
     */
    private void sendRemainingFamiliarData(ServerPlayer player, UUID playerId) {
        try {
            // Sends the player's whole map, which also includes the familiar already sent in phase
            // 2.
            Map<ResourceLocation, FamiliarRegistryAPI.FamiliarData> allPlayerData = FamiliarRegistryAPI.getPlayerRegistry().get(playerId);
            if (allPlayerData != null && !allPlayerData.isEmpty()) {
                net.eltario.familiarsreimaginedapi.network.ModNetworking.INSTANCE.sendTo(
                    new SyncPlayerFamiliarDataPacket(allPlayerData, playerId),
                    player.f_8906_.m_6198_(),
                    net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT
                );
            }
            
            // Sync all remaining abilities
            Map<ResourceLocation, Map<String, String>> allAbilities = 
                AbilityActionManager.getInstance().getAllFamiliarAbilities();
            // Sends every ability map the manager holds in one packet tagged with this player's
            // id. It is skipped only when the manager holds none.
            if (!allAbilities.isEmpty()) {
                net.eltario.familiarsreimaginedapi.network.ModNetworking.INSTANCE.sendTo(
                    new net.eltario.familiarsreimaginedapi.network.server.sync.SyncFamiliarAbilitiesPacket(playerId, allAbilities),
                    player.f_8906_.m_6198_(),
                    net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT
                );
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("async.sync.remaining.failed", 
                    "Failed to send remaining familiar data", e);
        }
    }
    
    /**
     * Phase 4: Sends quest metadata, ability metadata and quick swap slots.
     */
    private void sendQuestAndAbilityMetadata(ServerPlayer player) {
        try {
            UUID playerId = player.m_142081_();

            // === METADATA STEP 1: Load ability data and quest metadata before sending
            AbilityActionManager.getInstance().ensureGlobalAbilityDataLoaded();
            // Both loads run before the metadata reads below, so the quest map and the ability
            // metadata sync work from loaded data.
            net.eltario.familiarsreimaginedapi.familiars.quest.QuestActionManager.getInstance().loadGlobalQuestMetadata();
            
            // === METADATA STEP 2: Send all quest metadata to client
            Map<String, net.eltario.familiarsreimaginedapi.familiars.quest.QuestMetadata> serverQuestData = 
                net.eltario.familiarsreimaginedapi.familiars.quest.QuestActionManager.getInstance().getAllQuestMetadata();
            
            // An empty quest map sends no packet.
            if (!serverQuestData.isEmpty()) {
                net.eltario.familiarsreimaginedapi.network.server.sync.QuestMetadataSyncPacket questPacket = 
                    net.eltario.familiarsreimaginedapi.network.server.sync.QuestMetadataSyncPacket.fromServerData(serverQuestData);
                    
                net.eltario.familiarsreimaginedapi.network.ModNetworking.INSTANCE.sendTo(
                    questPacket,
                    player.f_8906_.m_6198_(),
                    net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT
                );
            }
            
            // === METADATA STEP 3: Send all ability metadata to client after quest metadata
            try {
                // Has its own try block, so an ability metadata failure still lets the quick swap
                // data below go out.
                AbilityActionManager.getInstance().syncAbilityMetadata(player);
            } catch (Exception e) {
                FamiliarsModLogger.logErrorOnce("ability.metadata.sync.failed", 
                    "Failed to sync ability metadata", e);
            }
            
            // === METADATA STEP 4: Send QuickSwap data
            java.util.List<net.minecraft.resources.ResourceLocation> quickSwapFamiliars = 
                net.eltario.familiarsreimaginedapi.familiars.quickswap.QuickSwapManager.getInstance().getAllQuickSwapFamiliars(playerId);
                
            // Sent even when the quick swap list is empty.
            net.eltario.familiarsreimaginedapi.network.ModNetworking.INSTANCE.sendTo(
                new net.eltario.familiarsreimaginedapi.network.server.sync.QuickSwapSlotSyncPacket(playerId, quickSwapFamiliars),
                player.f_8906_.m_6198_(),
                net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT
            );
            
            
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("async.sync.metadata.failed", 
                "Failed to send metadata to " + player.m_7755_().getString(), e);
        }
    }
    
    /**
     * Starts background data preparation for a player unless one is already pending.
     */
    public void prewarmPlayerData(UUID playerId) {
        // Skips when any entry exists, finished or not; computeIfAbsent would reuse it anyway. The
        // returned future is discarded, so failures show up only in the log.
        if (!precomputedPlayerData.containsKey(playerId)) {
            startBackgroundDataPreparation(playerId);
        }
    }
    
    /**
     * Cleanup method to remove a player's precomputed data.
     */
    public void cleanupPlayerData(UUID playerId) {
        // The entry is removed first, so an apply call afterwards finds nothing even if the
        // computation finishes later.
        CompletableFuture<PlayerDataPackage> future = precomputedPlayerData.remove(playerId);
        if (future != null && !future.isDone()) {
            // Only unfinished futures are cancelled. Cancelling completes the future with a
            // CancellationException, which reaches the exceptionally handler set in
            // startBackgroundDataPreparation.
            future.cancel(true);
        }
    }
    
    /**
     * Shutdown method to cleanup threads.
     */
    public void shutdown() {
        // Stops accepting tasks and gives running ones up to five seconds before shutdownNow. The
        // executor is static, so afterwards supplyAsync calls from startBackgroundDataPreparation
        // are rejected by it.
        BACKGROUND_EXECUTOR.shutdown();
        try {
            if (!BACKGROUND_EXECUTOR.awaitTermination(5, TimeUnit.SECONDS)) {
                BACKGROUND_EXECUTOR.shutdownNow();
            }
        } catch (InterruptedException e) {
            // An interrupt during the wait also falls back to shutdownNow.
            BACKGROUND_EXECUTOR.shutdownNow();
        }
    }
}
