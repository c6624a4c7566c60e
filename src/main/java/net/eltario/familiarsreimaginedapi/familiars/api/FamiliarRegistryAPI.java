/*
 * Keeps the familiar catalogue in static maps: a global map from familiar id to its FamiliarData,
 * a set of ids disabled game-wide, per-player copies of the catalogue, and per-player skin
 * choices. Familiars enter the global map through registerFamiliar or registerForgedFamiliar.
 * initializePlayerFamiliarData then copies each global entry into a player's map, where the unlock
 * and disable flags live on each copy. A server-defaults entry, keyed by a fixed UUID, serves as a
 * template. registerForgedFamiliar and setDisabledFamiliar update that template, and
 * clearAllPlayerData keeps it.
 */
package net.eltario.familiarsreimaginedapi.familiars.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.registries.RegistryObject;
import net.eltario.familiarsreimaginedapi.entity.ModEntityTypes;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarRarity;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;

public class FamiliarRegistryAPI {
    /**
     * Serves as both the global entry and each player's copy, so the mutable unlock and disable
     * flags only mean something per instance.
     */
    public static class FamiliarData {
        public final RegistryObject<EntityType<?>> entityType;
        public final String displayName;
        private final FamiliarRarity rarity;
        /**
         * Player copies take the scale value at copy time and do not follow later changes to the
         * global entry.
         */
        public float scale;
        public int yOffset;
        private boolean isUnlocked;
        /**
         * Public, and registerForgedFamiliar writes it directly rather than through setDisabled.
         */
        public boolean disable;
        private final String packName; // Name of the pack the familiar belongs to
        /**
         * Held by reference: initializePlayerFamiliarData passes this same list to each player
         * copy, so all copies share one list.
         */
        private final List<ResourceLocation> skins; // Store the texture paths
        public final String description;

        // Constructor accepting multiple skins
        public FamiliarData(RegistryObject<? extends EntityType<?>> entityType, String displayName, FamiliarRarity rarity, float scale, int yOffset, String packName, List<ResourceLocation> skins, String description) {
            // The cast only narrows the wildcard so the field can have a single type; a null
            // argument stays null.
            this.entityType = entityType == null ? null : (RegistryObject<EntityType<?>>) entityType;
            this.displayName = displayName;
            this.rarity = rarity;
            this.scale = scale;
            this.yOffset = yOffset;
            this.isUnlocked = false;
            this.disable = false;
            this.packName = packName;
            // List.of() is immutable, so a familiar registered without skins cannot gain skins
            // through this list later.
            this.skins = skins != null ? skins : List.of(); // Ensure skins is never null and defaults to empty list
            this.description = description;
        }

        // Getter for Y-Offset
        public int getYOffset() {
            return yOffset;
        }

        // Getter and Setter for Unlocked State
        public boolean isUnlocked() {
            return isUnlocked;
        }

        public void setUnlocked(boolean unlocked) {
            this.isUnlocked = unlocked;
        }

        // Getter and Setter for disable state
        public boolean isDisabled() {
            return disable;
        }

        public void setDisabled(boolean disable) {
            this.disable = disable;
        }

        // Getter for Display Name
        public String getDisplayName() {
            return displayName;
        }

        // Getter for Pack Name
        public String getPackName() {
            return packName;
        }

        // Getters for Skins
        public List<ResourceLocation> getMenuSkins() {
            return skins;
        }

        // Utility method to check if there are multiple skins
        public boolean hasMultipleSkins() {
            // True only for two or more skins; an empty list and a single skin both give false.
            return skins.size() > 1;
        }

        // Getter for Description
        public String getDescription() {
            return description;
        }

        // Getter for Rarity
        public FamiliarRarity getRarity() {
            return rarity;
        }
    }

    // Global registry for familiars
    private static final Map<ResourceLocation, FamiliarData> globalFamiliarRegistry = new HashMap<>();

    // Global set to store disabled familiars
    public static final Set<ResourceLocation> globalDisabledFamiliars = new HashSet<>();

    // Player-specific familiar data
    private static final Map<UUID, Map<ResourceLocation, FamiliarData>> playerFamiliarData = new HashMap<>();

    // Player-specific skin indices
    private static final Map<UUID, Map<ResourceLocation, Integer>> playerSkinIndices = new HashMap<>();

