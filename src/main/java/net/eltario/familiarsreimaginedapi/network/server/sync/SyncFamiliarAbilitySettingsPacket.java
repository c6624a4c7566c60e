package net.eltario.familiarsreimaginedapi.network.server.sync;

import java.util.HashMap;
import java.util.Map;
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
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityActionManager;
import net.eltario.familiarsreimaginedapi.familiars.config.TomlConfigHandler;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.FamiliarsMenu;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenuserversettings.FamiliarsServerSettingsMenu;

/**
 * Sets the ability in one slot of one familiar. Clients send it as a settings change; the server
 * applies it, marks that familiar's TOML config dirty and echoes the change to every client.
 */
public class SyncFamiliarAbilitySettingsPacket {
    private final ResourceLocation familiarId;
    private final String slot;
    private final String abilityId;

    public SyncFamiliarAbilitySettingsPacket(ResourceLocation familiarId, String slot, String abilityId) {
        this.familiarId = familiarId;
        this.slot = slot;
        this.abilityId = abilityId;
    }

    /**
     * Encodes this packet into a byte buffer for network transmission.
     *
     * @param packet The packet to encode
     * @param buffer The buffer to write data to
     */
    public static void encode(SyncFamiliarAbilitySettingsPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.familiarId);
        buffer.m_130070_(packet.slot);
        // A null ability id is sent as an empty string, and decode turns it back into null. An id
        // that really is empty therefore also arrives as null.
        buffer.m_130070_(packet.abilityId != null ? packet.abilityId : "");
    }

    /**
     * Decodes a packet from a byte buffer.
     *
     * @param buffer The buffer to read data from
     * @return The decoded packet
     */
    public static SyncFamiliarAbilitySettingsPacket decode(FriendlyByteBuf buffer) {
        ResourceLocation familiarId = buffer.m_130281_();
        String slot = buffer.m_130277_();
        String abilityId = buffer.m_130277_();
        
        // If empty string, set abilityId to null
        if (abilityId.isEmpty()) {
            abilityId = null;
        }
        
        return new SyncFamiliarAbilitySettingsPacket(familiarId, slot, abilityId);
    }

    /**
     * Handles a received packet on either client or server.
     *
     * @param message The packet to handle
     * @param ctx     The network context
     */
    public static void handle(SyncFamiliarAbilitySettingsPacket message, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            if (ctx.get().getDirection() == NetworkDirection.PLAY_TO_SERVER) {
                // Server handler
                ServerPlayer player = ctx.get().getSender();
                // Requests from players without the settings permission are dropped with no reply.
                if (player != null && ModNetworking.mayChangeServerSettings(player)) {
                    // Update the ability config on the server
                    AbilityActionManager manager = AbilityActionManager.getInstance();
                    Map<ResourceLocation, Map<String, String>> allAbilities = manager.getAllFamiliarAbilities();
                    Map<String, String> abilityMap = allAbilities.computeIfAbsent(message.familiarId, k -> new HashMap<>());
                    // A cleared slot is stored as "" rather than null, the same as on the client
                    // side.
                    abilityMap.put(message.slot, message.abilityId != null ? message.abilityId : "");
                    manager.updateFamiliarAbilities(allAbilities);
                    
                    // Mark the TOML configuration for this familiar as changed
                    TomlConfigHandler.markDirty(message.familiarId);
                    
                    // Re-sync to all clients
                    for (ServerPlayer serverPlayer : player.m_20194_().m_6846_().m_11314_()) {
                        // The echo goes to every player, the sender included, so the sender's
                        // client applies the change through handleClient like all the others.
                        ModNetworking.INSTANCE.sendTo(
                                new SyncFamiliarAbilitySettingsPacket(message.familiarId, message.slot, message.abilityId),
                                serverPlayer.f_8906_.m_6198_(),
                                NetworkDirection.PLAY_TO_CLIENT
                        );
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
     * Client-side handler for ability settings synchronization.
     *
     * @param message The packet to handle
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleClient(SyncFamiliarAbilitySettingsPacket message) {
        // Repeats the server update on the client's own manager. Errors are printed rather than
        // thrown.
        try {
            AbilityActionManager manager = AbilityActionManager.getInstance();
            Map<ResourceLocation, Map<String, String>> allAbilities = manager.getAllFamiliarAbilities();
            Map<String, String> abilityMap = allAbilities.computeIfAbsent(message.familiarId, k -> new HashMap<>());
            abilityMap.put(message.slot, message.abilityId != null ? message.abilityId : "");
            manager.updateFamiliarAbilities(allAbilities);

            // Update UI via main thread - this ensures the UI reflects changes
            Minecraft.m_91087_().execute(() -> {
                Screen screen = Minecraft.m_91087_().f_91080_;
                if (screen instanceof FamiliarsMenu menu) {
                    menu.updateLayout();
                } else if (screen instanceof FamiliarsServerSettingsMenu settingsMenu) {
                    settingsMenu.updateLayout();
                }
            });
        } catch (Exception e) {
            System.err.println("[CLIENT] Error updating ability settings: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
