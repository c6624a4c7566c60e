// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.core.particles;


public class ParticleTypes {
    protected ParticleTypes() {
    }

    public static ParticleOptions f_123744_;

    public static ParticleOptions f_123746_;

    public static ParticleOptions f_123748_;

    public static ParticleOptions f_123749_;

    public static ParticleOptions f_123750_;

    public static ParticleOptions f_123753_;

    public static ParticleOptions f_123754_;

    public static ParticleOptions f_123755_;

    public static ParticleOptions f_123759_;

    public static ParticleOptions f_123760_;

    public static ParticleOptions f_123762_;

    public static ParticleOptions f_123765_;

    public static ParticleOptions f_123766_;

    public static ParticleOptions f_123774_;

    public static ParticleOptions f_123782_;

    public static ParticleOptions f_123783_;

    public static ParticleOptions f_123790_;

    public static ParticleOptions f_123792_;

    public static SimpleParticleType f_123794_;

    public static ParticleOptions f_123795_;

    public static ParticleOptions f_123796_;

    public static ParticleOptions f_123797_;

    public static ParticleOptions f_123808_;

    public static ParticleOptions f_123809_;

    public static ParticleOptions f_123810_;

    public static ParticleOptions f_123811_;

    public static ParticleOptions f_123813_;

    public static ParticleOptions f_175821_;

    public static ParticleOptions f_175827_;
}
