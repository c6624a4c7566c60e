/*
 * Carries one familiar's unlock requirement (experience level, quest id and default-unlock flag)
 * for a named player, in either direction. A client sends it to the server, which checks the
 * sender's rights, records the requirement in FamiliarUnlockManager, marks the familiar's TOML
 * config dirty and sends the same values back to that sender. A client that receives it records
 * the same requirement locally, updates ClientFamiliarCache and asks an open FamiliarsMenu to
 * redraw its XP buttons. encode and decode must keep the same field order, because the buffer
 * carries no field tags.
 */
package net.eltario.familiarsreimaginedapi.network.server.sync;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.client.ClientFamiliarCache;
import net.eltario.familiarsreimaginedapi.familiars.config.TomlConfigHandler;
import net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.FamiliarsMenu;

/**
 * FamiliarXpSyncPacket that supports quest IDs and unlock status
 */
public class FamiliarXpSyncPacket {
    /**
     * Player whose requirement is set; it may name someone other than the sender, and the server
     * accepts that only from senders with server-settings rights.
     */
    private final UUID playerUUID;
    private final ResourceLocation familiarId;
    private final int xpLevel;
    /**
     * Quest that must be done for the unlock; RequestFamiliarDataSyncPacket sends an empty string
     * when the stored requirement has no quest.
     */
    private final String questId;
    private final boolean isUnlockedByDefault;
    
    public FamiliarXpSyncPacket(UUID playerUUID, ResourceLocation familiarId, int xpLevel, String questId, boolean isUnlockedByDefault) {
        this.playerUUID = playerUUID;
        this.familiarId = familiarId;
        this.xpLevel = xpLevel;
        this.questId = questId;
        this.isUnlockedByDefault = isUnlockedByDefault;
    }
    
    /**
     * Writes the five fields in declaration order, and decode reads them back in that same order,
     * so reordering only one side would shift every later field.
     */
    public static void encode(FamiliarXpSyncPacket packet, FriendlyByteBuf buf) {
        buf.m_130077_(packet.playerUUID);
        buf.m_130085_(packet.familiarId);
        buf.writeInt(packet.xpLevel);
        buf.m_130070_(packet.questId);
        buf.writeBoolean(packet.isUnlockedByDefault);
    }
    
    /**
     * Reads the fields in constructor argument order, mirroring encode.
     */
    public static FamiliarXpSyncPacket decode(FriendlyByteBuf buf) {
        return new FamiliarXpSyncPacket(
            buf.m_130259_(),
            buf.m_130281_(),
            buf.readInt(),
            buf.m_130277_(),
            buf.readBoolean()
        );
    }
    
    /**
     * The branch work is queued with enqueueWork, while setPacketHandled at the end runs at once,
     * outside the queued task.
     */
    public static void handle(FamiliarXpSyncPacket message, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            try {
                // Determine if we're running on client or server and handle accordingly
                if (ctx.get().getDirection() == NetworkDirection.PLAY_TO_SERVER) {
                    // We're on the server - store requirements in unlock manager
                    // Only the settings rights allow changing the template or another player's requirements
                    ServerPlayer sender = ctx.get().getSender();
                    // Drops the packet when there is no sending player, or when the sender names
                    // another player's UUID without ModNetworking.mayChangeServerSettings rights;
                    // for example, player A naming player B is ignored unless A has those rights.
                    if (sender == null || (!sender.m_142081_().equals(message.playerUUID) && !ModNetworking.mayChangeServerSettings(sender))) {
                        return;
                    }
                    // The requirement is keyed by the player named in the message, not by the
                    // sender.
                    FamiliarUnlockManager.getInstance().registerUnlockRequirements(
                        message.playerUUID, 
                        message.familiarId, 
                        message.questId, 
                        message.xpLevel, 
                        message.isUnlockedByDefault
                    );
                    
                    // Mark TOML config as dirty to be saved
                    TomlConfigHandler.markDirty(message.familiarId);
                    
                    // Send back to the sending client
                    if (ctx.get().getSender() != null) {
                        // Only the sender gets the new packet with the same values, through its
                        // own connection; other players' clients are not told, and the sender
                        // applies it in the client branch below.
                        ModNetworking.INSTANCE.sendTo(
                            new FamiliarXpSyncPacket(message.playerUUID, message.familiarId, 
                                                   message.xpLevel, message.questId, message.isUnlockedByDefault),
                            ctx.get().getSender().f_8906_.m_6198_(), 
                            NetworkDirection.PLAY_TO_CLIENT
                        );
                    }
                } else {
                    // We're on the client - update client's requirements in unlock manager
                    FamiliarUnlockManager.getInstance().registerUnlockRequirements(
                        message.playerUUID, 
                        message.familiarId, 
                        message.questId, 
                        message.xpLevel, 
                        message.isUnlockedByDefault
                    );
                    
                    // Update client-side cache for display
                    ClientFamiliarCache.updateFamiliarXpInGlobalCache(message.familiarId, message.xpLevel, message.questId);
                    
                    // Trigger UI refresh if needed
                    Minecraft.m_91087_().execute(() -> {
                        // The screen is read inside the Minecraft executor task, so it is whatever
                        // screen is open when that task runs.
                        Screen screen = Minecraft.m_91087_().f_91080_;
                        if (screen instanceof FamiliarsMenu) {
                            FamiliarsMenu menu = (FamiliarsMenu) screen;
                            // Only FamiliarsMenu is refreshed; any other open screen ignores the
                            // update.
                            menu.refreshXpButtons();
                        }
                    });
                }
            } catch (Exception e) {
                // Any exception in either branch is printed and swallowed, so the steps after the
                // failing one are skipped for this packet and the error does not leave the queued
                // task.
                e.printStackTrace();
            }
        });
        // Marked handled immediately, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }
}