    // Registers a familiar in the global registry
    public static <T extends EntityType<?>> void registerFamiliar(
            ResourceLocation name,
            RegistryObject<? extends EntityType<?>> entityType,
            String displayName,
            FamiliarRarity rarity,
            float scale,
            int yOffset,
            String packName,
            List<ResourceLocation> skins,
            String description) {

        // A second registration under the same name replaces the global entry, but player copies
        // already made from the old entry are left as they are.
        FamiliarData data = new FamiliarData(
                entityType,
                displayName,
                rarity,
                scale,
                yOffset,
                packName,
                skins,
                description
        );

        globalFamiliarRegistry.put(name, data);
    }

    /**
     * Pushes a forged familiar into every map at once: the global registry, the server-defaults
     * template and each player's map. Each target gets its own new FamiliarData built from the
     * same metadata, and keeps the unlock and disable flags of the entry it replaces.
     */
    public static void registerForgedFamiliar(ForgedFamiliarMetadata metadata) {
        ResourceLocation familiarId = metadata.getFamiliarId();
        UUID SERVER_DEFAULTS_UUID = new UUID(0, 0);

        // Register in global familiar registry
        // Uses SIMPLE_FAMILIAR entity type for all forged familiars
        FamiliarData newData = new FamiliarData(
                ModEntityTypes.SIMPLE_FAMILIAR,
                metadata.getDisplayName(),
                metadata.getRarity(),
                metadata.getMenuScale(),
                metadata.getYOffset(),
                "Forged Familiars",
                metadata.getAdditionalSkins(),
                metadata.getDescription()
        );
        globalFamiliarRegistry.put(familiarId, newData);

        // Update server defaults with new data
        Map<ResourceLocation, FamiliarData> serverTemplate = playerFamiliarData.get(SERVER_DEFAULTS_UUID);
        // A missing template is built from the global registry, which already holds the new
        // familiar after the put above. The entry made that way is then replaced just below.
        if (serverTemplate == null) {
            initializePlayerFamiliarData(SERVER_DEFAULTS_UUID);
            serverTemplate = playerFamiliarData.get(SERVER_DEFAULTS_UUID);
        }
        if (serverTemplate != null) {
            FamiliarData existingServerData = serverTemplate.get(familiarId);
            FamiliarData newServerData = new FamiliarData(
                    ModEntityTypes.SIMPLE_FAMILIAR,
                    metadata.getDisplayName(),
                    metadata.getRarity(),
                    metadata.getMenuScale(),
                    metadata.getYOffset(),
                    "Forged Familiars",
                    metadata.getAdditionalSkins(),
                    metadata.getDescription()
            );
            // Only the flags carry over; name, scale, skins and description always come from the
            // new metadata. A familiar not yet in the template starts locked and enabled.
            if (existingServerData != null) {
                newServerData.setUnlocked(existingServerData.isUnlocked());
                newServerData.disable = existingServerData.disable;
            }
            serverTemplate.put(familiarId, newServerData);
        }

        // Update existing player data
        for (Map.Entry<UUID, Map<ResourceLocation, FamiliarData>> entry : playerFamiliarData.entrySet()) {
            UUID playerId = entry.getKey();
            // The template was already updated above.
            if (playerId.equals(SERVER_DEFAULTS_UUID)) continue;

            Map<ResourceLocation, FamiliarData> playerData = entry.getValue();
            FamiliarData playerExistingData = playerData.get(familiarId);
            FamiliarData playerNewData = new FamiliarData(
                    ModEntityTypes.SIMPLE_FAMILIAR,
                    metadata.getDisplayName(),
                    metadata.getRarity(),
                    metadata.getMenuScale(),
                    metadata.getYOffset(),
                    "Forged Familiars",
                    metadata.getAdditionalSkins(),
                    metadata.getDescription()
            );
            if (playerExistingData != null) {
                playerNewData.setUnlocked(playerExistingData.isUnlocked());
                playerNewData.disable = playerExistingData.disable;
            } else {
                // For a player who never had this familiar, the flags come from the template entry
                // just replaced above. For example, a template entry that was disabled before
                // re-registration gives the new player copy disable = true.
                FamiliarData templateData = getFamiliarData(SERVER_DEFAULTS_UUID, familiarId);
                if (templateData != null) {
                    playerNewData.setUnlocked(templateData.isUnlocked());
                    playerNewData.disable = templateData.disable;
                }
            }
            playerData.put(familiarId, playerNewData);
        }
    }

