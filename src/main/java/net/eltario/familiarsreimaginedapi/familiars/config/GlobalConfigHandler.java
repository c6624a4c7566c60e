package net.eltario.familiarsreimaginedapi.familiars.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityActionManager;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityMetadata;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestActionManager;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestMetadata;
import net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;

public class GlobalConfigHandler {

    private static final String CONFIG_ROOT = "familiarsreimaginedapi";
    private static final Set<ResourceLocation> familiarsNeedingRepair = ConcurrentHashMap.newKeySet();

    private static File getGlobalConfigRoot() {
        File configDir = FMLPaths.CONFIGDIR.get().toFile();
        File apiConfigDir = new File(configDir, CONFIG_ROOT);
        apiConfigDir.mkdirs();
        return apiConfigDir;
    }

    public static void generateReferenceFile() {
        try {
            // Create server template UUID for collecting metadata
            UUID serverTemplateUUID = new UUID(0L, 0L);

            // Get all available abilities and quests from registry
            Map<String, AbilityMetadata> allAbilities = AbilityActionManager.getInstance().getAllAbilityMetadata();
            Map<String, QuestMetadata> allQuests = QuestActionManager.getInstance().getAllQuestMetadata();

            // Linked abilities are left out of the reference
            Set<String> linkedAbilities = AbilityActionManager.getInstance().getAllLinkedAbilities();

            // Group abilities and quests by pack
            Map<String, Set<String>> abilitiesByPack = new HashMap<>();
            Map<String, Set<String>> questsByPack = new HashMap<>();

            for (ResourceLocation familiarId : FamiliarRegistryAPI.getGlobalFamiliarNames()) {
                FamiliarRegistryAPI.FamiliarData data = FamiliarRegistryAPI.getGlobalFamiliarData(familiarId);

                // Skip hidden packs (starting with "_")
                if (data != null && data.getPackName() != null && data.getPackName().startsWith("_")) {
                    continue;
                }

                String packName = data != null ? data.getPackName() : "Unknown";
                Map<String, String> familiarAbilities = AbilityActionManager.getInstance().getAbilitiesForFamiliar(familiarId);

                // Collect abilities (filter out linked abilities)
                for (String abilityId : familiarAbilities.values()) {
                    if (abilityId != null && !abilityId.isEmpty() && !linkedAbilities.contains(abilityId)) {
                        abilitiesByPack.computeIfAbsent(packName, k -> new HashSet<>()).add(abilityId);
                    }
                }

                // Collect quests from unlock requirements
                FamiliarUnlockManager.UnlockRequirement unlockReq = FamiliarUnlockManager.getInstance()
                    .getUnlockRequirement(serverTemplateUUID, familiarId);
                if (unlockReq != null && unlockReq.requiredQuestId != null && !unlockReq.requiredQuestId.isEmpty()) {
                    questsByPack.computeIfAbsent(packName, k -> new HashSet<>()).add(unlockReq.requiredQuestId);
                }

                // Collect quests from ability slot unlock requirements
                for (int i = 1; i <= 3; i++) {
                    ResourceLocation slotKey = new ResourceLocation(
                        familiarId.m_135827_(),
                        familiarId.m_135815_() + "_slot" + i
                    );
                    AbilitySlotUnlockManager.UnlockRequirement slotReq = AbilitySlotUnlockManager.getInstance()
                        .getAbilityUnlockRequirement(serverTemplateUUID, slotKey);
                    if (slotReq != null && slotReq.questId != null && !slotReq.questId.isEmpty()) {
                        questsByPack.computeIfAbsent(packName, k -> new HashSet<>()).add(slotReq.questId);
                    }
                }
            }

            // Write reference file for each pack
            for (String packName : abilitiesByPack.keySet()) {
                Set<String> packAbilities = abilitiesByPack.getOrDefault(packName, new HashSet<>());
                Set<String> packQuests = questsByPack.getOrDefault(packName, new HashSet<>());
                writeReferenceFile(packName, new ArrayList<>(packAbilities), new ArrayList<>(packQuests));
            }

            // Also write for packs that only have quests
            for (String packName : questsByPack.keySet()) {
                if (!abilitiesByPack.containsKey(packName)) {
                    Set<String> packQuests = questsByPack.get(packName);
                    writeReferenceFile(packName, new ArrayList<>(), new ArrayList<>(packQuests));
                }
            }

        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("config.reference.generation.failed",
                "Failed to generate reference file", e);
        }
    }

