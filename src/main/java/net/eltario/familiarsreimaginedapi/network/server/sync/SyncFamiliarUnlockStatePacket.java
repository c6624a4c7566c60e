/*
 * Carries one familiar's unlock flag for a player UUID or for the shared template between client
 * and server, and applies it on whichever side receives it. On the server, handle checks the
 * sender's permission and updates the registry entry. It then sends new copies of the packet to
 * online players. For template changes it also writes the flag onto each online player's own entry
 * and marks the config for saving. On the client, handleClient updates the local registry and
 * unlock requirements, then refreshes whichever familiar screen is open. encode and decode must
 * keep the same field order.
 */
package net.eltario.familiarsreimaginedapi.network.server.sync;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.config.TomlConfigHandler;
import net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.FamiliarsMenu;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenuserversettings.FamiliarsServerSettingsMenu;

/**
 * Instances never change after construction, and one class serves both directions: the network
 * context's direction, not the payload, decides which branch of handle runs.
 */
public class SyncFamiliarUnlockStatePacket {
    /**
     * Holds either a real player's UUID or the template UUID, and that choice selects the template
     * or the individual branch on both sides.
     */
    private final UUID playerUUID;
    private final ResourceLocation familiarId;
    private final boolean isUnlocked;

    public SyncFamiliarUnlockStatePacket(UUID playerUUID, ResourceLocation familiarId, boolean isUnlocked) {
        this.playerUUID = playerUUID;
        this.familiarId = familiarId;
        this.isUnlocked = isUnlocked;
    }

    public static void encode(SyncFamiliarUnlockStatePacket packet, FriendlyByteBuf buf) {
        // The write order here is the read order in decode (player UUID, familiar id, flag);
        // changing one side alone shifts every later field.
        buf.m_130077_(packet.playerUUID);
        buf.m_130085_(packet.familiarId);
        buf.writeBoolean(packet.isUnlocked);
    }

    public static SyncFamiliarUnlockStatePacket decode(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the three reads happen in the
        // order encode wrote them.
        return new SyncFamiliarUnlockStatePacket(buf.m_130259_(), buf.m_130281_(), buf.readBoolean());
    }

    public static void handle(SyncFamiliarUnlockStatePacket message, Supplier<NetworkEvent.Context> ctx) {
        // Work is queued rather than run on the network thread because it touches the registry,
        // the unlock manager and, on the client, screens.
        ctx.get().enqueueWork(() -> {
            if (ctx.get().getDirection() == NetworkDirection.PLAY_TO_SERVER) {
                // Server-side handling
                ServerPlayer player = ctx.get().getSender();
                // With no sending player there is nobody to check permissions for, so the packet
                // is dropped.
                if (player == null) return;

                // UUID.equals compares values, so this freshly built instance matches any UUID
                // holding the same two longs.
                UUID serverTemplateUUID = new UUID(0L, 0L);
                boolean isServerTemplate = message.playerUUID.equals(serverTemplateUUID);

                // Only operators and the world's owner may change the template or another player's unlock state
                if ((isServerTemplate || !message.playerUUID.equals(player.m_142081_())) && !ModNetworking.mayChangeServerSettings(player)) return;

                // Reached only when the sender targets their own UUID or may change server
                // settings; a player without that right who targets someone else or the template
                // returns above.
                if (isServerTemplate) {
                    // Handle server template update
                    if (message.isUnlocked) {
                        FamiliarRegistryAPI.unlockFamiliar(serverTemplateUUID, message.familiarId);
                    } else {
                        // Locking only flips an existing entry; when no data exists for this id,
                        // nothing changes.
                        FamiliarRegistryAPI.FamiliarData data = FamiliarRegistryAPI.getFamiliarData(serverTemplateUUID, message.familiarId);
                        if (data != null) {
                            data.setUnlocked(false);
                        }
                    }

                    // Mark TOML as dirty for saving
                    TomlConfigHandler.markDirty(message.familiarId);

                    // Apply to all online players
                    for (ServerPlayer serverPlayer : player.m_20194_().m_6846_().m_11314_()) {
                        // Each online player's own entry gets the template's new flag, so online
                        // players match the template right away.
                        UUID playerUUID = serverPlayer.m_142081_();

                        // Update player's unlock state
                        if (message.isUnlocked) {
                            FamiliarRegistryAPI.unlockFamiliar(playerUUID, message.familiarId);
                        } else {
                            FamiliarRegistryAPI.FamiliarData playerData = FamiliarRegistryAPI.getFamiliarData(playerUUID, message.familiarId);
                            if (playerData != null) {
                                playerData.setUnlocked(false);
                            }
                        }

                        // Preserve existing quest/level requirements when updating unlock state
                        FamiliarUnlockManager.UnlockRequirement currentReq = FamiliarUnlockManager.getInstance()
                                .getUnlockRequirement(playerUUID, message.familiarId);
                        // A player with no requirement record falls back to the template's quest
                        // and XP level; if neither exists, no requirement is registered.
                        if (currentReq == null) {
                            currentReq = FamiliarUnlockManager.getInstance()
                                    .getUnlockRequirement(serverTemplateUUID, message.familiarId);
                        }

                        // Re-registering keeps the quest id and XP level and replaces only the
                        // unlocked flag with the new value.
                        if (currentReq != null) {
                            FamiliarUnlockManager.getInstance().registerUnlockRequirements(
                                playerUUID, message.familiarId, currentReq.requiredQuestId, 
                                currentReq.getRequiredXpLevel(), message.isUnlocked);
                        }

                        // Send update to player
                        ModNetworking.INSTANCE.sendTo(
                                new SyncFamiliarUnlockStatePacket(playerUUID, message.familiarId, message.isUnlocked),
                                serverPlayer.f_8906_.m_6198_(),
                                NetworkDirection.PLAY_TO_CLIENT);
                    }
                } else {
                    // Handle individual player update
                    if (message.isUnlocked) {
                        FamiliarRegistryAPI.unlockFamiliar(message.playerUUID, message.familiarId);
                    } else {
                        FamiliarRegistryAPI.FamiliarData data = FamiliarRegistryAPI.getFamiliarData(message.playerUUID, message.familiarId);
                        if (data != null) {
                            data.setUnlocked(false);
                        }
                    }

                    // Broadcast to all players
                    for (ServerPlayer serverPlayer : player.m_20194_().m_6846_().m_11314_()) {
                        // Every online player, the sender included, receives the change for the
                        // target UUID so each client can update its copy of that player's data.
                        ModNetworking.INSTANCE.sendTo(
                                new SyncFamiliarUnlockStatePacket(message.playerUUID, message.familiarId, message.isUnlocked),
                                serverPlayer.f_8906_.m_6198_(),
                                NetworkDirection.PLAY_TO_CLIENT);
                    }
                }
            } else if (ctx.get().getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
                // Client-side handling
                handleClient(message);
            }
        });
        // The packet is marked handled as soon as the work is queued, even if the queued work
        // later returns early.
        ctx.get().setPacketHandled(true);
    }

