/*
 * Picks on the client the quick-swap familiar after or before the active familiar of the player
 * found in the client world, wrapping around the filled slots.
 */
package net.eltario.familiarsreimaginedapi.familiars.quickswap;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.eltario.familiarsreimaginedapi.familiars.handler.FamiliarEventHandler;

public class QuickSwapClientHandler {

    public static ResourceLocation cycleFamiliarClientSide(UUID playerId, boolean next) {
        List<ResourceLocation> quickSwapFamiliars = QuickSwapManager.getInstance().getAllQuickSwapFamiliars(playerId);
        // The list is a copy, so dropping empty slots here leaves the stored slots intact.
        quickSwapFamiliars.removeIf(Objects::isNull);

        if (quickSwapFamiliars.isEmpty()) {
            return null;
        }

        Minecraft mc = Minecraft.m_91087_();
        Player clientPlayer = mc.f_91073_ != null ? mc.f_91073_.m_46003_(playerId) : null;
        ResourceLocation currentFamiliar = clientPlayer != null ? FamiliarEventHandler.getActiveFamiliarId(clientPlayer) : null;
        int currentIndex = -1;

        if (currentFamiliar != null) {
            currentIndex = quickSwapFamiliars.indexOf(currentFamiliar);
        }

        int newIndex;
        // With no active familiar, or one not in the slots, going forward starts at the first
        // entry and going back starts at the last.
        if (currentIndex == -1) {
            newIndex = next ? 0 : quickSwapFamiliars.size() - 1;
        } else {
            // Adding the size keeps a backward step non-negative: with 3 entries, index 0 gives
            // (0-1+3)%3 = 2.
            newIndex = next
                    ? (currentIndex + 1) % quickSwapFamiliars.size()
                    : (currentIndex - 1 + quickSwapFamiliars.size()) % quickSwapFamiliars.size();
        }

        return quickSwapFamiliars.get(newIndex);
    }
}
