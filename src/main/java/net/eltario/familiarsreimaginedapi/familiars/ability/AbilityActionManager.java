/*
 * Keeps one shared registry of familiar abilities and the per-player ability state, and runs
 * abilities when a familiar is activated, a key is pressed or a tick is processed. Annotated
 * static methods on registered classes become IAbilityAction wrappers in abilityMap, with their
 * metadata and their linked and primed ability lists read from annotations. Familiars map slot
 * keys to ability ids, and activateAbilities, the hotkey and ultimate triggers and applyAbility
 * check slot unlocks, category and cooldown before running an action, then cascade into primed and
 * linked abilities. Per-player maps keyed by UUID hold active, ticking, standalone and potion
 * tracking plus cooldown expiry ticks, which triggerTickAbility runs and purges when called.
 * Server-side calls push cooldowns and metadata to the client through ModNetworking packets.
 */
package net.eltario.familiarsreimaginedapi.familiars.ability;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkDirection;
import net.eltario.familiarsreimaginedapi.familiars.api.AbilityRegistry;
import net.eltario.familiarsreimaginedapi.familiars.handler.FamiliarEventHandler;
import net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.util.annotation.AbilityCategory;
import net.eltario.familiarsreimaginedapi.familiars.util.annotation.AbilityFormat;
import net.eltario.familiarsreimaginedapi.familiars.util.annotation.LinkedAbilities;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;
import net.eltario.familiarsreimaginedapi.familiars.util.interfaces.IAbilityAction;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.network.server.sync.AbilityMetadataSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.CooldownSyncPacket;

/**
 * Singleton holder of ability state; instance maps are per player or per familiar, while
 * abilityMap and the batch class list are static.
 */
public class AbilityActionManager {
    /**
     * Created eagerly when the class loads; getInstance and the static helpers all go through this
     * one object, so every caller shares the per-player maps below.
     */
    private static final AbilityActionManager INSTANCE = new AbilityActionManager();

    // Guards one-time global ability loading
    private static boolean GLOBAL_ABILITY_DATA_LOADED = false;
    /**
     * Monitor shared by loadGlobalAbilityData and resetGlobalAbilityData, so a reset cannot
     * interleave with a load in progress.
     */
    private static final Object ABILITY_LOAD_LOCK = new Object();

    // Ability category names
    private static final String CATEGORY_TICKING = "ticking";
    /**
     * These strings are compared with the value of each method's AbilityCategory annotation; any
     * other value falls to the default branches, which apply the ability immediately.
     */
    private static final String CATEGORY_HOTKEY = "hotkey";
    private static final String CATEGORY_ULTIMATE = "ultimate";
    private static final String CATEGORY_CUSTOM = "custom";
    private static final String CATEGORY_POTION = "potion";
    
    // Slot mapping cache for performance optimization (static for all instances to share)
    private static final Map<String, Integer> SLOT_INDEX_CACHE = new HashMap<>();
    
    // Static initializer for slot cache
    static {
        // Slot keys in a familiar's ability map become zero-based indices for
        // AbilitySlotUnlockManager; a key other than slot1 to slot3 yields null, and every trigger
        // skips such entries.
        SLOT_INDEX_CACHE.put("slot1", 0);
        SLOT_INDEX_CACHE.put("slot2", 1);
        SLOT_INDEX_CACHE.put("slot3", 2);
    }

    public static AbilityActionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Method name to reflected method for every annotated method seen by registerAbilityFromClass;
     * a later class declaring the same name replaces the entry.
     */
    private final Map<String, Method> registeredAbilities = new HashMap<>();
    /**
     * Main metadata store by ability id; metadataCache is filled from it, and the counts, sync
     * packets and statistics read it directly.
     */
    private final Map<String, AbilityMetadata> abilityMetadataMap = new HashMap<>();
    // Metadata cache for ability lookups (performance optimization)
    private final Map<String, AbilityMetadata> metadataCache = new HashMap<>();
    /**
     * Familiar id to its slot map (slot key to ability id), filled by updateFamiliarAbilities or
     * setAbilitiesForFamiliar and read by every trigger.
     */
    private final Map<ResourceLocation, Map<String, String>> familiarAbilities = new ConcurrentHashMap<>();
    /**
     * Per player, the abilities treated as currently active; isAbilityActive reads only this map,
     * and triggerCustomAbility needs an entry here before it runs the effect.
     */
    private final Map<UUID, Map<String, IAbilityAction>> activePlayerAbilities = new ConcurrentHashMap<>();
    /**
     * Ability ids whose actions triggerTickAbility runs on every call for that player.
     */
    private final Map<UUID, Set<String>> activeTickingAbilities = new ConcurrentHashMap<>();
    /**
     * Effect instances recorded by triggerPotionAbility, later matched by type and amplifier in
     * removeAbilities to strip the effect from the player.
     */
    private final Map<UUID, Set<MobEffectInstance>> appliedPotionEffects = new ConcurrentHashMap<>();
    /**
     * Per player, ability id to the game-time tick at which its cooldown ends; triggerTickAbility
     * purges an entry once that tick is reached.
     */
    private final Map<UUID, Map<String, Long>> abilityCooldowns = new ConcurrentHashMap<>();
    /**
     * Queued ids consumed by processChanges: additions are applied and tracked, removals only drop
     * tracking.
     */
    private final Map<UUID, List<String>> abilitiesToAdd = new ConcurrentHashMap<>();
    private final Map<UUID, List<String>> abilitiesToRemove = new ConcurrentHashMap<>();
    /**
     * Trigger id to linked ids from LinkedAbilities.value or addAbilityDependency; these are
     * applied after the trigger and removed along with it.
     */
    private final Map<String, Set<String>> abilityDependencies = new ConcurrentHashMap<>();
    /**
     * Trigger id to ids from LinkedAbilities.primed, applied right after the trigger;
     * removeAbility does not cascade into these.
     */
    private final Map<String, Set<String>> primedDependencies = new ConcurrentHashMap<>();
    // Batch processing registry for familiar classes
    private static final List<Class<?>> registeredFamiliarClasses = new ArrayList<>();

    public static final Map<String, Long> clientCooldowns = new HashMap<>();
    
    // Standalone abilities active per player
    private final Map<UUID, Set<String>> activeStandaloneAbilities = new ConcurrentHashMap<>();
    
    /**
     * Filled by registerAbilityClassNamespace and read by registerAbilityFromClass, so a class's
     * namespace has to be registered before its abilities are, or its ids get no namespace entry.
     */
    private final Map<Class<?>, String> abilityClassNamespaces = new ConcurrentHashMap<>();
    private final Map<String, String> abilityIdNamespaces = new ConcurrentHashMap<>();

    /**
     * Static, so actions outlive resetGlobalAbilityData; the first action registered for an id is
     * kept and later ones are rejected.
     */
    private static final Map<String, IAbilityAction> abilityMap = new ConcurrentHashMap<>();

    /**
     * Rejects null or empty ids and null actions and refuses to replace an existing id, logging
     * each case instead of throwing; callers get no signal of which happened.
     */
    public static void registerAbility(String abilityId, IAbilityAction action) {
        if (abilityId == null || abilityId.isEmpty() || action == null) {
            FamiliarsModLogger.logErrorOnce("ability.registration.invalid", "Invalid ability registration parameters",
                new IllegalArgumentException("Invalid Registration"));
            return;
        }
        if (abilityMap.containsKey(abilityId)) {
            FamiliarsModLogger.logErrorOnce("ability.duplicate", "Duplicate ability: " + abilityId,
                new IllegalArgumentException("Duplicate Ability"));
            return;
        }
        abilityMap.put(abilityId, action);
    }
    
