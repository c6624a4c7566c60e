package net.eltario.familiarsreimaginedapi.particle.array;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Base class for custom particles in the API
 */
@OnlyIn(Dist.CLIENT)
public abstract class BaseGroupParticle extends TextureSheetParticle {
    protected SpriteSet spriteSet;
    
    // Default values - can be overridden
    private int bloomDuration = 0;      // Time for initial expansion (0 = disabled by default)
    private int holdDuration = 0;       // Time particles stay still (0 = disabled by default)
    private int driftDuration = -1;     // Time for drifting/falling phase (-1 = rest of lifetime)
    
    // Physics configuration for drift phase
    private double driftGravity; // Gravity during drift phase (no gravity during bloom)
    private double driftXVariance;      // X drift during drift phase
    private double driftZVariance;      // Z drift during drift phase
    private float bloomVelocityDecay; // Velocity multiplier per tick during bloom (1.0 = no decay)
    private float driftAirDrag;        // Air resistance during drift
    
    // Visual properties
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
    private float currentRotation = 0.0F;
    
    // Physics properties
    private boolean customPhysics;
    private boolean customGravity;
    private float gravityValue;
    private boolean collision;
    private float bounciness;

    protected BaseGroupParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
        
        // Default minimal settings
        this.f_107226_ = 0.0f;  // We disable gravity by default
        this.f_107219_ = false;  // We handle collision manually
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
        this.f_107225_ = 1;  // Start with minimal lifetime
        this.f_107663_ = 0.1F;  // Start small
        
        // Initialize our fields with safe defaults
        this.driftGravity = 0.0;
        this.driftXVariance = 0.0;
        this.driftZVariance = 0.0;
        this.bloomVelocityDecay = 1.0F;
        this.driftAirDrag = 1.0F;
        
        this.fadeIn = false;
        this.fadeOut = false;
        this.fadeInDuration = 0;
        this.fadeOutDuration = 0;
        
        this.scaleOverTime = false;
        this.startSize = 0.1F;
        this.endSize = 0.1F;
        
        this.colorTransition = false;
        this.startColor = 0xFFFFFF;
        this.endColor = 0xFFFFFF;
        
        this.rotateOverTime = false;
        this.rotationSpeed = 0.0F;
        
