package net.eltario.familiarsreimaginedapi.familiars.api;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.eltario.familiarsreimaginedapi.familiars.util.annotation.AbilityCategory;
import net.eltario.familiarsreimaginedapi.familiars.util.annotation.QuestCategory;
import net.eltario.familiarsreimaginedapi.familiars.util.annotation.QuestProgress;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;

/**
 * BATCH REGISTRY SYSTEM FOR FAMILIARS API EXPANSION
 *
 * WORKFLOW:
 * 1. Mods call registerClass() - just adds to list
 * 2. processAllBatchRegistrations() routes every recorded class once
 * 3. Classes registered after processing are routed individually
 */
public class FamiliarBatchRegistry {

    // Storage for mod-organized class registrations
    private static final Map<String, List<Class<?>>> modRegisteredClasses = new ConcurrentHashMap<>();
    /**
     * Mirrors every class held in modRegisteredClasses across all mods, so its size is the overall
     * class count used by the statistics.
     */
    private static final Set<Class<?>> allRegisteredClasses = ConcurrentHashMap.newKeySet();
    /**
     * Written under BATCH_LOCK but read without it in registerClass and the getters, so a
     * registration racing the end of processing can still land in the lists after routing has
     * begun.
     */
    private static boolean batchProcessingCompleted = false;
    private static final Object BATCH_LOCK = new Object();

    // Performance tracking
    private static final Map<String, Integer> modRegistrationStats = new ConcurrentHashMap<>();
    /**
     * Milliseconds measured around the routing loop only; stays 0 when nothing was registered,
     * because that path returns before timing starts.
     */
    private static long totalBatchProcessingTime = 0;

    // ==================== PHASE 1: CLASS REGISTRATION ====================

    /**
     * Registers a class to be processed during batch registration phase
     *
     * @param modId The mod ID providing the class
     * @param clazz The class containing registration methods
     */
    public static void registerClass(String modId, Class<?> clazz) {
        // Null inputs are logged once under a fixed key and dropped, so later null calls produce
        // no further log lines.
        if (modId == null || clazz == null) {
            FamiliarsModLogger.logErrorOnce("batch.registry.invalid.params",
                    "Cannot register class with null mod ID or class",
                    new IllegalArgumentException("Invalid parameters"));
            return;
        }

        // Check if batch processing already completed
        if (batchProcessingCompleted) {
            // Once the batch has run, the class is routed immediately and is not added to either
            // collection, so it never shows up in the counts or the per-mod breakdown.
            FamiliarsModLogger.logWarning("[FamiliarBatchRegistry] Late registration attempt from mod " + modId +
                    " for class " + clazz.getSimpleName() + " - batch processing already completed");
            // Process individually as fallback
            processIndividualClass(modId, clazz);
            return;
        }

        // Add to mod-organized storage
        List<Class<?>> modClasses = modRegisteredClasses.computeIfAbsent(modId, k -> new ArrayList<>());

        // Prevent duplicate registrations
        if (modClasses.contains(clazz)) {
            // Duplicates are checked per mod only; the same class under two mod IDs is stored, and
            // later routed, once for each mod.
            FamiliarsModLogger.logInfo("[FamiliarBatchRegistry] Class " + clazz.getSimpleName() +
                    " from " + modId + " already registered");
            return;
        }

        // Thread-safe registration
        synchronized (BATCH_LOCK) {
            // Both collections are updated together so the set and the per-mod lists stay in step.
            modClasses.add(clazz);
            allRegisteredClasses.add(clazz);
        }
    }

    /**
     * Batch register multiple classes at once
     *
     * @param modId The mod ID providing the classes
     * @param classes Array of classes containing registration methods
     */
    public static void registerClasses(String modId, Class<?>... classes) {
        // Each class is handled on its own; a null entry is logged and skipped without stopping
        // the rest, but a null array throws.
        for (Class<?> clazz : classes) {
            registerClass(modId, clazz);
        }
    }

    /**
     * Batch register multiple classes from a list
     *
     * @param modId The mod ID providing the classes
     * @param classes List of classes containing registration methods
     */
    public static void registerClasses(String modId, List<Class<?>> classes) {
        for (Class<?> clazz : classes) {
            registerClass(modId, clazz);
        }
    }

    // ==================== PHASE 2: BATCH PROCESSING ====================

