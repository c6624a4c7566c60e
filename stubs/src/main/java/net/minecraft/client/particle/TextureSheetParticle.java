// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class TextureSheetParticle extends Particle {
    public float f_107663_ = 0.1F;

    private SpriteSet sprite;

    protected TextureSheetParticle() {
    }

    public TextureSheetParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    public void m_108335_(SpriteSet sprites) {
        this.sprite = sprites;
    }

    public void m_108339_(SpriteSet sprites) {
        this.sprite = sprites;
    }
}
