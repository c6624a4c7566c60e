package net.eltario.familiarsreimaginedapi.familiars.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityActionManager;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;

/**
 * Centralized registry for ability classes with both immediate and batch registration support.
 * 
 * While batch mode is active and global registration is not completed, classes are queued
 * and registered together; afterwards they are registered immediately.
 */
@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi", bus = Mod.EventBusSubscriber.Bus.MOD)
public class AbilityRegistry {

    // Thread-safe storage for registered ability classes
    private static final Set<Class<?>> registeredClasses = ConcurrentHashMap.newKeySet();
    
    // Batch processing queue for event-based registrations
    private static final Set<Class<?>> pendingBatchRegistration = ConcurrentHashMap.newKeySet();
    
    // Batch processing control
    private static boolean batchProcessingMode = true;
    /**
     * These flags are written under REGISTRATION_LOCK but read without it and are not volatile, so
     * readers on other threads may see stale values.
     */
    private static boolean globalRegistrationCompleted = false;
    
    // Registration lock to ensure thread safety during batch processing
    private static final Object REGISTRATION_LOCK = new Object();
    
    // Performance tracking
    private static int totalAbilitiesRegistered = 0;
    /**
     * Counters are updated without atomics; totalAbilitiesRegistered can be incremented outside
     * the lock on the immediate path.
     */
    private static long totalRegistrationTime = 0L;

    /**
     * Handles a RegisterAbilityEvent by queueing the ability class in batch mode
     * or registering it immediately otherwise.
     */
    @SubscribeEvent
    public static void onRegisterAbilities(RegisterAbilityEvent event) {
        try {
            Class<?> abilityClass = event.getAbilityClass();
            
            // Only batchProcessingMode is checked here, unlike registerCustomAbilityClass, which
            // also checks globalRegistrationCompleted.
            if (batchProcessingMode) {
                // Add to batch queue for more efficient processing
                addToBatchQueue(abilityClass);
            } else {
                // Process immediately if batch mode is disabled
                registerCustomAbilityClassInternal(abilityClass);
            }
        } catch (Exception e) {
            // If the event returns a null class, getName() here throws a NullPointerException from
            // inside the catch block.
            FamiliarsModLogger.logErrorOnce("abilityregistry.onregisterabilities.failed", "Error in onRegisterAbilities for class: " + event.getAbilityClass().getName(), e);
        }
    }

    /**
     * Adds a class to the batch queue unless it is null or already registered.
     */
    private static void addToBatchQueue(Class<?> abilityClass) {
        // Null classes and classes already registered are dropped silently; duplicates in the
        // queue collapse because it is a set.
        if (abilityClass != null && !registeredClasses.contains(abilityClass)) {
            pendingBatchRegistration.add(abilityClass);
        }
    }
    
    /**
     * Processes all pending ability classes in a single batch operation.
     */
    public static void processBatchRegistration() {
        // This early exit runs without the lock, so an empty queue skips the timing update
        // entirely.
        if (pendingBatchRegistration.isEmpty()) {
            return;
        }
        
        // Holding the lock keeps a concurrent completeGlobalRegistration or reset from
        // interleaving with the drain.
        synchronized (REGISTRATION_LOCK) {
            long batchStartTime = System.currentTimeMillis();
            int successCount = 0;
            int errorCount = 0;
            
            // Process all pending classes in batch
            for (Class<?> abilityClass : pendingBatchRegistration) {
                try {
                    // The internal method catches its own exceptions, so in practice successCount
                    // also counts classes that failed or were already registered.
                    registerCustomAbilityClassInternal(abilityClass);
                    successCount++;
                } catch (Exception e) {
                    errorCount++;
                    FamiliarsModLogger.logErrorOnce("abilityregistry.registerabilityclass.failed", 
                        "Error in batch registration for ability class: " + abilityClass.getName(), e);
                }
            }
            
            // Clear the batch queue
            pendingBatchRegistration.clear();
            
            long batchEndTime = System.currentTimeMillis();
            // Accumulates wall-clock milliseconds; for example, three batches of 4, 0 and 11 ms
            // give a total of 15 ms.
            totalRegistrationTime += (batchEndTime - batchStartTime);
        }
    }

    /**
     * Registers an ability class for the given mod, queueing it while global batch
     * registration is still running, and records the mod's namespace for it.
     */
    public static void registerCustomAbilityClass(String modId, Class<?> abilityClass) {
        // Queues the class only while both conditions hold; setBatchProcessingMode(false) before
        // completion makes registration immediate.
        if (batchProcessingMode && !globalRegistrationCompleted) {
            // During global registration, use batch processing
            addToBatchQueue(abilityClass);
        } else {
            // After global registration is complete, process immediately for individual mods
            registerCustomAbilityClassInternal(abilityClass);
        }
        
        // Always register the namespace for the specific mod
        AbilityActionManager.getInstance().registerAbilityClassNamespace(abilityClass, modId);
    }
    