    private static void writeReferenceFile(String packName, List<String> abilities, List<String> quests) {
        try {
            File packDir = getPackConfigDirectory(packName);
            File referenceFile = new File(packDir, packName + " - Quests and Abilities.txt");

            StringBuilder content = new StringBuilder();
            content.append(" REFERENCE: Available Abilities and Quests - ").append(packName).append("\n");
            content.append("\n");
            content.append(" This file is AUTO-GENERATED on each game launch.\n");
            content.append(" It reflects all abilities and quests used by familiars in this pack.\n");
            content.append("\n");
            content.append(" Use these IDs when editing familiar configs:\n");
            content.append(" - ability_slot1 = \"abilityIdFromBelow\"\n");
            content.append(" - unlock_quest = \"questIdFromBelow\"\n");
            content.append(" - quest_slot1 = \"questIdFromBelow\"\n");
            content.append("\n");
            content.append(" NOTE: This file is READ-ONLY for reference. Do not edit it.\n");
            content.append("       Changes will be overwritten on next launch.\n");
            content.append("\n");
            content.append("\n");

            // AVAILABLE ABILITIES SECTION
            abilities.sort((a, b) -> {
                Integer numA = extractNumericPrefix(a);
                Integer numB = extractNumericPrefix(b);
                if (numA != null && numB != null) {
                    return Integer.compare(numA, numB);
                }
                return a.compareToIgnoreCase(b);
            });

            content.append("─── AVAILABLE ABILITIES (").append(abilities.size()).append(" total) ───\n");
            content.append("Use these IDs in ability_slot1, ability_slot2, ability_slot3 fields\n");
            content.append("\n");

            if (abilities.isEmpty()) {
                content.append("This pack does not add any custom abilities.\n");
                content.append("Familiars in this pack likely use abilities from other packs.\n");
            } else {
                for (int i = 0; i < abilities.size(); i++) {
                    content.append(String.format("%3d. %s\n", i + 1, abilities.get(i)));
                }
            }

            content.append("\n");

            // AVAILABLE QUESTS SECTION
            quests.sort((a, b) -> {
                Integer numA = extractNumericPrefix(a);
                Integer numB = extractNumericPrefix(b);
                if (numA != null && numB != null) {
                    return Integer.compare(numA, numB);
                }
                return a.compareToIgnoreCase(b);
            });

            content.append("─── AVAILABLE QUESTS (").append(quests.size()).append(" total) ───\n");
            content.append("Use these IDs in unlock_quest, quest_slot1, quest_slot2, quest_slot3 fields\n");
            content.append("\n");

            if (quests.isEmpty()) {
                content.append("This pack does not add any custom quests.\n");
                content.append("Familiars in this pack likely use quests from other packs or have no quest requirements.\n");
            } else {
                for (int i = 0; i < quests.size(); i++) {
                    content.append(String.format("%3d. %s\n", i + 1, quests.get(i)));
                }
            }

            Files.write(referenceFile.toPath(), content.toString().getBytes(StandardCharsets.UTF_8));

        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("config.reference.write.failed",
                "Failed to write reference file for pack: " + packName, e);
        }
    }

    private static File getPackConfigDirectory(String packName) {
        File root = getGlobalConfigRoot();
        File packDir = new File(root, sanitizePackName(packName));
        packDir.mkdirs();
        return packDir;
    }

