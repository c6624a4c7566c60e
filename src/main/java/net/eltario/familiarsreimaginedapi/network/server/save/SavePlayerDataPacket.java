package net.eltario.familiarsreimaginedapi.network.server.save;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.data.FamiliarSaveLoadHandler;

/**
 * Asks the server to save the sending player's familiar data.
 */
public class SavePlayerDataPacket {

    public SavePlayerDataPacket() {
    }

    public static void encode(SavePlayerDataPacket msg, FriendlyByteBuf buf) {
        // No data to encode - this packet is just a signal
    }

    public static SavePlayerDataPacket decode(FriendlyByteBuf buf) {
        return new SavePlayerDataPacket();
    }

    public static void handle(SavePlayerDataPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // There is no direction check. A copy received without a sender player, as on the
            // client, simply does nothing.
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                // Only the sending player's data is saved, never another player's.
                FamiliarSaveLoadHandler.savePlayerData(player);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