    /**
     * Internal method that performs the actual ability class registration.
     * Errors for an individual class are logged and do not propagate.
     */
    private static void registerCustomAbilityClassInternal(Class<?> abilityClass) {
        // A failure here is logged under a key that is logged once, so repeated failures for other
        // classes are not reported again.
        try {
            if (abilityClass == null) {
                FamiliarsModLogger.logErrorOnce("ability.registration.null", "Attempted to register null ability class", 
                    new IllegalArgumentException("Ability class cannot be null"));
                return;
            }
            
            // Thread-safe registration
            if (registeredClasses.add(abilityClass)) {
                // Register with the AbilityActionManager for centralized management
                AbilityActionManager.getInstance().registerAbilityFromClass(abilityClass);
                
                // Update performance counters
                totalAbilitiesRegistered++;
                
            } else {
                FamiliarsModLogger.logInfo(String.format(
                    "[AbilityRegistry] Ability class already registered: %s", 
                    abilityClass.getSimpleName()
                ));
            }
        } catch (Exception e) {
            // This message shares its log key with the batch failure message, so only the first of
            // the two to occur is logged.
            FamiliarsModLogger.logErrorOnce("abilityregistry.registerabilityclass.failed", "Error registering ability class: " + abilityClass.getName(), e);
        }
    }

    /**
     * Finalizes the global registration phase: processes the remaining batch queue
     * and switches to immediate registration.
     */
    public static void completeGlobalRegistration() {
        // The flag check makes repeated calls no-ops until resetRegistry clears it.
        synchronized (REGISTRATION_LOCK) {
            if (!globalRegistrationCompleted) {
                // Process any remaining items in the batch queue
                processBatchRegistration();
                
                // Disable batch mode for future individual mod registrations
                batchProcessingMode = false;
                // After this point registration is immediate and setBatchProcessingMode has no
                // effect.
                globalRegistrationCompleted = true;
            }
        }
    }
    
    /**
     * Retrieves a list of all registered ability classes.
     * The returned list is a copy of the internal set to prevent external modification.
     * 
     * @return A new ArrayList containing all registered ability classes.
     */
    public static List<Class<?>> getRegisteredAbilityClasses() {
        try {
            // Return a copy to prevent external modification
            return new ArrayList<>(registeredClasses);
        } catch (Exception e) {
            // Copying a concurrent key set does not throw in normal use; the fallback returns an
            // empty list.
            FamiliarsModLogger.logErrorOnce("abilityregistry.getregisteredabilityclasses.failed", "Error getting registered ability classes", e);
            return new ArrayList<>();
        }
    }
    
    /**
     * Gets registration statistics for monitoring and debugging.
     * 
     * @return A formatted string containing registration statistics
     */
    public static String getRegistrationStatistics() {
        // Get additional stats from AbilityActionManager
        int standaloneAbilities = AbilityActionManager.getInstance().getTotalRegisteredAbilities();
        
        // The count of registered classes and the total abilities registered can differ, since the
        // latter is incremented once per class registered.
        return String.format(
            "Registered Classes: %d, Total Abilities Discovered: %d, Standalone Abilities: %d, Total Time: %dms, Batch Mode: %s, Completed: %s",
            registeredClasses.size(),
            totalAbilitiesRegistered,
            standaloneAbilities,
            totalRegistrationTime,
            batchProcessingMode,
            globalRegistrationCompleted
        );
    }
    
    /**
     * Enables or disables batch processing mode.
     * Has no effect once global registration is completed.
     * 
     * @param enabled Whether to enable batch processing
     */
    public static void setBatchProcessingMode(boolean enabled) {
        synchronized (REGISTRATION_LOCK) {
            if (!globalRegistrationCompleted) {
                batchProcessingMode = enabled;
                FamiliarsModLogger.logInfo(String.format(
                    "[AbilityRegistry] Batch processing mode: %s", 
                    enabled ? "ENABLED" : "DISABLED"
                ));
            }
        }
    }
    
    /**
     * Gets the current number of registered ability classes.
     * 
     * @return The count of registered classes
     */
    public static int getRegisteredClassCount() {
        return registeredClasses.size();
    }
    
    /**
     * Gets the current number of abilities pending batch registration.
     * 
     * @return The count of pending abilities
     */
    public static int getPendingBatchCount() {
        return pendingBatchRegistration.size();
    }
    
    /**
     * Gets the total number of abilities discovered during registration.
     * 
     * @return The total abilities registered count
     */
    public static int getTotalAbilitiesRegistered() {
        return totalAbilitiesRegistered;
    }
    
    /**
     * Checks if global registration has been completed.
     * 
     * @return true if global registration is complete
     */
    public static boolean isGlobalRegistrationCompleted() {
        return globalRegistrationCompleted;
    }
    
    /**
     * Checks if batch processing mode is currently enabled.
     * 
     * @return true if batch processing is active
     */
    public static boolean isBatchProcessingMode() {
        return batchProcessingMode;
    }
    
    /**
     * Resets the registry to its initial state for reloading.
     */
    public static void resetRegistry() {
        // Clearing only touches this registry; abilities already handed to AbilityActionManager
        // stay registered there.
        synchronized (REGISTRATION_LOCK) {
            registeredClasses.clear();
            pendingBatchRegistration.clear();
            batchProcessingMode = true;
            globalRegistrationCompleted = false;
            totalAbilitiesRegistered = 0;
            totalRegistrationTime = 0L;
            FamiliarsModLogger.logInfo("[AbilityRegistry] Registry reset for reload");
        }
    }

    /**
     * Ensures the global ability data is loaded.
     */
    public static void ensureAbilityMetadataLoaded() {

        AbilityActionManager.getInstance().loadGlobalAbilityData();

    }
    
    /**
     * Forces processing of any remaining batch items.
     */
    public static void forceBatchProcessing() {
        // Runs the drain even after global completion, when the queue is expected to be empty.
        processBatchRegistration();
    }
}
