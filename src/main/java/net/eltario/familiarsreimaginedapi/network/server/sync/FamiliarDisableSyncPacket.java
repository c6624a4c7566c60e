/*
 * Toggles whether a familiar is disabled, serving both as a client request to the server and as
 * the update the server sends back to clients. On the server, handle checks the sender with
 * ModNetworking.mayChangeServerSettings, updates FamiliarRegistryAPI, marks the config dirty
 * through TomlConfigHandler, and sends a new packet to each listed player. On the client,
 * handleClient updates the registry and refreshes whichever familiars screen is open.
 */
package net.eltario.familiarsreimaginedapi.network.server.sync;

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
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.FamiliarsMenu;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenuserversettings.FamiliarsServerSettingsMenu;

public class FamiliarDisableSyncPacket {
    private final ResourceLocation familiarId;
    private final boolean disable;

    public FamiliarDisableSyncPacket(ResourceLocation familiarId, boolean disable) {
        this.familiarId = familiarId;
        this.disable = disable;
    }

    /**
     * A null familiarId is written as a false flag alone; for example, (null, true) writes just
     * two booleans, false then true.
     */
    public static void encode(FamiliarDisableSyncPacket msg, FriendlyByteBuf buf) {
        if (msg.familiarId == null) {
            buf.writeBoolean(false);
        } else {
            buf.writeBoolean(true);
            buf.m_130085_(msg.familiarId);
        }
        buf.writeBoolean(msg.disable);
    }

    public static FamiliarDisableSyncPacket decode(FriendlyByteBuf buf) {
        boolean hasFamiliarId = buf.readBoolean();
        ResourceLocation familiarId = hasFamiliarId ? buf.m_130281_() : null;
        boolean disable = buf.readBoolean();
        return new FamiliarDisableSyncPacket(familiarId, disable);
    }

    public static void handle(FamiliarDisableSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // The same class serves both directions, so the branch is chosen by the side that
            // received the packet.
            if (ctx.get().getDirection().getReceptionSide().isServer()) {
                ServerPlayer serverPlayer = ctx.get().getSender();
                // A request with no sender, no familiarId, or from a player who fails the
                // permission check is dropped silently, yet the packet is still marked handled.
                if (serverPlayer != null && msg.familiarId != null && ModNetworking.mayChangeServerSettings(serverPlayer)) {
                    FamiliarRegistryAPI.setDisabledFamiliar(msg.familiarId, msg.disable);
                    // When re-enabling, the id is also removed from the collection returned by
                    // getGlobalDisabledFamiliarsRaw.
                    if (!msg.disable) {
                        FamiliarRegistryAPI.getGlobalDisabledFamiliarsRaw().remove(msg.familiarId);
                    }
                    TomlConfigHandler.markDirty(msg.familiarId);

                    // Each player in the list gets a new packet with the same id and flag, which
                    // their client handles through handleClient.
                    for (ServerPlayer player : serverPlayer.m_20194_().m_6846_().m_11314_()) {
                        ModNetworking.INSTANCE.sendTo(
                            new FamiliarDisableSyncPacket(msg.familiarId, msg.disable),
                            player.f_8906_.m_6198_(),
                            NetworkDirection.PLAY_TO_CLIENT
                        );
                    }
                }
            } else {
                handleClient(msg);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Marked client-only because it touches client screens and Minecraft, which exist only in the
     * client distribution.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleClient(FamiliarDisableSyncPacket msg) {
        if (Minecraft.m_91087_().f_91074_ != null) {
            // A null familiarId skips the registry update, but the open screen below is still
            // refreshed with that null id.
            if (msg.familiarId != null) {
                FamiliarRegistryAPI.setDisabledFamiliar(msg.familiarId, msg.disable);
            }

            // The screen refresh is queued through execute, so it runs after the registry update
            // above.
            Minecraft.m_91087_().execute(() -> {
                Screen screen = Minecraft.m_91087_().f_91080_;
                // FamiliarsMenu rebuilds its list for the selected pack, its scroll panel and its
                // layout; the settings menu reapplies its filters and scroll panel instead.
                if (screen instanceof FamiliarsMenu) {
                    FamiliarsMenu menu = (FamiliarsMenu) screen;
                    menu.getFamiliarCache().updateFamiliarDisabledState(msg.familiarId, msg.disable);
                    menu.updateFamiliarListForSelectedPack();
                    menu.updateScrollPanel();
                    menu.updateLayout();
                } else if (screen instanceof FamiliarsServerSettingsMenu) {
                    FamiliarsServerSettingsMenu settingsMenu = (FamiliarsServerSettingsMenu) screen;
                    settingsMenu.getFamiliarCache().updateFamiliarDisabledState(msg.familiarId, msg.disable);
                    settingsMenu.applyFilters();
                    settingsMenu.updateScrollPanel();
                }
            });
        }
    }
}
