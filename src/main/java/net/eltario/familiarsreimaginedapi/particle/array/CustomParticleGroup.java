/*
 * Holds a set of member particles placed relative to one anchor, and turns each member's offset
 * into a world position: scale per axis, then rotate, then add the anchor. The 3x3 rotation matrix
 * is built lazily from the rotation angles and cached with the angles it came from; setRotation
 * clears it so the next lookup rebuilds it. Each member also carries timing, fade, size, color,
 * spin, gravity and collision settings whose names follow BaseGroupParticle's fields. Nothing in
 * this class spawns or ticks particles; it only stores this data and computes positions.
 */
package net.eltario.familiarsreimaginedapi.particle.array;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.phys.Vec3;

/**
 * Represents a group of particles that can be manipulated as a single unit
 */
public class CustomParticleGroup {
    /**
     * Random for every construction, so two groups made from identical arguments still have
     * different ids.
     */
    private final UUID groupId;
    /**
     * Keeps insertion order and allows duplicates; getParticles hands out this same list, so
     * adding or removing through it changes the group directly.
     */
    private final List<CustomParticleGroupMember> particles;
    private Vec3 position;
    /**
     * Angles in radians about X, Y and Z, passed straight to Math.cos and Math.sin; the zero
     * vector skips the matrix entirely.
     */
    private Vec3 rotation;
    /**
     * Per-axis multipliers applied to offsets before rotation, so a non-uniform scale stretches
     * along the group's own axes, not the world's.
     */
    private Vec3 scale;
    private final ParticleOptions particleType;
    private int lifetime;
    
    // Cache for rotation transform
    private double[] rotationMatrix = null;
    /**
     * The rotation the cached matrix was built from; any mismatch with rotation forces a rebuild.
     */
    private Vec3 cachedRotation = null;
    
    public CustomParticleGroup(ParticleOptions particleType, Vec3 position) {
        this.groupId = UUID.randomUUID();
        this.particles = new ArrayList<>();
        this.particleType = particleType;
        this.position = position;
        this.rotation = Vec3.f_82478_;
        this.scale = new Vec3(1, 1, 1);
        // Effectively unlimited until setLifetime is called; nothing in this class counts it down.
        this.lifetime = Integer.MAX_VALUE;
    }
    
    public void addParticle(Vec3 relativePosition) {
        particles.add(new CustomParticleGroupMember(relativePosition));
    }
    
    /**
     * Returns the same member object that sits in the list, so setters called on it afterwards
     * still change what the group holds.
     */
    public CustomParticleGroupMember addParticleWithProperties(Vec3 relativePosition) {
        CustomParticleGroupMember member = new CustomParticleGroupMember(relativePosition);
        particles.add(member);
        return member;
    }
    
    public void setRotation(Vec3 rotation) {
        // Vec3 equality compares components, so setting the same angles again keeps the cached
        // matrix; a null argument throws here.
        if (!rotation.equals(this.rotation)) {
            this.rotation = rotation;
            // Clearing both guarantees the next rotated lookup rebuilds, even though
            // ensureRotationMatrixCached would also catch the mismatch.
            this.cachedRotation = null; // Invalidate cache
            this.rotationMatrix = null;
        }
    }
    
    public void setScale(Vec3 scale) {
        // Scale is applied outside the matrix, so changing it leaves the rotation cache valid.
        this.scale = scale;
    }
    
    public void setPosition(Vec3 position) {
        this.position = position;
    }
    
    public void setLifetime(int lifetime) {
        this.lifetime = lifetime;
    }
    
    /**
     * Get world position for a particle, applying rotation and scale
     */
    public Vec3 getWorldPosition(CustomParticleGroupMember member) {
        // Scale
        double x = member.relativePosition.f_82479_ * scale.f_82479_;
        // Example: offset (1,0,0), scale (2,1,1), rotation (0,0,π/2), position (10,64,10); x
        // becomes 2, the matrix turns it into (0,2,0), and the result is (10,66,10).
        double y = member.relativePosition.f_82480_ * scale.f_82480_;
        double z = member.relativePosition.f_82481_ * scale.f_82481_;
        
        // Apply rotation if any
        if (!rotation.equals(Vec3.f_82478_)) {
            // Exact equality with zero: any nonzero angle, however tiny, goes through the matrix,
            // and zero rotation returns the scaled offset unrotated.
            ensureRotationMatrixCached();
            // Row-major multiply: entries 0-2 give the new x, 3-5 the new y and 6-8 the new z; the
            // group position is added only after rotation, so members turn about the anchor.
            double rx = rotationMatrix[0] * x + rotationMatrix[1] * y + rotationMatrix[2] * z;
            double ry = rotationMatrix[3] * x + rotationMatrix[4] * y + rotationMatrix[5] * z;
            double rz = rotationMatrix[6] * x + rotationMatrix[7] * y + rotationMatrix[8] * z;
            x = rx;
            y = ry;
            z = rz;
        }
        
        // Apply group position
        return new Vec3(position.f_82479_ + x, position.f_82480_ + y, position.f_82481_ + z);
    }
    
