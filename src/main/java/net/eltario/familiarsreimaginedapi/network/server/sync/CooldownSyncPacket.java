/*
 * Sends one ability cooldown for one player. On receipt, the tick count is stored in
 * AbilityActionManager.clientCooldowns under the ability id, but only when the receiving client
 * passes the player check.
 */
package net.eltario.familiarsreimaginedapi.network.server.sync;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityActionManager;

public class CooldownSyncPacket {
    private final String abilityId;
    private final int cooldownTicks;
    private final UUID playerId;

    public CooldownSyncPacket(String abilityId, int cooldownTicks, UUID playerId) {
        this.abilityId = abilityId;
        this.cooldownTicks = cooldownTicks;
        this.playerId = playerId;
    }

    /**
     * The field order is ability id, tick count, player id; decode must read in the same order.
     */
    public static void encode(CooldownSyncPacket msg, FriendlyByteBuf buffer) {
        buffer.m_130070_(msg.abilityId);
        buffer.writeInt(msg.cooldownTicks);
        buffer.m_130077_(msg.playerId);
    }

    public static CooldownSyncPacket decode(FriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, so the three reads match the encode
        // order.
        return new CooldownSyncPacket(
            buffer.m_130277_(),
            buffer.readInt(),
            buffer.m_130259_()
        );
    }

    /**
     * If the check below fails, the packet is dropped with no effect but is still marked handled.
     */
    public static void handle(CooldownSyncPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            // Update client cooldown
            if (Minecraft.m_91087_().f_91074_ != null && Minecraft.m_91087_().f_91074_.m_142081_().equals(msg.playerId)) {
                // The int tick count is widened to long before it is stored.
                AbilityActionManager.clientCooldowns.put(msg.abilityId, (long) msg.cooldownTicks);
            }
        });
        context.setPacketHandled(true);
    }
}
