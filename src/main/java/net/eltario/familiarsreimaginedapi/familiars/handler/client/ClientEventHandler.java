/*
 * Client-only handlers for familiar features: they register client commands, play a periodic
 * ambient sound for each shoulder carrying a forged familiar, lay out the HUD overlays from saved
 * menu settings at login, and empty client-side stores at logout. The tick handler keeps two
 * static cooldown counters, one per shoulder, that count down once per client tick and decide when
 * playShoulderSound is called. Login only writes overlay positions. Logout clears unlock, quest
 * and cache data so nothing from one connection carries into the next.
 */
package net.eltario.familiarsreimaginedapi.familiars.handler.client;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.eltario.familiarsreimaginedapi.commands.FamiliarsModClientCommands;
import net.eltario.familiarsreimaginedapi.familiars.ability.client.ClientAbilityMetadataHandler;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.client.ClientFamiliarCache;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestProgressTracker;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestWorldDataManager;
import net.eltario.familiarsreimaginedapi.familiars.quest.client.ClientQuestMetadataHandler;
import net.eltario.familiarsreimaginedapi.familiars.quest.client.ClientQuestProgressHandler;
import net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.util.config.ClientMenuSettings;
import net.eltario.familiarsreimaginedapi.familiars.util.config.InventoryButtonConfig;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.OverlayPosition;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;
import net.eltario.familiarsreimaginedapi.screen.cooldownbaroverlay.CooldownBarRenderer;
import net.eltario.familiarsreimaginedapi.screen.progressoverlay.QuestProgressOverlay;
import net.eltario.familiarsreimaginedapi.screen.quickswapoverlay.QuickSwapHudOverlay;

@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi", value = Dist.CLIENT)
public class ClientEventHandler {
    