    /**
     * Rebuilds the disabled set from each loaded mod's familiars_definition.json. Each id takes
     * the mod id as its namespace and the entry's name as its path, so an entry named x in mod m
     * becomes m:x. Only the set changes here; the flags in template and player maps are not
     * touched.
     */
    public static void loadDisabledFamiliars() {
        // Clear existing disabled familiars to prevent duplicates
        globalDisabledFamiliars.clear();

        // Iterate over all loaded mods
        for (IModInfo mod : ModList.get().getMods()) {
            String namespace = mod.getModId();

            String resourcePath = "data/" + namespace + "/familiars/familiars_definition.json";

            try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourcePath)) {
                if (inputStream == null) {
                    continue; // Skip if resource not found
                }
                InputStreamReader reader = new InputStreamReader(inputStream);
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();

                // If the familiars key holds something other than an array, getAsJsonArray throws
                // and the catch below handles it.
                if (!json.has("familiars") || json.get("familiars").isJsonNull()) {
                    continue; // Skip if invalid format
                }

                JsonArray familiars = json.getAsJsonArray("familiars");
                for (JsonElement element : familiars) {
                    JsonObject familiarObject = element.getAsJsonObject();
                    // Entries without a name are ignored. disable counts only when present and
                    // true, so a missing key leaves the familiar enabled.
                    if (!familiarObject.has("name")) continue;

                    String familiarName = familiarObject.get("name").getAsString();
                    boolean isDisabled = familiarObject.has("disable") && familiarObject.get("disable").getAsBoolean();

                    ResourceLocation familiarId = new ResourceLocation(namespace, familiarName);

                    if (isDisabled) {
                        globalDisabledFamiliars.add(familiarId);
                    }
                }
            } catch (Exception e) {
                // An error in one mod's file is printed and the loop moves on to the next mod.
                // Entries from that file read before the error stay in the set.
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the live set rather than a copy, so a caller's changes affect isFamiliarDisabled
     * directly.
     */
    public static Set<ResourceLocation> getGlobalDisabledFamiliarsRaw() {
        return globalDisabledFamiliars;
    }

    /**
     * Updates the global set first, then mirrors the flag onto the server-defaults template entry
     * if one exists. Players' existing copies keep their own flag; only copies made later by
     * initializePlayerFamiliarData read the new state from the set.
     */
    public static void setDisabledFamiliar(ResourceLocation familiarId, boolean disable) {
        if (disable) {
            globalDisabledFamiliars.add(familiarId);
        } else {
            globalDisabledFamiliars.remove(familiarId);
        }

        UUID serverTemplateUUID = new UUID(0, 0);
        FamiliarData serverData = getFamiliarData(serverTemplateUUID, familiarId);
        if (serverData != null) {
            serverData.setDisabled(disable);
        } else if (familiarId.m_135815_().startsWith("forged_")) {
            FamiliarsModLogger.logWarning("[FamiliarRegistryAPI.setDisabledFamiliar] ServerData is NULL for " + familiarId + " - disabled state NOT saved to FamiliarData!");
        }
    }

    public static boolean isFamiliarDisabled(ResourceLocation familiarId) {
        return globalDisabledFamiliars.contains(familiarId);
    }

    public static Map<UUID, Map<ResourceLocation, FamiliarData>> getPlayerRegistry() {
        return playerFamiliarData;
    }

    /**
     * Null when the player has no map or the map lacks the id; isFamiliarUnlocked reads that null
     * as locked.
     */
    public static FamiliarData getFamiliarData(UUID playerId, ResourceLocation familiarId) {
        Map<ResourceLocation, FamiliarData> registry = playerFamiliarData.get(playerId);
        return registry != null ? registry.get(familiarId) : null;
    }

    /**
     * Scans the player's entries and compares each resolved entity type. When several familiars
     * share one type, as forged familiars do, the result is whichever entry the HashMap yields
     * first.
     */
    public static ResourceLocation getFamiliarId(UUID playerId, EntityType<?> entityType) {
        Map<ResourceLocation, FamiliarData> registry = playerFamiliarData.get(playerId);
        if (registry == null) return null;

        return registry.entrySet().stream()
                .filter(entry -> ((EntityType<?>) entry.getValue().entityType.get()).equals(entityType))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
    }

    /**
     * As a side effect, creates an empty index map for an unknown player. The stored index, or 0
     * if none is stored, is read against the global entry's skins rather than the player's copy.
     * With skins [a, b] and a stored index of 1, this returns b. No skins, or no global entry,
     * gives null.
     */
    public static ResourceLocation getCurrentSkin(UUID playerId, ResourceLocation familiarId) {
        Map<ResourceLocation, Integer> skinIndices = playerSkinIndices.computeIfAbsent(playerId, k -> new HashMap<>());
        // Get the list of skins from global registry
        List<ResourceLocation> skins = getGlobalFamiliarSkins(familiarId);
        if (skins.isEmpty()) return null;

        int currentIndex = skinIndices.getOrDefault(familiarId, 0);
        return skins.get(currentIndex);
    }

    public static List<ResourceLocation> getAllFamiliarNames(UUID playerId) {
        Map<ResourceLocation, FamiliarData> registry = playerFamiliarData.get(playerId);
        // Returns a fresh list the caller may change; a player with no map gets an immutable empty
        // list.
        return registry != null ? new ArrayList<>(registry.keySet()) : List.of();
    }

    /**
     * Initialization runs first so the player's copy exists. Because it resets ability slots for
     * every global familiar, each call here also sets all of this player's slots to locked.
     */
    public static void unlockFamiliar(UUID playerId, ResourceLocation familiarId) {
        initializePlayerFamiliarData(playerId);
        FamiliarData data = getFamiliarData(playerId, familiarId);
        if (data != null) {
            data.setUnlocked(true);
        }
    }

    public static void initializePlayerFamiliarData(UUID playerId) {
        // putIfAbsent keeps an existing map, so a repeat call only adds familiars registered since
        // the last call.
        playerFamiliarData.putIfAbsent(playerId, new HashMap<>());
        Map<ResourceLocation, FamiliarData> playerRegistry = playerFamiliarData.get(playerId);

        for (ResourceLocation familiarId : getGlobalFamiliarNames()) {
            FamiliarData globalData = getGlobalFamiliarData(familiarId);
            if (globalData == null) continue;

            // Each copy starts locked. Its entity type, strings and skins list are shared
            // references with the global entry.
            FamiliarData playerData = new FamiliarData(
                    globalData.entityType,
                    globalData.displayName,
                    globalData.getRarity(),
                    globalData.scale,
                    globalData.getYOffset(),
                    globalData.packName,
                    globalData.getMenuSkins(),
                    globalData.getDescription()
            );
            // Set the disable state from the global disabled set
            playerData.setDisabled(globalDisabledFamiliars.contains(familiarId));

            // An entry already in the player's map wins, so the disable state set above applies
            // only to familiars new to this player.
            playerRegistry.putIfAbsent(familiarId, playerData);

            // Reset ability slots to all locked
            boolean[] defaultSlots = {false, false, false};
            // Unlike the put above, this runs for every global familiar whether or not the player
            // already had it. A repeat call therefore sets all three slots back to locked.
            AbilitySlotUnlockManager.getInstance().setSlotsForFamiliar(playerId, familiarId, defaultSlots);
        }
    }

    /**
     * Ability slots kept by AbilitySlotUnlockManager are not cleared here.
     */
    public static void clearPlayerData(UUID playerId) {
        playerFamiliarData.remove(playerId);
        playerSkinIndices.remove(playerId);
    }

    public static void clearAllPlayerData() {
        // Clear all player-specific data but keep server defaults
        UUID templateUUID = new UUID(0, 0);
        // removeIf on the entry set keeps only the template key, so the server defaults survive a
        // full clear.
        playerFamiliarData.entrySet().removeIf(entry -> !entry.getKey().equals(templateUUID));
        playerSkinIndices.entrySet().removeIf(entry -> !entry.getKey().equals(templateUUID));
    }

    /**
     * The index is stored as given; getCurrentSkin later uses it as a position in the global skins
     * list, with 0 as the first skin.
     */
    public static void setSkinIndex(UUID playerId, ResourceLocation familiarId, int skinIndex) {
        Map<ResourceLocation, Integer> skinIndices = playerSkinIndices.computeIfAbsent(playerId, k -> new HashMap<>());
        skinIndices.put(familiarId, skinIndex);
    }

    /**
     * Unlike getCurrentSkin, this read does not create a map for an unknown player.
     */
    public static int getSkinIndex(UUID playerId, ResourceLocation familiarId) {
        Map<ResourceLocation, Integer> skinIndices = playerSkinIndices.get(playerId);
        if (skinIndices != null) {
            return skinIndices.getOrDefault(familiarId, 0);  // Return the skin index -  defaulting to 0 if not found
        }
        return 0;  // Return 0 if no skin data exists for the player
    }

    /**
     * Returns the EntityType object itself, cast to familiarClass, for the first entry whose
     * type's runtime class fits. Entries with a null entityType are skipped, and HashMap order
     * decides between several matches.
     */
    public static <T> T getSpecificFamiliarEntity(UUID playerId, Class<T> familiarClass) {
        Map<ResourceLocation, FamiliarData> registry = playerFamiliarData.get(playerId);
        if (registry != null) {
            for (FamiliarData data : registry.values()) {
                if (data.entityType != null && familiarClass.isAssignableFrom(data.entityType.get().getClass())) {
                    return familiarClass.cast(data.entityType.get());
                }
            }
        }
        return null;  // Return null if the specific familiar entity is not found
    }

    public static List<ResourceLocation> getGlobalFamiliarNames() {
        // A copy of the keys, so the loop in initializePlayerFamiliarData does not iterate the
        // live key set.
        return new ArrayList<>(globalFamiliarRegistry.keySet());
    }

    public static String getGlobalFamiliarDisplayName(ResourceLocation familiarId) {
        FamiliarData data = globalFamiliarRegistry.get(familiarId);
        // An unregistered id falls back to its m_135815_ value instead of null.
        return data != null ? data.getDisplayName() : familiarId.m_135815_();
    }

    public static FamiliarData getGlobalFamiliarData(ResourceLocation familiarId) {
        return globalFamiliarRegistry.get(familiarId);
    }

    public static ResourceLocation getGlobalFamiliarId(EntityType<?> entityType) {
        // The same first-match scan as getFamiliarId, but over the global map and independent of
        // any player.
        return globalFamiliarRegistry.entrySet().stream()
                .filter(entry -> ((EntityType<?>) entry.getValue().entityType.get()).equals(entityType))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
    }

    public static int getAllGlobalFamiliars() { return globalFamiliarRegistry.size(); }

    // Retrieves the list of skins for a given familiar from the global registry
    private static List<ResourceLocation> getGlobalFamiliarSkins(ResourceLocation familiarId) {
        FamiliarData familiarData = globalFamiliarRegistry.get(familiarId);
        if (familiarData == null) {
            return List.of(); // Return empty list if familiar not found
        }
        // The entry's own list, not a copy.
        return familiarData.getMenuSkins(); // Return the list of skins
    }

    // Getter for global registry
    public static Map<ResourceLocation, FamiliarData> getGlobalRegistry() {
        // Exposes the live map, so callers who put or remove entries here skip the template and
        // player updates done by registerForgedFamiliar and unregisterFamiliar.
        return globalFamiliarRegistry;
    }

    public static boolean isFamiliarUnlocked(UUID playerId, ResourceLocation familiarId) {
        FamiliarData data = getFamiliarData(playerId, familiarId);
        // A missing player map or missing entry reads as locked.
        return data != null && data.isUnlocked();
    }

    public static boolean isEntityFamiliar(EntityType<?> entityType) {
        // Resolves each registered entry's entity type and stops at the first match.
        return globalFamiliarRegistry.values().stream()
                .anyMatch(familiarData -> familiarData.entityType.get().equals(entityType));
    }

    public static boolean isFamiliarRegistered(ResourceLocation name) {
        return globalFamiliarRegistry.containsKey(name);
    }

    public static void unregisterFamiliar(ResourceLocation familiarId) {
        // Remove from global familiar registry
        globalFamiliarRegistry.remove(familiarId);

        // Remove from global disabled familiars set if present
        globalDisabledFamiliars.remove(familiarId);

        // Remove from all player-specific registries
        for (Map<ResourceLocation, FamiliarData> registry : playerFamiliarData.values()) {
            // The template map is among these values, so the id is removed from the server
            // defaults too. Ability slots for the id in AbilitySlotUnlockManager are not removed
            // here.
            registry.remove(familiarId);
        }

        // Remove from all player skin indices
        for (Map<ResourceLocation, Integer> skinMap : playerSkinIndices.values()) {
            skinMap.remove(familiarId);
        }
    }
}
