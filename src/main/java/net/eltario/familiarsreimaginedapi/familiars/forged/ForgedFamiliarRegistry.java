package net.eltario.familiarsreimaginedapi.familiars.forged;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.util.thread.EffectiveSide;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarRarity;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.ForgedSoundLibrary;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.network.server.forged.SyncForgedMetadataUpdatePacket;

/**
 * Registry for managing forged familiar metadata.
 * This class maintains separate maps for valid and invalid familiars,
 * ensuring that invalid familiars are not loaded into the active registry.
 */
public class ForgedFamiliarRegistry {
    
    // Active registry - only valid familiars
    private static final Map<ResourceLocation, ForgedFamiliarMetadata> forgedFamiliars = new ConcurrentHashMap<>();
    
    // Invalid registry - familiars that failed validation
    private static final Map<ResourceLocation, ForgedFamiliarMetadata> invalidFamiliars = new ConcurrentHashMap<>();
    
    // Track who created each forged familiar
    private static final Map<ResourceLocation, UUID> creatorMap = new ConcurrentHashMap<>();
    
    /**
     * Register a forged familiar metadata.
     * Only valid metadata will be registered.
     * 
     * @param metadata The metadata to register
     * @param creatorId The UUID of the player who created this familiar
     */
    public static void registerForgedFamiliar(ForgedFamiliarMetadata metadata, UUID creatorId) {
        // An invalid familiar is dropped here without being stored in the invalid map, so only
        // loadFromNBT ever fills that map.
        if (!metadata.isValid()) {
            FamiliarsModLogger.logWarning("[ForgedRegistry] Cannot register invalid familiar: " + metadata.getFamiliarId());
            return;
        }
        
        // A second registration under the same ID replaces the earlier metadata; the creator entry
        // is only replaced when a new creator is given.
        forgedFamiliars.put(metadata.getFamiliarId(), metadata);
        
        // A null creator leaves any earlier creator mapping for this ID in place.
        if (creatorId != null) {
            creatorMap.put(metadata.getFamiliarId(), creatorId);
        }
    }
    
    /**
     * Check if a familiar ID is a forged familiar.
     * 
     * @param familiarId The familiar ID to check
     * @return True if this is a forged familiar
     */
    public static boolean isForgedFamiliar(ResourceLocation familiarId) {
        return forgedFamiliars.containsKey(familiarId);
    }
    
    /**
     * Get metadata for a forged familiar.
     * 
     * @param familiarId The familiar ID
     * @return The metadata, or null if not found or invalid
     */
    public static ForgedFamiliarMetadata getMetadata(ResourceLocation familiarId) {
        return forgedFamiliars.get(familiarId);
    }
    
    /**
     * Get all valid forged familiars.
     * 
     * @return Map of valid forged familiars
     */
    public static Map<ResourceLocation, ForgedFamiliarMetadata> getValidFamiliars() {
        // Callers get a snapshot copy, so changes to the returned map never reach the registry and
        // later registry changes never show in it.
        return new ConcurrentHashMap<>(forgedFamiliars);
    }
    
    /**
     * Get all invalid forged familiars.
     * 
     * @return Map of invalid forged familiars
     */
    public static Map<ResourceLocation, ForgedFamiliarMetadata> getInvalidFamiliars() {
        return new ConcurrentHashMap<>(invalidFamiliars);
    }
    
    /**
     * Get all forged familiar IDs (valid only).
     * 
     * @return Set of all valid forged familiar IDs
     */
    public static Set<ResourceLocation> getAllForgedFamiliarIds() {
        // A copied set, so callers can iterate it while entries are added or removed elsewhere.
        return new HashSet<>(forgedFamiliars.keySet());
    }
    
    /**
     * Get the creator of a forged familiar.
     * 
     * @param familiarId The familiar ID
     * @return The creator's UUID, or null if not found
     */
    public static UUID getCreator(ResourceLocation familiarId) {
        return creatorMap.get(familiarId);
    }
    
    /**
     * Remove a forged familiar from the registry.
     * This removes it from both active and invalid registries.
     *
     * @param familiarId The familiar ID to remove
     */
    public static void removeForgedFamiliar(ResourceLocation familiarId) {
        // All three maps are cleared for the ID, so no creator mapping remains for a familiar that
        // is gone. Removing an unknown ID is a no-op apart from the log line.
        forgedFamiliars.remove(familiarId);
        invalidFamiliars.remove(familiarId);
        creatorMap.remove(familiarId);
        FamiliarsModLogger.logInfo("[ForgedRegistry] Removed forged familiar: " + familiarId);
    }
    
    /**
     * Clean up all invalid familiars from memory.
     * 
     * @return The number of invalid familiars cleaned up
     */
    public static int cleanupInvalidFamiliars() {
        // The size is read before clearing; a familiar added to the invalid map in between would
        // be cleared but not counted.
        int count = invalidFamiliars.size();
        // Only the in-memory invalid map is cleared; creator mappings for those IDs stay until
        // removed or reloaded.
        invalidFamiliars.clear();
        return count;
    }
    
