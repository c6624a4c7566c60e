/*
 * Carries a whole particle group from a CustomParticleGroup through a FriendlyByteBuf and back:
 * its ids, transform, group-wide particle options and lifetime, plus parallel per-particle arrays.
 * The group-based constructor copies each member's properties into slot i of every array. encode
 * writes everything in a fixed order, and the buffer constructor reads it back in exactly that
 * order, so the two must always change together. On arrival, handle queues
 * ParticleGroupClientHandler.handleParticleGroup with this packet and the optional id of a group
 * to replace, and the getters expose the decoded data to that handler.
 */
package net.eltario.familiarsreimaginedapi.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.particle.array.CustomParticleGroup;

/**
 * Every field is final once a constructor finishes, though the arrays are handed out by reference
 * through the getters.
 */
public class ParticleGroupPacket {
    /**
     * Identifies the group on the receiving side and is always the first value in the encoded
     * data.
     */
    private final UUID groupId;
    /**
     * Optional; null means no group is replaced, and it is then sent as a false flag with no id
     * after it.
     */
    private final UUID replaceGroupId;
    private final Vec3 position;
    private final Vec3 rotation;
    private final Vec3 scale;
    /**
     * Group-wide options; encode writes them with no presence flag, so this must be non-null
     * whenever the packet is encoded.
     */
    private final ParticleOptions particleType;
    private final int lifetime;
    
    // Particle data
    private final Vec3[] relativePositions;
    /**
     * Every array here has one entry per particle, and index i in each refers to the same
     * particle; lengths match because both constructors size them all from one count.
     */
    private final Vec3[] velocities;
    private final float[] sizes;
    private final int[] colors;
    private final int[] lifetimes;
    /**
     * Entries may be null, meaning the particle has no options of its own; encode marks each entry
     * with a presence boolean so the reader can tell.
     */
    private final ParticleOptions[] particleTypes;
    private final int[] bloomDurations;
    private final int[] holdDurations;
    private final int[] driftDurations;
    private final double[] driftGravities;
    private final double[] driftXVariances;
    private final double[] driftZVariances;
    private final float[] bloomVelocityDecays;
    private final float[] driftAirDrags;
    private final boolean[] fadeIns;
    private final boolean[] fadeOuts;
    private final int[] fadeInDurations;
    private final int[] fadeOutDurations;
    private final boolean[] scalesOverTime;
    private final float[] startSizes;
    private final float[] endSizes;
    private final boolean[] colorTransitions;
    private final int[] startColors;
    private final int[] endColors;
    private final boolean[] rotations;
    private final float[] rotationSpeeds;
    private final boolean[] hasPhysicsArray;
    private final boolean[] hasGravityArray;
    private final float[] customGravities;
    private final boolean[] collisions;
    private final float[] bouncinessValues;
    
    /**
     * Builds a packet that replaces no existing group, by passing a null replace id.
     */
    public ParticleGroupPacket(CustomParticleGroup group) {
        this(group, null);
    }
    
