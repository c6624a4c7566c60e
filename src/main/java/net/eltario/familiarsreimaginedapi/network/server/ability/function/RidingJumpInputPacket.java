/*
 * Reports from client to server whether jump is held while riding a given vehicle, and stores the
 * flag as the boolean "RidingJumpHeld" in that vehicle's persistent data. handle runs on the
 * server thread and returns early at each check. The tag is written only when a sender exists,
 * m_20159_ is true for it, m_20202_ gives a non-null vehicle and that vehicle's m_142049_ equals
 * vehicleId.
 */
package net.eltario.familiarsreimaginedapi.network.server.ability.function;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public class RidingJumpInputPacket {

    /**
     * Checked against the sender's current vehicle, so a packet naming any other entity is
     * dropped.
     */
    private final int vehicleId;
    private final boolean jumpHeld;

    public RidingJumpInputPacket(int vehicleId, boolean jumpHeld) {
        this.vehicleId = vehicleId;
        this.jumpHeld = jumpHeld;
    }

    public static void encode(RidingJumpInputPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.vehicleId);
        buf.writeBoolean(msg.jumpHeld);
    }

    public static RidingJumpInputPacket decode(FriendlyByteBuf buf) {
        return new RidingJumpInputPacket(buf.readInt(), buf.readBoolean());
    }

    public static void handle(RidingJumpInputPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) {
                return;
            }

            if (!sender.m_20159_()) {
                return;
            }

            Entity vehicle = sender.m_20202_();
            if (vehicle == null) {
                return;
            }

            // Only accept input for the vehicle the sender is actually riding
            if (vehicle.m_142049_() != msg.vehicleId) {
                return;
            }

            // Overwritten by every accepted packet, so the tag holds the latest value sent until
            // another packet changes it.
            vehicle.getPersistentData().m_128379_("RidingJumpHeld", msg.jumpHeld);
        });
        // Marked handled right after queuing, even when a check later makes the task return early.
        ctx.get().setPacketHandled(true);
    }
}
