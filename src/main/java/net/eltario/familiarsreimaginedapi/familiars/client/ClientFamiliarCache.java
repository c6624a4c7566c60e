/*
 * Keeps familiar display records from the server in two maps: a static one shared by every
 * instance and one owned by each instance. updateFromPacket replaces both maps from a list. Each
 * per-field update method builds a new immutable record that copies every other field from the old
 * one, then stores it. Readers prefer the shared map: getFamiliar checks it first, and the listing
 * methods use it once it is loaded and non-empty, otherwise falling back to the instance map. The
 * two static updaters and clearAll touch only the shared map, so afterwards the instance map can
 * hold older records.
 */
package net.eltario.familiarsreimaginedapi.familiars.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.RegistryObject;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarRarity;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;

/**
 * Client-side cache for familiar display data received from the server
 */
@OnlyIn(Dist.CLIENT)
public class ClientFamiliarCache {
    
    /**
     * Cached familiar display data
     */
    public static class FamiliarDisplayData {
        /**
         * The key under which updateFromPacket stores the record in both maps; rebuilt records
         * keep the old record's id rather than the lookup argument.
         */
        public final ResourceLocation familiarId;
        public final RegistryObject<EntityType<?>> entityType;
        public final String displayName;
        public final FamiliarRarity rarity;
        public final float scale;
        public final int yOffset;
        public final boolean isUnlocked;
        public final boolean isUnlockedByDefault;
        public final boolean isDisabled;
        public final String packName;
        /**
         * Never null, because the constructor turns null into a new empty list. Records rebuilt by
         * the update methods pass this same list reference along, so old and new records share one
         * list.
         */
        public final List<ResourceLocation> menuSkins;
        public final String description;

        public final int currentSkinIndex;
        
        //XP Requirements
        public final int unlockXpRequirement;
        /**
         * The four quest requirement strings are never null either: the constructor stores "" in
         * place of null, so an update passing null for slot1Quest leaves slot1QuestRequirement
         * equal to "".
         */
        public final String unlockQuestRequirement;
        public final int slot1XpRequirement;
        public final String slot1QuestRequirement;
        public final int slot2XpRequirement;
        public final String slot2QuestRequirement;
        public final int slot3XpRequirement;
        public final String slot3QuestRequirement;
        
        public FamiliarDisplayData(ResourceLocation familiarId, RegistryObject<EntityType<?>> entityType,
                                  String displayName, FamiliarRarity rarity, float scale, int yOffset,
                                  boolean isUnlocked, boolean isUnlockedByDefault, boolean isDisabled, String packName,
                                  List<ResourceLocation> menuSkins, String description, int currentSkinIndex,
                                  int unlockXpRequirement, String unlockQuestRequirement,
                                  int slot1XpRequirement, String slot1QuestRequirement,
                                  int slot2XpRequirement, String slot2QuestRequirement,
                                  int slot3XpRequirement, String slot3QuestRequirement) {
            this.familiarId = familiarId;
            this.entityType = entityType;
            this.displayName = displayName;
            this.rarity = rarity;
            this.scale = scale;
            this.yOffset = yOffset;
            this.isUnlocked = isUnlocked;
            this.isUnlockedByDefault = isUnlockedByDefault;
            this.isDisabled = isDisabled;
            this.packName = packName;
            this.menuSkins = menuSkins != null ? menuSkins : new ArrayList<>();
            this.description = description;
            this.currentSkinIndex = currentSkinIndex;
            this.unlockXpRequirement = unlockXpRequirement;
            this.unlockQuestRequirement = unlockQuestRequirement != null ? unlockQuestRequirement : "";
            this.slot1XpRequirement = slot1XpRequirement;
            this.slot1QuestRequirement = slot1QuestRequirement != null ? slot1QuestRequirement : "";
            this.slot2XpRequirement = slot2XpRequirement;
            this.slot2QuestRequirement = slot2QuestRequirement != null ? slot2QuestRequirement : "";
            this.slot3XpRequirement = slot3XpRequirement;
            this.slot3QuestRequirement = slot3QuestRequirement != null ? slot3QuestRequirement : "";
        }
    }
    
    /**
    * Global cache shared by all instances
     */
    private static final Map<ResourceLocation, FamiliarDisplayData> GLOBAL_CACHE = new HashMap<>();
    /**
     * Becomes true only when updateFromPacket finishes both loops, and false only through
     * clearAll. Listing methods check it together with emptiness of the shared map.
     */
    private static boolean globalDataLoaded = false;
    