    // Cooldowns for playing shoulder sounds
    private static int leftShoulderSoundCooldown = 0;
    /**
     * Counters are measured in client ticks. Zero means the next tick with a familiar on that
     * shoulder plays a sound, and each shoulder has its own counter so the two run on separate
     * schedules.
     */
    private static int rightShoulderSoundCooldown = 0;

    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        try {
            CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
            FamiliarsModClientCommands.register(dispatcher);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("servereventhandler.registercommands.failed", "Error registering client commands", e);
        }
    }
    
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so each counter moves once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        
        // Handle shoulder familiar ambient sounds
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // Outside a world, such as on the title screen, there is no local player or level.
        // Returning here leaves both counters unchanged.
        if (player == null || player.f_19853_ == null) {
            return;
        }
        
        // Check left shoulder familiar sound
        CompoundTag leftShoulder = player.m_36331_();
        // A sound is due only when the tag is non-empty and carries ForgedFamiliarId. Any other
        // shoulder content falls to the else branch and resets the counter.
        if (!leftShoulder.m_128456_() && leftShoulder.m_128441_("ForgedFamiliarId")) {
            if (leftShoulderSoundCooldown > 0) {
                leftShoulderSoundCooldown--;
            } else {
                // The sound plays on the tick the counter is found at zero, and then the counter
                // restarts. If nextInt returns 0 the counter is 40, which takes 40 decrementing
                // ticks plus one more to reach this branch, so gaps run from 41 to 160 ticks.
                playShoulderSound(player, leftShoulder);
                // Varied cooldown between 40 and 159 ticks
                leftShoulderSoundCooldown = 40 + player.f_19853_.f_46441_.nextInt(120);
            }
        } else {
            // Reset cooldown when no shoulder familiar
            leftShoulderSoundCooldown = 0;
        }
        
        // Check right shoulder familiar sound
        CompoundTag rightShoulder = player.m_36332_();
        // Same logic as the left shoulder, but with its own counter, so both familiars can sound
        // on the same tick or at different times.
        if (!rightShoulder.m_128456_() && rightShoulder.m_128441_("ForgedFamiliarId")) {
            if (rightShoulderSoundCooldown > 0) {
                rightShoulderSoundCooldown--;
            } else {
                playShoulderSound(player, rightShoulder);
                // Varied cooldown between 40 and 159 ticks
                rightShoulderSoundCooldown = 40 + player.f_19853_.f_46441_.nextInt(120);
            }
        } else {
            // Reset cooldown when no shoulder familiar
            rightShoulderSoundCooldown = 0;
        }
    }
    
    /**
     * Returns quietly at each missing link: no id string, no metadata for that id in
     * ForgedFamiliarRegistry, no ambient sound id, or no registered SoundEvent for it. The caller
     * resets the cooldown either way, so a familiar without a sound still waits out a full
     * cooldown before the next lookup.
     */
    private static void playShoulderSound(LocalPlayer player, CompoundTag shoulderTag) {
        // Get the familiar ID from the shoulder tag
        String familiarIdString = shoulderTag.m_128461_("ForgedFamiliarId");
        if (familiarIdString.isEmpty()) {
            return;
        }
        
        // Create ResourceLocation from the string
        ResourceLocation familiarId = new ResourceLocation(familiarIdString);
        
        // Get the customization metadata from the registry
        ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(familiarId);
        if (metadata == null) {
            return; // No metadata found
        }
        
        ResourceLocation soundId = metadata.getAmbientSoundId();
        if (soundId == null) {
            return;
        }
        
        // Get the sound event from the registry
        SoundEvent soundEvent = ForgeRegistries.SOUND_EVENTS.getValue(soundId);
        // The sound is played through the client's own level, so only this client hears it and
        // nothing is sent to the server.
        if (soundEvent != null) {
            // Play the sound locally as a neutral source
            player.f_19853_.m_7785_(
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                soundEvent,
                SoundSource.NEUTRAL,
                1.0f, // full volume
                1.0f,
                false
            );
        }
    }

    
    @SubscribeEvent
    public static void onClientLogin(ClientPlayerNetworkEvent.LoggedInEvent event) {
        try {
            // Load client menu settings and apply overlay positions
            ClientMenuSettings settings = ClientMenuSettings.getInstance();
            LocalPlayer player = event.getPlayer();
            // Without a player the settings are loaded but nothing is applied.
            if (player != null) {
                // Set the client-side button position
                InventoryButtonConfig.setClientButtonPosition(settings.hudButtonPosition);
                
                // Apply overlay position settings
                OverlayPosition overlayPos = settings.getOverlayPositionEnum();
                // DISABLED places all three overlays at (0, 0) rather than skipping them. The
                // quest overlay keeps its current spacing in both branches.
                if (overlayPos == OverlayPosition.DISABLED) {
                    // Reset all overlay positions when DISABLED
                    QuickSwapHudOverlay.setPosition(0, 0);
                    QuestProgressOverlay.setPosition(0, 0, QuestProgressOverlay.getCurrentSpacing());
                    CooldownBarRenderer.setPosition(0, 0);
                } else {
                    // Apply the selected position to all overlays
                    int baseX = overlayPos.getX();
                    int baseY = overlayPos.getY();
                    
                    QuickSwapHudOverlay.setPosition(baseX, baseY);
                    QuestProgressOverlay.setPosition(baseX, baseY + 140, QuestProgressOverlay.getCurrentSpacing());
                    CooldownBarRenderer.setPosition(baseX, baseY + 30);
                }
            }
        } catch (Exception e) {
            FamiliarsModLogger.logError("[ClientLogin] Failed to load client menu settings", e);
        }
    }
    
    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            // The flag is true when this client call returns non-null. It gates only the forged
            // registry and the FamiliarRegistryAPI player data, while the unlock, slot, quest and
            // cache clears run on every logout.
            boolean isDedicatedServer = mc.m_91089_() != null;
            
            // Forged familiar and player registry data are only cleared when connected to a remote server
            if (isDedicatedServer) {
                // Clear forged familiar server-sent data
                ForgedFamiliarRegistry.clearAll();
            }
            // These clears run in order inside one try, so an exception from any of them skips
            // every later one and is logged once under the logout key.
            FamiliarUnlockManager.getInstance().clearAllData();
            if (isDedicatedServer) {
                FamiliarRegistryAPI.clearAllPlayerData();
            }
            AbilitySlotUnlockManager.getInstance().clearAllSlotsData();

            // Always clear client-side quest data
            QuestProgressTracker.clearAllProgress();
            ClientQuestProgressHandler.clearAllProgress();
            QuestWorldDataManager.clientQuestData.clear();

            // Always clear client-side caches for fresh data on next login
            ClientFamiliarCache.clearAll();
            ClientAbilityMetadataHandler.clearMetadata();
            ClientQuestMetadataHandler.clearMetadata();
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("client.logout.cache.clear.failed", "Error clearing client caches on logout", e);
        }
    }
}