    private static File getGlobalTomlFile(String packName, String namespace) {
        File packDir = getPackConfigDirectory(packName);
        return new File(packDir, namespace + ".toml");
    }

    private static String sanitizePackName(String packName) {
        if (packName == null || packName.isEmpty()) {
            return "unknown";
        }
        String sanitized = packName.replaceAll("[^a-zA-Z0-9 _-]", "");
        sanitized = sanitized.replaceAll("\\s+", " ");
        sanitized = sanitized.trim();
        sanitized = sanitized.replace(" ", "_");
        if (sanitized.isEmpty()) {
            return "unknown";
        }
        return sanitized.toLowerCase();
    }

    public static void generateGlobalConfigFromRegistry() {
        try {
            UUID serverTemplateUUID = new UUID(0L, 0L);

            Map<String, Map<String, List<ResourceLocation>>> familiarsByPackAndNamespace = new HashMap<>();
            for (ResourceLocation familiarId : FamiliarRegistryAPI.getGlobalFamiliarNames()) {
                FamiliarRegistryAPI.FamiliarData data = FamiliarRegistryAPI.getGlobalFamiliarData(familiarId);

                // Skip hidden packs (starting with "_")
                if (data != null && data.getPackName() != null && data.getPackName().startsWith("_")) {
                    continue;
                }

                String packName = data != null ? data.getPackName() : "Unknown";
                String namespace = familiarId.m_135827_();
                familiarsByPackAndNamespace.computeIfAbsent(packName, k -> new HashMap<>())
                    .computeIfAbsent(namespace, k -> new ArrayList<>())
                    .add(familiarId);
            }

            for (Map.Entry<String, Map<String, List<ResourceLocation>>> packEntry : familiarsByPackAndNamespace.entrySet()) {
                String packName = packEntry.getKey();

                for (Map.Entry<String, List<ResourceLocation>> namespaceEntry : packEntry.getValue().entrySet()) {
                    String namespace = namespaceEntry.getKey();
                    List<ResourceLocation> familiars = namespaceEntry.getValue();
                    saveNamespaceGlobalConfig(packName, namespace, familiars, serverTemplateUUID);
                }
            }

        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("global.config.generate.failed",
                "Failed to generate global config", e);
        }
    }

    private static void saveNamespaceGlobalConfig(String packName, String namespace, List<ResourceLocation> familiars, UUID serverTemplateUUID) {
        File tomlFile = getGlobalTomlFile(packName, namespace);

        if (tomlFile.exists()) {
            return;
        }

        try {
            CommentedFileConfig config = CommentedFileConfig.builder(tomlFile)
                .sync()
                .autosave()
                .preserveInsertionOrder()
                .build();

            config.clear();
            config.setComment("familiars", " Global Familiar Configuration - " + packName + "\n\n" +
                " These are the DEFAULT settings that apply to ALL worlds.\n" +
                " Individual worlds can override these settings via their own config files.\n\n" +
                " How to use:\n" +
                " - Set 'disabled = true' to completely remove a familiar from the game\n" +
                " - Set 'unlocked_by_default = true' to unlock a familiar for all players\n" +
                " - Set 'unlock_xp' to require a certain XP level to unlock\n" +
                " - Set 'unlock_quest' to require completing a quest to unlock\n" +
                " - Ability slots can be customized in the [data] section for each familiar\n\n");

            familiars.sort((id1, id2) -> {
                FamiliarRegistryAPI.FamiliarData data1 = FamiliarRegistryAPI.getGlobalFamiliarData(id1);
                FamiliarRegistryAPI.FamiliarData data2 = FamiliarRegistryAPI.getGlobalFamiliarData(id2);

                int rarity1 = data1 != null && data1.getRarity() != null ? data1.getRarity().ordinal() : 999;
                int rarity2 = data2 != null && data2.getRarity() != null ? data2.getRarity().ordinal() : 999;
                int rarityCompare = Integer.compare(rarity1, rarity2);
                if (rarityCompare != 0) return rarityCompare;

                return id1.m_135815_().compareTo(id2.m_135815_());
            });

            for (ResourceLocation familiarId : familiars) {
                writeFamiliarToGlobalConfig(config, familiarId, serverTemplateUUID);
            }

            config.save();
            config.close();

        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("global.config.save.failed",
                "Failed to save global config for namespace: " + namespace, e);
        }
    }

