/*
 * Collects quest classes and hands each one, once, to the quest action manager for registration.
 * Classes arrive from mod-bus RegisterQuestEvent posts or from registerCustomQuestClass. While
 * batch mode is on, they wait in a pending set, and processBatchRegistration drains that set
 * through the same internal step that direct registration uses. completeGlobalRegistration ends
 * the batch phase, after which classes are registered at once, until resetRegistry restores the
 * starting state. The registered-class set is both the duplicate guard and the source of the
 * counts.
 */
package net.eltario.familiarsreimaginedapi.familiars.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestActionManager;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;

/**
 * Listens on the mod event bus, which is where RegisterQuestEvent is delivered, since it
 * implements IModBusEvent.
 */
@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi", bus = Mod.EventBusSubscriber.Bus.MOD)
public class QuestRegistry {

    // Concurrent storage for thread-safe registration
    private static final Set<Class<?>> registeredClasses = ConcurrentHashMap.newKeySet();
    /**
     * Classes queued during batch mode; a class leaves this set only after a batch pass that took
     * it into its snapshot has finished.
     */
    private static final Set<Class<?>> pendingBatchRegistration = ConcurrentHashMap.newKeySet();

    // Registration control
    private static boolean batchProcessingMode = true;
    /**
     * Once true, setBatchProcessingMode has no effect and registerCustomQuestClass registers
     * directly; only resetRegistry sets it back to false.
     */
    private static boolean globalRegistrationCompleted = false;
    private static final Object REGISTRATION_LOCK = new Object();

    // Performance tracking
    private static int totalQuestsRegistered = 0;
    /**
     * Milliseconds added both per newly registered class in the internal step and per batch pass;
     * reported by getRegistrationStatistics.
     */
    private static long totalRegistrationTime = 0;

    @SubscribeEvent
    public static void onRegisterQuests(RegisterQuestEvent event) {
        try {
            Class<?> questClass = event.getQuestClass();

            // Only the batch flag decides here, while registerCustomQuestClass also checks the
            // completed flag; completeGlobalRegistration clears the batch flag, so after it both
            // paths register directly.
            if (batchProcessingMode) {
                addToBatchQueue(questClass);
            } else {
                // Direct registration if batch mode is disabled
                registerCustomQuestClassInternal(questClass);
            }
        } catch (Exception e) {
            // Use logErrorOnce to prevent spam
            FamiliarsModLogger.logErrorOnce(
                    "questregistry.onregisterquests.failed",
                    "Error in onRegisterQuests for class: " + event.getQuestClass().getName(),
                    e
            );
        }
    }

    /**
     * Null classes and classes already registered are dropped without a log; queuing the same
     * class twice leaves one entry because the pending set holds no duplicates.
     */
    private static void addToBatchQueue(Class<?> questClass) {
        // Validate class before adding to batch
        if (questClass != null && !registeredClasses.contains(questClass)) {
            pendingBatchRegistration.add(questClass);
        }
    }

    public static void processBatchRegistration() {
        // Checked before taking the lock, so an empty queue costs no synchronization.
        if (pendingBatchRegistration.isEmpty()) {
            return;
        }

        // completeGlobalRegistration calls this method while already holding the same lock; Java
        // monitors are reentrant, so the nested entry does not block.
        synchronized (REGISTRATION_LOCK) {
            long batchStartTime = System.currentTimeMillis();
            int successCount = 0;
            int errorCount = 0;

            // Process all pending quest classes
            List<Class<?>> batch = new ArrayList<>(pendingBatchRegistration);
            // Iterates a snapshot list and afterwards removes only the snapshotted classes, so a
            // class added to the pending set during this pass is neither visited nor dropped and
            // waits for the next pass.
            for (Class<?> questClass : batch) {
                try {
                    // The internal step catches its own exceptions and only logs duplicates, so a
                    // class is counted as a success here even when it was skipped or failed
                    // inside.
                    registerCustomQuestClassInternal(questClass);
                    successCount++;
                } catch (Exception e) {
                    errorCount++;
                    FamiliarsModLogger.logErrorOnce(
                            "questregistry.registerquestclass.failed",
                            "Error in batch registration for quest class: " + questClass.getName(),
                            e
                    );
                }
            }

            // Remove the processed classes from the pending queue
            pendingBatchRegistration.removeAll(batch);

            long batchEndTime = System.currentTimeMillis();
            totalRegistrationTime += (batchEndTime - batchStartTime);
        }
    }

    /**
     * The namespace is recorded even when the class is only queued: during the batch phase the
     * class waits in the pending set while its mod id is passed to the quest action manager
     * straight away.
     */
    public static void registerCustomQuestClass(String modId, Class<?> questClass) {
        if (batchProcessingMode && !globalRegistrationCompleted) {
            // Add to batch queue during registration phase
            addToBatchQueue(questClass);
        } else {
            // Direct registration after batch phase is complete
            registerCustomQuestClassInternal(questClass);
        }
        // Register namespace for persistence using centralized method
        QuestActionManager.getInstance().registerQuestClassNamespace(questClass, modId);
    }