    /**
     * Copies the group's transform and settings, then flattens its member list into the parallel
     * arrays.
     */
    public ParticleGroupPacket(CustomParticleGroup group, UUID replaceGroupId) {
        this.groupId = group.getGroupId();
        this.replaceGroupId = replaceGroupId;
        this.position = group.getPosition();
        this.rotation = group.getRotation();
        this.scale = group.getScale();
        this.particleType = group.getParticleType();
        this.lifetime = group.getLifetime();
            
        // An empty member list gives zero-length arrays and a loop that does nothing, so encode
        // later writes a count of zero and no particle blocks.
        int particleCount = group.getParticles().size();
        this.relativePositions = new Vec3[particleCount];
        this.velocities = new Vec3[particleCount];
        this.sizes = new float[particleCount];
        this.colors = new int[particleCount];
        this.lifetimes = new int[particleCount];
        this.particleTypes = new ParticleOptions[particleCount];
        this.bloomDurations = new int[particleCount];
        this.holdDurations = new int[particleCount];
        this.driftDurations = new int[particleCount];
        this.driftGravities = new double[particleCount];
        this.driftXVariances = new double[particleCount];
        this.driftZVariances = new double[particleCount];
        this.bloomVelocityDecays = new float[particleCount];
        this.driftAirDrags = new float[particleCount];
        this.fadeIns = new boolean[particleCount];
        this.fadeOuts = new boolean[particleCount];
        this.fadeInDurations = new int[particleCount];
        this.fadeOutDurations = new int[particleCount];
        this.scalesOverTime = new boolean[particleCount];
        this.startSizes = new float[particleCount];
        this.endSizes = new float[particleCount];
        this.colorTransitions = new boolean[particleCount];
        this.startColors = new int[particleCount];
        this.endColors = new int[particleCount];
        this.rotations = new boolean[particleCount];
        this.rotationSpeeds = new float[particleCount];
        this.hasPhysicsArray = new boolean[particleCount];
        this.hasGravityArray = new boolean[particleCount];
        this.customGravities = new float[particleCount];
        this.collisions = new boolean[particleCount];
        this.bouncinessValues = new float[particleCount];
            
        // Fetches the member at position i on each pass, so slot i in every array matches that
        // member.
        for (int i = 0; i < particleCount; i++) {
            CustomParticleGroup.CustomParticleGroupMember particle = group.getParticles().get(i);
            relativePositions[i] = particle.getRelativePosition();
            velocities[i] = particle.getVelocity();
            sizes[i] = particle.getSize();
            colors[i] = particle.getColor();
            lifetimes[i] = particle.getLifetime();
            particleTypes[i] = particle.getParticleType();
                
            bloomDurations[i] = particle.getBloomDuration();
            holdDurations[i] = particle.getHoldDuration();
            driftDurations[i] = particle.getDriftDuration();
            driftGravities[i] = particle.getDriftGravity();
            driftXVariances[i] = particle.getDriftXVariance();
            driftZVariances[i] = particle.getDriftZVariance();
            bloomVelocityDecays[i] = particle.getBloomVelocityDecay();
            driftAirDrags[i] = particle.getDriftAirDrag();
            fadeIns[i] = particle.hasFadeIn();
            fadeOuts[i] = particle.hasFadeOut();
            fadeInDurations[i] = particle.getFadeInDuration();
            fadeOutDurations[i] = particle.getFadeOutDuration();
            scalesOverTime[i] = particle.hasScaleOverTime();
            startSizes[i] = particle.getStartSize();
            endSizes[i] = particle.getEndSize();
            colorTransitions[i] = particle.hasColorTransition();
            startColors[i] = particle.getStartColor();
            endColors[i] = particle.getEndColor();
            rotations[i] = particle.hasRotation();
            rotationSpeeds[i] = particle.getRotationSpeed();
            hasPhysicsArray[i] = particle.hasPhysics();
            hasGravityArray[i] = particle.hasGravity();
            customGravities[i] = particle.getCustomGravity();
            collisions[i] = particle.hasCollision();
            bouncinessValues[i] = particle.getBounciness();
        }
    }
    