    private void ensureRotationMatrixCached() {
        // Rebuilds when no matrix exists or the angles changed since it was built; otherwise every
        // call reuses the same nine values.
        if (rotationMatrix == null || !rotation.equals(cachedRotation)) {
            cachedRotation = rotation;
            rotationMatrix = new double[9];
            
            double cosX = Math.cos(rotation.f_82479_);
            double sinX = Math.sin(rotation.f_82479_);
            double cosY = Math.cos(rotation.f_82480_);
            double sinY = Math.sin(rotation.f_82480_);
            double cosZ = Math.cos(rotation.f_82481_);
            double sinZ = Math.sin(rotation.f_82481_);
            
            // Combined rotation matrix Rx * Ry * Rz
            rotationMatrix[0] = cosY * cosZ;
            // Because Rz is the rightmost factor, an offset is turned about Z first, then Y, then
            // X, each about the fixed group axes.
            rotationMatrix[1] = -cosY * sinZ;
            rotationMatrix[2] = sinY;
            
            rotationMatrix[3] = sinX * sinY * cosZ + cosX * sinZ;
            rotationMatrix[4] = -sinX * sinY * sinZ + cosX * cosZ;
            rotationMatrix[5] = -sinX * cosY;
            
            rotationMatrix[6] = -cosX * sinY * cosZ + sinX * sinZ;
            rotationMatrix[7] = cosX * sinY * sinZ + sinX * cosZ;
            rotationMatrix[8] = cosX * cosY;
        }
    }
    
    // Getters
    public UUID getGroupId() { return groupId; }
    public List<CustomParticleGroupMember> getParticles() { return particles; }
    public Vec3 getPosition() { return position; }
    public Vec3 getRotation() { return rotation; }
    public Vec3 getScale() { return scale; }
    public ParticleOptions getParticleType() { return particleType; }
    public int getLifetime() { return lifetime; }
    
    /**
     * Individual particle in the group
     */
    public static class CustomParticleGroupMember {
        /**
         * Final, so a member's offset is fixed once created; only the group's position, rotation
         * and scale change where it lands.
         */
        private final Vec3 relativePosition;
        private Vec3 velocity;
        private float size;
        /**
         * Packed 0xRRGGBB; BaseGroupParticle.setColor reads only the low 24 bits of such a value.
         */
        private int color;
        private int lifetime;
        /**
         * Null means no per-member type is set; the group's own particleType is the only other
         * type held here.
         */
        private ParticleOptions particleType;
        
        // Extended properties matching BaseGroupParticle
        private int bloomDuration;
        private int holdDuration;
        private int driftDuration;
        private double driftGravity;
        private double driftXVariance;
        private double driftZVariance;
        private float bloomVelocityDecay;
        private float driftAirDrag;
        
        private boolean fadeIn;
        private boolean fadeOut;
        private int fadeInDuration;
        private int fadeOutDuration;
        
        private boolean scaleOverTime;
        private float startSize;
        private float endSize;
        
        private boolean colorTransition;
        private int startColor;
        private int endColor;
        
        private boolean rotateOverTime;
        private float rotationSpeed;
        
        private boolean hasPhysics;
        private boolean hasGravity;
        private float customGravity;
        private boolean collision;
        private float bounciness;
        
        public CustomParticleGroupMember(Vec3 relativePosition) {
            this.relativePosition = relativePosition;
            this.velocity = Vec3.f_82478_;
            this.size = 1.0f;
            this.color = 0xFFFFFF;
            this.lifetime = 20;
            this.particleType = null;
            
            // Defaults
            this.bloomDuration = 10;
            this.holdDuration = 60;
            // -1 matches BaseGroupParticle's rule that a non-positive drift duration means
            // drifting for the rest of the lifetime.
            this.driftDuration = -1;
            this.driftGravity = -0.003;
            this.driftXVariance = 0.0;
            this.driftZVariance = 0.0;
            this.bloomVelocityDecay = 1.0f;
            this.driftAirDrag = 1.0f;
            
            this.fadeIn = false;
            this.fadeOut = false;
            this.fadeInDuration = 0;
            this.fadeOutDuration = 0;
            
            this.scaleOverTime = false;
            this.startSize = 1.0f;
            this.endSize = 1.0f;
            
            this.colorTransition = false;
            this.startColor = 0xFFFFFF;
            this.endColor = 0xFFFFFF;
            
            this.rotateOverTime = false;
            this.rotationSpeed = 0.0f;
            
            this.hasPhysics = false;
            this.hasGravity = false;
            this.customGravity = 0.0f;
            this.collision = false;
            this.bounciness = 0.0f;
        }
        
