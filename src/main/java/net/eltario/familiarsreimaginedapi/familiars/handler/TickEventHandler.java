package net.eltario.familiarsreimaginedapi.familiars.handler;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityActionManager;

@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi")
public class TickEventHandler {

    /**
     * Tracks per player whether abilities were already removed, so that removal runs once per
     * unequip instead of on every tick; entries are never removed here.
     */
    private static final ConcurrentHashMap<UUID, Boolean> playerAbilitiesCleared = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase is handled, so each tick runs this body once instead of twice.
        if (event.phase != TickEvent.Phase.END) return;

        Player player = event.player;
        UUID playerId = player.m_142081_();

        // Process entity tick ability indexes
        if (AbilityActionManager.getInstance().needsTickProcessing(playerId)) {
            AbilityActionManager.getInstance().triggerTickAbility(player);
        }

        // Check if player has an active familiar
        if (FamiliarEventHandler.hasActiveFamiliar(player)) {
            // Player has a familiar equipped, reset the cleared flag
            ResourceLocation currentFamiliarId = FamiliarEventHandler.getActiveFamiliarId(player);
            // Only a non-null id resets the flag; with a null id the flag keeps its current value.
            if (currentFamiliarId != null) {
                // Reset the abilities cleared flag since they have a familiar
                playerAbilitiesCleared.put(playerId, false);
            }
        } else {
            // Player has no familiar, clear abilities if not already cleared
            if (!playerAbilitiesCleared.getOrDefault(playerId, false)) {
                // When no entry exists, getOrDefault returns false, so the first tick of a player
                // without a familiar also removes abilities.
                AbilityActionManager.getInstance().removeAbilities(player);
                // Mark abilities as cleared for this player
                playerAbilitiesCleared.put(playerId, true);
            }
        }
    }
}