    /**
     * Instance cache for this client session
     */
    private final Map<ResourceLocation, FamiliarDisplayData> displayCache = new HashMap<>();
    /**
     * Tracked separately from globalDataLoaded. clear resets this flag but not the shared one, and
     * clearAll does the reverse.
     */
    private boolean dataLoaded = false;
    
    /**
     * Updates the cache with data received from the server
     */
    public void updateFromPacket(List<FamiliarDisplayData> familiars) {
        // If familiars is null, the first loop throws after GLOBAL_CACHE has already been cleared,
        // so the shared map is left empty and neither flag is set. A null element stops the loop
        // partway, leaving only the records before it.
        try {
            // Update global cache first
            GLOBAL_CACHE.clear();
            // Duplicate ids are not rejected; the later entry in the list overwrites the earlier
            // one in both maps.
            for (FamiliarDisplayData familiar : familiars) {
                GLOBAL_CACHE.put(familiar.familiarId, familiar);
            }
            globalDataLoaded = true;
            
            // Update instance cache
            displayCache.clear();
            for (FamiliarDisplayData familiar : familiars) {
                displayCache.put(familiar.familiarId, familiar);
            }
            dataLoaded = true;
            
        } catch (Exception e) {
            // The exception is logged and not rethrown, so the caller cannot tell that the update
            // failed except through isDataLoaded.
            FamiliarsModLogger.logErrorOnce("client.cache.update.failed", "Failed to update client familiar cache from server packet", e);
        }
    }
    
    /**
     * Gets cached display data for a familiar
     */
    public FamiliarDisplayData getFamiliar(ResourceLocation familiarId) {
        // First try global cache
        FamiliarDisplayData data = GLOBAL_CACHE.get(familiarId);
        // A shared entry wins even when the instance map holds a different record for the same id.
        // The instance map is consulted only for ids missing from the shared map, for example
        // after clearAll.
        if (data != null) {
            return data;
        }
        // Fallback to instance cache
        return displayCache.get(familiarId);
    }
    
    /**
     * Updates unlock state for a specific familiar
     */
    public void updateFamiliarUnlockState(ResourceLocation familiarId, boolean isUnlocked) {
        // Looks only in the shared map, so an id present only in the instance map, as after
        // clearAll, is not updated anywhere.
        FamiliarDisplayData oldData = GLOBAL_CACHE.get(familiarId);
        if (oldData != null) {
            // Records are final, so changing one field means calling the constructor with every
            // field in exact positional order. Swapping two of the adjacent boolean arguments
            // would still compile but store the wrong flags.
            FamiliarDisplayData newData = new FamiliarDisplayData(
                oldData.familiarId, oldData.entityType, oldData.displayName, oldData.rarity, 
                oldData.scale, oldData.yOffset, isUnlocked, oldData.isUnlockedByDefault, oldData.isDisabled, 
                oldData.packName, oldData.menuSkins, oldData.description, oldData.currentSkinIndex,
                oldData.unlockXpRequirement, oldData.unlockQuestRequirement,
                oldData.slot1XpRequirement, oldData.slot1QuestRequirement,
                oldData.slot2XpRequirement, oldData.slot2QuestRequirement,
                oldData.slot3XpRequirement, oldData.slot3QuestRequirement
            );
            // Writing the new record to both maps keeps them in step for this id.
            GLOBAL_CACHE.put(familiarId, newData);
            // Also update instance cache
            displayCache.put(familiarId, newData);
        }
    }
    
    /**
     * Updates unlockByDefault state for a specific familiar
     */
    public void updateFamiliarUnlockByDefaultState(ResourceLocation familiarId, boolean isUnlockedByDefault) {
        // Same lookup rule as updateFamiliarUnlockState: nothing happens unless the shared map
        // already holds the id.
        FamiliarDisplayData oldData = GLOBAL_CACHE.get(familiarId);
        if (oldData != null) {
            FamiliarDisplayData newData = new FamiliarDisplayData(
                oldData.familiarId, oldData.entityType, oldData.displayName, oldData.rarity, 
                oldData.scale, oldData.yOffset, oldData.isUnlocked, isUnlockedByDefault, oldData.isDisabled, 
                oldData.packName, oldData.menuSkins, oldData.description, oldData.currentSkinIndex,
                oldData.unlockXpRequirement, oldData.unlockQuestRequirement,
                oldData.slot1XpRequirement, oldData.slot1QuestRequirement,
                oldData.slot2XpRequirement, oldData.slot2QuestRequirement,
                oldData.slot3XpRequirement, oldData.slot3QuestRequirement
            );
            GLOBAL_CACHE.put(familiarId, newData);
            // Also update instance cache
            displayCache.put(familiarId, newData);
        }
    }

