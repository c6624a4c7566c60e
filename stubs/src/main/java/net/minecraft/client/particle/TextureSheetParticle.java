// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class TextureSheetParticle extends Particle {
    protected TextureSheetParticle() {
    }

    public TextureSheetParticle(ClientLevel p0, double p1, double p2, double p3, double p4, double p5, double p6) {
    }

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

    public boolean f_107219_;

    public int f_107224_;

    public int f_107225_;

    public float f_107226_;

    public float f_107230_;

    public double f_107231_;

    public float f_107663_;

    public void m_107253_(float p0, float p1, float p2) {
    }

    public void m_107257_(int p0) {
    }

    public void m_108335_(SpriteSet p0) {
    }

    public void m_108339_(SpriteSet p0) {
    }

    public void m_5989_() {
    }

    public ParticleRenderType m_7556_() {
        return null;
    }
}
