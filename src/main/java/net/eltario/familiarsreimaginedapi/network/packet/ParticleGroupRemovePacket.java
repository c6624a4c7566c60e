/*
 * Tells the receiving side to remove one particle group: only its id is written and read, and
 * handle queues ParticleGroupClientHandler.removeGroup with that id.
 */
package net.eltario.familiarsreimaginedapi.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class ParticleGroupRemovePacket {
    private final UUID groupId;
    
    public ParticleGroupRemovePacket(UUID groupId) {
        this.groupId = groupId;
    }
    
    public ParticleGroupRemovePacket(FriendlyByteBuf buf) {
        this.groupId = buf.m_130259_();
    }
    
    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(groupId);
    }
    
    /**
     * The removal runs later through the work queue, and the packet is marked handled immediately.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ParticleGroupClientHandler.removeGroup(groupId);
        });
        ctx.get().setPacketHandled(true);
    }
}