    /**
     * Updates disabled state for a specific familiar
     */
    public void updateFamiliarDisabledState(ResourceLocation familiarId, boolean isDisabled) {
        // Only isDisabled changes; the other fields, including the shared menuSkins list, are
        // carried over unchanged.
        FamiliarDisplayData oldData = GLOBAL_CACHE.get(familiarId);
        if (oldData != null) {
            FamiliarDisplayData newData = new FamiliarDisplayData(
                oldData.familiarId, oldData.entityType, oldData.displayName, oldData.rarity, 
                oldData.scale, oldData.yOffset, oldData.isUnlocked, oldData.isUnlockedByDefault, isDisabled, 
                oldData.packName, oldData.menuSkins, oldData.description, oldData.currentSkinIndex,
                oldData.unlockXpRequirement, oldData.unlockQuestRequirement,
                oldData.slot1XpRequirement, oldData.slot1QuestRequirement,
                oldData.slot2XpRequirement, oldData.slot2QuestRequirement,
                oldData.slot3XpRequirement, oldData.slot3QuestRequirement
            );
            GLOBAL_CACHE.put(familiarId, newData);
            // Also update instance cache
            displayCache.put(familiarId, newData);
        }
    }
    
    /**
     * Updates XP requirements for a specific familiar
     */
    public void updateFamiliarXpRequirements(ResourceLocation familiarId, 
                                           int unlockXp, String unlockQuest,
                                           int slot1Xp, String slot1Quest,
                                           int slot2Xp, String slot2Quest,
                                           int slot3Xp, String slot3Quest) {
        // Replaces all eight requirement values at once. Null quest strings become "" through the
        // constructor.
        FamiliarDisplayData oldData = GLOBAL_CACHE.get(familiarId);
        if (oldData != null) {
            FamiliarDisplayData newData = new FamiliarDisplayData(
                oldData.familiarId, oldData.entityType, oldData.displayName, oldData.rarity, 
                oldData.scale, oldData.yOffset, oldData.isUnlocked, oldData.isUnlockedByDefault, 
                oldData.isDisabled, oldData.packName, oldData.menuSkins, oldData.description,
                oldData.currentSkinIndex, unlockXp, unlockQuest,
                slot1Xp, slot1Quest, slot2Xp, slot2Quest, slot3Xp, slot3Quest
            );
            GLOBAL_CACHE.put(familiarId, newData);
            // Also update instance cache
            displayCache.put(familiarId, newData);
        }
    }
    
    /**
     * Updates XP requirement for unlock slot in global cache
     */
    public static void updateFamiliarXpInGlobalCache(ResourceLocation familiarId, int xpLevel, String questId) {
        // Static, so it updates only the shared map. The instance map keeps the old unlock values,
        // but getFamiliar still returns the new record because the shared map is checked first.
        FamiliarDisplayData oldData = GLOBAL_CACHE.get(familiarId);
        if (oldData != null) {
            FamiliarDisplayData newData = new FamiliarDisplayData(
                oldData.familiarId, oldData.entityType, oldData.displayName, oldData.rarity, 
                oldData.scale, oldData.yOffset, oldData.isUnlocked, oldData.isUnlockedByDefault, 
                oldData.isDisabled, oldData.packName, oldData.menuSkins, oldData.description,
                oldData.currentSkinIndex, xpLevel, questId,
                oldData.slot1XpRequirement, oldData.slot1QuestRequirement,
                oldData.slot2XpRequirement, oldData.slot2QuestRequirement,
                oldData.slot3XpRequirement, oldData.slot3QuestRequirement
            );
            GLOBAL_CACHE.put(familiarId, newData);
        }
    }
    
