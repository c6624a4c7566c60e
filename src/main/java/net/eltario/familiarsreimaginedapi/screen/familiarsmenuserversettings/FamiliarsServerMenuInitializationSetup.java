package net.eltario.familiarsreimaginedapi.screen.familiarsmenuserversettings;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.client.ClientFamiliarCache;
import net.eltario.familiarsreimaginedapi.familiars.handler.FamiliarEventHandler;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarRarity;

public class FamiliarsServerMenuInitializationSetup {

    private static List<ResourceLocation> cachedFamiliarList = null;

    /**
     * Populates the list of selectable familiars.
     * @return An empty list; the familiars are not looked up here.
     */
    public static List<ResourceLocation> populateFamiliarList() {
        return List.of();
    }
    
    /**
     * Builds the familiar list of the local player from the registry, sorted by rarity and cached.
     */
    @Deprecated
    public static List<ResourceLocation> populateFamiliarListOld() {
        // Once set, the cached list is returned for every later call until clearCachedFamiliarList
        // runs, so the cache is not tied to one player.
        if (cachedFamiliarList != null) {
            return cachedFamiliarList;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            // With no local player the empty list is cached too, so later calls stay empty even
            // after a player exists, until the cache is cleared.
            cachedFamiliarList = List.of();
            return cachedFamiliarList;
        }

        UUID playerUUID = minecraft.f_91074_.m_142081_();
        List<ResourceLocation> familiars = FamiliarRegistryAPI.getAllFamiliarNames(playerUUID);
        cachedFamiliarList = sortByRarity(familiars, playerUUID);
        return cachedFamiliarList;
    }

    /**
     * Sorts a list of familiar IDs by their rarity.
     * @param familiars List of familiar IDs.
     * @param cache The client familiar cache.
     * @return Sorted list of familiar IDs based on rarity.
     */
    public static List<ResourceLocation> sortByRarity(List<ResourceLocation> familiars, ClientFamiliarCache cache) {
        return familiars.stream()
                .sorted(Comparator.comparing(familiarId -> {
                    ClientFamiliarCache.FamiliarDisplayData displayData = cache.getFamiliar(familiarId);
                    // A familiar missing from the cache, or one with no rarity, sorts as COMMON
                    // instead of failing.
                    if (displayData == null) {
                        return FamiliarRarity.COMMON.ordinal();
                    }
                    // Read the rarity field directly
                    FamiliarRarity rarity = displayData.rarity;
                    return rarity != null ? rarity.ordinal() : FamiliarRarity.COMMON.ordinal();
                }))
                .toList();
    }
    
    /**
     * @deprecated Use the overload that accepts ClientFamiliarCache instead
     */
    @Deprecated
    public static List<ResourceLocation> sortByRarity(List<ResourceLocation> familiars, UUID playerUUID) {
        return familiars.stream()
                .sorted(Comparator.comparing(familiarId -> {
                    FamiliarRegistryAPI.FamiliarData data = FamiliarRegistryAPI.getFamiliarData(playerUUID, familiarId);
                    if (data == null) {
                        return FamiliarRarity.COMMON.ordinal();
                    }
                    FamiliarRarity rarity = data.getRarity();
                    return rarity != null ? rarity.ordinal() : FamiliarRarity.COMMON.ordinal();
                }))
                .toList();
    }


    /**
     * Prefers the equipped familiar only if it is in the given list. Otherwise it falls back to
     * the first entry, and returns null when the list is empty.
     */
    public static ResourceLocation initializeSelectedFamiliar(UUID playerUUID, List<ResourceLocation> familiarList) {
        ResourceLocation equippedFamiliar = FamiliarEventHandler.getEquippedFamiliar(playerUUID);
        if (equippedFamiliar != null && familiarList.contains(equippedFamiliar)) {
            return equippedFamiliar;
        } else if (!familiarList.isEmpty()) {
            return familiarList.get(0);
        }
        return null;
    }

    /**
     * Clears the cached familiar list. Used to force a refresh when needed.
     */
    public static void clearCachedFamiliarList() {
        // The next call to populateFamiliarListOld rebuilds the list from the registry.
        cachedFamiliarList = null;
    }
}