    /**
     * Client-only because it reads the local player and the open screen; handle calls it only for
     * PLAY_TO_CLIENT.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleClient(SyncFamiliarUnlockStatePacket message) {
        // Update client-side registry
        UUID serverTemplateUUID = new UUID(0L, 0L);
        UUID playerUUID = Minecraft.m_91087_().f_91074_.m_142081_();
        boolean isServerTemplate = message.playerUUID.equals(serverTemplateUUID);
        // Separates updates about the local player from those about other players or the template;
        // only the former touch the familiars menu cache.
        boolean isThisPlayer = message.playerUUID.equals(playerUUID);

        // Update familiar data registry
        if (message.isUnlocked) {
            FamiliarRegistryAPI.unlockFamiliar(message.playerUUID, message.familiarId);
        } else {
            FamiliarRegistryAPI.FamiliarData data = FamiliarRegistryAPI.getFamiliarData(message.playerUUID, message.familiarId);
            if (data != null) {
                data.setUnlocked(false);
            }
        }

        // Preserve existing quest/level requirements when updating unlock state on client
        FamiliarUnlockManager.UnlockRequirement currentReq = FamiliarUnlockManager.getInstance()
                .getUnlockRequirement(message.playerUUID, message.familiarId);
        // Unlike the server, the template fallback is skipped when the packet targets the
        // template, since the first lookup already used that UUID.
        if (currentReq == null && !isServerTemplate) {
            currentReq = FamiliarUnlockManager.getInstance()
                    .getUnlockRequirement(serverTemplateUUID, message.familiarId);
        }

        if (currentReq != null) {
            FamiliarUnlockManager.getInstance().registerUnlockRequirements(
                message.playerUUID, message.familiarId, currentReq.requiredQuestId,
                currentReq.getRequiredXpLevel(), message.isUnlocked);
        }

        // Update UI if open (must run on main thread)
        Minecraft.m_91087_().execute(() -> {
            try {
                // The screen is read when the scheduled task runs, not when the packet arrived, so
                // a menu opened or closed in between is handled correctly.
                Screen currentScreen = Minecraft.m_91087_().f_91080_;

                // Check if familiars menu is open
                if (currentScreen instanceof FamiliarsMenu menu) {
                    // Check if this is this player's update
                    if (isThisPlayer) {
                        // Update the familiar cache to reflect the change
                        menu.getFamiliarCache().updateFamiliarUnlockState(message.familiarId, message.isUnlocked);
                    }

                    // Refresh the UI to show the updated state
                    menu.updateFamiliarListForSelectedPack();
                    // These refreshes run for every update, not only this player's own, so changes
                    // about other players or the template also redraw the menu.
                    menu.updateScrollPanel();
                    menu.updateConfirmButtonState();

                }
                // Check if server settings menu is open
                else if (currentScreen instanceof FamiliarsServerSettingsMenu settingsMenu) {
                    // Only update for template changes
                    if (isServerTemplate) {
                        // Only template updates change the settings screen's unlocked-by-default
                        // cache; individual player updates still refresh its filters and panel.
                        settingsMenu.getFamiliarCache().updateFamiliarUnlockByDefaultState(message.familiarId, message.isUnlocked);
                    }

                    // Refresh the UI to show the updated state
                    settingsMenu.applyFilters();
                    settingsMenu.updateScrollPanel();
                }
            } catch (Exception e) {
                // A failure while refreshing is printed and swallowed, so the screen keeps
                // whatever state it had and nothing is rethrown.
                System.err.println("[CLIENT] Error updating familiar UI: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }
}