    /**
     * Decodes in exactly the order encode writes: group id, replace flag and optional id,
     * position, rotation and scale, group options, lifetime, count, then one full block per
     * particle.
     */
    public ParticleGroupPacket(FriendlyByteBuf buf) {
        this.groupId = buf.m_130259_();
        // The flag says whether a second id follows; when it is false the next bytes are already
        // the position.
        boolean hasReplaceId = buf.readBoolean();
        this.replaceGroupId = hasReplaceId ? buf.m_130259_() : null;
        // Each vector is rebuilt from the three doubles encode wrote for it, in the same component
        // order.
        this.position = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        this.rotation = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        this.scale = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        
        // The integer encode wrote for the options' type is looked up in the same registry, and
        // that type then decides how many bytes readParticle consumes.
        ParticleType<?> groupParticleType = Registry.f_122829_.m_7942_(buf.readInt());
        this.particleType = readParticle(buf, groupParticleType);
        
        this.lifetime = buf.readInt();
        
        // The count comes from the sender and sizes every array; the loop below reads one whole
        // particle's fields before moving to the next, not one array at a time.
        int particleCount = buf.readInt();
        this.relativePositions = new Vec3[particleCount];
        this.velocities = new Vec3[particleCount];
        this.sizes = new float[particleCount];
        this.colors = new int[particleCount];
        this.lifetimes = new int[particleCount];
        this.particleTypes = new ParticleOptions[particleCount];
        this.bloomDurations = new int[particleCount];
        this.holdDurations = new int[particleCount];
        this.driftDurations = new int[particleCount];
        this.driftGravities = new double[particleCount];
        this.driftXVariances = new double[particleCount];
        this.driftZVariances = new double[particleCount];
        this.bloomVelocityDecays = new float[particleCount];
        this.driftAirDrags = new float[particleCount];
        this.fadeIns = new boolean[particleCount];
        this.fadeOuts = new boolean[particleCount];
        this.fadeInDurations = new int[particleCount];
        this.fadeOutDurations = new int[particleCount];
        this.scalesOverTime = new boolean[particleCount];
        this.startSizes = new float[particleCount];
        this.endSizes = new float[particleCount];
        this.colorTransitions = new boolean[particleCount];
        this.startColors = new int[particleCount];
        this.endColors = new int[particleCount];
        this.rotations = new boolean[particleCount];
        this.rotationSpeeds = new float[particleCount];
        this.hasPhysicsArray = new boolean[particleCount];
        this.hasGravityArray = new boolean[particleCount];
        this.customGravities = new float[particleCount];
        this.collisions = new boolean[particleCount];
        this.bouncinessValues = new float[particleCount];
        
        for (int i = 0; i < particleCount; i++) {
            relativePositions[i] = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
            velocities[i] = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
            sizes[i] = buf.readFloat();
            colors[i] = buf.readInt();
            lifetimes[i] = buf.readInt();
            
            // Mirrors the presence flag from encode; when it is false nothing is read for this
            // slot, the entry stays null, and the next bytes are the bloom duration.
            boolean hasCustomParticle = buf.readBoolean();
            if (hasCustomParticle) {
                ParticleType<?> particleTypeForParticle = Registry.f_122829_.m_7942_(buf.readInt());
                particleTypes[i] = readParticle(buf, particleTypeForParticle);
            } else {
                particleTypes[i] = null;
            }
            
            // The remaining fields follow the same order and types as their writes in encode's
            // loop, so a mismatch in one shifts every field after it.
            bloomDurations[i] = buf.readInt();
            holdDurations[i] = buf.readInt();
            driftDurations[i] = buf.readInt();
            driftGravities[i] = buf.readDouble();
            driftXVariances[i] = buf.readDouble();
            driftZVariances[i] = buf.readDouble();
            bloomVelocityDecays[i] = buf.readFloat();
            driftAirDrags[i] = buf.readFloat();
            fadeIns[i] = buf.readBoolean();
            fadeOuts[i] = buf.readBoolean();
            fadeInDurations[i] = buf.readInt();
            fadeOutDurations[i] = buf.readInt();
            scalesOverTime[i] = buf.readBoolean();
            startSizes[i] = buf.readFloat();
            endSizes[i] = buf.readFloat();
            colorTransitions[i] = buf.readBoolean();
            startColors[i] = buf.readInt();
            endColors[i] = buf.readInt();
            rotations[i] = buf.readBoolean();
            rotationSpeeds[i] = buf.readFloat();
            hasPhysicsArray[i] = buf.readBoolean();
            hasGravityArray[i] = buf.readBoolean();
            customGravities[i] = buf.readFloat();
            collisions[i] = buf.readBoolean();
            bouncinessValues[i] = buf.readFloat();
        }
    }
    
    /**
     * Reads options of the given type by passing the buffer to the object that the type returns
     * from m_123743_(); the cast is unchecked because callers pass a wildcard type and T is bound
     * by capture.
     */
    @SuppressWarnings("unchecked")
    private <T extends ParticleOptions> T readParticle(FriendlyByteBuf buf, ParticleType<T> type) {
        return (T) type.m_123743_().m_6507_(type, buf);
    }
    
