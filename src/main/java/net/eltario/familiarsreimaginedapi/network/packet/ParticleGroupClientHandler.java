/*
 * Keeps the client's live particle groups, keyed by group UUID, and turns particle group packets
 * into spawned particles. handleParticleGroup builds a CustomParticleGroup from the packet's
 * per-particle arrays, wraps it with the client level in a ClientParticleGroup, stores it and
 * spawns its particles at once. The update methods change a stored group's transform, removeGroup
 * kills a group's particles, and tick ages every group and drops those past their lifetime. All
 * state sits in one static plain HashMap that these methods share with no locking.
 */
package net.eltario.familiarsreimaginedapi.network.packet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.eltario.familiarsreimaginedapi.particle.array.BaseGroupParticle;
import net.eltario.familiarsreimaginedapi.particle.array.CustomParticleGroup;

@OnlyIn(Dist.CLIENT)
public class ParticleGroupClientHandler {
    
    /**
     * Maps group id to its wrapper. Entries are added by handleParticleGroup and leave through
     * removeGroup, through a replaceGroupId on a later packet, or through tick once they expire.
     */
    private static final Map<UUID, ClientParticleGroup> ACTIVE_GROUPS = new HashMap<>();
    
    /**
     * Returns unchanged when no level is loaded. replaceGroupId may be null. Otherwise the group
     * under that id, if there is one, has its particles removed before the new group is built,
     * even when the new packet uses a different group id.
     */
    public static void handleParticleGroup(ParticleGroupPacket packet, UUID replaceGroupId) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        
        // Replace existing group if ID provided
        if (replaceGroupId != null) {
            ClientParticleGroup oldGroup = ACTIVE_GROUPS.remove(replaceGroupId);
            if (oldGroup != null) {
                oldGroup.remove();
            }
        }
        
        // Create new group
        CustomParticleGroup group = new CustomParticleGroup(packet.getParticleType(), packet.getPosition());
        group.setRotation(packet.getRotation());
        group.setScale(packet.getScale());
        group.setLifetime(packet.getLifetime());
        
        // Add particles
        Vec3[] positions = packet.getRelativePositions();
        Vec3[] velocities = packet.getVelocities();
        float[] sizes = packet.getSizes();
        int[] colors = packet.getColors();
        int[] lifetimes = packet.getLifetimes();
        ParticleOptions[] particleTypes = packet.getParticleTypes();
        
        // Every packet array read in this loop is indexed by i up to positions.length, so each
        // must be at least that long. A shorter array throws ArrayIndexOutOfBoundsException and
        // aborts the whole group before it is stored.
        for (int i = 0; i < positions.length; i++) {
            CustomParticleGroup.CustomParticleGroupMember member = group.addParticleWithProperties(positions[i]);
            member.setVelocity(velocities[i]);
            member.setSize(sizes[i]);
            member.setColor(colors[i]);
            member.setLifetime(lifetimes[i]);
            
            // Set particle type if one is provided
            if (particleTypes != null && particleTypes[i] != null) {
                // A null array or a null entry leaves the member without a type of its own, so
                // spawn falls back to the group's type.
                member.setParticleType(particleTypes[i]);
            }
            
            // Apply phase durations
            member.setPhaseDurations(
                packet.getBloomDurations()[i],
                packet.getHoldDurations()[i],
                packet.getDriftDurations()[i]
            );
            
            // Apply drift physics
            member.setDriftPhysics(
                packet.getDriftGravities()[i],
                packet.getDriftXVariances()[i],
                packet.getDriftZVariances()[i]
            );
            
            // Bloom velocity
            member.setBloomVelocityDecay(packet.getBloomVelocityDecays()[i]);
            member.setDriftAirDrag(packet.getDriftAirDrags()[i]);
            
            // Apply advanced effects if present
            if (packet.getFadeIns()[i]) {
                member.setFadeIn(packet.getFadeInDurations()[i]);
            }
            
            // Each optional effect is applied only when its flag entry is true. For an unflagged
            // particle the paired value entry is never read.
            if (packet.getFadeOuts()[i]) {
                member.setFadeOut(packet.getFadeOutDurations()[i]);
            }
            
            if (packet.getScalesOverTime()[i]) {
                member.setScaleOverTime(
                    packet.getStartSizes()[i],
                    packet.getEndSizes()[i]
                );
            }
            
            if (packet.getColorTransitions()[i]) {
                member.setColorTransition(
                    packet.getStartColors()[i],
                    packet.getEndColors()[i]
                );
            }
            
            if (packet.getRotations()[i]) {
                member.setRotation(packet.getRotationSpeeds()[i]);
            }
            
            // Physics has no value of its own; the flag alone switches it on.
            if (packet.getHasPhysicsArray()[i]) {
                member.setPhysics(true);
            }
            
            if (packet.getHasGravityArray()[i]) {
                member.setGravity(packet.getCustomGravities()[i]);
            }
            
            if (packet.getCollisions()[i]) {
                member.setCollision(true, packet.getBouncinessValues()[i]);
            }
        }
        
