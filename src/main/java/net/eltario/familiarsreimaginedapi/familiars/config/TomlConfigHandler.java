package net.eltario.familiarsreimaginedapi.familiars.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.registries.ForgeRegistries;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityActionManager;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.forged.AggressionLevel;
import net.eltario.familiarsreimaginedapi.familiars.forged.DynamicForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.forged.MovementType;
import net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarRarity;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarSizeCategory;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;

/**
 * Handles saving and loading familiar customizations to/from a TOML config file
 * in the world save directory.
 *
 * Location: world/familiars_server_settings/[namespace]/[namespace].toml
 * Organized by namespace for better organization.
 * Each namespace has its own file with dynamic comments based on familiar rarity.
 */
public class TomlConfigHandler {

    private static final String CONFIG_FOLDER = "Familiars Reimagined API";
    private static final Set<ResourceLocation> dirtyFamiliars = ConcurrentHashMap.newKeySet();

    /**
     * Marks a familiar as needing TOML save.
     */
    public static void markDirty(ResourceLocation familiarId) {
        dirtyFamiliars.add(familiarId);
    }

    /**
     * Marks all familiars as dirty.
     * Useful for full regeneration.
     */
    public static void markAllDirty() {
        dirtyFamiliars.addAll(FamiliarRegistryAPI.getGlobalFamiliarNames());
    }

    /**
     * Clears all dirty flags after successful save.
     */
    private static void clearDirty() {
        dirtyFamiliars.clear();
    }

    // ===== PATH HELPERS =====

    /**
     * Gets the config directory for this world.
     * Returns world/familiars_server_settings/
     */
    private static File getConfigDirectory(ServerLevel level) {
        File worldSaveFolder = level.m_142572_().m_129843_(LevelResource.f_78182_).toFile();
        File configFolder = new File(worldSaveFolder, "familiars_server_settings");
        configFolder.mkdirs();
        return configFolder;
    }

    /**
     * Gets the TOML file for a specific namespace.
     * Returns world/familiars_server_settings/[namespace]/[namespace].toml
     */
    private static File getTomlFile(ServerLevel level, String namespace) {
        File worldSaveFolder = level.m_142572_().m_129843_(LevelResource.f_78182_).toFile();
        File configFolder = new File(worldSaveFolder, "familiars_server_settings");
        File namespaceFolder = new File(configFolder, namespace);
        namespaceFolder.mkdirs();
        return new File(namespaceFolder, namespace + ".toml");
    }

    /**
     * Gets the directory where forged familiars.toml should be stored.
     * Returns world/familiars_server_settings/forged_familiars/
     */
    private static File getForgedFamiliarsDirectory(ServerLevel level) {
        File worldSaveFolder = level.m_142572_().m_129843_(LevelResource.f_78182_).toFile();
        File configFolder = new File(worldSaveFolder, "familiars_server_settings");
        File forgedFolder = new File(configFolder, "forged_familiars");
        forgedFolder.mkdirs();
        return forgedFolder;
    }

    // ===== SAVE OPERATIONS =====

    /**
     * Saves all familiar customizations for this world to TOML files.
     * Organizes by namespace into separate files.
     * Only writes files that have actually changed (no unnecessary writes).
     */
    public static void saveCustomizationsToToml(ServerLevel level) {
        saveCustomizationsToToml(level, false);
    }

    /**
     * Saves familiar customizations to TOML files.
     * @param fullSave If true, saves ALL familiars. If false, only saves dirty (modified) familiars.
     */
    public static void saveCustomizationsToToml(ServerLevel level, boolean fullSave) {
        try {
            if (!fullSave && dirtyFamiliars.isEmpty()) {
                return;
            }

            // Use a synthetic UUID for server global template (not tied to any player)
            UUID serverTemplateUUID = new UUID(0, 0);

            if (fullSave) {
                // Group ALL familiars by namespace
                Map<String, List<ResourceLocation>> familiarsByNamespace = new HashMap<>();

                // Collect all familiar names from the registry
                for (ResourceLocation familiarId : FamiliarRegistryAPI.getGlobalFamiliarNames()) {
                    FamiliarRegistryAPI.FamiliarData data = FamiliarRegistryAPI.getFamiliarData(serverTemplateUUID, familiarId);
                    // Skip familiars whose pack name starts with an underscore
                    if (data != null && data.getPackName() != null && data.getPackName().startsWith("_")) {
                        continue;
                    }
                    String namespace = familiarId.m_135827_();
                    familiarsByNamespace.computeIfAbsent(namespace, k -> new ArrayList<>()).add(familiarId);
                }

                // Write each namespace's TOML file fully
                for (Map.Entry<String, List<ResourceLocation>> entry : familiarsByNamespace.entrySet()) {
                    String namespace = entry.getKey();
                    saveNamespaceToml(level, namespace, entry.getValue(), serverTemplateUUID);
                }
            } else {
                // UPDATE only dirty familiars in existing TOML files
                Map<String, List<ResourceLocation>> dirtyByNamespace = new HashMap<>();

                for (ResourceLocation familiarId : dirtyFamiliars) {
                    FamiliarRegistryAPI.FamiliarData data = FamiliarRegistryAPI.getFamiliarData(serverTemplateUUID, familiarId);
                    // Skip familiars whose pack name starts with an underscore
                    if (data != null && data.getPackName() != null && data.getPackName().startsWith("_")) {
                        continue;
                    }
                    String namespace = familiarId.m_135827_();
                    dirtyByNamespace.computeIfAbsent(namespace, k -> new ArrayList<>()).add(familiarId);
                }

                // Update only dirty entries in their TOML files
                for (Map.Entry<String, List<ResourceLocation>> entry : dirtyByNamespace.entrySet()) {
                    String namespace = entry.getKey();
                    updateNamespaceToml(level, namespace, entry.getValue(), serverTemplateUUID);
                }
            }

            // Clear dirty flags after successful save
            clearDirty();

        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("toml.save.failed", "Failed to save TOML customizations", e);
        }
    }