    /**
     * Register namespace mapping for abilities from a specific class
     * Used during registration to track which namespace abilities belong to
     * 
     * @param abilityClass The class declaring the abilities
     * @param modId The namespace mod ID
     */
    public void registerAbilityClassNamespace(Class<?> abilityClass, String modId) {
        // A null class or id is ignored; a second call for the same class replaces its namespace.
        if (abilityClass != null && modId != null) {
            abilityClassNamespaces.put(abilityClass, modId);
        }
    }

    /**
     * Get the namespace that registered a specific ability
     * 
     * @param abilityId The ability ID
     * @return The namespace mod ID, or null if not tracked
     */
    public String getAbilityNamespace(String abilityId) {
        // Backed by a ConcurrentHashMap, so a null id throws NullPointerException rather than
        // returning null.
        return abilityIdNamespaces.get(abilityId);
    }

    /**
     * Turns every AbilityCategory-annotated method declared directly on the class (inherited
     * methods are not scanned) into metadata, link entries and an action keyed by the bare method
     * name. A second class with a same-named method overwrites the metadata and method maps, while
     * registerAbility keeps the action registered first.
     */
    public void registerAbilityFromClass(Class<?> abilityClass) {
        if (abilityClass == null) return;
        
        // Check if this class is from a namespace
        String namespace = abilityClassNamespaces.get(abilityClass);
        
        for (Method method : abilityClass.getDeclaredMethods()) {
            if (!method.isAnnotationPresent(AbilityCategory.class)) continue;
            String abilityId = method.getName();
            AbilityCategory category = method.getAnnotation(AbilityCategory.class);
            AbilityFormat format = method.getAnnotation(AbilityFormat.class);
            AbilityMetadata metadata = new AbilityMetadata(abilityId, category, format, method);
            abilityMetadataMap.put(abilityId, metadata);
            metadataCache.put(abilityId, metadata); // Populate metadata cache
            registeredAbilities.put(abilityId, method);
            
            // Track namespace for this ability
            if (namespace != null) {
                abilityIdNamespaces.put(abilityId, namespace);
            }
            
            LinkedAbilities linkedAbilities = method.getAnnotation(LinkedAbilities.class);
            if (linkedAbilities != null) {
                for (String dependentAbility : linkedAbilities.value()) {
                    if (dependentAbility != null && !dependentAbility.isEmpty()) {
                        // computeIfAbsent lets repeated annotations and addAbilityDependency add
                        // to one shared set per trigger; blank names are skipped.
                        abilityDependencies.computeIfAbsent(abilityId, k -> new HashSet<>()).add(dependentAbility);
                    }
                }
                for (String primedAbility : linkedAbilities.primed()) {
                    if (primedAbility != null && !primedAbility.isEmpty()) {
                        primedDependencies.computeIfAbsent(abilityId, k -> new HashSet<>()).add(primedAbility);
                    }
                }
            }
            IAbilityAction action;
            try {
                // Both wrappers pass the player as the only argument, and the reflective one
                // passes a null receiver, so annotated methods need to be static with a single
                // player parameter.
                MethodHandle handle = MethodHandles.lookup().unreflect(method);
                action = player -> {
                    try {
                        // Any throwable from the ability is caught and logged under one key shared
                        // by all abilities, so an ability's failure never reaches the caller of
                        // apply.
                        handle.invoke((Player) player);
                    } catch (Throwable e) {
                        FamiliarsModLogger.logErrorOnce("ability.invoke.failed", "Failed to invoke: " + abilityId,
                            new IllegalArgumentException("Failed to Invoke", e));
                    }
                };
            } catch (IllegalAccessException e) {
                // Reached when this class's lookup cannot access the method; the reflective
                // wrapper then makes the call and logs any exception instead of rethrowing it.
                FamiliarsModLogger.logErrorOnce("ability.methodhandle.failed", "Failed to create MethodHandle for: " + abilityId + ", falling back to reflection", e);
                action = player -> {
                    try {
                        method.invoke(null, player);
                    } catch (Exception ex) {
                        FamiliarsModLogger.logErrorOnce("ability.invoke.failed", "Failed to invoke: " + abilityId,
                            new IllegalArgumentException("Failed to Invoke", ex));
                    }
                };
            }
            // Registration into abilityMap comes last, so metadata and links are stored even when
            // the id is rejected as a duplicate.
            registerAbility(abilityId, action);
        }
    }

    /**
     * Initializes the manager by loading global ability data
     */
    public void initialize() {
        loadGlobalAbilityData();
    }

    /**
     * Loads global ability data once, guarded by a lock.
     * Completes global registration in the AbilityRegistry if it hasn't been completed yet.
     */
    public void loadGlobalAbilityData() {
        // Fast path
        if (GLOBAL_ABILITY_DATA_LOADED) return;
        
        // Checked again inside the lock so two threads that both pass the fast path still run the
        // registration once.
        synchronized (ABILITY_LOAD_LOCK) {
            if (GLOBAL_ABILITY_DATA_LOADED) return;

            // Only perform global registration if it hasn't been completed yet
            if (!AbilityRegistry.isGlobalRegistrationCompleted()) {
                // Force batch processing of any pending registrations and complete global registration
                AbilityRegistry.forceBatchProcessing();
                // Runs only while AbilityRegistry reports it has not finished; pending batches are
                // flushed first so completeGlobalRegistration sees them.
                AbilityRegistry.completeGlobalRegistration();
            }

            // Runs on each first load, including the first one after resetGlobalAbilityData, so
            // the cache holds every id known at that point.
            optimizeExistingAbilityData();

            // Set last and inside the lock, so an exception in the steps above leaves the flag
            // false and the next call tries again.
            GLOBAL_ABILITY_DATA_LOADED = true;
        }
    }

    /**
     * Ensures every registered ability's metadata is present in the metadata cache
     */
    private void optimizeExistingAbilityData() {
        // Only missing ids are added; an id already cached keeps its cached object even if
        // abilityMetadataMap now holds a different one.
        for (Map.Entry<String, AbilityMetadata> entry : abilityMetadataMap.entrySet()) {
            String abilityId = entry.getKey();
            AbilityMetadata metadata = entry.getValue();
            
            // Populate metadata cache for faster lookups
            if (!metadataCache.containsKey(abilityId)) {
                metadataCache.put(abilityId, metadata);
            }
        }
    }