        // Create client wrapper and track it
        ClientParticleGroup clientGroup = new ClientParticleGroup(group, level);
        // Stored before spawning, so the group is in the map even if spawn produces no particles.
        ACTIVE_GROUPS.put(packet.getGroupId(), clientGroup);
        
        // Spawn the group immediately
        clientGroup.spawn();
    }
    
    /**
     * Each call ages every group by one and removes the entries whose age has reached their
     * lifetime. With lifetime 40, the 40th call removes the group; with lifetime 0, the first call
     * does. This removal only drops the map entry and does not call remove() on the group.
     */
    public static void tick() {
        ACTIVE_GROUPS.entrySet().removeIf(entry -> {
            ClientParticleGroup group = entry.getValue();
            group.tick();
            return group.shouldRemove();
        });
    }
    
    /**
     * Unknown ids are ignored, here and in the position and scale updates below.
     */
    public static void updateGroupRotation(UUID groupId, Vec3 rotation) {
        ClientParticleGroup group = ACTIVE_GROUPS.get(groupId);
        if (group != null) {
            group.setRotation(rotation);
        }
    }
    
    public static void updateGroupPosition(UUID groupId, Vec3 position) {
        ClientParticleGroup group = ACTIVE_GROUPS.get(groupId);
        if (group != null) {
            group.setPosition(position);
        }
    }
    
    public static void updateGroupScale(UUID groupId, Vec3 scale) {
        ClientParticleGroup group = ACTIVE_GROUPS.get(groupId);
        if (group != null) {
            group.setScale(scale);
        }
    }
    
    /**
     * Drops the map entry and then kills that group's spawned particles. An unknown id does
     * nothing.
     */
    public static void removeGroup(UUID groupId) {
        ClientParticleGroup group = ACTIVE_GROUPS.remove(groupId);
        if (group != null) {
            group.remove();
        }
    }
    
    /**
     * Pairs a CustomParticleGroup with the level it was created for and the particles spawned from
     * it, and counts its age.
     */
    static class ClientParticleGroup {
        private final CustomParticleGroup group;
        private final ClientLevel level;
        /**
         * Counts tick() calls and is compared with the group's lifetime in shouldRemove.
         */
        private int age;
        /**
         * Holds the particles created by the last spawn. Null results are never added.
         */
        private final List<net.minecraft.client.particle.Particle> particles = new ArrayList<>();
        
        public ClientParticleGroup(CustomParticleGroup group, ClientLevel level) {
            this.group = group;
            this.level = level;
            this.age = 0;
        }
        
        /**
         * Kills any particles from an earlier spawn before creating new ones, so calling it again
         * replaces the group's particles rather than doubling them. Each member is placed at the
         * group's world position for it and given its own velocity, and its particle type falls
         * back to the group's.
         */
        public void spawn() {
            // Remove old particles
            for (net.minecraft.client.particle.Particle particle : particles) {
                if (particle != null) {
                    particle.m_107274_();
                }
            }
            particles.clear();
            
            // Spawn new particles
            for (CustomParticleGroup.CustomParticleGroupMember member : group.getParticles()) {
                Vec3 worldPos = group.getWorldPosition(member);
                Vec3 velocity = member.getVelocity();
                
                // Use member's particle type if set, otherwise use group's
                ParticleOptions particleType = member.getParticleType() != null ? 
                    member.getParticleType() : group.getParticleType();
                
                net.minecraft.client.particle.Particle particle = Minecraft.m_91087_().f_91061_
                    .m_107370_(
                        particleType,
                        worldPos.f_82479_,
                        worldPos.f_82480_,
                        worldPos.f_82481_,
                        velocity.f_82479_,
                        velocity.f_82480_,
                        velocity.f_82481_
                    );
                
                // Member properties are copied only onto BaseGroupParticle instances. Any other
                // particle keeps whatever the particle engine created it with and gets only
                // position and velocity.
                if (particle instanceof BaseGroupParticle baseParticle) {
                    baseParticle.m_107257_(member.getLifetime());
                    baseParticle.setSize(member.getSize());
                    baseParticle.setColor(member.getColor());
                    
                    // Apply phase durations
                    baseParticle.setBloomDuration(member.getBloomDuration());
                    baseParticle.setHoldDuration(member.getHoldDuration());
                    baseParticle.setDriftDuration(member.getDriftDuration());
                    
                    // Apply drift physics
                    baseParticle.setDriftPhysics(member.getDriftGravity(), member.getDriftXVariance(), member.getDriftZVariance());
                    
                    // Apply velocity effects
                    baseParticle.setBloomVelocityDecay(member.getBloomVelocityDecay());
                    baseParticle.setDriftAirDrag(member.getDriftAirDrag());
                    
                    // Apply advanced effects if present
                    if (member.hasFadeIn()) {
                        baseParticle.setFadeIn(true, member.getFadeInDuration());
                    }
                    
                    if (member.hasFadeOut()) {
                        baseParticle.setFadeOut(true, member.getFadeOutDuration());
                    }
                    
                    if (member.hasScaleOverTime()) {
                        baseParticle.setScaleOverTime(true, member.getStartSize(), member.getEndSize());
                    }
                    
                    if (member.hasColorTransition()) {
                        baseParticle.setColorTransition(true, member.getStartColor(), member.getEndColor());
                    }
                    
                    if (member.hasRotation()) {
                        baseParticle.setRotation(true, member.getRotationSpeed());
                    }
                    
                    if (member.hasPhysics()) {
                        baseParticle.setCustomPhysics(true);
                    }
                    
                    if (member.hasGravity()) {
                        baseParticle.setCustomGravity(true, member.getCustomGravity());
                    }
                    
                    if (member.hasCollision()) {
                        baseParticle.setCollision(true, member.getBounciness());
                    }
                }
                
                // A null particle is skipped, so remove() and later spawns only touch particles
                // that exist.
                if (particle != null) {
                    particles.add(particle);
                }
            }
        }
        
        /**
         * Rebuilds the particles from the group's current transform.
         */
        public void respawn() {
            spawn();
        }
        
        public void tick() {
            age++;
        }
        
        public boolean shouldRemove() {
            // Expiry follows the group's lifetime, not the longest member lifetime.
            return age >= group.getLifetime();
        }
        
        /**
         * The transform setters change only the group. Particles already spawned keep their
         * positions until spawn or respawn reads the new transform.
         */
        public void setRotation(Vec3 rotation) {
            group.setRotation(rotation);
        }
        
        public void setPosition(Vec3 position) {
            group.setPosition(position);
        }
        
        public void setScale(Vec3 scale) {
            group.setScale(scale);
        }
        
        /**
         * Kills and forgets the spawned particles but leaves age and group untouched, so spawn can
         * be called again afterwards.
         */
        public void remove() {
            // Remove all particles
            for (net.minecraft.client.particle.Particle particle : particles) {
                if (particle != null) {
                    particle.m_107274_();
                }
            }
            particles.clear();
        }
    }
}
