/*
 * Removes one player's familiar data from the server-side managers and, on a client physical side,
 * resets the client's own state. cleanupPlayer reads the player's UUID, calls cleanupServerData,
 * then queues the client reset. cleanupServerData clears familiars, abilities, forged summons,
 * unlocks, quests, cooldowns, registry and slot data under one lock, and it can also be called on
 * its own.
 */
package net.eltario.familiarsreimaginedapi.familiars.util.helper;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityActionManager;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.constructors.QuestConstructors;
import net.eltario.familiarsreimaginedapi.familiars.data.FamiliarSaveLoadHandler;
import net.eltario.familiarsreimaginedapi.familiars.forged.DynamicForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.handler.FamiliarEventHandler;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestActionManager;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestProgressTracker;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestWorldDataManager;
import net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager;

public class FamiliarCleanupHandler {
    
    public static void cleanupPlayer(ServerPlayer player) {
        // The UUID read here keys the removals below and the client-side identity check.
        UUID playerId = player.m_142081_();
        
        // Server data is cleared first, on the calling thread; client cleanup is only queued
        // afterwards.
        cleanupServerData(playerId, player);
        
        // Runs only on the client physical side, on the client thread, and wipes all client state
        // only when the leaving player is the local one. The nested supplier delays touching the
        // client class until that side is confirmed.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientCleanupHandlerReference.cleanup(playerId));
    }
    
    // Inner class to reference ClientCleanupHandler lazily
    private static class ClientCleanupHandlerReference {
        static void cleanup(UUID playerId) {
            Minecraft mc = Minecraft.m_91087_();
            // Queues the work on the client thread, so the check and the reset happen there even
            // when this is called from another thread.
            mc.execute(() -> {
                // With no local player the reset still runs; otherwise it runs only when the local
                // player's id equals the departing one, so another player leaving does not wipe
                // this client's state.
                if (mc.f_91074_ == null || mc.f_91074_.m_142081_().equals(playerId)) {
                    ClientCleanupHandler.cleanup();
                }
            });
        }
    }
    
    public static void cleanupServerData(UUID playerId, ServerPlayer player) {
        // Every removal runs while holding the save-lock object, so other code synchronized on
        // that object cannot run in between and see a half-cleared player.
        synchronized (FamiliarSaveLoadHandler.getSaveLock()) {
            FamiliarEventHandler.removeFamiliarsByOwner(playerId);
            // These three ability calls take the player object, while the rest of the block works
            // by UUID alone.
            AbilityActionManager.getInstance().removeAbilities(player);
            AbilityActionManager.getInstance().removeAllStandaloneAbilities(player);
            AbilityActionManager.getInstance().clearPlayerAbilityData(player);
            
            DynamicForgedFamiliarRegistry.removeAllSummonsForOwner(playerId);
            
            FamiliarUnlockManager.getInstance().clearPlayerData(playerId);
            
            QuestProgressTracker.clearAllProgressForPlayer(playerId);
            QuestActionManager.getInstance().clearPlayerData(playerId);
            QuestConstructors.previousItemCounts.remove(playerId);
            
            AbilityActionManager.getInstance().clearCooldowns(playerId);
            
            FamiliarRegistryAPI.clearPlayerData(playerId);
            
            AbilitySlotUnlockManager.getInstance().clearPlayerSlotsData(playerId);
            
            // Clean up player data from QuestWorldDataManager
            QuestWorldDataManager.getInstance().onPlayerDisconnect(playerId);
        }
    }
}