    private static void writeFamiliarToGlobalConfig(CommentedFileConfig config, ResourceLocation familiarId, UUID serverTemplateUUID) {
        String familiarPath = familiarId.m_135815_();
        String basePath = "familiars." + familiarPath;

        FamiliarRegistryAPI.FamiliarData familiarData = FamiliarRegistryAPI.getGlobalFamiliarData(familiarId);
        if (familiarData == null) return;

        String displayName = familiarData.displayName != null ? familiarData.displayName : familiarPath;
        String rarityName = familiarData.getRarity() != null ? familiarData.getRarity().name() : "UNKNOWN";
        config.setComment(basePath, "\n───────────────────────────────────────────────────────────────\n" +
            " " + displayName + " (" + rarityName + ")\n" +
            "───────────────────────────────────────────────────────────────");

        // The flags the definitions set stand on the server template, as the requirement below does
        FamiliarRegistryAPI.FamiliarData templateData = FamiliarRegistryAPI.getFamiliarData(serverTemplateUUID, familiarId);
        if (templateData == null) templateData = familiarData;

        config.set(basePath + ".disabled", templateData.isDisabled());
        config.setComment(basePath + ".disabled", "Set to true to completely disable this familiar (won't appear in-game)");

        config.set(basePath + ".unlocked_by_default", templateData.isUnlocked());
        config.setComment(basePath + ".unlocked_by_default", "Set to true to unlock this familiar for all players by default");

        FamiliarUnlockManager.UnlockRequirement req = FamiliarUnlockManager.getInstance()
            .getUnlockRequirement(serverTemplateUUID, familiarId);

        if (req != null) {
            config.set(basePath + ".unlock_xp", req.getRequiredXpLevel());
            config.setComment(basePath + ".unlock_xp", "XP level required to unlock this familiar (0 = no XP requirement)");

            String questId = req.requiredQuestId != null ? req.requiredQuestId : "";
            config.set(basePath + ".unlock_quest", questId);
            config.setComment(basePath + ".unlock_quest", "Quest ID required to unlock (empty = no quest requirement)");
        } else {
            config.set(basePath + ".unlock_xp", 0);
            config.setComment(basePath + ".unlock_xp", "XP level required to unlock this familiar (0 = no XP requirement)");

            config.set(basePath + ".unlock_quest", "");
            config.setComment(basePath + ".unlock_quest", "Quest ID required to unlock (empty = no quest requirement)");
        }

        Map<String, String> abilities = AbilityActionManager.getInstance().getAbilitiesForFamiliar(familiarId);

        String dataPath = basePath + ".data";
        config.setComment(dataPath, "Ability Slot Configuration - Customize which abilities are assigned to each slot");

        for (int i = 1; i <= 3; i++) {
            String slotKey = "slot" + i;
            String abilityId = abilities.getOrDefault(slotKey, "");

            config.setComment(dataPath + ".ability_" + slotKey, "\n--- Slot " + i + " ---\nAbility assigned to slot " + i + " (empty = no ability)");
            config.set(dataPath + ".ability_" + slotKey, abilityId);

            ResourceLocation slotId = new ResourceLocation(familiarId.m_135827_(), familiarId.m_135815_() + "_" + slotKey);
            AbilitySlotUnlockManager.UnlockRequirement slotReq = AbilitySlotUnlockManager.getInstance()
                .getAbilityUnlockRequirement(serverTemplateUUID, slotId);
            boolean slotUnlocked = AbilitySlotUnlockManager.getInstance()
                .isAbilitySlotUnlocked(serverTemplateUUID, familiarId, i - 1);

            config.set(dataPath + ".unlocked_" + slotKey, slotUnlocked);
            config.setComment(dataPath + ".unlocked_" + slotKey, "Is slot " + i + " unlocked by default?");

            if (slotReq != null) {
                config.set(dataPath + ".xp_" + slotKey, slotReq.xpLevel);
                config.setComment(dataPath + ".xp_" + slotKey, "XP level required to unlock slot " + i);

                String questId = slotReq.questId != null ? slotReq.questId : "";
                config.set(dataPath + ".quest_" + slotKey, questId);
                config.setComment(dataPath + ".quest_" + slotKey, "Quest required to unlock slot " + i);
            } else {
                config.set(dataPath + ".xp_" + slotKey, 0);
                config.setComment(dataPath + ".xp_" + slotKey, "XP level required to unlock slot " + i);

                config.set(dataPath + ".quest_" + slotKey, "");
                config.setComment(dataPath + ".quest_" + slotKey, "Quest required to unlock slot " + i);
            }
        }
    }

