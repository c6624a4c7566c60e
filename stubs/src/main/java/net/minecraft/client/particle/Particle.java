// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

public abstract class Particle {
    protected ClientLevel f_107208_;

    public double f_107204_;

    public double f_107209_;

    public double f_107210_;

    public double f_107211_;

    public double f_107212_;

    public double f_107213_;

    public double f_107214_;

    public double f_107215_;

    public double f_107216_;

    public double f_107217_;

    public boolean f_107218_;

    public boolean f_107219_ = true;

    public int f_107224_;

    public int f_107225_ = 20;

    public float f_107226_;

    public float f_107230_ = 1.0F;

    public double f_107231_;

    private float rCol = 1.0F;
    private float gCol = 1.0F;
    private float bCol = 1.0F;
    private boolean removed;

    protected Particle() {
    }

    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this.f_107208_ = level;
        this.f_107212_ = x;
        this.f_107213_ = y;
        this.f_107214_ = z;
        this.f_107209_ = x;
        this.f_107210_ = y;
        this.f_107211_ = z;
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
    }

    public void m_107253_(float r, float g, float b) {
        this.rCol = r;
        this.gCol = g;
        this.bCol = b;
    }

    public void m_107257_(int lifetime) {
        this.f_107225_ = lifetime;
    }

    public void m_107274_() {
        this.removed = true;
    }

    /** Moves by the motion each tick, with gravity pulling the motion down, until the age reaches the lifetime. */
    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
            return;
        }
        this.f_107216_ -= 0.04D * this.f_107226_;
        this.f_107212_ += this.f_107215_;
        this.f_107213_ += this.f_107216_;
        this.f_107214_ += this.f_107217_;
    }

    /**
     * Moves by the motion. With physics on, a move down into a block that is not air stops on top of that block, and
     * the particle is then on the ground; the host checks no other collision.
     */
    public void m_6257_(double dx, double dy, double dz) {
        double startDy = dy;
        if (f_107219_ && dy < 0 && f_107208_ != null) {
            BlockPos below = new BlockPos((int) Math.floor(f_107212_ + dx), (int) Math.floor(f_107213_ + dy), (int) Math.floor(f_107214_ + dz));
            if (!f_107208_.m_8055_(below).m_60795_()) {
                dy = Math.min(0, below.m_123342_() + 1 - f_107213_);
            }
        }
        f_107212_ += dx;
        f_107213_ += dy;
        f_107214_ += dz;
        f_107218_ = startDy != dy && startDy < 0;
    }

    public abstract ParticleRenderType m_7556_();

    /** Host-side: false once the particle was removed. */
    public boolean isAlive() {
        return !removed;
    }

    /** Host-side: the colour set by m_107253_, as {r, g, b}. */
    public float[] getColor() {
        return new float[] {rCol, gCol, bCol};
    }
}