    /**
     * Creates a backup copy of a TOML file.
     * Backup file is named [original].toml.bak
     */
    private static void saveTomlWithBackup(File tomlFile) {
        if (!tomlFile.exists()) return;

        try {
            File backupFile = new File(tomlFile.getParent(), tomlFile.getName() + ".bak");
            Files.copy(tomlFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            FamiliarsModLogger.logInfo("[TomlConfigHandler] Created backup for: " + tomlFile.getName());
        } catch (Exception e) {
            // Don't fail if backup fails - just log it
            FamiliarsModLogger.logWarning("[TomlConfigHandler] Failed to create backup for: " + tomlFile.getName());
        }
    }

    /**
     * Restores a TOML file from its backup if the original is corrupted.
     * @return true if restoration succeeded, false otherwise
     */
    private static boolean restoreFromBackup(File tomlFile) {
        File backupFile = new File(tomlFile.getParent(), tomlFile.getName() + ".bak");
        if (!backupFile.exists()) return false;

        try {
            Files.copy(backupFile.toPath(), tomlFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            FamiliarsModLogger.logError("[TomlConfigHandler] Failed to restore from backup: " + tomlFile.getName(), e);
            return false;
        }
    }

    /**
     * Updates specific dirty familiars in an existing namespace TOML file.
     * Only modifies the dirty entries, leaving all others untouched.
     * Implements early-exit if content hasn't actually changed.
     * <p>
     * CORRUPTION RECOVERY: If the file fails to parse, it is restored from its .bak backup,
     * or rebuilt from scratch when no backup exists.
     */
    private static void updateNamespaceToml(ServerLevel level, String namespace, List<ResourceLocation> dirtyFamiliars, UUID serverTemplateUUID) {
        File tomlFile = getTomlFile(level, namespace);
        File tempFile = new File(tomlFile.getParent(), "temp_" + namespace + ".toml");

        try {
            // Read original content for comparison (early-exit optimization)
            byte[] originalBytes = null;
            if (tomlFile.exists()) {
                try {
                    originalBytes = Files.readAllBytes(tomlFile.toPath());
                } catch (Exception ignored) {}
            }

            // Start with a fresh copy of the live TOML file to preserve ALL comments
            CommentedFileConfig config = CommentedFileConfig.builder(tempFile)
                    .sync()
                    .autosave()
                    .preserveInsertionOrder()
                    .build();

            // Copy the actual TOML file to preserve comments (not just the backup)
            if (tomlFile.exists()) {
                try {
                    Files.copy(tomlFile.toPath(), tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    config.load(); // Only load if we have a valid file
                } catch (ParsingException e) {
                    // CORRUPTION DETECTED!
                    FamiliarsModLogger.logError("[TomlConfigHandler] Corrupted TOML detected: " + namespace + ". Attempting to restore from backup...");
                    config.close();

                    // Try to restore from backup
                    if (restoreFromBackup(tomlFile)) {
                        Files.copy(tomlFile.toPath(), tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        config = CommentedFileConfig.builder(tempFile)
                                .sync()
                                .autosave()
                                .preserveInsertionOrder()
                                .build();
                        config.load();
                    } else {
                        // No backup, we'll rebuild from scratch this cycle
                        FamiliarsModLogger.logWarning("[TomlConfigHandler] No backup available. Rebuilding " + namespace + " from scratch...");
                        config = CommentedFileConfig.builder(tempFile)
                                .sync()
                                .autosave()
                                .preserveInsertionOrder()
                                .build();
                        config.clear();
                    }
                }
            }

            // Update only the dirty familiars
            for (ResourceLocation familiarId : dirtyFamiliars) {
                writeFamiliarToToml(config, familiarId, serverTemplateUUID);
            }

            config.save();
            config.close();

            // EARLY-EXIT: Compare with original content
            boolean contentChanged = true;
            if (originalBytes != null) {
                try {
                    byte[] newBytes = Files.readAllBytes(tempFile.toPath());
                    contentChanged = !Arrays.equals(originalBytes, newBytes);
                } catch (Exception ignored) {
                    contentChanged = true; // Assume changed on error
                }
            }

            // Only overwrite if content actually changed
            if (!contentChanged) {
                tempFile.delete();
                return;
            }

            // Replace original file with updated version
            Files.move(tempFile.toPath(),
                    tomlFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);

        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("toml.update.namespace.failed", "Failed to update TOML for namespace: " + namespace, e);
        }
    }

    /**
     * Saves a single namespace's worth of familiar data to its TOML file.
     * Only overwrites the file if the content has actually changed (early-exit optimization).
     */
    private static void saveNamespaceToml(ServerLevel level, String namespace, List<ResourceLocation> familiars, UUID serverTemplateUUID) {
        File tomlFile = getTomlFile(level, namespace);
        File tempFile = new File(tomlFile.getParent(), "temp_" + namespace + ".toml");

        try {
            CommentedFileConfig config = CommentedFileConfig.builder(tempFile)
                    .sync()
                    .autosave()
                    .preserveInsertionOrder()
                    .build();

            config.clear();

            // Sort familiars by rarity, then name for consistent organization
            familiars.sort((a, b) -> {
                FamiliarRegistryAPI.FamiliarData dataA = FamiliarRegistryAPI.getFamiliarData(serverTemplateUUID, a);
                FamiliarRegistryAPI.FamiliarData dataB = FamiliarRegistryAPI.getFamiliarData(serverTemplateUUID, b);
                if (dataA != null && dataB != null) {
                    int rarityCompare = dataA.getRarity().compareTo(dataB.getRarity());
                    if (rarityCompare != 0) return rarityCompare;
                    return a.m_135815_().compareTo(b.m_135815_());
                }
                return a.m_135815_().compareTo(b.m_135815_());
            });

            // Write each familiar under [familiars.{name}]
            for (ResourceLocation familiarId : familiars) {
                writeFamiliarToToml(config, familiarId, serverTemplateUUID);
            }

            config.save();
            config.close();

            // EARLY-EXIT: Only overwrite if content actually changed
            boolean contentChanged = true;
            if (tomlFile.exists()) {
                try {
                    byte[] existingBytes = Files.readAllBytes(tomlFile.toPath());
                    byte[] newBytes = Files.readAllBytes(tempFile.toPath());
                    contentChanged = !Arrays.equals(existingBytes, newBytes);
                } catch (Exception ignored) {
                    contentChanged = true;
                }
            }

            if (!contentChanged) {
                tempFile.delete();
                return;
            }

            // Replace original file with updated version
            Files.move(tempFile.toPath(),
                    tomlFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);

        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("toml.save.namespace.failed", "Failed to save TOML for namespace: " + namespace, e);
        }
    }


    /**
     * Writes a single familiar's configuration to the TOML config.
     * Includes ALL comments, ability content IDs, and proper slot structure.
     */
    private static void writeFamiliarToToml(CommentedFileConfig config, ResourceLocation familiarId, UUID serverTemplateUUID) {
        String familiarPath = familiarId.m_135815_();
        String basePath = "familiars." + familiarPath;

        FamiliarRegistryAPI.FamiliarData familiarData = FamiliarRegistryAPI.getFamiliarData(serverTemplateUUID, familiarId);
        if (familiarData == null) return;

        // Build dynamic header with familiar name and rarity
        String headerComment = "\n\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
                familiarData.getDisplayName() + " (" + familiarData.getRarity().toString().toUpperCase() +
                ")\n\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";
        config.setComment(basePath, headerComment);

        // Core familiar settings
        boolean isDisabled = familiarData.isDisabled();
        boolean isUnlocked = familiarData.isUnlocked();

        config.set(basePath + ".disabled", isDisabled);
        config.setComment(basePath + ".disabled", "Set to true to completely disable this familiar (won't appear in-game)");

        config.set(basePath + ".unlocked_by_default", isUnlocked);
        config.setComment(basePath + ".unlocked_by_default", "Set to true to unlock this familiar for all players by default");

        // Get unlock requirements from FamiliarUnlockManager
        FamiliarUnlockManager.UnlockRequirement req = FamiliarUnlockManager.getInstance().getUnlockRequirement(serverTemplateUUID, familiarId);
        int xp = req != null ? req.getRequiredXpLevel() : 0;
        String quest = req != null && req.requiredQuestId != null ? req.requiredQuestId : "";

        config.set(basePath + ".unlock_xp", xp);
        config.setComment(basePath + ".unlock_xp", "XP level required to unlock this familiar (0 = no XP requirement)");

        config.set(basePath + ".unlock_quest", quest);
        config.setComment(basePath + ".unlock_quest", "Quest ID required to unlock (empty = no quest requirement)");

        // Get current abilities assigned to this familiar
        Map<String, String> abilities = AbilityActionManager.getInstance().getAbilitiesForFamiliar(familiarId);

        // Write the Data sub-table with ability slot configurations
        String dataPath = basePath + ".data";
        config.setComment(dataPath, "Ability Slot Configuration - Customize which abilities are assigned to each slot");

        for (int i = 1; i <= 3; i++) {
            String slotKey = "slot" + i;
            String abilityId = abilities != null ? abilities.getOrDefault(slotKey, "") : "";

            // Slot ability content ID
            config.setComment(dataPath + "." + slotKey, "\n--- Slot " + i + " ---\nAbility assigned to slot " + i + " (empty = no ability)");
            config.set(dataPath + "." + slotKey, abilityId);

            // Build the slot's unique ResourceLocation for looking up unlock requirements
            ResourceLocation slotId = new ResourceLocation(familiarId.m_135827_(), familiarId.m_135815_() + "_" + slotKey);
            AbilitySlotUnlockManager.UnlockRequirement slotReq = AbilitySlotUnlockManager.getInstance().getAbilityUnlockRequirement(serverTemplateUUID, slotId);
            boolean slotUnlocked = AbilitySlotUnlockManager.getInstance().isAbilitySlotUnlocked(serverTemplateUUID, familiarId, i - 1);

            // Slot unlocked status
            config.set(dataPath + "." + slotKey + "_unlocked_by_default", slotUnlocked);
            config.setComment(dataPath + "." + slotKey + "_unlocked_by_default", "Is slot " + i + " unlocked by default?");

            // Slot XP requirement
            int slotXp = slotReq != null ? slotReq.xpLevel : 0;
            String slotQuest = slotReq != null && slotReq.questId != null ? slotReq.questId : "";

            config.set(dataPath + "." + slotKey + "_xp", slotXp);
            config.setComment(dataPath + "." + slotKey + "_xp", "XP level required to unlock slot " + i);

            config.set(dataPath + "." + slotKey + "_quest", slotQuest);
            config.setComment(dataPath + "." + slotKey + "_quest", "Quest required to unlock slot " + i);
        }
    }

    // ===== LOAD OPERATIONS =====

    /**
     * Loads all familiar customizations for this world from TOML files.
     * Iterates through all namespace directories and their .toml files.
     */
    public static void loadCustomizationsFromToml(ServerLevel level) {
        try {
            File rootDir = getConfigDirectory(level);
            if (!rootDir.exists()) {
                return;
            }

            // List all namespace directories (excluding forged_familiars which has its own loader)
            File[] namespaceDirs = rootDir.listFiles(File::isDirectory);
            if (namespaceDirs == null || namespaceDirs.length == 0) {
                return;
            }

            // Use a synthetic UUID for server global template (not tied to any player)
            UUID serverTemplateUUID = new UUID(0, 0);

            // Load .toml files from each namespace directory
            for (File nsDir : namespaceDirs) {
                String nsName = nsDir.getName();

                // Skip forged_familiars - it has its own TOML loader
                if ("forged_familiars".equals(nsName)) continue;

                File[] tomlFiles = nsDir.listFiles((dir, name) -> name.endsWith(".toml"));
                if (tomlFiles != null) {
                    for (File tomlFile : tomlFiles) {
                        loadNamespaceToml(tomlFile, serverTemplateUUID);
                    }
                }
            }

        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("toml.load.failed", "Failed to load TOML customizations", e);
        }
    }

    /**
     * Loads a single namespace's TOML file.
     * Uses the file name (without .toml) as the namespace.
     */
    private static void loadNamespaceToml(File tomlFile, UUID serverTemplateUUID) {
        try {
            CommentedFileConfig config = CommentedFileConfig.of(tomlFile, TomlFormat.instance());
            config.load();

            // Get familiars section
            CommentedConfig familiarsSection = config.get("familiars");
            if (familiarsSection == null) {
                config.close();
                return;
            }

            // Load each familiar
            for (Map.Entry<String, Object> entry : familiarsSection.valueMap().entrySet()) {
                String familiarPath = entry.getKey();
                if (!(entry.getValue() instanceof CommentedConfig)) continue;

                CommentedConfig familiarConfig = (CommentedConfig) entry.getValue();

                // Use filename as namespace (file: "evilcraft.toml" -> namespace: "evilcraft")
                String namespace = tomlFile.getName().replace(".toml", "");
                ResourceLocation familiarId = new ResourceLocation(namespace, familiarPath);

                loadFamiliarFromToml(familiarId, familiarConfig, serverTemplateUUID);
            }

            config.close();

        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("toml.load.namespace.failed", "Failed to load TOML file: " + tomlFile.getName(), e);
        }
    }

    /**
     * Loads a single familiar's configuration from TOML.
     */
    private static void loadFamiliarFromToml(ResourceLocation familiarId, CommentedConfig familiarConfig, UUID serverTemplateUUID) {
        try {
            boolean disabled = familiarConfig.getOrElse("disabled", false);
            boolean unlockedByDefault = familiarConfig.getOrElse("unlocked_by_default", false);
            int unlockXp = familiarConfig.getIntOrElse("unlock_xp", 0);
            String unlockQuest = familiarConfig.getOrElse("unlock_quest", "");

            // Set familiar disabled/unlocked state
            FamiliarRegistryAPI.FamiliarData familiarData = FamiliarRegistryAPI.getFamiliarData(serverTemplateUUID, familiarId);
            if (familiarData == null) {
                // Familiar not registered yet - initialize player data first
                FamiliarRegistryAPI.initializePlayerFamiliarData(serverTemplateUUID);
                familiarData = FamiliarRegistryAPI.getFamiliarData(serverTemplateUUID, familiarId);
            }

            if (familiarData != null) {
                familiarData.setDisabled(disabled);
                familiarData.setUnlocked(unlockedByDefault);
            }

            // Also sync with global disabled list so filtering works properly
            if (disabled) {
                FamiliarRegistryAPI.setDisabledFamiliar(familiarId, true);
            }

            // Register unlock requirements
            FamiliarUnlockManager.getInstance().registerUnlockRequirements(
                    serverTemplateUUID, familiarId, unlockQuest, unlockXp, unlockedByDefault);

            // Load ability configurations from [familiars.name.data] sub-table
            CommentedConfig dataSection = familiarConfig.get("data");
            if (dataSection != null) {
                loadAbilityDataFromToml(familiarId, dataSection, serverTemplateUUID);
            } else {
                // No data section - assign empty slots
                Map<String, String> emptyAbilities = new HashMap<>();
                emptyAbilities.put("slot1", "");
                emptyAbilities.put("slot2", "");
                emptyAbilities.put("slot3", "");
                AbilityActionManager.getInstance().setAbilitiesForFamiliar(familiarId, emptyAbilities);
            }

        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("toml.load.familiar.failed", "Failed to load familiar: " + familiarId, e);
        }
    }

    /**
     * Loads ability slot configurations from the [familiars.name.data] TOML sub-table.
     */
    private static void loadAbilityDataFromToml(ResourceLocation familiarId, CommentedConfig dataSection, UUID serverTemplateUUID) {
        Map<String, String> abilities = new HashMap<>();

        for (int i = 1; i <= 3; i++) {
            String slotKey = "slot" + i;
            String abilityId = dataSection.getOrElse(slotKey, "");

            // Get slot-specific unlock settings
            boolean slotUnlockedByDefault = dataSection.getOrElse(slotKey + "_unlocked_by_default", false);
            int slotXp = dataSection.getIntOrElse(slotKey + "_xp", 0);
            String slotQuest = dataSection.getOrElse(slotKey + "_quest", "");

            // Build unique slot ResourceLocation
            ResourceLocation slotId = new ResourceLocation(familiarId.m_135827_(), familiarId.m_135815_() + "_" + slotKey);

            // Register slot-specific unlock requirements
            AbilitySlotUnlockManager.getInstance().registerAbilityUnlockRequirement(serverTemplateUUID, slotId, slotQuest, slotXp);

            // Set unlock state
            AbilitySlotUnlockManager.getInstance().setAbilityUnlocked(serverTemplateUUID, familiarId, i - 1, slotUnlockedByDefault);

            // Store the ability content ID
            abilities.put(slotKey, abilityId);
        }

        // Assign abilities to the familiar
        AbilityActionManager.getInstance().setAbilitiesForFamiliar(familiarId, abilities);
    }

    /**
     * Saves all forged familiars to world/[world]/familiars_server_settings/forged_familiars/forged_familiars.toml
     */
    public static void saveForgedFamiliarsToToml(ServerLevel level) {
        try {
            File tomlFile = new File(getForgedFamiliarsDirectory(level), "forged_familiars.toml");
            File tempFile = new File(getForgedFamiliarsDirectory(level), "temp_forged_familiars.toml");


            CommentedFileConfig config = CommentedFileConfig.builder(tempFile)
                    .sync()
                    .autosave()
                    .preserveInsertionOrder()
                    .build();



            config.clear();

            // Header comment
            config.setComment("forged_familiars", "Forged Familiars - Created during gameplay from entity types\n");

            // Write all forged familiars
            Map<ResourceLocation, ForgedFamiliarMetadata> familiars = ForgedFamiliarRegistry.getValidFamiliars();
            for (Map.Entry<ResourceLocation, ForgedFamiliarMetadata> entry : familiars.entrySet()) {
                ResourceLocation familiarId = entry.getKey();
                ForgedFamiliarMetadata metadata = entry.getValue();
                String basePath = "forged_familiars." + familiarId.m_135815_();

                // Build dynamic header with familiar name and rarity
                String headerComment = "\n\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
                        metadata.getDisplayName() + " (" + metadata.getRarity().toString().toUpperCase() +
                        ")\n\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";
                config.setComment(basePath, headerComment);

                config.set(basePath + ".entity_type", metadata.getEntityTypeId().toString());
                config.setComment(basePath + ".entity_type", "DO NOT EDIT - Changing this will break the familiar");

                config.set(basePath + ".display_name", metadata.getDisplayName());
                config.set(basePath + ".rarity", metadata.getRarity().name());

                // Add size_category field
                config.set(basePath + ".size_category", metadata.getSizeCategory().name());
                config.setComment(basePath + ".size_category", "Size category (SMALL/MEDIUM/LARGE/GIANT) - auto-detected from entity dimensions");

                config.set(basePath + ".scale", metadata.getScale());
                config.setComment(basePath + ".scale", "In-world familiar scale (how big it appears when spawned)");

                config.set(basePath + ".menu_scale", metadata.getMenuScale());
                config.setComment(basePath + ".menu_scale", "Menu display scale (how big it appears in the familiars menu)");

                config.set(basePath + ".button_scale", metadata.getButtonScale());
                config.setComment(basePath + ".button_scale", "Button entity render scale (for menu buttons showing entity preview)");

                config.set(basePath + ".button_y_offset", metadata.getButtonYOffset());
                config.setComment(basePath + ".button_y_offset", "Button entity Y-offset (for menu buttons showing entity preview)");

                config.set(basePath + ".y_offset", metadata.getYOffset());
                config.setComment(basePath + ".y_offset", "Menu Y-offset for positioning in familiars menu");

                config.set(basePath + ".description", metadata.getDescription());

                config.set(basePath + ".captured_texture", metadata.getCapturedTexture().toString());
                config.setComment(basePath + ".captured_texture", "Primary texture (can be overridden by resource packs)");

                config.set(basePath + ".is_geckolib", metadata.isGeckoLib());
                config.set(basePath + ".use_position_sync", metadata.isUsingPositionSync());
                config.setComment(basePath + ".use_position_sync", "If true, familiar uses position sync (teleports to owner). If false, uses its own AI movement");

                config.set(basePath + ".show_name_tag", metadata.shouldShowNameTag());
                config.setComment(basePath + ".show_name_tag", "If true, familiar displays name tag with rarity color. If false, no name tag is shown");

                // Save stat overrides (-1 = use entity default)
                config.set(basePath + ".health", metadata.getHealth());
                config.setComment(basePath + ".health", "Max health (-1 = use entity default)");

                config.set(basePath + ".speed", metadata.getSpeed());
                config.setComment(basePath + ".speed", "Movement speed (-1 = use entity default)");

                config.set(basePath + ".damage", metadata.getDamage());
                config.setComment(basePath + ".damage", "Attack damage (-1 = use entity default)");

                config.set(basePath + ".attack_speed", metadata.getAttackSpeed());
                config.setComment(basePath + ".attack_speed", "Attack speed (-1 = use entity default)");

                config.set(basePath + ".armor", metadata.getArmor());
                config.setComment(basePath + ".armor", "Armor (-1 = use entity default)");

                config.set(basePath + ".knockback", metadata.getKnockback());
                config.setComment(basePath + ".knockback", "Knockback resistance (-1 = use entity default)");

                config.set(basePath + ".fall_damage", metadata.getFallDamage());
                config.setComment(basePath + ".fall_damage", "Take fall damage (0 = no fall damage, 1 = take fall damage, -1 = use entity default)");

                config.set(basePath + ".invulnerable", metadata.getInvulnerable());
                config.setComment(basePath + ".invulnerable", "Invulnerability (0 = can be hurt, 1 = invulnerable, -1 = use entity default)");

                config.set(basePath + ".fire_immunity", metadata.getFireImmunity());
                config.setComment(basePath + ".fire_immunity", "Fire immunity (0 = not immune, 1 = immune to fire, -1 = use entity default)");

                config.set(basePath + ".no_gravity", metadata.getNoGravity());
                config.setComment(basePath + ".no_gravity", "No gravity (0 = has gravity, 1 = no gravity, -1 = use entity default)");

                config.set(basePath + ".combat", metadata.getCombat());
                config.setComment(basePath + ".combat", "Combat enabled (0 = disabled, 1 = enabled, -1 = use default)");

                // Save aggression level
                config.set(basePath + ".aggression_level", metadata.getAggressionLevel().name());
                config.setComment(basePath + ".aggression_level", "Aggression level (AGGRESSIVE/GUARDING/SELF_DEFENSE/PASSIVE) - determines targeting behavior");

                // Save attack goal preference
                config.set(basePath + ".selected_attack_goal", metadata.getSelectedAttackGoal());
                config.setComment(basePath + ".selected_attack_goal", "Selected attack goal (full class name, empty = forced melee)");

                // Save equipment settings
                config.set(basePath + ".use_default_equipment", metadata.shouldUseDefaultEquipment());
                config.setComment(basePath + ".use_default_equipment", "Use entity's default equipment (armor/weapons) - applies during spawn");

                // Save custom equipment (only if not empty)
                Map<String, ItemStack> customEquipment = metadata.getCustomEquipment();
                if (!customEquipment.isEmpty()) {
                    for (Map.Entry<String, ItemStack> equipEntry : customEquipment.entrySet()) {
                        String slot = equipEntry.getKey();
                        ItemStack item = equipEntry.getValue();
                        if (!item.m_41619_()) {
                            String itemPath = basePath + ".equipment." + slot.toLowerCase();
                            config.set(itemPath + ".item", ForgeRegistries.ITEMS.getKey(item.m_41720_()).toString());
                            config.set(itemPath + ".count", item.m_41613_());

                            // Save NBT if present (for enchantments, custom names, etc.)
                            CompoundTag nbt = item.m_41783_();
                            if (nbt != null && !nbt.m_128456_()) {
                                config.set(itemPath + ".nbt", nbt.toString());
                            }
                        }
                    }
                    config.setComment(basePath + ".equipment", "Custom equipment items (MAINHAND, HEAD, CHEST, LEGS, FEET)");
                }

                // Save pickable settings
                config.set(basePath + ".is_pickable", metadata.isPickable());
                config.setComment(basePath + ".is_pickable", "Can be placed on shoulder if small enough (applies when hitbox with scale <= 0.5 blocks)");
                config.set(basePath + ".pickable_offset_x", metadata.getPickableOffsetX());
                config.set(basePath + ".pickable_offset_y", metadata.getPickableOffsetY());
                config.set(basePath + ".pickable_offset_z", metadata.getPickableOffsetZ());
                config.setComment(basePath + ".pickable_offset_x", "X offset for shoulder positioning (Shift+Click to adjust)");
                config.setComment(basePath + ".pickable_offset_y", "Y offset for shoulder positioning (Ctrl+Click to adjust)");
                config.setComment(basePath + ".pickable_offset_z", "Z offset for shoulder positioning (Alt+Click to adjust)");

                // Save rideable settings
                config.set(basePath + ".is_rideable", metadata.isRideable());
                config.setComment(basePath + ".is_rideable", "Can be ridden if large enough (applies when hitbox with scale >= 2.2 blocks, ravager size)");
                config.set(basePath + ".rideable_offset_x", metadata.getRideableOffsetX());
                config.set(basePath + ".rideable_offset_y", metadata.getRideableOffsetY());
                config.set(basePath + ".rideable_offset_z", metadata.getRideableOffsetZ());
                config.setComment(basePath + ".rideable_offset_x", "X offset for riding positioning (Shift+Click to adjust)");
                config.setComment(basePath + ".rideable_offset_y", "Y offset for riding positioning (Ctrl+Click to adjust)");
                config.setComment(basePath + ".rideable_offset_z", "Z offset for riding positioning (Alt+Click to adjust)");

                // Save inventory settings
                config.set(basePath + ".has_inventory", metadata.hasInventory());
                config.setComment(basePath + ".has_inventory", "Whether this familiar has an inventory");
                config.set(basePath + ".inventory_size", metadata.getInventorySize());
                config.setComment(basePath + ".inventory_size", "Number of inventory slots (0-27)");

                // Save movement type
                config.set(basePath + ".movement_type", metadata.getMovementType().name());
                config.setComment(basePath + ".movement_type", "Movement type (WALKING/FLYING/SWIMMING) - determines AI movement goals");

                // Save ambient sound if present
                if (metadata.getAmbientSoundId() != null) {
                    config.set(basePath + ".ambient_sound_id", metadata.getAmbientSoundId().toString());
                    config.setComment(basePath + ".ambient_sound_id", "Custom ambient sound override (only for position sync mode)");
                }

                List<ResourceLocation> skins = metadata.getAdditionalSkins();
                if (!skins.isEmpty()) {
                    List<String> skinPaths = new ArrayList<>();
                    for (ResourceLocation skin : skins) {
                        skinPaths.add(skin.toString());
                    }
                    config.set(basePath + ".additional_skins", skinPaths);
                    config.setComment(basePath + ".additional_skins", "Additional texture variants (add resource pack paths here)");
                }
            }

            config.save();
            config.close();

            // EARLY-EXIT: Only overwrite if content actually changed
            boolean contentChanged = true;
            if (tomlFile.exists()) {
                try {
                    byte[] existingBytes = Files.readAllBytes(tomlFile.toPath());
                    byte[] newBytes = Files.readAllBytes(tempFile.toPath());
                    contentChanged = !Arrays.equals(existingBytes, newBytes);
                } catch (Exception ignored) {
                    contentChanged = true;
                }
            }

            if (!contentChanged) {
                tempFile.delete();
                return;
            }


            // Replace original file with updated version
            Files.move(tempFile.toPath(),
                    tomlFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);

        } catch (Exception e) {
            FamiliarsModLogger.logError("[TomlConfigHandler] Failed to save forged familiars to TOML", e);
        }
    }

    /**
     * Loads all forged familiars from world/[world]/familiars_server_settings/forged_familiars/forged_familiars.toml
     */
    public static void loadForgedFamiliarsFromToml(ServerLevel level) {
        try {
            File tomlFile = new File(getForgedFamiliarsDirectory(level), "forged_familiars.toml");

            if (!tomlFile.exists()) {
                return; // No forged familiars yet
            }

            CommentedFileConfig config = CommentedFileConfig.of(tomlFile, TomlFormat.instance());
            config.load();

            CommentedConfig forgedSection = config.get("forged_familiars");
            if (forgedSection == null) {
                config.close();
                return;
            }

            int loadedCount = 0;

            for (Map.Entry<String, Object> entry : forgedSection.valueMap().entrySet()) {
                String familiarPath = entry.getKey();
                if (!(entry.getValue() instanceof CommentedConfig)) continue;

                CommentedConfig familiarConfig = (CommentedConfig) entry.getValue();

                try {
                    // Read fields
                    String entityTypeStr = familiarConfig.get("entity_type");
                    String displayName = familiarConfig.get("display_name");
                    String rarityStr = familiarConfig.get("rarity");
                    float scale = ((Number) familiarConfig.get("scale")).floatValue();
                    float menuScale = ((Number) familiarConfig.getOrElse("menu_scale", 1.0)).floatValue();
                    int buttonScale = ((Number) familiarConfig.getOrElse("button_scale", 15)).intValue();
                    int buttonYOffset = ((Number) familiarConfig.getOrElse("button_y_offset", 0)).intValue();
                    int yOffset = familiarConfig.get("y_offset");
                    String description = familiarConfig.get("description");
                    String textureStr = familiarConfig.get("captured_texture");
                    boolean isGeckoLib = familiarConfig.get("is_geckolib");

                    // Reconstruct familiar ID (always familiarsreimaginedapi for forged)
                    ResourceLocation familiarId = new ResourceLocation("familiarsreimaginedapi", familiarPath);
                    ResourceLocation entityTypeId = new ResourceLocation(entityTypeStr);
                    ResourceLocation capturedTexture = new ResourceLocation(textureStr);
                    FamiliarRarity rarity = FamiliarRarity.valueOf(rarityStr);

                    // Read additional skins (optional field)
                    List<ResourceLocation> additionalSkins = new ArrayList<>();
                    if (familiarConfig.contains("additional_skins")) {
                        List<String> skinPaths = familiarConfig.get("additional_skins");
                        if (skinPaths != null) {
                            for (String skinPath : skinPaths) {
                                try {
                                    additionalSkins.add(new ResourceLocation(skinPath));
                                } catch (Exception e) {
                                    FamiliarsModLogger.logWarning("[TomlConfigHandler] Invalid skin path '" + skinPath + "' for " + familiarPath + " - skipping");
                                }
                            }
                        }
                    }

                    // Read position sync setting (optional field, defaults to true)
                    boolean usePositionSync = familiarConfig.getOrElse("use_position_sync", true);

                    // Read name tag setting (optional field, defaults to true)
                    boolean showNameTag = familiarConfig.getOrElse("show_name_tag", true);

                    // Read stat overrides (optional fields, default to -1 = use entity default)
                    double health = ((Number) familiarConfig.getOrElse("health", -1.0)).doubleValue();
                    double speed = ((Number) familiarConfig.getOrElse("speed", -1.0)).doubleValue();
                    double damage = ((Number) familiarConfig.getOrElse("damage", -1.0)).doubleValue();
                    double attackSpeed = ((Number) familiarConfig.getOrElse("attack_speed", -1.0)).doubleValue();
                    double armor = ((Number) familiarConfig.getOrElse("armor", -1.0)).doubleValue();
                    double knockback = ((Number) familiarConfig.getOrElse("knockback", -1.0)).doubleValue();
                    double fallDamage = ((Number) familiarConfig.getOrElse("fall_damage", -1.0)).doubleValue();
                    double invulnerable = ((Number) familiarConfig.getOrElse("invulnerable", -1.0)).doubleValue();
                    double fireImmunity = ((Number) familiarConfig.getOrElse("fire_immunity", -1.0)).doubleValue();
                    double noGravity = ((Number) familiarConfig.getOrElse("no_gravity", -1.0)).doubleValue();
                    double combat = ((Number) familiarConfig.getOrElse("combat", 1.0)).doubleValue(); // Default to enabled

                    // Read equipment settings
                    boolean useDefaultEquipment = familiarConfig.getOrElse("use_default_equipment", false);

                    // Read aggression level (optional field, defaults to GUARDING)
                    AggressionLevel aggressionLevel = AggressionLevel.GUARDING;
                    if (familiarConfig.contains("aggression_level")) {
                        try {
                            String aggressionStr = familiarConfig.get("aggression_level");
                            aggressionLevel = AggressionLevel.valueOf(aggressionStr.toUpperCase());
                        } catch (Exception e) {
                            FamiliarsModLogger.logWarning("[TomlConfigHandler] Invalid aggression_level for " + familiarPath + " - using GUARDING");
                        }
                    }

                    // Read selected attack goal (optional field, empty = forced melee)
                    String selectedAttackGoal = familiarConfig.getOrElse("selected_attack_goal", "");

                    // Read size category (optional field, defaults to MEDIUM)
                    FamiliarSizeCategory sizeCategory = FamiliarSizeCategory.MEDIUM;
                    if (familiarConfig.contains("size_category")) {
                        try {
                            String categoryStr = familiarConfig.get("size_category");
                            sizeCategory = FamiliarSizeCategory.valueOf(categoryStr);
                        } catch (Exception e) {
                            FamiliarsModLogger.logWarning("[TomlConfigHandler] Invalid size_category for " + familiarPath + " - using MEDIUM");
                        }
                    }

                    // Read ambient sound ID (optional)
                    net.minecraft.resources.ResourceLocation ambientSoundId = null;
                    if (familiarConfig.contains("ambient_sound_id")) {
                        try {
                            String soundIdStr = familiarConfig.get("ambient_sound_id");
                            if (soundIdStr != null && !soundIdStr.isEmpty()) {
                                ambientSoundId = new net.minecraft.resources.ResourceLocation(soundIdStr);
                            }
                        } catch (Exception e) {
                            FamiliarsModLogger.logWarning("[TomlConfigHandler] Invalid ambient_sound_id for " + familiarPath + " - skipping");
                        }
                    }

                    // Read movement type (optional field, defaults to WALKING)
                    MovementType movementType = MovementType.WALKING;
                    if (familiarConfig.contains("movement_type")) {
                        try {
                            String typeStr = familiarConfig.get("movement_type");
                            movementType = MovementType.valueOf(typeStr.toUpperCase());
                        } catch (Exception e) {
                            FamiliarsModLogger.logWarning("[TomlConfigHandler] Invalid movement_type for " + familiarPath + " - using WALKING");
                        }
                    }

                    // Read custom equipment from [forged_familiars.name.equipment] sub-table
                    Map<String, ItemStack> customEquipment = new HashMap<>();
                    if (familiarConfig.contains("equipment")) {
                        CommentedConfig equipmentSection = familiarConfig.get("equipment");
                        if (equipmentSection != null) {
                            for (String slot : new String[]{"mainhand", "head", "chest", "legs", "feet"}) {
                                if (equipmentSection.contains(slot)) {
                                    try {
                                        CommentedConfig slotConfig = equipmentSection.get(slot);
                                        if (slotConfig != null) {
                                            String itemId = slotConfig.get("item");
                                            int count = ((Number) slotConfig.getOrElse("count", 1)).intValue();

                                            // Get item from registry using Forge's registry API
                                            Item item = ForgeRegistries.ITEMS
                                                .getValue(new ResourceLocation(itemId));

                                            if (item != null) {
                                                ItemStack stack = new ItemStack(item, count);

                                                // Deserialize NBT if present (for enchantments, custom names, etc.)
                                                if (slotConfig.contains("nbt")) {
                                                    try {
                                                        String nbtString = slotConfig.get("nbt");
                                                        CompoundTag nbt = TagParser.m_129359_(nbtString);
                                                        stack.m_41751_(nbt);
                                                    } catch (Exception e) {
                                                        FamiliarsModLogger.logWarning("[TomlConfigHandler] Failed to parse NBT for " + familiarPath + " " + slot + " equipment");
                                                    }
                                                }

                                                customEquipment.put(slot.toUpperCase(), stack);
                                            }
                                        }
                                    } catch (Exception e) {
                                        FamiliarsModLogger.logWarning("[TomlConfigHandler] Failed to load " + slot + " equipment for " + familiarPath);
                                    }
                                }
                            }
                        }
                    }

                    // Read pickable settings
                    boolean isPickable = familiarConfig.getOrElse("is_pickable", false);
                    float pickableOffsetX = ((Number) familiarConfig.getOrElse("pickable_offset_x", 0.0)).floatValue();
                    float pickableOffsetY = ((Number) familiarConfig.getOrElse("pickable_offset_y", 0.0)).floatValue();
                    float pickableOffsetZ = ((Number) familiarConfig.getOrElse("pickable_offset_z", 0.0)).floatValue();

                    // Read rideable settings
                    boolean isRideable = familiarConfig.getOrElse("is_rideable", false);
                    float rideableOffsetX = ((Number) familiarConfig.getOrElse("rideable_offset_x", 0.0)).floatValue();
                    float rideableOffsetY = ((Number) familiarConfig.getOrElse("rideable_offset_y", 0.0)).floatValue();
                    float rideableOffsetZ = ((Number) familiarConfig.getOrElse("rideable_offset_z", 0.0)).floatValue();

                    // Read inventory settings
                    boolean hasInventory = familiarConfig.getOrElse("has_inventory", false);
                    int inventorySize = ((Number) familiarConfig.getOrElse("inventory_size", 9)).intValue();

                    // Create metadata object with all fields read above
                    ForgedFamiliarMetadata metadata = new ForgedFamiliarMetadata(
                        familiarId, entityTypeId, displayName, rarity, sizeCategory, scale, menuScale, buttonScale, buttonYOffset,
                        yOffset, description, capturedTexture, additionalSkins, isGeckoLib, new CompoundTag(), usePositionSync, movementType, showNameTag, ambientSoundId,
                        // Stat overrides
                        health, speed, damage, attackSpeed, armor, knockback, fallDamage, invulnerable, fireImmunity, noGravity, combat,
                        // Aggression and equipment
                        aggressionLevel, selectedAttackGoal, useDefaultEquipment, customEquipment,
                        // Pickable/Rideable
                        isPickable, pickableOffsetX, pickableOffsetY, pickableOffsetZ, isRideable, rideableOffsetX, rideableOffsetY, rideableOffsetZ,
                        // Inventory
                        hasInventory, inventorySize
                    );

                    // Register in registries
                    ForgedFamiliarRegistry.registerForgedFamiliar(metadata, null);
                    FamiliarRegistryAPI.registerForgedFamiliar(metadata);

                    // Create default unlock requirements using synthetic server template UUID
                    UUID serverTemplateUUID = new UUID(0, 0);
                    FamiliarUnlockManager.getInstance().registerUnlockRequirements(
                            serverTemplateUUID, familiarId, null, 0, false);

                    loadedCount++;

                } catch (Exception e) {
                    FamiliarsModLogger.logError("[TomlConfigHandler] Failed to load forged familiar: " + familiarPath, e);
                }
            }

            config.close();

        } catch (Exception e) {
            FamiliarsModLogger.logError("[TomlConfigHandler] Failed to load forged familiars from TOML", e);
        }
    }


    /**
     * Deletes a forged familiar from all systems.
     */
    public static void deleteForgedFamiliar(ServerLevel level, ResourceLocation familiarId) {
        try {
            // Use synthetic UUID for global server settings
            UUID serverTemplateUUID = new UUID(0, 0);

            // Remove from forged registry
            ForgedFamiliarRegistry.removeForgedFamiliar(familiarId);

            // Unregister from API
            FamiliarRegistryAPI.unregisterFamiliar(familiarId);

            // Despawn all dynamic entities
            DynamicForgedFamiliarRegistry.removeAllSummonsForFamiliar(level, familiarId);

            // Remove unlock requirements
            FamiliarUnlockManager.getInstance().removeForgedUnlocks(familiarId);

            // Remove ability assignments
            AbilityActionManager.getInstance().clearAbilitiesForFamiliar(familiarId);

            AbilitySlotUnlockManager.getInstance().clearSlotsForFamiliar(familiarId);

            // Save updated forged_familiars.toml
            saveForgedFamiliarsToToml(level); // TOML: world/familiars_server_settings/forged_familiars/

            // Mark all familiars dirty so TOMLs regenerate without deleted entry
            markAllDirty();
            saveCustomizationsToToml(level, true); // Full save to regenerate cleanly

            FamiliarsModLogger.logInfo("[ForgedDelete] Deleted forged familiar " + familiarId);

        } catch (Exception e) {
            FamiliarsModLogger.logError("[ForgedDelete] Failed to delete forged familiar " + familiarId, e);
        }
    }

    /**
     * Creates backup files for all TOML config files on server shutdown.
     */
    public static void createBackupsOnShutdown(ServerLevel level) {
        try {
            File rootDir = getConfigDirectory(level);
            if (!rootDir.exists()) return;

            int backupCount = 0;

            // Backup all namespace TOML files
            File[] namespaceDirs = rootDir.listFiles(File::isDirectory);
            if (namespaceDirs != null) {
                for (File nsDir : namespaceDirs) {
                    if ("forged_familiars".equals(nsDir.getName())) continue; // Handled separately

                    File[] tomlFiles = nsDir.listFiles((dir, name) ->
                            name.endsWith(".toml") && !name.endsWith(".bak"));
                    if (tomlFiles != null) {
                        for (File tomlFile : tomlFiles) {
                            saveTomlWithBackup(tomlFile);
                            backupCount++;
                        }
                    }
                }
            }

            // Backup forged familiars file
            File forgedToml = new File(getForgedFamiliarsDirectory(level), "forged_familiars.toml");
            if (forgedToml.exists()) {
                saveTomlWithBackup(forgedToml);
                backupCount++;
            }

            FamiliarsModLogger.logInfo("[TomlConfigHandler] Created " + backupCount + " backup(s) on server shutdown");

        } catch (Exception e) {
            FamiliarsModLogger.logError("[TomlConfigHandler] Failed to create backups on shutdown", e);
        }
    }
}