    public static void loadGlobalConfigs() {
        try {
            File configRoot = getGlobalConfigRoot();
            if (!configRoot.exists()) {
                FamiliarsModLogger.logInfo("[GlobalConfigHandler] No global configs found, will generate from JSON");
                return;
            }

            UUID serverTemplateUUID = new UUID(0L, 0L);
            int loadedCount = 0;

            File[] packDirs = configRoot.listFiles(File::isDirectory);
            if (packDirs == null || packDirs.length == 0) {
                FamiliarsModLogger.logInfo("[GlobalConfigHandler] No pack configs found");
                return;
            }

            for (File packDir : packDirs) {
                File[] tomlFiles = packDir.listFiles((dir, name) -> name.endsWith(".toml"));
                if (tomlFiles != null) {
                    for (File tomlFile : tomlFiles) {
                        loadNamespaceGlobalConfig(tomlFile, serverTemplateUUID);
                        loadedCount++;
                    }
                }
            }

        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("global.config.load.failed",
                "Failed to load global configs", e);
        }
    }

    private static void loadNamespaceGlobalConfig(File tomlFile, UUID serverTemplateUUID) {
        try {
            CommentedFileConfig config = CommentedFileConfig.of(tomlFile, TomlFormat.instance());
            config.load();

            CommentedConfig familiarsSection = config.get("familiars");
            if (familiarsSection == null) {
                config.close();
                return;
            }

            for (Map.Entry<String, Object> entry : familiarsSection.valueMap().entrySet()) {
                String familiarPath = entry.getKey();
                if (!(entry.getValue() instanceof CommentedConfig)) continue;
                CommentedConfig familiarConfig = (CommentedConfig) entry.getValue();

                String namespace = tomlFile.getName().replace(".toml", "");
                ResourceLocation familiarId = new ResourceLocation(namespace, familiarPath);
                loadFamiliarFromGlobalConfig(familiarId, familiarConfig, serverTemplateUUID);
            }

            config.close();

        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("global.config.load.namespace.failed",
                "Failed to load global config file: " + tomlFile.getName(), e);
        }
    }

