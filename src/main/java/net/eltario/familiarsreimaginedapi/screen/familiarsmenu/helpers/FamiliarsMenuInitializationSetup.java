package net.eltario.familiarsreimaginedapi.screen.familiarsmenu.helpers;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.client.ClientFamiliarCache;
import net.eltario.familiarsreimaginedapi.familiars.handler.FamiliarEventHandler;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarRarity;

/**
 * Handles all initialization logic for the Familiars Menu screen.
 * This includes populating the familiar list, sorting by rarity, and initializing selected familiar.
 */
public class FamiliarsMenuInitializationSetup {

    /**
     * Shared by every screen instance until clearCachedFamiliarList runs, so the player and
     * familiar set seen at the first call stick.
     */
    private static List<ResourceLocation> cachedFamiliarList = null;

    /**
     * Populates the list of non-disabled familiar types for the player.
     * Uses caching to maintain consistent order across screen reopens.
     * @return List of familiar type ResourceLocations.
     */
    public static List<ResourceLocation> populateFamiliarList() {
        // Return cached list if already populated
        if (cachedFamiliarList != null) {
            return cachedFamiliarList;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // With no player, an empty list is cached and returned on every later call until the cache
        // is cleared.
        if (minecraft.f_91074_ == null) {
            cachedFamiliarList = List.of();
            return cachedFamiliarList;
        }
        UUID playerUUID = minecraft.f_91074_.m_142081_();

        // Get all familiar IDs for the player, skipping disabled ones
        List<ResourceLocation> familiars = FamiliarRegistryAPI.getAllFamiliarNames(playerUUID).stream()
                .filter(familiarId -> !FamiliarRegistryAPI.isFamiliarDisabled(familiarId))
                .toList();

        // Pass through the deprecated overload (keeps the order) and cache result
        cachedFamiliarList = sortByRarity(familiars, playerUUID);
        return cachedFamiliarList;
    }

    /**
     * Sorts familiars by their rarity level from lowest to highest using the client-side cache.
     * Familiars missing from the cache go last; ties are broken by ID.
     */
    public static List<ResourceLocation> sortByRarity(List<ResourceLocation> familiars, ClientFamiliarCache cache) {
        return familiars.stream()
            .sorted((familiarA, familiarB) -> {
                ClientFamiliarCache.FamiliarDisplayData dataA = cache.getFamiliar(familiarA);
                ClientFamiliarCache.FamiliarDisplayData dataB = cache.getFamiliar(familiarB);
                // Entries with no cache data go last and stay equal to each other. A null rarity
                // counts as COMMON, so the order follows enum ordinal, then ID string.
                if (dataA == null && dataB == null) return 0;
                if (dataA == null) return 1; // nulls last
                if (dataB == null) return -1;
                FamiliarRarity rarityA = dataA.rarity != null ? dataA.rarity : FamiliarRarity.COMMON;
                FamiliarRarity rarityB = dataB.rarity != null ? dataB.rarity : FamiliarRarity.COMMON;
                int rarityCompare = Integer.compare(rarityA.ordinal(), rarityB.ordinal());
                if (rarityCompare != 0) return rarityCompare;
                return familiarA.toString().compareTo(familiarB.toString());
            })
            .toList();
    }

    /** Deprecated: no-op, use sortByRarity(List, ClientFamiliarCache) */
    @Deprecated
    public static List<ResourceLocation> sortByRarity(List<ResourceLocation> familiars, UUID playerUUID) {
        return familiars;
    }

    /**
     * Initializes the selected familiar based on the currently equipped familiar.
     * Only selects equipped familiars that are in the current familiars list.
     * @param playerUUID The player's UUID
     * @param familiarList The current list of familiars
     * @return The selected familiar ResourceLocation, or null if none
     */
    public static ResourceLocation initializeSelectedFamiliar(UUID playerUUID, List<ResourceLocation> familiarList) {
        // Only select the equipped familiar if it exists in the current list
        ResourceLocation equippedFamiliar = FamiliarEventHandler.getEquippedFamiliar(playerUUID);
        // An equipped familiar that is filtered out of the list falls back to the first entry, or
        // to null when the list is empty.
        if (equippedFamiliar != null && familiarList.contains(equippedFamiliar)) {
            return equippedFamiliar;
        }

        // If no equipped familiar or it's not in the list, select the first familiar
        if (!familiarList.isEmpty()) {
            return familiarList.get(0);
        }

        // No familiars available
        return null;
    }

    /**
     * Clears the cached familiar list. Call this when familiars are updated.
     */
    public static void clearCachedFamiliarList() {
        cachedFamiliarList = null;
    }
}
