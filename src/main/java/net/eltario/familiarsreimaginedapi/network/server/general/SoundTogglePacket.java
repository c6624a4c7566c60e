/*
 * Carries one boolean from a client so the server can set that player's sound preference. The
 * preference is stored in ServerFamiliarConfig under the sender's m_142081_ value.
 */
package net.eltario.familiarsreimaginedapi.network.server.general;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkEvent;

public class SoundTogglePacket {
    private final boolean enabled;

    public SoundTogglePacket(boolean enabled) {
        this.enabled = enabled;
    }

    public static void encode(SoundTogglePacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.enabled);
    }

    public static SoundTogglePacket decode(FriendlyByteBuf buf) {
        return new SoundTogglePacket(buf.readBoolean());
    }

    public static void handle(SoundTogglePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            Player player = ctx.get().getSender();
            // With no sender, as on a client-side reception, the value is dropped. A later toggle
            // from the same player overwrites the earlier entry.
            if (player != null) {
                ServerFamiliarConfig.setSoundsEnabled(player.m_142081_(), msg.enabled);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
