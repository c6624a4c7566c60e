/*
 * Sends a familiar id and a key-pressed flag from client to server, where both are passed to
 * AbilityActionManager.triggerUltimateAbility for the sending player. The buffer constructor reads
 * the id and then the flag, the order encode writes them. Unlike the hotkey packet, the id has no
 * presence flag, so both sides always expect an id on the wire.
 */
package net.eltario.familiarsreimaginedapi.network.server.ability;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityActionManager;

/**
 * Client -> Server packet for ultimate ability triggering.
 * Carries the familiar id and whether the key is pressed.
 */
public class UltimateAbilityPacket {
    private final ResourceLocation familiarId;
    /**
     * Forwarded to triggerUltimateAbility alongside the id as it arrived.
     */
    private final boolean isKeyPressed;

    public UltimateAbilityPacket(ResourceLocation familiarId, boolean isKeyPressed) {
        this.familiarId = familiarId;
        this.isKeyPressed = isKeyPressed;
    }

    /**
     * Must read in exactly the order encode writes. Reordering either side would misread the id
     * bytes and the flag.
     */
    public UltimateAbilityPacket(FriendlyByteBuf buf) {
        this.familiarId = buf.m_130281_();
        this.isKeyPressed = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130085_(this.familiarId);
        buf.writeBoolean(this.isKeyPressed);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Same guard as the hotkey packet: a sender must exist and player.f_19853_.f_46443_
            // must be false.
            if (player != null && !player.f_19853_.f_46443_) {
                AbilityActionManager.getInstance().triggerUltimateAbility(player, this.familiarId, this.isKeyPressed);
            }
        });
        context.setPacketHandled(true);
    }
}
