/*
 * Carries an optional familiar id from client to server, where the sending player's hotkey ability
 * is fired through AbilityActionManager with that id. encode writes a presence flag before the id
 * so decode can rebuild the same value, null included. handle defers the trigger to the main
 * thread with enqueueWork.
 */
package net.eltario.familiarsreimaginedapi.network.server.ability;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityActionManager;

/**
 * Client -> Server packet for hotkey ability triggering.
 * The familiar id is optional and may be null.
 */
public class HotkeyAbilityPacket {
    final ResourceLocation familiarId;

    public HotkeyAbilityPacket(ResourceLocation familiarId) {
        this.familiarId = familiarId;
    }

    public static void encode(HotkeyAbilityPacket packet, FriendlyByteBuf buf) {
        // The flag must come first: decode reads it to decide whether an id follows, so a null id
        // is sent as the flag alone.
        buf.writeBoolean(packet.familiarId != null);
        if (packet.familiarId != null) {
            buf.m_130085_(packet.familiarId);
        }
    }

    public static HotkeyAbilityPacket decode(FriendlyByteBuf buf) {
        boolean hasFamiliar = buf.readBoolean();
        ResourceLocation familiarId = hasFamiliar ? buf.m_130281_() : null;
        return new HotkeyAbilityPacket(familiarId);
    }

    public static void handle(HotkeyAbilityPacket packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer sender = context.get().getSender();
            // Does nothing when there is no sending player or when sender.f_19853_.f_46443_ is
            // true. A null familiarId is passed on to triggerHotkeyAbility unchanged.
            if (sender != null && !sender.f_19853_.f_46443_) {
                AbilityActionManager.getInstance().triggerHotkeyAbility(sender, packet.familiarId);
            }
        });
        // Marked handled right after queuing, before the queued work has run.
        context.get().setPacketHandled(true);
    }
}