        this.customPhysics = false;
        this.customGravity = false;
        this.gravityValue = 0.0F;
        this.collision = false;
        this.bounciness = 0.0F;
    }

    // Configuration methods
    public void setBloomDuration(int duration) {
        this.bloomDuration = duration;
    }

    public void setHoldDuration(int duration) {
        this.holdDuration = duration;
    }

    public void setDriftDuration(int duration) {
        this.driftDuration = duration;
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
    
    /**
     * Durations are in ticks at 20 per second; drift duration is left unchanged.
     */
    public void setFireworkPreset() {
        // Fast burst, then hold
        this.bloomDuration = 10;  // 0.5 seconds of fast movement
        this.holdDuration = 60;   // 3 seconds of hold
        this.bloomVelocityDecay = 0.99F; // Slight decay
        this.driftAirDrag = 0.99F;  // Slight drag
    }
    
    public void setFireworkPreset(int buffer1, int buffer2, int buffer3) {
        this.bloomDuration = buffer1;  // Fast burst
        this.holdDuration = buffer2;   // Hold phase
        this.driftDuration = buffer3;  // Drift phase
        
        this.bloomVelocityDecay = 0.99F;
        this.driftAirDrag = 0.99F;
    }

    public void setFadeIn(boolean fadeIn, int duration) {
        this.fadeIn = fadeIn;
        this.fadeInDuration = duration;
        if (fadeIn) {
            // Alpha starts at 0 so the first frame is not drawn fully opaque before the first
            // tick.
            this.f_107230_ = 0.0F; // Start invisible for fade in
        }
    }

    public void setFadeOut(boolean fadeOut, int duration) {
        this.fadeOut = fadeOut;
        this.fadeOutDuration = duration;
    }

    public void setScaleOverTime(boolean scale, float startSize, float endSize) {
        this.scaleOverTime = scale;
        this.startSize = startSize;
        this.endSize = endSize;
        if (scale) {
            // Matches the 0.1 scaling used by setSize and the tick scaling.
            this.f_107663_ = startSize * 0.1F; // Ensure we start at the right size
        }
    }

    public void setColorTransition(boolean transition, int startColor, int endColor) {
        this.colorTransition = transition;
        this.startColor = startColor;
        this.endColor = endColor;
        if (transition) {
            this.setColor(startColor);
        }
    }

    public void setRotation(boolean rotate, float speed) {
        this.rotateOverTime = rotate;
        this.rotationSpeed = speed;
    }

    public void setCustomPhysics(boolean physics) {
        this.customPhysics = physics;
        // If using custom physics, enable collision detection
        if (physics) {
            this.f_107219_ = true; // Let Minecraft check for collisions
        }
    }

    public void setCustomGravity(boolean gravity, float value) {
        this.customGravity = gravity;
        this.gravityValue = value;
        if (gravity) {
            this.f_107226_ = value;
        }
    }

    public void setCollision(boolean collision, float bounciness) {
        this.collision = collision;
        this.bounciness = bounciness;
        // Enable physics for collision detection
        if (collision) {
            this.f_107219_ = true;
        }
    }

    public void setSpriteSet(SpriteSet spriteSet) {
        this.spriteSet = spriteSet;
    }
    
    /**
     * Reads a packed 0xRRGGBB int; any alpha bits above are ignored.
     */
    public void setColor(int color) {
        float r = ((color >> 16) & 0xFF) / 255.0F;
        float g = ((color >> 8) & 0xFF) / 255.0F;
        float b = (color & 0xFF) / 255.0F;
        this.m_107253_(r, g, b);
    }
    
    public void setSize(float size) {
        this.f_107663_ = size * 0.1F; // Adjust for vanilla's default size
    }
    
    public void m_107257_(int maxAge) {
        this.f_107225_ = maxAge;
    }

    @Override
    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        this.f_107204_ = this.f_107231_;
        
        // Handle lifecycle phases with different physics
        if (this.f_107224_ < this.bloomDuration) {
            // Bloom phase: Fast burst with slight velocity decay
            this.f_107215_ *= this.bloomVelocityDecay;
            this.f_107216_ *= this.bloomVelocityDecay;
            this.f_107217_ *= this.bloomVelocityDecay;
        } else if (this.f_107224_ >= this.bloomDuration && this.f_107224_ < this.bloomDuration + this.holdDuration) {
            // Hold phase: particles stay still in mid-air
            this.f_107215_ = 0.0;
            this.f_107216_ = 0.0;
            this.f_107217_ = 0.0;
        } else {
            // Drift phase: drift gravity, wind effects, air resistance
            int actualDriftDuration = this.driftDuration > 0 ? this.driftDuration : this.f_107225_ - this.bloomDuration - this.holdDuration;
            int driftAge = this.f_107224_ - this.bloomDuration - this.holdDuration;
            
            // Once drift time is used up, velocity is no longer changed by drift forces and keeps
            // its last value.
            if (driftAge < actualDriftDuration) {
                // Apply drift physics
                this.f_107216_ += this.driftGravity;
                this.f_107215_ += this.driftXVariance; // Wind drift
                this.f_107217_ += this.driftZVariance;
                
                // Air resistance
                this.f_107215_ *= this.driftAirDrag;
                this.f_107217_ *= this.driftAirDrag;
            }
        }
        
        // Apply custom gravity if set
        if (this.customGravity) {
            this.f_107216_ += this.gravityValue;
        }
        
        // Handle fade in
        if (this.fadeIn && this.f_107224_ < this.fadeInDuration) {
            this.f_107230_ = (float)this.f_107224_ / (float)this.fadeInDuration;
        } 
        // Handle fade out
        else if (this.fadeOut && this.f_107224_ >= this.f_107225_ - this.fadeOutDuration) {
            int fadeAge = this.f_107224_ - (this.f_107225_ - this.fadeOutDuration);
            this.f_107230_ = 1.0F - (float)fadeAge / (float)this.fadeOutDuration;
        }
        
        // Handle scaling
        if (this.scaleOverTime) {
            // Progress runs 0 to 1 over the lifetime; sizes are stored unscaled and multiplied by
            // 0.1 like setSize.
            float progress = (float)this.f_107224_ / (float)this.f_107225_;
            float currentSize = this.startSize + (this.endSize - this.startSize) * progress;
            this.f_107663_ = currentSize * 0.1F;
        }
        
        // Handle color transition
        if (this.colorTransition) {
            float progress = (float)this.f_107224_ / (float)this.f_107225_;
            int r1 = (this.startColor >> 16) & 0xFF;
            int g1 = (this.startColor >> 8) & 0xFF;
            int b1 = this.startColor & 0xFF;
            
            int r2 = (this.endColor >> 16) & 0xFF;
            int g2 = (this.endColor >> 8) & 0xFF;
            int b2 = this.endColor & 0xFF;
            
            // Each channel is interpolated separately and truncated. Example: red 0 to 255 at
            // progress 0.5 gives 127.
            int r = (int)(r1 + (r2 - r1) * progress);
            int g = (int)(g1 + (g2 - g1) * progress);
            int b = (int)(b1 + (b2 - b1) * progress);
            
            this.m_107253_(r / 255.0F, g / 255.0F, b / 255.0F);
        }
        
        // Handle rotation
        if (this.rotateOverTime) {
            System.out.println("BEFORE: age=" + this.f_107224_ + " oRoll=" + this.f_107204_ + " roll=" + this.f_107231_ + " currentRotation=" + this.currentRotation);
            this.currentRotation += this.rotationSpeed;
            this.f_107231_ = this.currentRotation;
            System.out.println("AFTER: age=" + this.f_107224_ + " oRoll=" + this.f_107204_ + " roll=" + this.f_107231_ + " currentRotation=" + this.currentRotation);
        }
        
        // Custom collision response when on the ground
        if (this.collision && this.f_107218_) {
            // Zero bounciness removes the particle on ground contact instead of bouncing.
            if (this.bounciness == 0) {
                this.m_107274_();
            } else {
                // Bounce by reversing Y velocity
                this.f_107216_ *= -this.bounciness;
                // Also apply some X/Z damping for more realistic bouncing
                this.f_107215_ *= 0.8;
                this.f_107217_ *= 0.8;
            }
        }
        
        // Position moves by velocity here after all phase and effect changes, so velocity changes
        // take effect on the same tick. The game's move step checks blocks when physics is on and
        // sets the on-ground flag that the collision response above reads.
        this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
        
        if (this.spriteSet != null) {
            this.m_108339_(this.spriteSet);
        }
        
        // Age is compared before incrementing, so the particle lives one tick past maxAge before
        // removal.
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
        }
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107430_;
    }
    
    @OnlyIn(Dist.CLIENT)
    public static abstract class BaseProvider<T extends BaseGroupParticle> implements ParticleProvider<SimpleParticleType> {
        protected final SpriteSet sprites;
        
        public BaseProvider(SpriteSet sprites) {
            this.sprites = sprites;
        }
        
        protected abstract T createParticleInstance(ClientLevel level, double x, double y, double z, double xd, double yd, double zd);
        
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
            T particle = createParticleInstance(level, x, y, z, xd, yd, zd);
            particle.setSpriteSet(sprites);
            // Picks the first sprite at creation; the stored set lets the tick pick sprites by age
            // afterwards.
            particle.m_108335_(sprites); // Set initial sprite
            return particle;
        }
    }
}
