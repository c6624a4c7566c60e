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
import net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.FamiliarsMenu;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenuserversettings.FamiliarsServerSettingsMenu;

/**
 * Carries the unlock state of one ability slot and is handled in both directions. Clients send a
 * change request; the server applies it and pushes the result to every online player.
 */
public class SyncAbilitySlotStatePacket {
    // Fields
    private final UUID playerUUID;
    private final ResourceLocation familiarId;
    private final int slotIndex;
    private final boolean isUnlocked;

    // Constructor
    public SyncAbilitySlotStatePacket(UUID playerUUID, ResourceLocation familiarId, int slotIndex, boolean isUnlocked) {
        this.playerUUID = playerUUID;
        this.familiarId = familiarId;
        this.slotIndex = slotIndex;
        this.isUnlocked = isUnlocked;
    }

    /**
     * Encodes this packet into a byte buffer for network transmission.
     *
     * @param msg The packet to encode
     * @param buf The buffer to write data to
     */
    public static void encode(SyncAbilitySlotStatePacket msg, FriendlyByteBuf buf) {
        // Field order must match decode: UUID, familiar id, slot index, unlock flag.
        buf.m_130077_(msg.playerUUID);
        buf.m_130085_(msg.familiarId);
        buf.writeInt(msg.slotIndex);
        buf.writeBoolean(msg.isUnlocked);
    }

    /**
     * Decodes a packet from a byte buffer.
     *
     * @param buf The buffer to read data from
     * @return The decoded packet
     */
    public static SyncAbilitySlotStatePacket decode(FriendlyByteBuf buf) {
        return new SyncAbilitySlotStatePacket(
                buf.m_130259_(),
                buf.m_130281_(),
                buf.readInt(),
                buf.readBoolean()
        );
    }

    /**
     * Handles a received packet on either client or server.
     *
     * @param message The packet to handle
     * @param ctx     The network context
     */
    public static void handle(SyncAbilitySlotStatePacket message, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // The same class serves both sides, so the handler branches on direction.
            if (ctx.get().getDirection() == NetworkDirection.PLAY_TO_SERVER) {
                ServerPlayer player = ctx.get().getSender();
                if (player != null) {
                    // Get the server template UUID (all zeros)
                    UUID serverTemplateUUID = new UUID(0L, 0L);
                    
                    // Check if this is a server template update
                    boolean isServerTemplate = message.playerUUID.equals(serverTemplateUUID);
                    
                    // Template changes need the settings permission. A template request from a
                    // player without it is dropped, because the else-if below requires a
                    // non-template UUID.
                    if (isServerTemplate && ModNetworking.mayChangeServerSettings(player)) {
                        // Update server template state
                        AbilitySlotUnlockManager.getInstance().setAbilityUnlocked(
                                serverTemplateUUID, message.familiarId, message.slotIndex, message.isUnlocked);
                        
                        // Also update each player's individual state for consistency
                        for (ServerPlayer serverPlayer : player.m_20194_().m_6846_().m_11314_()) {
                            UUID playerUUID = serverPlayer.m_142081_();
                            
                            // Update individual player state to match server state
                            AbilitySlotUnlockManager.getInstance().setAbilityUnlocked(
                                    playerUUID, message.familiarId, message.slotIndex, message.isUnlocked);
                            
                            // Build the slot key for this familiar slot
                            ResourceLocation slotKey = new ResourceLocation(
                                message.familiarId.m_135827_(),
                                message.familiarId.m_135815_() + "_slot" + (message.slotIndex + 1)
                            );
                            
                            // Re-register the player's XP requirement, falling back to the server template
                            AbilitySlotUnlockManager.UnlockRequirement currentReq = 
                                AbilitySlotUnlockManager.getInstance().getAbilityUnlockRequirement(playerUUID, slotKey);
                                
                            // The slot key is path + "_slot" + (index + 1), the same 1-based form
                            // RequestFamiliarXpSyncPacket parses, so index 0 maps to "_slot1". A
                            // player with no requirement of their own takes the template's.
                            if (currentReq == null) {
                                // Try to get requirements from server template
                                currentReq = AbilitySlotUnlockManager.getInstance().getAbilityUnlockRequirement(serverTemplateUUID, slotKey);
                            }
                            
                            // If neither the player nor the template has a requirement, none is
                            // registered.
                            if (currentReq != null) {
                                // Register the requirement for the player
                                AbilitySlotUnlockManager.getInstance().registerAbilityUnlockRequirement(
                                    playerUUID, slotKey, currentReq.questId, currentReq.xpLevel);
                            }
                            
                            // Send updated state to each player
                            ModNetworking.INSTANCE.sendTo(
                                    new SyncAbilitySlotStatePacket(serverTemplateUUID, message.familiarId, message.slotIndex, message.isUnlocked),
                                    serverPlayer.f_8906_.m_6198_(),
                                    NetworkDirection.PLAY_TO_CLIENT
                            );
                            
                            // Also send the individual update
                            ModNetworking.INSTANCE.sendTo(
                                    new SyncAbilitySlotStatePacket(playerUUID, message.familiarId, message.slotIndex, message.isUnlocked),
                                    serverPlayer.f_8906_.m_6198_(),
                                    NetworkDirection.PLAY_TO_CLIENT
                            );
                        }
                    } else if (!isServerTemplate && message.playerUUID.equals(player.m_142081_())) {
                        // Regular player update
                        AbilitySlotUnlockManager.getInstance().setAbilityUnlocked(
                                message.playerUUID, message.familiarId, message.slotIndex, message.isUnlocked);
                        
                        // Send to all players so everyone can see the state change
                        for (ServerPlayer serverPlayer : player.m_20194_().m_6846_().m_11314_()) {
                            // A player may only change their own slot. The result is broadcast to
                            // everyone so each client's copy of this player's state stays current.
                            ModNetworking.INSTANCE.sendTo(
                                    new SyncAbilitySlotStatePacket(message.playerUUID, message.familiarId, 
                                            message.slotIndex, message.isUnlocked),
                                    serverPlayer.f_8906_.m_6198_(),
                                    NetworkDirection.PLAY_TO_CLIENT
                            );
                        }
                    }
                }
            } else {
                // Client handler
                handleClient(message);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Client-side handler for ability slot state synchronization.
     *
     * @param message The packet to handle
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleClient(SyncAbilitySlotStatePacket message) {
        // Errors are caught and printed, so a failed update does not escape the queued work.
        try {
            // Update client-side manager with received state
            AbilitySlotUnlockManager.getInstance().setAbilityUnlocked(
                    message.playerUUID, message.familiarId, message.slotIndex, message.isUnlocked);
            
            // Update any open GUIs to reflect the change
            Minecraft.m_91087_().execute(() -> {
                // Only the two familiar screens are refreshed; any other open screen is left
                // alone.
                Screen screen = Minecraft.m_91087_().f_91080_;
                if (screen instanceof FamiliarsMenu menu) {
                    menu.updateLayout();
                } else if (screen instanceof FamiliarsServerSettingsMenu settingsMenu) {
                    settingsMenu.updateLayout();
                }
            });
        } catch (Exception e) {
            System.err.println("[CLIENT] Error updating ability slot state: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