    /**
     * Batch register all abilities from the registered familiar classes.
     */
    private void batchRegisterAllAbilities() {
        // Get classes from the static list for batch processing
        List<Class<?>> familiarClasses = getFamiliarClassesFromRegistry();
        
        // An empty class list logs and returns without touching any map.
        if (familiarClasses.isEmpty()) {
            FamiliarsModLogger.logInfo("[AbilityActionManager] No familiar classes found for batch processing");
            return;
        }

        FamiliarsModLogger.logInfo(String.format("[AbilityActionManager] Batch processing %d familiar classes", familiarClasses.size()));
        
        int totalAbilities = 0;
        long batchStartTime = System.currentTimeMillis();
        
        for (Class<?> familiarClass : familiarClasses) {
            try {
                // The count is the growth of abilityMetadataMap, so methods whose names already
                // exist there register but count as zero; a class with three methods, one reusing
                // an existing name, reports 2.
                int abilitiesBeforeClass = abilityMetadataMap.size();
                registerAbilityFromClass(familiarClass);
                int abilitiesRegistered = abilityMetadataMap.size() - abilitiesBeforeClass;
                totalAbilities += abilitiesRegistered;
                
                if (abilitiesRegistered > 0) {
                    FamiliarsModLogger.logInfo(String.format("[AbilityActionManager] Registered %d abilities from %s", 
                        abilitiesRegistered, familiarClass.getSimpleName()));
                }
            } catch (Exception e) {
                // A failing class is logged and skipped so the remaining classes still register.
                FamiliarsModLogger.logErrorOnce("ability.registration.failed", 
                    String.format("Failed to batch register abilities from class: %s", familiarClass.getName()), e);
            }
        }
        
        long batchEndTime = System.currentTimeMillis();
        FamiliarsModLogger.logInfo(String.format("[AbilityActionManager] Batch registration completed: %d abilities from %d classes in %dms", 
            totalAbilities, familiarClasses.size(), batchEndTime - batchStartTime));
    }
    
    /**
     * Get registered familiar classes for batch processing.
     */
    private List<Class<?>> getFamiliarClassesFromRegistry() {
        // Returns a copy, so registrations made during a batch do not change the list being
        // iterated.
        return new ArrayList<>(registeredFamiliarClasses);
    }
    
    /**
     * Register a familiar class for batch processing.
     */
    public static void registerFamiliarClassForBatchProcessing(Class<?> familiarClass) {
        // contains keeps the list free of duplicates, so a class registered twice is scanned once
        // per batch.
        if (familiarClass != null && !registeredFamiliarClasses.contains(familiarClass)) {
            registeredFamiliarClasses.add(familiarClass);
            FamiliarsModLogger.logInfo(String.format("[AbilityActionManager] Registered familiar class for batch processing: %s", familiarClass.getSimpleName()));
        }
    }

    /**
     * Ensure global ability data is loaded.
     */
    public void ensureGlobalAbilityDataLoaded() {
        loadGlobalAbilityData();
    }

