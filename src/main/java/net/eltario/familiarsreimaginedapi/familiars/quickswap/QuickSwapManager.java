/*
 * Holds each player's quick-swap slots in one shared instance, where a player maps to a list of
 * three entries in slot order and null marks an empty slot. Writes go through
 * setQuickSwapFamiliar, which ignores out-of-range slots and can require the familiar to be
 * unlocked. Slot reads answer null, false or -1 for unknown players, and cycleFamiliar steps
 * through the filled slots starting from the equipped familiar.
 */
package net.eltario.familiarsreimaginedapi.familiars.quickswap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.handler.FamiliarEventHandler;

public class QuickSwapManager {
    private static final QuickSwapManager INSTANCE = new QuickSwapManager();
    private final Map<UUID, List<ResourceLocation>> playerQuickSwapFamiliars = new HashMap<>();
    private static final int MAX_QUICK_SWAP_SLOTS = 3;

    private QuickSwapManager() {
    }

    public static QuickSwapManager getInstance() {
        return INSTANCE;
    }

    public void setQuickSwapFamiliar(UUID playerId, int slot, ResourceLocation familiarId) {
        setQuickSwapFamiliar(playerId, slot, familiarId, true);
    }

    public void setQuickSwapFamiliar(UUID playerId, int slot, ResourceLocation familiarId, boolean checkUnlock) {
        if (slot < 0 || slot >= MAX_QUICK_SWAP_SLOTS) {
            return;
        }

        // The slot list is created before the unlock check, so even a rejected call leaves the
        // player with three empty slots.
        List<ResourceLocation> quickSwapFamiliars = playerQuickSwapFamiliars.computeIfAbsent(playerId,
                k -> new ArrayList<>(Collections.nCopies(MAX_QUICK_SWAP_SLOTS, null)));

        // A null id skips the check, so clearing a slot always passes; nothing stops one familiar
        // from filling two slots.
        if (checkUnlock && familiarId != null && !FamiliarRegistryAPI.isFamiliarUnlocked(playerId, familiarId)) {
            return;
        }

        quickSwapFamiliars.set(slot, familiarId);
    }

    public ResourceLocation getQuickSwapFamiliar(UUID playerId, int slot) {
        if (slot < 0 || slot >= MAX_QUICK_SWAP_SLOTS) {
            return null;
        }

        List<ResourceLocation> quickSwapFamiliars = playerQuickSwapFamiliars.get(playerId);
        if (quickSwapFamiliars == null) {
            return null;
        }

        return quickSwapFamiliars.get(slot);
    }

    public List<ResourceLocation> getAllQuickSwapFamiliars(UUID playerId) {
        // Returns a new list each time, so callers may change it freely; an unknown player gets
        // three nulls.
        return new ArrayList<>(playerQuickSwapFamiliars.getOrDefault(playerId,
                new ArrayList<>(Collections.nCopies(MAX_QUICK_SWAP_SLOTS, null))));
    }

    public void clearQuickSwapSlot(UUID playerId, int slot) {
        // Clearing also creates an empty slot list for a player who had none.
        setQuickSwapFamiliar(playerId, slot, null);
    }

    public void clearAllQuickSwapSlots(UUID playerId) {
        // Unlike clearing single slots, this drops the player's entry, so later reads treat them
        // as unknown.
        playerQuickSwapFamiliars.remove(playerId);
    }

    public void clearAllData() {
        playerQuickSwapFamiliars.clear();
    }

    public boolean isQuickSwapSlotEmpty(UUID playerId, int slot) {
        return getQuickSwapFamiliar(playerId, slot) == null;
    }

    public boolean isFamiliarInQuickSwap(UUID playerId, ResourceLocation familiarId) {
        List<ResourceLocation> quickSwapFamiliars = playerQuickSwapFamiliars.get(playerId);
        // A null id returns true whenever the player has any empty slot.
        return quickSwapFamiliars != null && quickSwapFamiliars.contains(familiarId);
    }

    public int getQuickSwapSlotForFamiliar(UUID playerId, ResourceLocation familiarId) {
        List<ResourceLocation> quickSwapFamiliars = playerQuickSwapFamiliars.get(playerId);
        if (quickSwapFamiliars == null) {
            return -1;
        }

        // indexOf gives the first slot holding the id, or -1 when none does.
        return quickSwapFamiliars.indexOf(familiarId);
    }

    public ResourceLocation getCurrentActiveFamiliar(Player player) {
        return FamiliarEventHandler.getActiveFamiliarId(player);
    }

    public ResourceLocation cycleFamiliar(UUID playerId, boolean next) {
        List<ResourceLocation> quickSwapFamiliars = getAllQuickSwapFamiliars(playerId);
        quickSwapFamiliars.removeIf(Objects::isNull);

        if (quickSwapFamiliars.isEmpty()) {
            return null;
        }

        ResourceLocation currentFamiliar = FamiliarEventHandler.getEquippedFamiliar(playerId);
        // Example: slots [A, null, B] with B equipped filter to [A, B]; going forward, index 1
        // becomes (1+1)%2 = 0, so A is returned.
        int currentIndex = currentFamiliar != null ? quickSwapFamiliars.indexOf(currentFamiliar) : -1;

        int newIndex;
        if (currentIndex == -1) {
            newIndex = next ? 0 : quickSwapFamiliars.size() - 1;
        } else {
            newIndex = next
                    ? (currentIndex + 1) % quickSwapFamiliars.size()
                    : (currentIndex - 1 + quickSwapFamiliars.size()) % quickSwapFamiliars.size();
        }

        return quickSwapFamiliars.get(newIndex);
    }
}