    /**
     * Updates XP requirement for ability slot in global cache
     */
    public static void updateAbilitySlotXpInGlobalCache(ResourceLocation familiarId, int slotIndex, int xpLevel, String questId) {
        FamiliarDisplayData oldData = GLOBAL_CACHE.get(familiarId);
        if (oldData != null) {
            int newSlot1Xp = oldData.slot1XpRequirement;
            String newSlot1Quest = oldData.slot1QuestRequirement;
            int newSlot2Xp = oldData.slot2XpRequirement;
            String newSlot2Quest = oldData.slot2QuestRequirement;
            int newSlot3Xp = oldData.slot3XpRequirement;
            String newSlot3Quest = oldData.slot3QuestRequirement;
            
            // Maps slotIndex 0, 1 and 2 to slot1, slot2 and slot3. For example, slotIndex 1 with
            // xpLevel 30 sets slot2XpRequirement to 30. Any other index leaves every slot
            // unchanged, yet a copy is still built and stored.
            if (slotIndex == 0) {
                newSlot1Xp = xpLevel;
                newSlot1Quest = questId;
            } else if (slotIndex == 1) {
                newSlot2Xp = xpLevel;
                newSlot2Quest = questId;
            } else if (slotIndex == 2) {
                newSlot3Xp = xpLevel;
                newSlot3Quest = questId;
            }
            
            FamiliarDisplayData newData = new FamiliarDisplayData(
                oldData.familiarId, oldData.entityType, oldData.displayName, oldData.rarity, 
                oldData.scale, oldData.yOffset, oldData.isUnlocked, oldData.isUnlockedByDefault, 
                oldData.isDisabled, oldData.packName, oldData.menuSkins, oldData.description,
                oldData.currentSkinIndex, oldData.unlockXpRequirement, oldData.unlockQuestRequirement,
                newSlot1Xp, newSlot1Quest, newSlot2Xp, newSlot2Quest, newSlot3Xp, newSlot3Quest
            );
            GLOBAL_CACHE.put(familiarId, newData);
        }
    }
    
    /**
     * Gets all familiar IDs in the cache
     */
    public List<ResourceLocation> getAllFamiliarIds() {
        // globalDataLoaded can be true while the shared map is empty, for instance after a packet
        // with an empty list. In that case the instance map is used instead. The returned list is
        // a fresh copy, so callers may modify it.
        if (globalDataLoaded && !GLOBAL_CACHE.isEmpty()) {
            return new ArrayList<>(GLOBAL_CACHE.keySet());
        }
        return new ArrayList<>(displayCache.keySet());
    }
    
    /**
     * Gets all cached familiar data
     */
    public Collection<FamiliarDisplayData> getAllFamiliars() {
        if (globalDataLoaded && !GLOBAL_CACHE.isEmpty()) {
            // Unlike getAllFamiliarIds, this returns the map's values view rather than a copy.
            // Later puts, updates and clears show through it, and changing the map while iterating
            // the view can make the iterator fail.
            return GLOBAL_CACHE.values();
        }
        return displayCache.values();
    }
    
    /**
     * Checks if data has been loaded from the server
     */
    public boolean isDataLoaded() {
        // Reflects only the instance map. It stays true after clearAll has emptied the shared map,
        // until clear is called on this instance.
        return dataLoaded;
    }
    
    /**
     * Gets the number of cached familiars
     */
    public int size() {
        // Uses the same selection rule as getAllFamiliarIds and getAllFamiliars, so the count
        // matches the ids and records they return.
        if (globalDataLoaded && !GLOBAL_CACHE.isEmpty()) {
            return GLOBAL_CACHE.size();
        }
        return displayCache.size();
    }
    
    /**
     * Clears the instance cache only
     */
    public void clear() {
        // The shared map is untouched, so getFamiliar, contains and the listing methods can still
        // return records after this call.
        displayCache.clear();
        dataLoaded = false;
    }
    
    /**
     * Clears global cache
     */
    public static void clearAll() {
        // Existing instances keep their own maps and dataLoaded flags, which is why readers then
        // fall back to the instance maps.
        GLOBAL_CACHE.clear();
        globalDataLoaded = false;
    }
    
    /**
     * Checks if a familiar is in the cache
     */
    public boolean contains(ResourceLocation familiarId) {
        // True if either map holds the id. It can therefore be true while the per-field update
        // methods, which read only the shared map, do nothing for that id.
        return GLOBAL_CACHE.containsKey(familiarId) || displayCache.containsKey(familiarId);
    }
}