    /**
     * Save registry state to NBT.
     * Saves valid and invalid familiars as well as the creator mappings.
     * 
     * @param tag The compound tag to save to
     */
    public static void saveToNBT(CompoundTag tag) {
        ListTag validList = new ListTag();
        for (ForgedFamiliarMetadata metadata : forgedFamiliars.values()) {
            validList.add(metadata.toNBT());
        }
        // The list is written even when empty, so a save always holds all three keys.
        tag.m_128365_("validForgedFamiliars", validList);
        
        // Save invalid familiars
        ListTag invalidList = new ListTag();
        for (ForgedFamiliarMetadata metadata : invalidFamiliars.values()) {
            invalidList.add(metadata.toNBT());
        }
        tag.m_128365_("invalidForgedFamiliars", invalidList);
        
        // Save creator mappings
        CompoundTag creatorTag = new CompoundTag();
        for (Map.Entry<ResourceLocation, UUID> entry : creatorMap.entrySet()) {
            // Keys are the familiar ID strings, which loadFromNBT turns back into
            // ResourceLocations.
            creatorTag.m_128362_(entry.getKey().toString(), entry.getValue());
        }
        tag.m_128365_("forgedFamiliarCreators", creatorTag);
    }
    
    /**
     * Load registry state from NBT.
     * Validates all familiars and sorts them into appropriate registries.
     * 
     * @param tag The compound tag to load from
     */
    public static void loadFromNBT(CompoundTag tag) {
        // Clear existing registries
        forgedFamiliars.clear();
        // Loading replaces the whole state rather than merging into it.
        invalidFamiliars.clear();
        creatorMap.clear();
        
        int validCount = 0;
        int invalidCount = 0;
        
        // Load and validate familiars
        if (tag.m_128441_("validForgedFamiliars")) {
            // Type 10 is the NBT compound tag type, so only compound entries are read from the
            // list.
            ListTag validList = tag.m_128437_("validForgedFamiliars", 10);
            for (int i = 0; i < validList.size(); i++) {
                try {
                    ForgedFamiliarMetadata metadata = ForgedFamiliarMetadata.fromNBT(validList.m_128728_(i));
                    // Validation runs again on load, so a familiar saved as valid can end up in
                    // the invalid map if it no longer passes.
                    if (metadata.isValid()) {
                        forgedFamiliars.put(metadata.getFamiliarId(), metadata);
                        validCount++;
                    } else {
                        // Saved as valid but no longer passes validation
                        invalidFamiliars.put(metadata.getFamiliarId(), metadata);
                        invalidCount++;
                        FamiliarsModLogger.logWarning("[ForgedRegistry] Loaded invalid familiar: " + 
                                                       metadata.getFamiliarId() + " - " + metadata.getInvalidationReason());
                    }
                } catch (Exception e) {
                    // One bad entry is logged and skipped, so the rest of the list still loads.
                    FamiliarsModLogger.logError("[ForgedRegistry] Failed to load forged familiar", e);
                }
            }
        }
        
        // Load previously invalid familiars
        if (tag.m_128441_("invalidForgedFamiliars")) {
            ListTag invalidList = tag.m_128437_("invalidForgedFamiliars", 10);
            for (int i = 0; i < invalidList.size(); i++) {
                try {
                    ForgedFamiliarMetadata metadata = ForgedFamiliarMetadata.fromNBT(invalidList.m_128728_(i));
                    // Entries from the invalid list are not validated again; they stay invalid
                    // even if they would now pass.
                    invalidFamiliars.put(metadata.getFamiliarId(), metadata);
                } catch (Exception e) {
                    FamiliarsModLogger.logError("[ForgedRegistry] Failed to load invalid familiar", e);
                }
            }
        }
        
        // Load creator mappings
        if (tag.m_128441_("forgedFamiliarCreators")) {
            CompoundTag creatorTag = tag.m_128469_("forgedFamiliarCreators");
            // Creator mappings are loaded for every key, including familiars that failed to load.
            for (String key : creatorTag.m_128431_()) {
                try {
                    ResourceLocation familiarId = new ResourceLocation(key);
                    UUID creatorId = creatorTag.m_128342_(key);
                    creatorMap.put(familiarId, creatorId);
                } catch (Exception e) {
                    FamiliarsModLogger.logError("[ForgedRegistry] Failed to load creator for: " + key, e);
                }
            }
        }
    }
    
