/*
 * Sets the XP level and quest needed to unlock one familiar's ability slot for a player, and
 * travels from client to server and back. On the server, a permitted request is registered in
 * AbilitySlotUnlockManager, the familiar is marked dirty through TomlConfigHandler, and a copy is
 * returned to the sender. On the client, the same requirement is registered locally,
 * ClientFamiliarCache is updated, and an open FamiliarsMenu refreshes its XP buttons. encode and
 * decode share the field order: player, familiar, slot index, XP level, quest.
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
import net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.FamiliarsMenu;

public class AbilitySlotXpSyncPacket {
    /**
     * The player whose requirement is set, which on the server may differ from the sender.
     */
    private final UUID playerUUID;
    private final ResourceLocation familiarId;
    /**
     * Zero-based; the slot key below uses slotIndex + 1.
     */
    private final int slotIndex;
    private final int xpLevel;
    private final String questId;
    
    public AbilitySlotXpSyncPacket(UUID playerUUID, ResourceLocation familiarId, int slotIndex, int xpLevel, String questId) {
        this.playerUUID = playerUUID;
        this.familiarId = familiarId;
        this.slotIndex = slotIndex;
        this.xpLevel = xpLevel;
        this.questId = questId;
    }
    
    public static void encode(AbilitySlotXpSyncPacket packet, FriendlyByteBuf buf) {
        buf.m_130077_(packet.playerUUID);
        buf.m_130085_(packet.familiarId);
        buf.writeInt(packet.slotIndex);
        buf.writeInt(packet.xpLevel);
        buf.m_130070_(packet.questId);
    }
    
    public static AbilitySlotXpSyncPacket decode(FriendlyByteBuf buf) {
        return new AbilitySlotXpSyncPacket(
            buf.m_130259_(),
            buf.m_130281_(),
            buf.readInt(),
            buf.readInt(),
            buf.m_130277_()
        );
    }
    
    public static void handle(AbilitySlotXpSyncPacket message, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            try {
                // Create the slot key (e.g., "familiar_id_slot1")
                ResourceLocation slotKey = new ResourceLocation(
                    message.familiarId.m_135827_(), 
                    message.familiarId.m_135815_() + "_slot" + (message.slotIndex + 1)
                );
                
                // If this packet was sent from the client to the server
                if (ctx.get().getDirection() == NetworkDirection.PLAY_TO_SERVER) {
                    // Only the settings rights allow changing the template or another player's requirements
                    ServerPlayer sender = ctx.get().getSender();
                    // A request passes if the sender targets its own m_142081_ value or may change
                    // server settings. A missing sender, or a change to another player's
                    // requirement without those rights, is dropped without any reply.
                    if (sender == null || (!sender.m_142081_().equals(message.playerUUID) && !ModNetworking.mayChangeServerSettings(sender))) {
                        return;
                    }
                    // Server-side handling - Register the ability unlock requirement
                    AbilitySlotUnlockManager.getInstance().registerAbilityUnlockRequirement(
                        message.playerUUID, slotKey, message.questId, message.xpLevel
                    );
                    
                    // Mark the familiar's config as dirty
                    TomlConfigHandler.markDirty(message.familiarId);
                    
                    // Send the packet back to the client
                    if (ctx.get().getSender() != null) {
                        // The echo goes only to the sender, rebuilt from the same five values, so
                        // that client registers the requirement and updates its cache. Other
                        // players receive nothing here.
                        ModNetworking.INSTANCE.sendTo(
                            new AbilitySlotXpSyncPacket(message.playerUUID, message.familiarId, message.slotIndex, message.xpLevel, message.questId),
                            ctx.get().getSender().f_8906_.m_6198_(),
                            NetworkDirection.PLAY_TO_CLIENT
                        );
                    }
                } 
                // If this packet was sent from the server to the client
                else {
                    // Client-side handling
                    AbilitySlotUnlockManager.getInstance().registerAbilityUnlockRequirement(
                        message.playerUUID, slotKey, message.questId, message.xpLevel
                    );
                    
                    // Update the client cache
                    ClientFamiliarCache.updateAbilitySlotXpInGlobalCache(
                        message.familiarId, message.slotIndex, message.xpLevel, message.questId
                    );
                    
                    // Refresh the XP buttons if the familiars menu is open
                    Minecraft.m_91087_().execute(() -> {
                        // Only an open FamiliarsMenu refreshes its XP buttons; any other screen is
                        // left alone.
                        Screen current = Minecraft.m_91087_().f_91080_;
                        if (current instanceof FamiliarsMenu) {
                            FamiliarsMenu menu = (FamiliarsMenu) current;
                            menu.refreshXpButtons();
                        }
                    });
                }
            } catch (Exception e) {
                // Handle any potential errors to prevent crashes
                System.err.println("Error handling AbilitySlotXpSyncPacket: " + e.getMessage());
                // Any failure in either branch ends here with a stderr message and a stack trace,
                // including a null familiarId or an invalid slot key. The packet is still marked
                // handled below.
                e.printStackTrace();
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
