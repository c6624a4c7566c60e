package net.eltario.familiarsreimaginedapi.network.server.general;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.handler.FamiliarEventHandler;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.FamiliarsMenu;

/**
 * Unequips the player's familiar. Sent by the client (familiars menu), the server removes the
 * familiar completely and sends the packet back; sent by the server, the client clears its
 * equipped familiar and refreshes the menu.
 */
public class FamiliarUnequipPacket {

    public FamiliarUnequipPacket() {
    }

    /**
     * Used as the decoder. It reads nothing, which matches toBytes writing nothing.
     */
    public FamiliarUnequipPacket(FriendlyByteBuf buf) {
        // No data to decode
    }

    public void toBytes(FriendlyByteBuf buf) {
        // No data to encode - this packet is just a signal
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // The server removes the familiar first and only then echoes the packet. The client
            // therefore clears its state after the server has.
            if (ctx.get().getDirection().getReceptionSide().isServer()) {
                ServerPlayer player = ctx.get().getSender();
                // A null sender means there is no player connection, so nothing is removed and
                // nothing is sent back.
                if (player != null) {
                    FamiliarEventHandler.removeFamiliar(player);
                    ModNetworking.INSTANCE.sendTo(new FamiliarUnequipPacket(),
                            player.f_8906_.m_6198_(), NetworkDirection.PLAY_TO_CLIENT);
                }
            } else {
                // Any side other than the server is treated as the client. DistExecutor keeps
                // handleClient off a dedicated server.
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> FamiliarUnequipPacket::handleClient);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            FamiliarEventHandler.setActiveFamiliar(mc.f_91074_, null);

            // The unequip button is refreshed only while the familiars menu is the open screen.
            // Other screens are left alone.
            if (mc.f_91080_ instanceof FamiliarsMenu menu) {
                menu.updateUnequipButtonState();
            }
        }
    }
}
