/*
 * Sends a change to an existing particle group's position, rotation or scale, or all three at
 * once, addressed by group id. The UpdateType chosen at construction decides which vectors encode
 * writes and the buffer constructor reads, so only the changed vector is sent. Vectors that are
 * not sent are filled with Vec3.f_82478_ on arrival. handle queues the ParticleGroupClientHandler
 * update calls that match the type.
 */
package net.eltario.familiarsreimaginedapi.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public class ParticleGroupUpdatePacket {
    private final UUID groupId;
    private final Vec3 position;
    private final Vec3 rotation;
    private final Vec3 scale;
    private final UpdateType updateType;
    
    /**
     * Selects which vectors are sent; ALL sends position, rotation and scale, in that order, as
     * nine doubles.
     */
    public enum UpdateType {
        POSITION, ROTATION, SCALE, ALL
    }
    
    /**
     * Builds a rotation-only update; position and scale are stored as Vec3.f_82478_ and are never
     * written.
     */
    public ParticleGroupUpdatePacket(UUID groupId, Vec3 rotation) {
        this(groupId, Vec3.f_82478_, rotation, Vec3.f_82478_, UpdateType.ROTATION);
    }
    
    /**
     * The vectors that updateType does not select are kept here but never encoded, so only the
     * selected ones reach the receiver.
     */
    public ParticleGroupUpdatePacket(UUID groupId, Vec3 position, Vec3 rotation, Vec3 scale, UpdateType updateType) {
        this.groupId = groupId;
        this.position = position;
        this.rotation = rotation;
        this.scale = scale;
        this.updateType = updateType;
    }
    
    public ParticleGroupUpdatePacket(FriendlyByteBuf buf) {
        this.groupId = buf.m_130259_();
        // Must be read right after the id, as encode writes it, because it decides how many
        // doubles follow: three for one vector, or nine for ALL.
        this.updateType = buf.m_130066_(UpdateType.class);
        
        switch (updateType) {
            case POSITION:
                this.position = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
                this.rotation = Vec3.f_82478_;
                this.scale = Vec3.f_82478_;
                break;
            case ROTATION:
                this.position = Vec3.f_82478_;
                this.rotation = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
                this.scale = Vec3.f_82478_;
                break;
            case SCALE:
                this.position = Vec3.f_82478_;
                this.rotation = Vec3.f_82478_;
                this.scale = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
                break;
            case ALL:
                this.position = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
                this.rotation = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
                this.scale = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
                break;
            // No current UpdateType constant reaches this branch; it keeps every final field
            // assigned on every path.
            default:
                this.position = Vec3.f_82478_;
                this.rotation = Vec3.f_82478_;
                this.scale = Vec3.f_82478_;
                break;
        }
    }
    
    /**
     * The enum is written before any vector so the reader can pick its branch; with no default
     * case here, a new UpdateType constant would be sent with no vector data unless a case is
     * added both here and in the reader.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(groupId);
        buf.m_130068_(updateType);
        
        switch (updateType) {
            case POSITION:
                buf.writeDouble(position.f_82479_);
                buf.writeDouble(position.f_82480_);
                buf.writeDouble(position.f_82481_);
                break;
            case ROTATION:
                buf.writeDouble(rotation.f_82479_);
                buf.writeDouble(rotation.f_82480_);
                buf.writeDouble(rotation.f_82481_);
                break;
            case SCALE:
                buf.writeDouble(scale.f_82479_);
                buf.writeDouble(scale.f_82480_);
                buf.writeDouble(scale.f_82481_);
                break;
            case ALL:
                buf.writeDouble(position.f_82479_);
                buf.writeDouble(position.f_82480_);
                buf.writeDouble(position.f_82481_);
                buf.writeDouble(rotation.f_82479_);
                buf.writeDouble(rotation.f_82480_);
                buf.writeDouble(rotation.f_82481_);
                buf.writeDouble(scale.f_82479_);
                buf.writeDouble(scale.f_82480_);
                buf.writeDouble(scale.f_82481_);
                break;
        }
    }
    
    /**
     * The queued work applies only the update the type selects; for ALL it updates position, then
     * rotation, then scale, all for the same group id, and the packet is marked handled at once.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            switch (updateType) {
                case POSITION:
                    ParticleGroupClientHandler.updateGroupPosition(groupId, position);
                    break;
                case ROTATION:
                    ParticleGroupClientHandler.updateGroupRotation(groupId, rotation);
                    break;
                case SCALE:
                    ParticleGroupClientHandler.updateGroupScale(groupId, scale);
                    break;
                case ALL:
                    ParticleGroupClientHandler.updateGroupPosition(groupId, position);
                    ParticleGroupClientHandler.updateGroupRotation(groupId, rotation);
                    ParticleGroupClientHandler.updateGroupScale(groupId, scale);
                    break;
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