    /**
     * Processes ALL registered batch registrations
     *
     * WORKFLOW:
     * 1. Route all registered classes to AbilityRegistry and QuestRegistry
     * 2. Call the static register() method of classes that have one
     * 3. Record per-mod statistics
     */
    public static void processAllBatchRegistrations() {
        synchronized (BATCH_LOCK) {
            // Repeat calls, including forceBatchProcessing, do nothing once a run has finished;
            // only reset clears the flag.
            if (batchProcessingCompleted) {
                FamiliarsModLogger.logWarning("[FamiliarBatchRegistry] Batch processing already completed - skipping");
                return;
            }

            int totalClasses = allRegisteredClasses.size();
            int processedClasses = 0;
            int errorCount = 0;

            // An empty registry still marks processing complete, so classes registered afterwards
            // take the late, individual path.
            if (totalClasses == 0) {
                FamiliarsModLogger.logInfo("[FamiliarBatchRegistry] No classes registered for batch processing");
                batchProcessingCompleted = true;
                return;
            }

            long startTime = System.currentTimeMillis();

            // Process each mod's classes
            for (Map.Entry<String, List<Class<?>>> modEntry : modRegisteredClasses.entrySet()) {
                String modId = modEntry.getKey();
                List<Class<?>> classes = modEntry.getValue();

                int modSuccessCount = 0;
                int modErrorCount = 0;

                // A failing class is counted and logged, and the loop moves on, so one bad class
                // does not block the others from the same mod.
                for (Class<?> clazz : classes) {
                    try {
                        // ONLY classify and route - let registries do the actual work
                        smartRouteClass(modId, clazz);
                        processedClasses++;
                        modSuccessCount++;
                    } catch (Exception e) {
                        errorCount++;
                        modErrorCount++;
                        // logErrorOnce with a fixed key means only the first failure across all
                        // mods is logged in full.
                        FamiliarsModLogger.logErrorOnce("batch.processing.class.failed",
                                String.format("Failed to process %s from mod %s", clazz.getSimpleName(), modId), e);
                    }
                }

                // Store per-mod statistics
                modRegistrationStats.put(modId, modSuccessCount);

                // Summary is in getComprehensiveStatistics()
            }

            totalBatchProcessingTime = System.currentTimeMillis() - startTime;
            batchProcessingCompleted = true;
        }
    }

    /**
     * SMART CLASSIFICATION AND ROUTING
     * Analyzes what type of classes we have and routes to appropriate registries,
     * then calls register() for all classes that have it
     */
    private static void smartRouteClass(String modId, Class<?> clazz) {
        // Classification reads only methods declared on the class itself, not inherited ones, so
        // annotations on a superclass are not seen.
        boolean hasAbilities = hasAnnotatedMethods(clazz, AbilityCategory.class);
        // A class counts as a quest class if it has either QuestCategory or QuestProgress methods;
        // one class can go to both registries.
        boolean hasQuests = hasAnnotatedMethods(clazz, QuestCategory.class) ||
                hasAnnotatedMethods(clazz, QuestProgress.class);
        boolean hasFamiliarRegistration = hasFamiliarRegistrationMethod(clazz);

        // Route to registries
        if (hasAbilities) {
            AbilityRegistry.registerCustomAbilityClass(modId, clazz);
        }

        if (hasQuests) {
            QuestRegistry.registerCustomQuestClass(modId, clazz);
        }

        // Call register() for all classes that have it
        if (hasFamiliarRegistration) {
            try {
                // Looks up the no-argument overload, which hasFamiliarRegistrationMethod already
                // confirmed exists and is static.
                Method registerMethod = clazz.getDeclaredMethod("register");
                if (registerMethod != null && Modifier.isStatic(registerMethod.getModifiers())) {
                    // Lets a private static register() be called; invoke receives null because the
                    // method is static.
                    registerMethod.setAccessible(true);
                    registerMethod.invoke(null);
                }
            } catch (Exception e) {
                // Exceptions from register(), wrapped by reflection, are caught here, so they
                // never count as a failed class in the batch totals.
                FamiliarsModLogger.logErrorOnce("batch.auto.register.failed",
                        String.format("Failed to auto-call register() for %s", clazz.getSimpleName()), e);
            }
        }
    }

    /**
     * Handle classes that are registered after batch processing completed
     * Fallback method for late registrations
     */
    private static void processIndividualClass(String modId, Class<?> clazz) {
        try {
            smartRouteClass(modId, clazz);
            FamiliarsModLogger.logInfo(String.format("[FamiliarBatchRegistry] Processed late registration: %s from mod %s",
                    clazz.getSimpleName(), modId));
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("batch.late.registration.failed",
                    String.format("Failed to process late registration %s from mod %s", clazz.getSimpleName(), modId), e);
        }
    }

    // ==================== ANNOTATION CLASSIFICATION HELPERS ====================