        // Basic setters
        public void setVelocity(Vec3 velocity) { this.velocity = velocity; }
        /**
         * Resets both transition endpoints, so calling this after setScaleOverTime flattens the
         * transition while scaleOverTime stays true.
         */
        public void setSize(float size) { 
            this.size = size; 
            this.startSize = size;
            this.endSize = size;
        }
        public void setColor(int color) { 
            // Same coupling as setSize: calling it after setColorTransition overwrites both
            // endpoints but leaves colorTransition on.
            this.color = color; 
            this.startColor = color;
            this.endColor = color;
        }
        public void setLifetime(int lifetime) { this.lifetime = lifetime; }
        public void setParticleType(ParticleOptions particleType) { this.particleType = particleType; }
        
        // Extended setters
        public void setPhaseDurations(int bloom, int hold, int drift) {
            // Under the phase rules in BaseGroupParticle.m_5989_, bloom 10 and hold 60 would put
            // ages 0-9 in bloom, 10-69 in hold and 70 onward in drift.
            this.bloomDuration = bloom;
            this.holdDuration = hold;
            this.driftDuration = drift;
        }
        
        public void setDriftPhysics(double gravity, double xVariance, double zVariance) {
            this.driftGravity = gravity;
            this.driftXVariance = xVariance;
            this.driftZVariance = zVariance;
        }
        
        public void setBloomVelocityDecay(float decay) {
            this.bloomVelocityDecay = decay;
        }
        
        public void setDriftAirDrag(float drag) {
            this.driftAirDrag = drag;
        }
        
        public void setFadeIn(int duration) {
            // Only a positive duration turns fading on; zero or a negative value disables it while
            // still storing the number.
            this.fadeIn = duration > 0;
            this.fadeInDuration = duration;
        }
        
        public void setFadeOut(int duration) {
            this.fadeOut = duration > 0;
            this.fadeOutDuration = duration;
        }
        
        public void setScaleOverTime(float startSize, float endSize) {
            this.scaleOverTime = true;
            this.startSize = startSize;
            this.endSize = endSize;
        }
        
        public void setColorTransition(int startColor, int endColor) {
            this.colorTransition = true;
            this.startColor = startColor;
            this.endColor = endColor;
        }
        
        public void setRotation(float rotationSpeed) {
            // A speed of exactly zero turns rotation off; any other value, negative included,
            // turns it on.
            this.rotateOverTime = rotationSpeed != 0;
            this.rotationSpeed = rotationSpeed;
        }
        
        public void setPhysics(boolean hasPhysics) {
            this.hasPhysics = hasPhysics;
        }
        
        public void setGravity(float gravity) {
            // Zero turns gravity off; BaseGroupParticle adds its gravity value to vertical
            // velocity every tick, so there a negative value pulls downward.
            this.hasGravity = gravity != 0;
            this.customGravity = gravity;
        }
        
        public void setCollision(boolean collision, float bounciness) {
            // In BaseGroupParticle, bounciness is the fraction of vertical speed kept on landing:
            // 0.5 turns a vertical speed of -0.2 into 0.1, and 0 removes the particle instead.
            this.collision = collision;
            this.bounciness = bounciness;
        }
        
        // Getters
        public Vec3 getRelativePosition() { return relativePosition; }
        public Vec3 getVelocity() { return velocity; }
        public float getSize() { return size; }
        public int getColor() { return color; }
        public int getLifetime() { return lifetime; }
        public ParticleOptions getParticleType() { return particleType; }
        
        public int getBloomDuration() { return bloomDuration; }
        public int getHoldDuration() { return holdDuration; }
        public int getDriftDuration() { return driftDuration; }
        public double getDriftGravity() { return driftGravity; }
        public double getDriftXVariance() { return driftXVariance; }
        public double getDriftZVariance() { return driftZVariance; }
        public float getBloomVelocityDecay() { return bloomVelocityDecay; }
        public float getDriftAirDrag() { return driftAirDrag; }
        
        public boolean hasFadeIn() { return fadeIn; }
        public boolean hasFadeOut() { return fadeOut; }
        public int getFadeInDuration() { return fadeInDuration; }
        public int getFadeOutDuration() { return fadeOutDuration; }
        
        public boolean hasScaleOverTime() { return scaleOverTime; }
        public float getStartSize() { return startSize; }
        public float getEndSize() { return endSize; }
        
        public boolean hasColorTransition() { return colorTransition; }
        public int getStartColor() { return startColor; }
        public int getEndColor() { return endColor; }
        
        public boolean hasRotation() { return rotateOverTime; }
        public float getRotationSpeed() { return rotationSpeed; }
        
        public boolean hasPhysics() { return hasPhysics; }
        public boolean hasGravity() { return hasGravity; }
        public float getCustomGravity() { return customGravity; }
        public boolean hasCollision() { return collision; }
        public float getBounciness() { return bounciness; }
    }
}
