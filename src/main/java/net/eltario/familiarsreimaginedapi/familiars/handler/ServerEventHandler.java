/*
 * Resets, loads and saves the mod's server-side familiar state across the server lifecycle, and
 * registers the cheat command. When the server starts, onServerStarting empties the per-run stores
 * and hands the server to QuestConstructors. Once it has started, onServerStarted loads saved
 * customizations, or applies defaults and writes a first save. On stopping, each connected
 * player's data is saved and then TOML backups are made. Each handler wraps its body in a try so
 * an exception is logged rather than thrown back to the event bus.
 */
package net.eltario.familiarsreimaginedapi.familiars.handler;

import com.mojang.brigadier.CommandDispatcher;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.eltario.familiarsreimaginedapi.commands.FamiliarCheatsCommand;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityActionManager;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.config.TomlConfigHandler;
import net.eltario.familiarsreimaginedapi.familiars.constructors.QuestConstructors;
import net.eltario.familiarsreimaginedapi.familiars.constructors.questconstructorhandlers.ItemQuestHandler;
import net.eltario.familiarsreimaginedapi.familiars.data.FamiliarSaveLoadHandler;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestProgressTracker;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestWorldDataManager;
import net.eltario.familiarsreimaginedapi.familiars.quickswap.QuickSwapManager;
import net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;

@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi")
public class ServerEventHandler {
    
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        try {
            // The nested try blocks keep the stages apart: a failure while getting or walking the
            // player list is caught here, and the TOML backup below still runs afterwards.
            try {
                for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
                    // Each player gets a separate try, so one failed save is logged with that
                    // player's name and the loop moves on to the rest.
                    try {
                        FamiliarSaveLoadHandler.savePlayerData(player);
                        FamiliarsModLogger.logInfo("Emergency save completed for: " + player.m_7755_().getString());
                    } catch (Exception e) {
                        FamiliarsModLogger.logError("Failed to save player data during shutdown: " + player.m_7755_().getString(), e);
                    }
                }
            } catch (Exception e) {
                FamiliarsModLogger.logError("Error during emergency player data save sequence", e);
            }

            // Backups run after the player saves and in their own try, so they are attempted even
            // when the save sequence failed.
            try {
                TomlConfigHandler.createBackupsOnShutdown(event.getServer().m_129783_());
            } catch (Exception e) {
                FamiliarsModLogger.logError("Failed to create TOML backups during shutdown", e);
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("servereventhandler.serverstopping.failed", "Error during server stopping cleanup", e);
        }
    }
    
    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // The stores cleared here are singletons or static fields, so they outlive a single server
        // instance in the same process. Emptying them before anything loads keeps data from a
        // previous run out of this one.
        try {
            FamiliarEventHandler.clearAllActiveFamiliarData();
            AbilityActionManager.getInstance().clearCooldownsForAllPlayers();
            QuestProgressTracker.clearAllProgress();
            QuestWorldDataManager.getInstance().clearAllData();
            QuestConstructors.previousItemCounts.clear();
            ItemQuestHandler.clearQuestData();
            QuickSwapManager.getInstance().clearAllData();
            
            // Clear forged familiar customizations and the server template data before loading
            ForgedFamiliarRegistry.clearAll();
            // One fixed UUID is built and passed to all three clear calls, so the registry, unlock
            // and slot managers drop entries under the same key before onServerStarted loads
            // customizations.
            UUID serverTemplateUUID = new UUID(0, 0);
            FamiliarRegistryAPI.clearPlayerData(serverTemplateUUID);
            FamiliarUnlockManager.getInstance().clearPlayerData(serverTemplateUUID);
            AbilitySlotUnlockManager.getInstance().clearPlayerSlotsData(serverTemplateUUID);
            
            // The server is handed over only after every clear succeeds. If an earlier clear
            // throws, the catch skips this call and QuestConstructors keeps whatever server it
            // already held.
            QuestConstructors.setServer(event.getServer());
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("servereventhandler.serverstarting.failed", "Error during server starting", e);
        }
    }
    
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Defaults are applied only when loadServerCustomizations returns false. The save that
        // follows writes those defaults, so the next start takes the file branch instead.
        try {
            // Try to load saved customizations first
            boolean loadedFromFile = FamiliarSaveLoadHandler.loadServerCustomizations(event.getServer().m_129783_());

            // Load defaults when nothing was loaded from file
            if (!loadedFromFile) {
                // No saved data - initialize with defaults
                FamiliarRegistryAPI.loadDisabledFamiliars();
                
                // Create initial save file for future server starts
                FamiliarSaveLoadHandler.saveServerFamiliarCustomizations(event.getServer().m_129783_());
            }

            // Reached only when both steps above finished, since any exception jumps straight to
            // the catch.
            FamiliarsModLogger.logInfo("[ServerStarted] Loaded familiar customizations - from file: " + loadedFromFile);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("servereventhandler.serverstarting.failed", "Error during server started", e);
        }
    }
    
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        try {
            // Commands go into the dispatcher this event supplies. A failure is logged and not
            // rethrown.
            CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
            FamiliarCheatsCommand.register(dispatcher);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("servereventhandler.registercommands.failed", "Error registering server commands", e);
        }
    }
}
