/*
 * Has no payload; on the server it takes the sending player and passes that player's level, cast
 * to ServerLevel, to FamiliarSaveLoadHandler.saveServerFamiliarCustomizations.
 */
package net.eltario.familiarsreimaginedapi.network.server.save;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.data.FamiliarSaveLoadHandler;

/**
 * Asks the server to save the world's familiar customizations and forged familiars (debounced).
 */
public class SaveServerCustomizationsPacket {

    public SaveServerCustomizationsPacket() {
    }

    public static void encode(SaveServerCustomizationsPacket msg, FriendlyByteBuf buf) {
        // No data to encode - this packet is just a signal
    }

    public static SaveServerCustomizationsPacket decode(FriendlyByteBuf buf) {
        return new SaveServerCustomizationsPacket();
    }

    public static void handle(SaveServerCustomizationsPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // There is no side check; a null sender, as on the client side, is what makes the
            // handler do nothing.
            if (player != null) {
                // The cast assumes the sender's f_19853_ is a ServerLevel; any other level type
                // would throw here.
                FamiliarSaveLoadHandler.saveServerFamiliarCustomizations((ServerLevel) player.f_19853_);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