    /**
     * registeredClasses.add both checks and marks, so a class is marked before QuestActionManager
     * processes it and stays marked if that processing throws, which sends any later attempt down
     * the already-registered branch.
     */
    private static void registerCustomQuestClassInternal(Class<?> questClass) {
        try {
            // Validate input
            if (questClass == null) {
                FamiliarsModLogger.logErrorOnce(
                        "quest.registration.null",
                        "Attempted to register null quest class",
                        new IllegalArgumentException("Quest class cannot be null")
                );
                return;
            }

            // Check for duplicate registration
            if (registeredClasses.add(questClass)) {
                long startTime = System.currentTimeMillis();

                // Perform actual registration
                QuestActionManager.getInstance().registerQuestsFromClass(questClass);

                long endTime = System.currentTimeMillis();
                totalRegistrationTime += (endTime - startTime);
                // Incremented once per newly registered class, not once per quest found inside it.
                totalQuestsRegistered++;

            } else {
                FamiliarsModLogger.logInfo(String.format(
                        "[QuestRegistry] Quest class already registered: %s",
                        questClass.getSimpleName()
                ));
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(
                    "questregistry.registerquestclass.failed",
                    "Error registering quest class: " + questClass.getName(),
                    e
            );
        }
    }

    // Processes the remaining batch and switches to direct registration
    public static void completeGlobalRegistration() {
        // Only the first call does work; later calls see the completed flag and return.
        synchronized (REGISTRATION_LOCK) {
            if (!globalRegistrationCompleted) {
                // Process any remaining batch items
                processBatchRegistration();

                // Disable batch mode for future registrations
                batchProcessingMode = false;
                globalRegistrationCompleted = true;
            }
        }
    }

    // Public API for external access
    public static List<Class<?>> getRegisteredQuestClasses() {
        try {
            // Returns a copy, so callers cannot change the registry through it and later
            // registrations do not appear in it.
            return new ArrayList<>(registeredClasses);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce(
                    "questregistry.getregisteredquestclasses.failed",
                    "Error getting registered quest classes",
                    e
            );
            return new ArrayList<>();
        }
    }

    // Get registration statistics
    public static String getRegistrationStatistics() {
        // The standalone figure comes from the quest action manager, while the other figures are
        // this registry's own counters.
        int standaloneQuests = QuestActionManager.getInstance().getTotalRegisteredQuests();
        return String.format(
                "Registered Classes: %d, Total Quests Discovered: %d, Standalone Quests: %d, Total Time: %dms, Batch Mode: %s, Completed: %s",
                registeredClasses.size(),
                totalQuestsRegistered,
                standaloneQuests,
                totalRegistrationTime,
                batchProcessingMode,
                globalRegistrationCompleted
        );
    }

    // Only takes effect before global registration has completed
    public static void setBatchProcessingMode(boolean enabled) {
        synchronized (REGISTRATION_LOCK) {
            // Ignored after global registration, so direct mode can only be turned back into
            // batching through resetRegistry.
            if (!globalRegistrationCompleted) {
                batchProcessingMode = enabled;
                FamiliarsModLogger.logInfo(String.format(
                        "[QuestRegistry] Batch processing mode: %s", enabled ? "ENABLED" : "DISABLED"
                ));
            }
        }
    }

    public static int getRegisteredClassCount() {
        return registeredClasses.size();
    }

    public static int getPendingBatchCount() {
        return pendingBatchRegistration.size();
    }

    public static int getTotalQuestsRegistered() {
        return totalQuestsRegistered;
    }

    public static boolean isGlobalRegistrationCompleted() {
        return globalRegistrationCompleted;
    }

    public static boolean isBatchProcessingMode() {
        return batchProcessingMode;
    }

    // Method to reset registry (for reload)
    public static void resetRegistry() {
        synchronized (REGISTRATION_LOCK) {
            registeredClasses.clear();
            pendingBatchRegistration.clear();
            // Restores the starting batch phase, so registrations after a reset are queued again
            // until completeGlobalRegistration runs; the quest action manager's own data is not
            // cleared here.
            batchProcessingMode = true;
            globalRegistrationCompleted = false;
            totalQuestsRegistered = 0;
            totalRegistrationTime = 0;

            FamiliarsModLogger.logInfo("[QuestRegistry] Registry reset for reload");
        }
    }

    // Method to ensure metadata is loaded
    public static void ensureQuestMetadataLoaded() {
        QuestActionManager.getInstance().loadGlobalQuestMetadata();
    }

    // Method to trigger batch processing externally if needed
    public static void forceBatchProcessing() {
        FamiliarsModLogger.logInfo("[QuestRegistry] Forcing batch processing...");
        // Drains the pending queue without ending the batch phase, so classes that arrive later
        // are still queued.
        processBatchRegistration();
    }
}