    /**
     * Checks if a class has methods with the specified annotation
     */
    private static boolean hasAnnotatedMethods(Class<?> clazz, Class<? extends Annotation> annotation) {
        // Uses getDeclaredMethods, so private methods count and inherited methods do not.
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            if (method.isAnnotationPresent(annotation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if a class has the register() method
     */
    public static boolean hasFamiliarRegistrationMethod(Class<?> clazz) {
        try {
            // Check for register method
            Method[] methods = clazz.getDeclaredMethods();
            for (Method method : methods) {
                // Requires name, static and zero parameters; an instance register() or one that
                // takes arguments is ignored.
                if ("register".equals(method.getName()) &&
                        Modifier.isStatic(method.getModifiers()) &&
                        method.getParameterCount() == 0) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Creates a human-readable summary of what type of class was detected
     */
    private static String buildDetectionSummary(boolean hasFamiliar, boolean hasAbilities, boolean hasQuests) {
        List<String> detected = new ArrayList<>();
        if (hasFamiliar) detected.add("FAMILIAR");
        if (hasAbilities) detected.add("ABILITIES");
        if (hasQuests) detected.add("QUESTS");

        if (detected.isEmpty()) {
            return "EMPTY";
        }

        return String.join(" + ", detected);
    }

    /**
     * Determines the type of class based on what it contains
     * Used for statistics categorization only
     */
    private static String determineClassType(boolean hasFamiliar, boolean hasAbilities, boolean hasQuests) {
        if (hasFamiliar && hasAbilities && hasQuests) {
            return "FAMILIAR_DATABASE";
        } else if (hasFamiliar && hasAbilities) {
            return "FAMILIAR_WITH_ABILITIES";
        } else if (hasFamiliar && hasQuests) {
            return "FAMILIAR_WITH_QUESTS";
        } else if (hasAbilities && hasQuests) {
            return "HYBRID_EXPANSION";
        } else if (hasFamiliar) {
            return "FAMILIAR_ENTITY_ONLY";
        } else if (hasAbilities) {
            return "ABILITY_EXPANSION_ONLY";
        } else if (hasQuests) {
            return "QUEST_EXPANSION_ONLY";
        } else {
            return "UNKNOWN_TYPE";
        }
    }

    // ==================== INFORMATION & UTILITIES ====================

    /**
     * Gets all registered classes
     */
    public static Set<Class<?>> getAllRegisteredClasses() {
        // Returns the live set, so callers see later changes and can modify the registry directly.
        return allRegisteredClasses;
    }

    /**
     * Gets all registered mod classes organized by mod ID
     */
    public static Map<String, List<Class<?>>> getModRegisteredClasses() {
        // Returns the live map with mutable lists inside.
        return modRegisteredClasses;
    }

    /**
     * Gets comprehensive statistics about the batch registry system
     * Includes familiar registration metadata if available
     */
    public static String getComprehensiveStatistics() {
        StringBuilder stats = new StringBuilder();

        // Batch Registry Statistics
        stats.append("SMART ROUTING PHASE (FamiliarBatchRegistry):\n");
        stats.append(String.format("   Classes Processed: %d from %d mods\n",
                allRegisteredClasses.size(), modRegisteredClasses.size()));
        stats.append(String.format("   Processing Time: %dms\n", totalBatchProcessingTime));
        stats.append(String.format("   Status: %s\n\n", batchProcessingCompleted ? "Completed" : "Pending"));

        // Familiar Registration Statistics
        stats.append("FAMILIAR REGISTRATION SUMMARY:\n");
        try {
            int totalFamiliars = FamiliarRegistryAPI.getAllGlobalFamiliars();
            stats.append(String.format("   Total Registered Familiars: %d\n", totalFamiliars));

            // Get familiars by mod/namespace for breakdown
            Map<String, Integer> familiarsByMod = new HashMap<>();
            for (ResourceLocation familiarId : FamiliarRegistryAPI.getGlobalFamiliarNames()) {
                // Groups familiars by the namespace part of their ID, e.g. "a:x" and "a:y" count
                // as 2 under "a".
                String namespace = familiarId.m_135827_();
                familiarsByMod.put(namespace, familiarsByMod.getOrDefault(namespace, 0) + 1);
            }

            stats.append("   Familiars by Mod:\n");
            for (Map.Entry<String, Integer> entry : familiarsByMod.entrySet()) {
                stats.append(String.format("      • %s: %d familiars\n", entry.getKey(), entry.getValue()));
            }
        } catch (Exception e) {
            stats.append("   Error retrieving familiar statistics\n");
        }
        stats.append("\n");

        // Ability Registry Statistics
        stats.append("ABILITY PROCESSING PHASE (AbilityRegistry):\n");
        try {
            String abilityStats = AbilityRegistry.getRegistrationStatistics();
            // Splits the registry summary on ", " so each part prints on its own indented line.
            String[] abilityLines = abilityStats.split(", ");
            for (String line : abilityLines) {
                stats.append("   ").append(line).append("\n");
            }
        } catch (Exception e) {
            stats.append("   Error retrieving ability statistics\n");
        }
        stats.append("\n");

        // Quest Registry Statistics
        stats.append("QUEST PROCESSING PHASE (QuestRegistry):\n");
        try {
            String questStats = QuestRegistry.getRegistrationStatistics();
            String[] questLines = questStats.split(", ");
            for (String line : questLines) {
                stats.append("   ").append(line).append("\n");
            }
        } catch (Exception e) {
            stats.append("   Error retrieving quest statistics\n");
        }
        stats.append("\n");

        // Per-Mod Breakdown
        stats.append("PER-MOD BREAKDOWN:\n");
        for (String modId : modRegisteredClasses.keySet()) {
            List<Class<?>> classes = modRegisteredClasses.get(modId);
            // Stays 0 until the batch has run, so before processing every mod shows 0 of its
            // classes as processed.
            int successCount = modRegistrationStats.getOrDefault(modId, 0);
            stats.append(String.format(" %s: %d/%d classes processed\n",
                    modId, successCount, classes.size()));

            // Count class types for this mod
            Map<String, Integer> typeCount = new HashMap<>();
            for (Class<?> clazz : classes) {
                boolean hasFamiliar = hasFamiliarRegistrationMethod(clazz);
                boolean hasAbilities = hasAnnotatedMethods(clazz, AbilityCategory.class);
                // Unlike routing, only QuestCategory is checked here, so a class with only
                // QuestProgress methods is still routed as a quest class but counted here as
                // having no quests.
                boolean hasQuests = hasAnnotatedMethods(clazz, QuestCategory.class);

                String type = determineClassType(hasFamiliar, hasAbilities, hasQuests);
                typeCount.put(type, typeCount.getOrDefault(type, 0) + 1);
            }

            // Display type breakdown for this mod
            for (Map.Entry<String, Integer> entry : typeCount.entrySet()) {
                stats.append(String.format("      • %s: %d classes\n", entry.getKey(), entry.getValue()));
            }
            stats.append("\n");
        }

        // Overall Summary
        stats.append("OVERALL SUMMARY:\n");
        int totalClasses = allRegisteredClasses.size();
        // Sums per-mod successes, which can be lower than Total Classes when some classes failed
        // or the batch has not run.
        int totalProcessed = modRegistrationStats.values().stream().mapToInt(Integer::intValue).sum();
        stats.append(String.format("   Total Classes: %d\n", totalClasses));
        stats.append(String.format("   Successfully Processed: %d\n", totalProcessed));
        stats.append(String.format("   Total Processing Time: ~%dms\n", totalBatchProcessingTime));
        stats.append(String.format("   Registered Mods: %d\n", modRegisteredClasses.size()));

        // Add overall familiar summary
        try {
            int totalFamiliars = FamiliarRegistryAPI.getAllGlobalFamiliars();
            stats.append(String.format("   Total Familiars Registered: %d\n", totalFamiliars));
        } catch (Exception e) {
            stats.append("   Total Familiars Registered: Error retrieving count\n");
        }

        // Check completion status
        boolean allComplete = batchProcessingCompleted;
        try {
            // Reported complete only when this registry and both the ability and quest registries
            // all report completion.
            allComplete = allComplete && AbilityRegistry.isGlobalRegistrationCompleted() &&
                    QuestRegistry.isGlobalRegistrationCompleted();
        } catch (Exception e) {
            // If checking registration status fails, report as not complete
            allComplete = false;
        }

        stats.append(String.format("   Status: %s\n",
                allComplete ? "All Registrations Complete" : "Processing In Progress"));

        return stats.toString();
    }

    /**
     * Checks if batch processing has been completed
     */
    public static boolean isBatchProcessingCompleted() {
        return batchProcessingCompleted;
    }

    /**
     * Gets the count of registered mods
     */
    public static int getRegisteredModCount() {
        return modRegisteredClasses.size();
    }

    /**
     * Gets the total count of registered classes
     */
    public static int getTotalRegisteredClassCount() {
        return allRegisteredClasses.size();
    }

    /**
     * Resets the registry
     */
    public static void reset() {
        // Runs under the same lock as processing so a reset cannot interleave with a running
        // batch.
        synchronized (BATCH_LOCK) {
            modRegisteredClasses.clear();
            allRegisteredClasses.clear();
            modRegistrationStats.clear();
            batchProcessingCompleted = false;
            totalBatchProcessingTime = 0;
            FamiliarsModLogger.logInfo("[FamiliarBatchRegistry] Registry reset for reload");
        }
    }

    /**
     * Forces batch processing if not already completed
     * Fallback method for edge cases
     */
    public static void forceBatchProcessing() {
        FamiliarsModLogger.logInfo("[FamiliarBatchRegistry] Forcing batch processing...");
        processAllBatchRegistrations();
    }
}