    /**
     * Sync all ability metadata to a player (server-side only)
     */
    public void syncAllAbilityMetadata(ServerPlayer player) {
        try {
            // Get all registered ability metadata
            loadGlobalAbilityData(); // Ensure abilities are loaded
            Map<String, AbilityMetadata> allMetadata = getAllAbilityMetadata();
            
            // An empty metadata map sends nothing, and any exception, including one from loading,
            // is logged rather than thrown to the caller.
            if (!allMetadata.isEmpty()) {
                ModNetworking.INSTANCE.sendTo(
                    AbilityMetadataSyncPacket.fromServerData(allMetadata),
                    player.f_8906_.m_6198_(),
                    NetworkDirection.PLAY_TO_CLIENT
                );
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("ability.sync.failed", 
                "Failed to sync ability metadata to player: " + player.m_7755_().getString(), e);
        }
    }

    /**
     * Central path for running one ability: applies category rules and cooldowns, runs the action,
     * records cooldown, potion and ticking state, then recurses into primed and linked abilities
     * with the same familiar id. Apart from the custom branch it does not check slot unlocks; the
     * triggers and activateAbilities do that before calling it.
     */
    public void applyAbility(Player player, ResourceLocation familiarId, String abilityId) {
        if (abilityId == null || abilityId.isEmpty() || player == null) return;
        UUID playerId = player.m_142081_();
        long currentTick = player.f_19853_.m_46467_(); // Use game time for cooldowns
        AbilityMetadata metadata = getCachedMetadata(abilityId); // Use cached metadata
        // Ids without metadata are ignored even when abilityMap holds an action for them.
        if (metadata == null) return;
        
        String abilityCategory = metadata.getCategoryAnnotation().value();

        switch (abilityCategory) {
            // Custom abilities are handed to triggerCustomAbility with the action as a deferred
            // callback and return here, so none of the cooldown, potion or ticking steps below
            // apply to them.
            case CATEGORY_CUSTOM:
                triggerCustomAbility(player, abilityId, () -> {
                    IAbilityAction customAction = abilityMap.get(abilityId);
                    if (customAction != null) customAction.apply(player);
                });
                return;
            // Cooldowns are checked only for hotkey and ultimate; with an expiry of 1200, a call
            // at tick 1199 is refused, with a chat message when the player is a ServerPlayer,
            // while a call at tick 1200 passes.
            case CATEGORY_HOTKEY, CATEGORY_ULTIMATE:
                Map<String, Long> playerCooldowns = abilityCooldowns.get(playerId);
                if (playerCooldowns != null) {
                    Long cooldownExpiresAt = playerCooldowns.get(abilityId);
                    if (cooldownExpiresAt != null && currentTick < cooldownExpiresAt) {
                        if (player instanceof ServerPlayer serverPlayer) {
                            serverPlayer.m_9146_(new TextComponent("This ability is on cooldown!").m_130940_(ChatFormatting.RED), ChatType.CHAT, player.m_142081_());
                        }
                        return;
                    }
                }
                // Ticking, potion and unrecognised categories fall through without a cooldown
                // check.
                break;
        }

        IAbilityAction action = abilityMap.get(abilityId);
        if (action == null) return;
        // The action runs before cooldown, tracking and potion state are recorded.
        action.apply(player);
        Set<String> dependencies = abilityDependencies.get(abilityId);
        // Only abilities with linked dependents are recorded as active here, which makes them
        // visible to isAbilityActive; abilities without links stay untracked by this path.
        if (dependencies != null) {
            activePlayerAbilities.computeIfAbsent(playerId, k -> new HashMap<>())
                .putIfAbsent(abilityId, action);
        }

        int cooldown = metadata.getCategoryAnnotation().cooldown();
        // Example: a cooldown of 200 applied at tick 1000 stores 1200, while the client packet
        // carries the duration 200 rather than the expiry tick.
        if ((CATEGORY_HOTKEY.equals(abilityCategory) || CATEGORY_ULTIMATE.equals(abilityCategory)) && cooldown > 0) {
            abilityCooldowns.computeIfAbsent(playerId, k -> new HashMap<>())
                .put(abilityId, currentTick + cooldown);
            
            // Send cooldown synchronization packet to client
            if (player instanceof ServerPlayer serverPlayer) {
                ModNetworking.INSTANCE.sendTo(
                    new CooldownSyncPacket(abilityId, cooldown, playerId),
                    serverPlayer.f_8906_.m_6198_(),
                    NetworkDirection.PLAY_TO_CLIENT
                );
            }
        }

        // Records the potion effect for later removal, for every category that reaches this point.
        triggerPotionAbility(player, abilityId, metadata);
        // The ticking flag makes the ability repeat on every triggerTickAbility call until it is
        // removed.
        if (metadata.getCategoryAnnotation().ticking()) {
            activeTickingAbilities.computeIfAbsent(playerId, k -> new HashSet<>()).add(abilityId);
        }

        // Apply primed abilities immediately
        Set<String> primed = primedDependencies.get(abilityId);
        // Primed abilities run before linked ones here, and each goes through the full
        // applyAbility checks, including its own cooldown.
        if (primed != null) {
            for (String primedAbility : primed) {
                if (getCachedMetadata(primedAbility) != null) { // Use cached metadata
                    applyAbility(player, familiarId, primedAbility);
                }
            }
        }

        // Apply dependent abilities
        if (dependencies != null) {
            // Linked abilities are applied recursively, so their own primed and linked abilities
            // cascade too.
            for (String dependentAbility : dependencies) {
                if (getCachedMetadata(dependentAbility) != null) { // Use cached metadata
                    applyAbility(player, familiarId, dependentAbility);
                }
            }
        }
    }

    /**
     * Lightweight check to determine if a player has abilities that need tick processing
     */
    public boolean needsTickProcessing(UUID playerId) {
        // Cooldown entries count as needing ticks because triggerTickAbility is where expired
        // cooldowns are purged; a player holding only expired entries still returns true until
        // that purge runs.
        Set<String> ticking = activeTickingAbilities.get(playerId);
        if (ticking != null && !ticking.isEmpty()) {
            return true;
        }
        Map<String, Long> cooldowns = abilityCooldowns.get(playerId);
        return cooldowns != null && !cooldowns.isEmpty();
    }

    public void triggerTickAbility(Player player) {
        if (player == null) return;
        UUID playerId = player.m_142081_();
        // Skip on the client while the game is paused
        if (player.f_19853_.m_5776_() && Minecraft.m_91087_().m_91104_()) {
            return;
        }

        long currentTick = player.f_19853_.m_46467_(); // Use game time instead of tick count

        // Apply all active ticking abilities
        Set<String> tickingAbilities = activeTickingAbilities.get(playerId);
        if (tickingAbilities != null && !tickingAbilities.isEmpty()) {
            // Every tracked ticking ability runs once per call; ids with no registered action are
            // skipped but stay in the set.
            for (String abilityId : tickingAbilities) {
                IAbilityAction action = abilityMap.get(abilityId);
                if (action != null) {
                    action.apply(player);
                }
            }
        }

        Map<String, Long> playerCooldowns = abilityCooldowns.get(playerId);
        if (playerCooldowns != null) {
            // Uses >=, matching the cooldown checks that block only while currentTick is below the
            // expiry, so an entry disappears on the tick it stops blocking.
            playerCooldowns.entrySet().removeIf(entry -> currentTick >= entry.getValue());
        }
    }
 
    /**
     * Only records which effect an ability is tied to and never adds the effect to the player;
     * that is left to the ability's own action. An empty potionEffect or an id missing from the
     * effect registry records nothing.
     */
    public void triggerPotionAbility(Player player, String abilityId, AbilityMetadata metadata) {
        if (player == null || metadata == null) return;
        String potionEffect = metadata.getCategoryAnnotation().potionEffect();
        int amplifier = metadata.getCategoryAnnotation().amplifier();
        if (potionEffect.isEmpty()) return;
        MobEffect effectType = Registry.f_122823_.m_7745_(new ResourceLocation(potionEffect));
        if (effectType == null) return;
        UUID playerId = player.m_142081_();
        Set<MobEffectInstance> playerEffects = appliedPotionEffects.computeIfAbsent(playerId, k -> new HashSet<>());
        
        // Tracked means the same effect type with the annotation's amplifier; a recorded effect at
        // amplifier 1 suppresses a second record at amplifier 1 but not one at amplifier 0.
        boolean alreadyTracking = playerEffects.stream()
            .anyMatch(effect -> effect.m_19544_() == effectType && effect.m_19564_() == amplifier);

        if (!alreadyTracking) {
            MobEffectInstance currentEffect = player.m_21124_(effectType);
            // When the player already carries the effect, that live instance is recorded, so its
            // amplifier rather than the annotation's is what removeAbilities later compares.
            if (currentEffect != null) {
                playerEffects.add(currentEffect);
            } else {
                // Otherwise a one-tick instance carrying the annotation's amplifier is recorded;
                // removeAbilities reads only its type and amplifier.
                MobEffectInstance placeholderEffect = new MobEffectInstance(effectType, 1, amplifier);
                playerEffects.add(placeholderEffect);
            }
        }
    }

    /**
     * Fires at most one hotkey ability per call.
     */
    public void triggerHotkeyAbility(Player player, ResourceLocation familiarId) {
        // Early return for null player
        if (player == null) return;
        UUID playerId = player.m_142081_();
        
        // Handle standalone abilities (no familiar)
        if (familiarId == null) {
            // With no familiar, the first standalone hotkey ability in the set's iteration order
            // fires, then the method returns whether or not one was found.
            Set<String> standalone = activeStandaloneAbilities.get(playerId);
            if (standalone != null) {
                for (String abilityId : standalone) {
                    AbilityMetadata metadata = getCachedMetadata(abilityId);
                    if (metadata != null && CATEGORY_HOTKEY.equals(metadata.getCategoryAnnotation().value())) {
                        triggerStandaloneHotkeyAbility(player, abilityId);
                        return;
                    }
                }
            }
            return;
        }
        
        // Handle familiar-based abilities
        Map<String, String> abilities = familiarAbilities.get(familiarId);
        if (abilities == null) return;
        // Slots are scanned in the slot map's iteration order; the first hotkey ability in an
        // unlocked slot goes to applyAbility, which enforces its cooldown, and the scan stops even
        // if that ability was on cooldown.
        for (Map.Entry<String, String> entry : abilities.entrySet()) {
            String slotKey = entry.getKey();
            String abilityId = entry.getValue();
            AbilityMetadata metadata = getCachedMetadata(abilityId);
            if (metadata == null || !CATEGORY_HOTKEY.equals(metadata.getCategoryAnnotation().value())) {
                continue;
            }
            Integer slotIndex = SLOT_INDEX_CACHE.get(slotKey);
            if (slotIndex != null && AbilitySlotUnlockManager.getInstance().isAbilitySlotUnlocked(playerId, familiarId, slotIndex)) {
                applyAbility(player, familiarId, abilityId);
                return;
            }
        }
    }

    /**
     * Handles key press and release for the first ultimate ability in an unlocked slot. A ticking
     * ultimate runs only while held: press adds it to the ticking set and release removes it. A
     * non-ticking ultimate runs once on press through applyAbility, and release does nothing.
     */
    public void triggerUltimateAbility(Player player, ResourceLocation familiarId, boolean isKeyPressed) {
        if (player == null || familiarId == null) return;
        UUID playerId = player.m_142081_();
        Map<String, String> abilities = familiarAbilities.get(familiarId);
        if (abilities == null) return;

        for (Map.Entry<String, String> entry : abilities.entrySet()) {
            String slotKey = entry.getKey();
            String abilityId = entry.getValue();
            AbilityMetadata metadata = getCachedMetadata(abilityId);
            if (metadata == null || !CATEGORY_ULTIMATE.equals(metadata.getCategoryAnnotation().value())) {
                continue;
            }
            Integer slotIndex = SLOT_INDEX_CACHE.get(slotKey);
            if (slotIndex == null || !AbilitySlotUnlockManager.getInstance().isAbilitySlotUnlocked(playerId, familiarId, slotIndex)) {
                continue;
            }

            boolean isTicking = metadata.getCategoryAnnotation().ticking();
            if (isKeyPressed) {
                // This branch adds to the ticking set directly and bypasses applyAbility, so
                // neither cooldown nor the primed and linked cascade applies to a ticking
                // ultimate.
                if (isTicking) {
                    activeTickingAbilities.computeIfAbsent(playerId, k -> new HashSet<>()).add(abilityId);
                } else {
                    applyAbility(player, familiarId, abilityId);
                }
            } else {
                if (isTicking) {
                    Set<String> abilitiesSet = activeTickingAbilities.get(playerId);
                    if (abilitiesSet != null) {
                        abilitiesSet.remove(abilityId);
                    }
                }
            }
            // Only the first matching ultimate is handled, whether or not anything changed for it.
            return;
        }
    }

    /**
     * Runs effectLogic only when the ability sits in an unlocked slot of the player's active
     * familiar, then applies its linked abilities before its primed ones, the reverse of the order
     * in applyAbility.
     */
    public void triggerCustomAbility(Player player, String abilityId, Runnable effectLogic) {
        if (player == null || abilityId == null || effectLogic == null) return;
        UUID playerId = player.m_142081_();
        ResourceLocation activeFamiliarId = FamiliarEventHandler.getActiveFamiliarId(player);
        if (activeFamiliarId == null) return;

        Map<String, String> abilities = familiarAbilities.get(activeFamiliarId);
        if (abilities == null || !abilities.containsValue(abilityId)) return;

        // If the same ability fills several slots, only the first slot found in iteration order is
        // checked for unlock.
        String slotKey = abilities.entrySet().stream()
            .filter(entry -> entry.getValue().equals(abilityId))
            .map(Map.Entry::getKey)
            .findFirst()
            .orElse(null);
        if (slotKey == null) return;

        Integer slotIndex = SLOT_INDEX_CACHE.get(slotKey);
        if (slotIndex == null || !AbilitySlotUnlockManager.getInstance().isAbilitySlotUnlocked(playerId, activeFamiliarId, slotIndex)) return;

        // Registers the ability as active before the check below; abilityMap may return null here,
        // and a null value still counts as present for containsKey.
        activePlayerAbilities.computeIfAbsent(playerId, k -> new HashMap<>())
            .putIfAbsent(abilityId, abilityMap.get(abilityId));

        // Because of the put above, this holds whenever the familiar and slot checks passed.
        if (isAbilityActive(player, abilityId)) {
            effectLogic.run();
            Set<String> dependencies = abilityDependencies.get(abilityId);
            if (dependencies != null) {
                for (String dependentAbility : dependencies) {
                    if (getCachedMetadata(dependentAbility) != null) {
                        applyAbility(player, activeFamiliarId, dependentAbility);
                    }
                }
            }
            
            // Apply primed abilities for custom abilities too
            Set<String> primed = primedDependencies.get(abilityId);
            if (primed != null) {
                for (String primedAbility : primed) {
                    if (getCachedMetadata(primedAbility) != null) {
                        applyAbility(player, activeFamiliarId, primedAbility);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the player's familiar state: removeAbilities first clears effects, ticking entries
     * and active tracking from the previous familiar, then each unlocked slot is set up by
     * category. Cooldowns and the activeStandaloneAbilities set survive, though standalone entries
     * in the ticking and active maps are cleared with the rest.
     */
    public void activateAbilities(Player player, ResourceLocation familiarId) {
        if (player == null || familiarId == null) return;
        UUID playerId = player.m_142081_();
        removeAbilities(player);
        
        Map<String, String> abilities = familiarAbilities.get(familiarId);
        if (abilities == null) return;

        for (Map.Entry<String, String> entry : abilities.entrySet()) {
            String slotKey = entry.getKey();
            String abilityId = entry.getValue();
            // Blank ids mark empty slots and are skipped.
            if (abilityId == null || abilityId.isEmpty()) continue;
            
            AbilityMetadata metadata = getCachedMetadata(abilityId);
            if (metadata == null) continue;
            
            Integer slotIndex = SLOT_INDEX_CACHE.get(slotKey);
            if (slotIndex != null) {
                boolean unlocked = AbilitySlotUnlockManager.getInstance().isAbilitySlotUnlocked(playerId, familiarId, slotIndex);
                if (unlocked) {
                    String category = metadata.getCategoryAnnotation().value();
                    switch (category) {
                        // Ticking abilities only join the ticking set here; they first run on the
                        // next triggerTickAbility call.
                        case CATEGORY_TICKING -> activeTickingAbilities.computeIfAbsent(playerId, k -> new HashSet<>()).add(abilityId);
                        case CATEGORY_HOTKEY, CATEGORY_ULTIMATE -> { /* Applied when triggered */ }
                        // Custom abilities are marked active so triggerCustomAbility can run them
                        // later; nothing executes now.
                        case CATEGORY_CUSTOM -> activePlayerAbilities.computeIfAbsent(playerId, k -> new HashMap<>()).put(abilityId, abilityMap.get(abilityId)); // Add to tracking only
                        case CATEGORY_POTION -> {
                            activePlayerAbilities.computeIfAbsent(playerId, k -> new HashMap<>()).put(abilityId, abilityMap.get(abilityId));
                            // Potion abilities are tracked and also applied, which records the
                            // effect and cascades through applyAbility.
                            applyAbility(player, familiarId, abilityId);
                        } // Treat as immediate
                        // Any unrecognised category is applied immediately through applyAbility.
                        default -> applyAbility(player, familiarId, abilityId);
                    }
                }
            }
        }
        
        // Apply primed abilities after all other abilities are set up
        for (Map.Entry<String, String> entry : abilities.entrySet()) {
            // This second pass runs after every slot is in place, so primed abilities see the full
            // set of tracked abilities; it repeats the metadata and unlock checks from the first
            // pass.
            String abilityId = entry.getValue();
            AbilityMetadata metadata = getCachedMetadata(abilityId);
            Integer slotIndex = SLOT_INDEX_CACHE.get(entry.getKey());
            if (metadata == null || slotIndex == null
                || !AbilitySlotUnlockManager.getInstance().isAbilitySlotUnlocked(playerId, familiarId, slotIndex)) continue;
            String category = metadata.getCategoryAnnotation().value();
            // Potion and default abilities went through applyAbility, which already applied their primed abilities
            if (!CATEGORY_TICKING.equals(category) && !CATEGORY_HOTKEY.equals(category)
                && !CATEGORY_ULTIMATE.equals(category) && !CATEGORY_CUSTOM.equals(category)) continue;
            Set<String> primed = primedDependencies.get(abilityId);
            if (primed != null) {
                for (String primedAbility : primed) {
                    if (getCachedMetadata(primedAbility) != null) {
                        applyAbility(player, familiarId, primedAbility);
                    }
                }
            }
        }
    }

    // === STANDALONE ABILITY SUPPORT ===
    
    /**
     * Activate a standalone ability (no familiar required)
     * Usage: AbilityActionManager.getInstance().activateStandaloneAbility(player, "ability_id")
     */
    public void activateStandaloneAbility(Player player, String abilityId) {
        // Starts an ability without any familiar or slot check, tracking it as standalone and as
        // active.
        if (player == null || abilityId == null || abilityId.isEmpty()) return;
        UUID playerId = player.m_142081_();
        
        AbilityMetadata metadata = getCachedMetadata(abilityId);
        if (metadata == null) return;
        
        IAbilityAction action = abilityMap.get(abilityId);
        if (action == null) return;
        
        String category = metadata.getCategoryAnnotation().value();
        
        // Apply immediately unless the ability is HOTKEY, ULTIMATE or CUSTOM
        if (!CATEGORY_HOTKEY.equals(category) && !CATEGORY_ULTIMATE.equals(category) && !CATEGORY_CUSTOM.equals(category)) {
            action.apply(player);
        }
        
        // Track as active standalone ability
        activeStandaloneAbilities.computeIfAbsent(playerId, k -> new HashSet<>()).add(abilityId);
        
        // Add to active abilities tracking
        activePlayerAbilities.computeIfAbsent(playerId, k -> new HashMap<>())
            .put(abilityId, action);
        
        // Add to ticking abilities if needed
        if (metadata.getCategoryAnnotation().ticking()) {
            // Ticking standalone abilities run on later triggerTickAbility calls in addition to
            // any immediate apply above.
            activeTickingAbilities.computeIfAbsent(playerId, k -> new HashSet<>()).add(abilityId);
        }
        
        // Handle potion effects
        triggerPotionAbility(player, abilityId, metadata);
        
        // Apply primed abilities immediately
        Set<String> primed = primedDependencies.get(abilityId);
        // Primed abilities are activated as standalone too, recursively, so they join the
        // standalone set; linked dependents are not applied by this method.
        if (primed != null) {
            for (String primedAbility : primed) {
                if (getCachedMetadata(primedAbility) != null) {
                    activateStandaloneAbility(player, primedAbility);
                }
            }
        }
    }
    
    /**
     * Trigger a standalone hotkey ability
     * Usage: AbilityActionManager.getInstance().triggerStandaloneHotkeyAbility(player, "ability_id")
     */
    public void triggerStandaloneHotkeyAbility(Player player, String abilityId) {
        // Only hotkey and ultimate abilities pass; there is no slot or activation check, so the id
        // need not have been activated first.
        if (player == null || abilityId == null || abilityId.isEmpty()) return;
        UUID playerId = player.m_142081_();
        long currentTick = player.f_19853_.m_46467_();
        
        AbilityMetadata metadata = getCachedMetadata(abilityId);
        if (metadata == null) return;
        
        String abilityCategory = metadata.getCategoryAnnotation().value();
        if (!CATEGORY_HOTKEY.equals(abilityCategory) && !CATEGORY_ULTIMATE.equals(abilityCategory)) {
            return;
        }
        
        // Check cooldowns
        Map<String, Long> playerCooldowns = abilityCooldowns.get(playerId);
        if (playerCooldowns != null) {
            Long cooldownExpiresAt = playerCooldowns.get(abilityId);
            // Same expiry comparison as applyAbility: blocked only while currentTick is below the
            // stored tick.
            if (cooldownExpiresAt != null && currentTick < cooldownExpiresAt) {
                if (player instanceof ServerPlayer serverPlayer) {
                    serverPlayer.m_9146_(new TextComponent("This ability is on cooldown!").m_130940_(ChatFormatting.RED), ChatType.CHAT, player.m_142081_());
                }
                return;
            }
        }
        
        IAbilityAction action = abilityMap.get(abilityId);
        if (action == null) return;
        
        action.apply(player);
        
        int cooldown = metadata.getCategoryAnnotation().cooldown();
        // Unlike applyAbility, no potion or ticking state is recorded and primed abilities are not
        // applied.
        if (cooldown > 0) {
            abilityCooldowns.computeIfAbsent(playerId, k -> new HashMap<>()).put(abilityId, currentTick + cooldown);
            
            // Send cooldown synchronization packet to client
            if (player instanceof ServerPlayer serverPlayer) {
                ModNetworking.INSTANCE.sendTo(
                    new CooldownSyncPacket(abilityId, cooldown, playerId),
                    serverPlayer.f_8906_.m_6198_(),
                    NetworkDirection.PLAY_TO_CLIENT
                );
            }
        }
        
        // Apply any dependent abilities
        Set<String> dependencies = abilityDependencies.get(abilityId);
        if (dependencies != null) {
            // Linked abilities recurse through this method, so a linked ability outside hotkey or
            // ultimate is dropped by the category check above.
            for (String dependentAbility : dependencies) {
                if (getCachedMetadata(dependentAbility) != null) {
                    triggerStandaloneHotkeyAbility(player, dependentAbility);
                }
            }
        }
    }
    
    /**
     * Check if a standalone ability is currently active
     * Usage: AbilityActionManager.getInstance().isStandaloneAbilityActive(player, "ability_id")
     */
    public boolean isStandaloneAbilityActive(Player player, String abilityId) {
        if (player == null || abilityId == null || abilityId.isEmpty()) return false;
        Set<String> abilities = activeStandaloneAbilities.get(player.m_142081_());
        return abilities != null && abilities.contains(abilityId);
    }
    
    /**
     * Deactivate a standalone ability
     * Usage: AbilityActionManager.getInstance().deactivateStandaloneAbility(player, "ability_id")
     */
    public void deactivateStandaloneAbility(Player player, String abilityId) {
        if (player == null || abilityId == null || abilityId.isEmpty()) return;
        UUID playerId = player.m_142081_();
        
        Set<String> abilities = activeStandaloneAbilities.get(playerId);
        if (abilities != null) {
            abilities.remove(abilityId);
            // Empty sets are removed so the map only holds players that still have standalone
            // abilities.
            if (abilities.isEmpty()) {
                activeStandaloneAbilities.remove(playerId);
            }
        }
        
        // Remove from other tracking
        removeAbility(player, abilityId);
    }
    
    /**
     * Remove all standalone abilities for a player
     * Usage: AbilityActionManager.getInstance().removeAllStandaloneAbilities(player)
     */
    public void removeAllStandaloneAbilities(Player player) {
        if (player == null) return;
        UUID playerId = player.m_142081_();
        
        // Detaching the whole set first leaves the player with no standalone entry before each
        // ability's tracking and effect are removed.
        Set<String> abilities = activeStandaloneAbilities.remove(playerId);
        if (abilities != null) {
            for (String abilityId : abilities) {
                removeAbility(player, abilityId);
            }
        }
    }
    
    /**
     * Static route to isAbilityActive on the shared instance, for callers without the instance.
     */
    public static boolean checkMainAbilityActive(Player player, String mainAbilityId) {
        if (player == null || mainAbilityId == null || mainAbilityId.isEmpty()) return false;
        return INSTANCE.isAbilityActive(player, mainAbilityId);
    }

    /**
     * Reads only activePlayerAbilities, so ticking abilities set up by activateAbilities and
     * hotkey abilities without linked dependents report false.
     */
    public boolean isAbilityActive(Player player, String abilityId) {
        if (player == null || abilityId == null || abilityId.isEmpty()) return false;
        Map<String, IAbilityAction> playerAbilities = activePlayerAbilities.get(player.m_142081_());
        return playerAbilities != null && playerAbilities.containsKey(abilityId);
    }

    /**
     * Uses the same comparison as the trigger paths; an expired entry not yet purged reads as off
     * cooldown.
     */
    public boolean isAbilityOnCooldown(Player player, String abilityId) {
        if (player == null || abilityId == null || abilityId.isEmpty()) return false;
        UUID playerId = player.m_142081_();
        long currentTick = player.f_19853_.m_46467_(); // Use game time for cooldowns
        Map<String, Long> cooldowns = abilityCooldowns.get(playerId);
        if (cooldowns == null) return false;
        Long cooldownExpiresAt = cooldowns.get(abilityId);
        return cooldownExpiresAt != null && currentTick < cooldownExpiresAt;
    }

    /**
     * Removes the effect whatever its amplifier, unlike the amplifier match in removeAbilities.
     */
    private void removeAbilityEffects(Player player, String potionEffect) {
        if (player == null || potionEffect == null || potionEffect.isEmpty()) return;
        MobEffect effectType = Registry.f_122823_.m_7745_(new ResourceLocation(potionEffect));
        if (effectType != null && player.m_21023_(effectType)) {
            player.m_21195_(effectType);
        }
    }

    /**
     * Undoes one ability's tracking and potion effect, then recurses into its linked abilities;
     * cooldowns and the appliedPotionEffects record are kept.
     */
    public void removeAbility(Player player, String abilityId) {
        if (player == null || abilityId == null || abilityId.isEmpty()) return;
        UUID playerId = player.m_142081_();
        
        Map<String, IAbilityAction> playerAbilities = activePlayerAbilities.get(playerId);
        if (playerAbilities != null) {
            playerAbilities.remove(abilityId);
        }

        Set<String> tickingAbilities = activeTickingAbilities.get(playerId);
        if (tickingAbilities != null) {
            tickingAbilities.remove(abilityId);
            // Drops the player's entry once no ticking ability remains.
            if (tickingAbilities.isEmpty()) {
                activeTickingAbilities.remove(playerId);
            }
        }

        AbilityMetadata metadata = getCachedMetadata(abilityId);
        if (metadata != null) {
            String potionEffect = metadata.getCategoryAnnotation().potionEffect();
            if (!potionEffect.isEmpty()) {
                removeAbilityEffects(player, potionEffect);
            }
        }
        
        Set<String> dependencies = abilityDependencies.get(abilityId);
        if (dependencies != null) {
            for (String dependentAbility : dependencies) {
                removeAbility(player, dependentAbility);
            }
        }
    }
    
    /**
     * Clears familiar-driven state for the player; the standalone id set and cooldowns survive.
     */
    public void removeAbilities(Player player) {
        if (player == null) return;
        UUID playerId = player.m_142081_();
        Set<MobEffectInstance> effects = appliedPotionEffects.remove(playerId);
        if (effects != null) {
            for (MobEffectInstance effect : effects) {
                MobEffect effectType = effect.m_19544_();
                MobEffectInstance currentEffect = player.m_21124_(effectType);
                // An effect is removed only if the player's current instance has the recorded
                // amplifier; a record at amplifier 1 leaves an effect the player now holds at
                // amplifier 2.
                if (currentEffect != null && currentEffect.m_19564_() == effect.m_19564_()) {
                    player.m_21195_(effectType);
                }
            }
        }
        
        // Linked abilities of the ticking set get a full removeAbility, which also strips their
        // potion effect by type; other abilities rely on the effect loop above and the map removal
        // below.
        Set<String> activeAbilities = activeTickingAbilities.remove(playerId);
        if (activeAbilities != null) {
            for (String abilityId : activeAbilities) {
                Set<String> dependencies = abilityDependencies.get(abilityId);
                if (dependencies != null) dependencies.forEach(dep -> removeAbility(player, dep));
            }
        }
        
        activePlayerAbilities.remove(playerId);
    }

    /**
     * Applies queued additions before removals, so an id in both lists runs once and ends
     * untracked; removals drop tracking only and do not undo effects.
     */
    public void processChanges(Player player) {
        if (player == null) return;
        UUID playerId = player.m_142081_();
        
        List<String> addList = abilitiesToAdd.remove(playerId);
        if (addList != null) {
            Map<String, IAbilityAction> playerAbilities = activePlayerAbilities.computeIfAbsent(playerId, k -> new HashMap<>());
            for (String abilityId : addList) {
                // Ids without an action are skipped and never tracked.
                IAbilityAction action = abilityMap.get(abilityId);
                if (action != null) {
                    action.apply(player);
                    playerAbilities.put(abilityId, action);
                }
            }
        }
        
        List<String> removeList = abilitiesToRemove.remove(playerId);
        if (removeList != null) {
            Map<String, IAbilityAction> playerAbilities = activePlayerAbilities.get(playerId);
            if (playerAbilities != null) removeList.forEach(playerAbilities::remove);
        }
    }

    /**
     * Stops all ticking abilities for the player without touching their other state.
     */
    public void clearTickingAbilities(Player player) {
        if (player == null) return;
        activeTickingAbilities.remove(player.m_142081_());
    }

    /**
     * Cooldowns are kept here and cleared separately by clearCooldowns; no effect is removed from
     * the player.
     */
    public void clearPlayerAbilityData(Player player) {
        if (player == null) return;
        UUID playerId = player.m_142081_();
        activePlayerAbilities.remove(playerId);
        activeTickingAbilities.remove(playerId);
        activeStandaloneAbilities.remove(playerId);
        abilitiesToAdd.remove(playerId);
        abilitiesToRemove.remove(playerId);
        appliedPotionEffects.remove(playerId);
    }

    public void clearCooldowns(UUID playerId) {
        if (playerId != null) {
            abilityCooldowns.remove(playerId);
        }
    }
    
    /**
     * Clear all ability cooldowns for all players
     */
    public void clearCooldownsForAllPlayers() {
        abilityCooldowns.clear();
    }

    /**
     * Reset global ability data for a reload
     */
    public static void resetGlobalAbilityData() {
        // Only the load flag and the class list are reset; abilityMap and the metadata and link
        // maps stay, so re-registering an existing id overwrites its metadata while
        // registerAbility rejects the new action.
        synchronized (ABILITY_LOAD_LOCK) {
            GLOBAL_ABILITY_DATA_LOADED = false;
            registeredFamiliarClasses.clear();
            
            FamiliarsModLogger.logInfo("[AbilityActionManager] Reset global ability data for reload");
        }
    }

    /**
     * Active Players counts entries in activePlayerAbilities, so players whose only state is
     * ticking or cooldown entries are not counted.
     */
    public String getLoadingStatistics() {
        return String.format("Registered Classes: %d, Total Abilities: %d, Cached Metadata: %d, Active Players: %d",
            registeredFamiliarClasses.size(), 
            abilityMetadataMap.size(),
            metadataCache.size(),
            activePlayerAbilities.size());
    }

    /**
     * Unlike syncAllAbilityMetadata, this sends even an empty map, does not trigger loading and
     * lets exceptions reach the caller.
     */
    public void syncAbilityMetadata(ServerPlayer player) {
        Map<String, AbilityMetadata> allMetadata = getAllAbilityMetadata();
        ModNetworking.INSTANCE.sendTo(
            AbilityMetadataSyncPacket.fromServerData(allMetadata),
            player.f_8906_.m_6198_(),
            NetworkDirection.PLAY_TO_CLIENT
        );
    }

    /**
     * Adds a link at runtime, with the same effect as a LinkedAbilities value entry; empty ids are
     * not filtered here.
     */
    public void addAbilityDependency(String triggeringAbility, String dependentAbility) {
        if (triggeringAbility == null || dependentAbility == null) return;
        abilityDependencies.computeIfAbsent(triggeringAbility, k -> new HashSet<>())
            .add(dependentAbility);
    }
    
    /**
     * Merges into the existing map: each familiar in the argument gets a fresh copy of its slot
     * map, null slot maps are skipped, and familiars absent from the argument keep their old
     * slots.
     */
    public void updateFamiliarAbilities(Map<ResourceLocation, Map<String, String>> abilitiesMap) {
        for (Map.Entry<ResourceLocation, Map<String, String>> entry : abilitiesMap.entrySet()) {
            ResourceLocation familiarId = entry.getKey();
            Map<String, String> abilities = entry.getValue();
            if (abilities != null) {
                familiarAbilities.put(familiarId, new HashMap<>(abilities));
            }
        }
    }

    public void resetFamiliarAbilities() {
        familiarAbilities.clear();
    }
    
    /**
     * Check if player has an equipped familiar with a specific ability
     * @param player The player to check
     * @param abilityId The ability ID to search for
     * @return true if player has a familiar with this ability equipped
     */
    public static boolean hasEquippedFamiliarWithAbility(Player player, String abilityId) {
        if (player == null || abilityId == null || abilityId.isEmpty()) return false;
        ResourceLocation activeFamiliarId = FamiliarEventHandler.getActiveFamiliarId(player);
        if (activeFamiliarId == null) return false;
        Map<String, String> familiarAbilities = INSTANCE.familiarAbilities.get(activeFamiliarId);
        // Matches any slot, whether it is locked or not.
        return familiarAbilities != null && familiarAbilities.containsValue(abilityId);
    }
    
    /**
     * Get the active player familiar ID
     * @param player The player to check
     * @return The active familiar ResourceLocation, or null if none
     */
    public static ResourceLocation getActiveFamiliarId(Player player) {
        return player != null ? FamiliarEventHandler.getActiveFamiliarId(player) : null;
    }

    /**
     * Union of linked and primed targets across all triggers, without recording which trigger
     * named them.
     */
    public Set<String> getAllLinkedAbilities() {
        Set<String> allLinked = new HashSet<>();
        abilityDependencies.values().forEach(allLinked::addAll);
        primedDependencies.values().forEach(allLinked::addAll);
        return allLinked;
    }
    
    public int getTotalRegisteredAbilities() {
        return abilityMap.size();
    }
    
    /**
     * This count and getFamiliarAbilityCount split abilityMetadataMap, so they add up to its size,
     * which can differ from getTotalRegisteredAbilities when abilityMap holds actions registered
     * without metadata.
     */
    public int getStandaloneAbilityCount() {
        int count = 0;
        for (AbilityMetadata metadata : abilityMetadataMap.values()) {
            if (metadata.getCategoryAnnotation().standalone()) {
                count++;
            }
        }
        return count;
    }
    
    public int getFamiliarAbilityCount() {
        int count = 0;
        for (AbilityMetadata metadata : abilityMetadataMap.values()) {
            if (!metadata.getCategoryAnnotation().standalone()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Cached metadata lookup for performance optimization during frequent ability operations
     */
    public AbilityMetadata getCachedMetadata(String abilityId) {
        // Misses fall back to abilityMetadataMap and are cached; unknown ids are never cached, so
        // each lookup of them reads both maps.
        if (abilityId == null) return null;
        AbilityMetadata cached = metadataCache.get(abilityId);
        if (cached != null) return cached;
        
        // Fallback to main map and cache result
        AbilityMetadata metadata = abilityMetadataMap.get(abilityId);
        if (metadata != null) {
            metadataCache.put(abilityId, metadata);
        }
        return metadata;
    }

    /**
     * Get ability metadata for lang key resolution and other processing
     */
    public AbilityMetadata getAbilityMetadata(String abilityId) {
        return getCachedMetadata(abilityId); // Use cached version for performance
    }
    
    /**
     * Get a copy of all registered ability metadata
     */
    public Map<String, AbilityMetadata> getAllAbilityMetadata() {
        // Shallow copy: the map is new but the AbilityMetadata objects are shared.
        return new HashMap<>(abilityMetadataMap);
    }
    
    /**
     * Get the translation key for an ability
     * @param namespace The familiar namespace (e.g., "familiarsreimaginedapi")
     * @param abilityId The ability ID
     * @param keyType The type of translation key
     * @return The translation key string
     */
    public String getAbilityLangKey(String namespace, String abilityId, String keyType) {
        if (namespace == null || abilityId == null || keyType == null) {
            return "ability.unknown.error";
        }
        
        // Example: namespace familiarsreimaginedapi, id dash and keyType name give
        // ability.familiarsreimaginedapi.dash.name, while an unknown id gives
        // ability.familiarsreimaginedapi.unknown.name.
        AbilityMetadata metadata = getCachedMetadata(abilityId);
        if (metadata != null) {
            // Use the ability ID from metadata for consistency
            return String.format("ability.%s.%s.%s", namespace, metadata.getAbilityId(), keyType);
        }
        
        // Fallback to an "unknown" key if metadata is not found
        return String.format("ability.%s.unknown.%s", namespace, keyType);
    }
    
    /**
     * Get abilities for a specific familiar
     */
    public Map<String, String> getAbilitiesForFamiliar(ResourceLocation familiarId) {
        // Returns a read-only view of the stored map, so later changes to it show through.
        if (familiarId == null) return Collections.emptyMap();
        Map<String, String> abilities = familiarAbilities.get(familiarId);
        return abilities != null ? Collections.unmodifiableMap(abilities) : Collections.emptyMap();
    }
    
    /**
     * Get all familiar abilities mapping
     */
    public Map<ResourceLocation, Map<String, String>> getAllFamiliarAbilities() {
        // Copies only the outer map; the slot maps inside are shared with the manager.
        return new HashMap<>(familiarAbilities);
    }
    
    /**
     * Get ability cooldowns for a specific player
     */
    public Map<String, Long> getAbilityCooldowns(UUID playerId) {
        if (playerId == null) return Collections.emptyMap();
        Map<String, Long> cooldowns = abilityCooldowns.get(playerId);
        // Returns a snapshot copy, so editing it does not change the stored cooldowns.
        return cooldowns != null ? new HashMap<>(cooldowns) : Collections.emptyMap();
    }
    
    /**
     * Set ability cooldowns for a specific player
     */
    public void setAbilityCooldowns(UUID playerId, Map<String, Long> cooldowns) {
        if (playerId != null && cooldowns != null) {
            // Stores the given map itself; applyAbility and the tick purge write into it later, so
            // it has to be mutable.
            abilityCooldowns.put(playerId, cooldowns);
        }
    }
    
    /**
     * Set abilities for a specific familiar
     */
    public void setAbilitiesForFamiliar(ResourceLocation familiarId, Map<String, String> abilities) {
        if (familiarId != null && abilities != null) {
            // Stores the caller's map without copying, unlike updateFamiliarAbilities.
            familiarAbilities.put(familiarId, abilities);
        }
    }
    
    /**
     * Clear abilities for a specific familiar
     */
    public void clearAbilitiesForFamiliar(ResourceLocation familiarId) {
        // A null id reaches ConcurrentHashMap.remove, which throws NullPointerException.
        familiarAbilities.remove(familiarId);
    }
}