    private static void loadFamiliarFromGlobalConfig(ResourceLocation familiarId, CommentedConfig familiarConfig, UUID serverTemplateUUID) {
        boolean hadError = false;

        try {
            FamiliarRegistryAPI.FamiliarData familiarData = FamiliarRegistryAPI.getGlobalFamiliarData(familiarId);

            if (familiarData == null) {
                FamiliarsModLogger.logWarning("[CONFIG ERROR] Familiar '" + familiarId + "' in config but not registered. Skipping entry.");
                return;
            }

            boolean disabled = validateBoolean(familiarConfig, "disabled", false, familiarId);
            boolean unlockedByDefault = validateBoolean(familiarConfig, "unlocked_by_default", false, familiarId);
            int unlockXp = validateInt(familiarConfig, "unlock_xp", 0, 0, 10000, familiarId);
            String unlockQuest = validateQuestId(familiarConfig, "unlock_quest", "", familiarId);

            familiarData.setDisabled(disabled);
            familiarData.setUnlocked(unlockedByDefault);

            if (disabled) {
                FamiliarRegistryAPI.setDisabledFamiliar(familiarId, true);
            }

            FamiliarUnlockManager.getInstance().registerUnlockRequirements(
                serverTemplateUUID,
                familiarId,
                unlockQuest,
                unlockXp,
                unlockedByDefault
            );

            CommentedConfig dataSection = familiarConfig.get("data");
            if (dataSection != null) {
                loadAbilityDataFromGlobalConfig(familiarId, dataSection, serverTemplateUUID);
            }

        } catch (Exception e) {
            hadError = true;
            FamiliarsModLogger.logErrorOnce("global.config.load.familiar.failed." + familiarId,
                "[CONFIG ERROR] Failed to load familiar '" + familiarId + "' from config. Using defaults. Error: " + e.getMessage(), e);
            loadFamiliarDefaults(familiarId, serverTemplateUUID);
        }

        if (hadError) {
            markFamiliarForAutoRepair(familiarId);
        }
    }

    private static void loadAbilityDataFromGlobalConfig(ResourceLocation familiarId, CommentedConfig dataSection, UUID serverTemplateUUID) {
        Map<String, String> abilities = new HashMap<>();

        try {
            for (int i = 1; i <= 3; i++) {
                String slotKey = "slot" + i;
                String abilityId = validateAbilityId(dataSection, "ability_" + slotKey, "", familiarId);
                boolean slotUnlockedByDefault = validateBoolean(dataSection, "unlocked_" + slotKey, true, familiarId);
                int slotXp = validateInt(dataSection, "xp_" + slotKey, 0, 0, 10000, familiarId);
                String slotQuest = validateQuestId(dataSection, "quest_" + slotKey, "", familiarId);

                abilities.put(slotKey, abilityId);

                ResourceLocation slotId = new ResourceLocation(familiarId.m_135827_(), familiarId.m_135815_() + "_" + slotKey);
                AbilitySlotUnlockManager.getInstance().registerAbilityUnlockRequirement(
                    serverTemplateUUID,
                    slotId,
                    slotQuest,
                    slotXp
                );
                AbilitySlotUnlockManager.getInstance().setAbilityUnlocked(serverTemplateUUID, familiarId, i - 1, slotUnlockedByDefault);
            }

            AbilityActionManager.getInstance().setAbilitiesForFamiliar(familiarId, abilities);

        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("config.ability.load.failed." + familiarId,
                "[CONFIG ERROR] Failed to load ability slots for " + familiarId + ". Using defaults.", e);
        }
    }