    /**
     * Update an existing forged familiar's metadata.
     * This will also update the actual registered familiar to reflect changes.
     * 
     * @param familiarId The familiar ID to update
     * @param displayName New display name
     * @param rarity New rarity
     * @param scale New scale
     * @param menuScale New menu scale
     * @param yOffset New Y offset
     * @param description New description
     * @return True if update was successful
     */
    public static boolean updateForgedFamiliar(ResourceLocation familiarId, 
                                              String displayName,
                                              FamiliarRarity rarity,
                                              float scale, float menuScale, int yOffset,
                                              String description) {
        // Only valid familiars can be updated; an ID held only in the invalid map returns false.
        ForgedFamiliarMetadata oldMetadata = forgedFamiliars.get(familiarId);
        if (oldMetadata == null) {
            FamiliarsModLogger.logWarning("[ForgedRegistry] Cannot update non-existent familiar: " + familiarId);
            return false;
        }
        
        // Create new metadata with updated values
        ForgedFamiliarMetadata newMetadata = new ForgedFamiliarMetadata(
            familiarId,
            oldMetadata.getEntityTypeId(), // Keep same entity type
            displayName,
            rarity,
            oldMetadata.getSizeCategory(), // Keep same size
            scale,
            menuScale,
            oldMetadata.getButtonScale(), // Keep button scale
            oldMetadata.getButtonYOffset(), // Keep button Y offset
            yOffset, // Use new Y offset
            description,
            oldMetadata.getCapturedTexture(), // Keep texture
            oldMetadata.getAdditionalSkins(), // Keep skins
            oldMetadata.isGeckoLib(), // Keep GeckoLib flag
            oldMetadata.getCapturedEntityNBT(), // Keep NBT
            oldMetadata.isUsingPositionSync(), // Keep movement settings
            oldMetadata.getMovementType(),
            oldMetadata.shouldShowNameTag(),
            oldMetadata.getAmbientSoundId(), // Keep sounds
            // Keep all stat settings
            oldMetadata.getHealth(),
            oldMetadata.getSpeed(),
            oldMetadata.getDamage(),
            oldMetadata.getAttackSpeed(),
            oldMetadata.getArmor(),
            oldMetadata.getKnockback(),
            oldMetadata.getFallDamage(),
            oldMetadata.getInvulnerable(),
            oldMetadata.getFireImmunity(),
            oldMetadata.getNoGravity(),
            // Keep combat settings
            oldMetadata.getCombat(),
            oldMetadata.getAggressionLevel(),
            oldMetadata.getSelectedAttackGoal(),
            // Keep equipment settings
            oldMetadata.shouldUseDefaultEquipment(),
            oldMetadata.getCustomEquipment(),
            // Keep mount and inventory settings
            oldMetadata.isPickable(),
            oldMetadata.getPickableOffsetX(),
            oldMetadata.getPickableOffsetY(),
            oldMetadata.getPickableOffsetZ(),
            oldMetadata.isRideable(),
            oldMetadata.getRideableOffsetX(),
            oldMetadata.getRideableOffsetY(),
            oldMetadata.getRideableOffsetZ(),
            oldMetadata.hasInventory(),
            oldMetadata.getInventorySize()
        );
        
        // The new metadata is stored without an isValid check, unlike registerForgedFamiliar.
        forgedFamiliars.put(familiarId, newMetadata);
        
        // Update the actual registered familiar in FamiliarRegistryAPI
        FamiliarRegistryAPI.registerForgedFamiliar(newMetadata);
        
        // If we're on server side, sync the updated metadata to all clients
        if (EffectiveSide.get() == LogicalSide.SERVER) {
            // Clients get the new metadata only when this runs on the logical server; a
            // client-side call changes local state only.
            ModNetworking.sendToAllClients(
                new SyncForgedMetadataUpdatePacket(newMetadata)
            );
        }
        
        return true;
    }
    
    /**
     * Clear all forged familiars from the registry.
     */
    public static void clearAll() {
        // Remove all forged familiars from FamiliarRegistryAPI
        for (ResourceLocation id : forgedFamiliars.keySet()) {
            // Each unregister is wrapped on its own, so one failure does not stop the rest of the
            // IDs from being unregistered.
            try {
                FamiliarRegistryAPI.unregisterFamiliar(id);
            } catch (Exception e) {
                FamiliarsModLogger.logError("[ForgedRegistry] Failed to unregister forged familiar: " + id, e);
            }
        }
        
        // Also unregister invalid familiars
        for (ResourceLocation id : invalidFamiliars.keySet()) {
            try {
                FamiliarRegistryAPI.unregisterFamiliar(id);
            } catch (Exception e) {
                FamiliarsModLogger.logError("[ForgedRegistry] Failed to unregister invalid forged familiar: " + id, e);
            }
        }
        
        // The maps are cleared only after every ID has been passed to unregisterFamiliar.
        forgedFamiliars.clear();
        invalidFamiliars.clear();
        creatorMap.clear();
    }
    
    /**
     * Helper method to suggest an ambient sound for an entity type.
     * Uses ForgedSoundLibrary internally but returns just the ambient sound.
     * 
     * @param entityType The entity type to suggest sounds for
     * @return Suggested ambient sound ID, or null if none
     */
    public static ResourceLocation suggestAmbientSound(EntityType<?> entityType) {
        // The suggestion is used without a null check; a null ambient entry gives a null result.
        ForgedSoundLibrary.SoundSuggestion suggestion = ForgedSoundLibrary.suggestSoundsFor(entityType);
        // Return just the ambient sound from the suggestion
        return suggestion.ambient != null ? suggestion.ambient.id : null;
    }
}