    /**
     * Writes the layout the buffer constructor reads back; any write added, removed or reordered
     * here needs the same change there, or every later field is misread.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(groupId);
        // The flag goes first so the reader knows whether to read an id before the position.
        buf.writeBoolean(replaceGroupId != null);
        if (replaceGroupId != null) {
            buf.m_130077_(replaceGroupId);
        }
        buf.writeDouble(position.f_82479_);
        buf.writeDouble(position.f_82480_);
        buf.writeDouble(position.f_82481_);
        buf.writeDouble(rotation.f_82479_);
        buf.writeDouble(rotation.f_82480_);
        buf.writeDouble(rotation.f_82481_);
        buf.writeDouble(scale.f_82479_);
        buf.writeDouble(scale.f_82480_);
        buf.writeDouble(scale.f_82481_);
        
        // The options' type is sent as its registry integer, then the options write their own
        // data, which the receiver reads with readParticle for that same type.
        buf.writeInt(Registry.f_122829_.m_7447_(particleType.m_6012_()));
        particleType.m_7711_(buf);
        
        buf.writeInt(lifetime);
        // The length of relativePositions is sent as the count for every array; with zero
        // particles the receiver gets the header only.
        buf.writeInt(relativePositions.length);
        
        for (int i = 0; i < relativePositions.length; i++) {
            buf.writeDouble(relativePositions[i].f_82479_);
            buf.writeDouble(relativePositions[i].f_82480_);
            buf.writeDouble(relativePositions[i].f_82481_);
            buf.writeDouble(velocities[i].f_82479_);
            buf.writeDouble(velocities[i].f_82480_);
            buf.writeDouble(velocities[i].f_82481_);
            buf.writeFloat(sizes[i]);
            buf.writeInt(colors[i]);
            buf.writeInt(lifetimes[i]);
            
            // A null entry is sent as a false flag with no type or data after it, and the receiver
            // stores null again.
            boolean hasCustomParticle = particleTypes[i] != null;
            buf.writeBoolean(hasCustomParticle);
            if (hasCustomParticle) {
                buf.writeInt(Registry.f_122829_.m_7447_(particleTypes[i].m_6012_()));
                particleTypes[i].m_7711_(buf);
            }
            
            buf.writeInt(bloomDurations[i]);
            buf.writeInt(holdDurations[i]);
            buf.writeInt(driftDurations[i]);
            buf.writeDouble(driftGravities[i]);
            buf.writeDouble(driftXVariances[i]);
            buf.writeDouble(driftZVariances[i]);
            buf.writeFloat(bloomVelocityDecays[i]);
            buf.writeFloat(driftAirDrags[i]);
            buf.writeBoolean(fadeIns[i]);
            buf.writeBoolean(fadeOuts[i]);
            buf.writeInt(fadeInDurations[i]);
            buf.writeInt(fadeOutDurations[i]);
            buf.writeBoolean(scalesOverTime[i]);
            buf.writeFloat(startSizes[i]);
            buf.writeFloat(endSizes[i]);
            buf.writeBoolean(colorTransitions[i]);
            buf.writeInt(startColors[i]);
            buf.writeInt(endColors[i]);
            buf.writeBoolean(rotations[i]);
            buf.writeFloat(rotationSpeeds[i]);
            buf.writeBoolean(hasPhysicsArray[i]);
            buf.writeBoolean(hasGravityArray[i]);
            buf.writeFloat(customGravities[i]);
            buf.writeBoolean(collisions[i]);
            buf.writeFloat(bouncinessValues[i]);
        }
    }
    
    /**
     * Queues the client-side update through enqueueWork and marks the packet handled right away,
     * without waiting for the queued work to run.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // replaceGroupId is passed separately because it has no getter on this packet.
            ParticleGroupClientHandler.handleParticleGroup(this, replaceGroupId);
        });
        ctx.get().setPacketHandled(true);
    }
    
    public UUID getGroupId() { return groupId; }
    public Vec3 getPosition() { return position; }
    public Vec3 getRotation() { return rotation; }
    public Vec3 getScale() { return scale; }
    public ParticleOptions getParticleType() { return particleType; }
    public int getLifetime() { return lifetime; }
    /**
     * Each array getter returns the packet's own array, so a change made through it changes this
     * packet's data.
     */
    public Vec3[] getRelativePositions() { return relativePositions; }
    public Vec3[] getVelocities() { return velocities; }
    public float[] getSizes() { return sizes; }
    public int[] getColors() { return colors; }
    public int[] getLifetimes() { return lifetimes; }
    public ParticleOptions[] getParticleTypes() { return particleTypes; }
    public int[] getBloomDurations() { return bloomDurations; }
    public int[] getHoldDurations() { return holdDurations; }
    public int[] getDriftDurations() { return driftDurations; }
    public double[] getDriftGravities() { return driftGravities; }
    public double[] getDriftXVariances() { return driftXVariances; }
    public double[] getDriftZVariances() { return driftZVariances; }
    public float[] getBloomVelocityDecays() { return bloomVelocityDecays; }
    public float[] getDriftAirDrags() { return driftAirDrags; }
    public boolean[] getFadeIns() { return fadeIns; }
    public boolean[] getFadeOuts() { return fadeOuts; }
    public int[] getFadeInDurations() { return fadeInDurations; }
    public int[] getFadeOutDurations() { return fadeOutDurations; }
    public boolean[] getScalesOverTime() { return scalesOverTime; }
    public float[] getStartSizes() { return startSizes; }
    public float[] getEndSizes() { return endSizes; }
    public boolean[] getColorTransitions() { return colorTransitions; }
    public int[] getStartColors() { return startColors; }
    public int[] getEndColors() { return endColors; }
    public boolean[] getRotations() { return rotations; }
    public float[] getRotationSpeeds() { return rotationSpeeds; }
    public boolean[] getHasPhysicsArray() { return hasPhysicsArray; }
    public boolean[] getHasGravityArray() { return hasGravityArray; }
    public float[] getCustomGravities() { return customGravities; }
    public boolean[] getCollisions() { return collisions; }
    public float[] getBouncinessValues() { return bouncinessValues; }
}