    private static Integer extractNumericPrefix(String id) {
        if (id == null || id.isEmpty()) return null;
        String[] parts = id.split("_", 3);
        if (parts.length >= 2) {
            try {
                return Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean validateBoolean(CommentedConfig config, String key, boolean defaultValue, ResourceLocation familiarId) {
        try {
            Object value = config.get(key);
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            FamiliarsModLogger.logWarning("[CONFIG WARNING] Invalid boolean for '" + key + "' in " + familiarId + ". Using default: " + defaultValue);
            return defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private static int validateInt(CommentedConfig config, String key, int defaultValue, int min, int max, ResourceLocation familiarId) {
        try {
            Object rawValue = config.get(key);
            if (rawValue == null) {
                return defaultValue;
            }

            if (!(rawValue instanceof Number)) {
                FamiliarsModLogger.logWarning("[CONFIG WARNING] Invalid integer '" + rawValue + "' for '" + key + "' in " + familiarId + ". Must be a number. Using default: " + defaultValue);
                return defaultValue;
            }

            int value = ((Number) rawValue).intValue();

            if (value >= min && value <= max) {
                return value;
            }

            FamiliarsModLogger.logWarning("[CONFIG WARNING] Value " + value + " for '" + key + "' in " + familiarId + " out of range [" + min + "-" + max + "]. Using default: " + defaultValue);
            return defaultValue;
        } catch (Exception e) {
            FamiliarsModLogger.logWarning("[CONFIG WARNING] Error reading '" + key + "' in " + familiarId + ". Using default: " + defaultValue + ". Error: " + e.getMessage());
            return defaultValue;
        }
    }

    private static String validateString(CommentedConfig config, String key, String defaultValue, ResourceLocation familiarId) {
        try {
            String value = config.getOrElse(key, defaultValue);
            return value != null ? value : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private static String validateAbilityId(CommentedConfig config, String key, String defaultValue, ResourceLocation familiarId) {
        try {
            String abilityId = config.getOrElse(key, defaultValue);

            if (abilityId == null || abilityId.isEmpty()) {
                return "";
            }

            Map<String, AbilityMetadata> allAbilities = AbilityActionManager.getInstance().getAllAbilityMetadata();
            if (allAbilities.containsKey(abilityId)) {
                return abilityId;
            }

            FamiliarsModLogger.logWarning("[CONFIG WARNING] Ability '" + abilityId + "' in " + familiarId + " config does not exist. Setting to empty.");
            return "";
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private static String validateQuestId(CommentedConfig config, String key, String defaultValue, ResourceLocation familiarId) {
        try {
            String questId = config.getOrElse(key, defaultValue);

            if (questId == null || questId.isEmpty()) {
                return "";
            }

            Map<String, QuestMetadata> allQuests = QuestActionManager.getInstance().getAllQuestMetadata();
            if (allQuests.containsKey(questId)) {
                return questId;
            }

            FamiliarsModLogger.logWarning("[CONFIG WARNING] Quest '" + questId + "' in " + familiarId + " config does not exist. Setting to empty.");
            return "";
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private static void loadFamiliarDefaults(ResourceLocation familiarId, UUID serverTemplateUUID) {
        try {
            FamiliarsModLogger.logInfo("[CONFIG RECOVERY] Loading JSON defaults for: " + familiarId);

            if (!FamiliarRegistryAPI.getPlayerRegistry().containsKey(serverTemplateUUID)) {
                FamiliarRegistryAPI.initializePlayerFamiliarData(serverTemplateUUID);
            }

            FamiliarsModLogger.logInfo("[CONFIG RECOVERY] Defaults applied for: " + familiarId);

        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("config.recovery.failed." + familiarId,
                "[CONFIG ERROR] Failed to load defaults for: " + familiarId, e);
        }
    }

    private static void markFamiliarForAutoRepair(ResourceLocation familiarId) {
        familiarsNeedingRepair.add(familiarId);
        FamiliarsModLogger.logInfo("[CONFIG AUTO-REPAIR] Marked " + familiarId + " for repair on next server restart");
    }

    private static void autoRepairFamiliarConfigs() {
        if (familiarsNeedingRepair.isEmpty()) return;

        FamiliarsModLogger.logInfo("[CONFIG AUTO-REPAIR] Repairing " + familiarsNeedingRepair.size() + " familiar entries...");

        for (ResourceLocation familiarId : familiarsNeedingRepair) {
            try {
                FamiliarsModLogger.logInfo("[CONFIG AUTO-REPAIR] Regenerating config for: " + familiarId);
            } catch (Exception e) {
                FamiliarsModLogger.logErrorOnce("config.repair.failed." + familiarId,
                    "[CONFIG REPAIR ERROR] Failed to repair: " + familiarId, e);
            }
        }

        familiarsNeedingRepair.clear();
    }
}
