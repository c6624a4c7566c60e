// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import standin.HostRegistry;

/** The vanilla particle types the mod names, registered in Registry.f_122829_ under their vanilla ids. */
public class ParticleTypes {
    public static final SimpleParticleType f_123744_ = register("flame", new SimpleParticleType(false));

    public static final SimpleParticleType f_123746_ = register("ash", new SimpleParticleType(false));

    public static final SimpleParticleType f_123748_ = register("happy_villager", new SimpleParticleType(false));

    public static final SimpleParticleType f_123749_ = register("item_slime", new SimpleParticleType(false));

    public static final SimpleParticleType f_123750_ = register("heart", new SimpleParticleType(false));

    public static final SimpleParticleType f_123753_ = register("effect", new SimpleParticleType(false));

    public static final SimpleParticleType f_123754_ = register("lava", new SimpleParticleType(false));

    public static final SimpleParticleType f_123755_ = register("large_smoke", new SimpleParticleType(false));

    /**
     * Vanilla registers poof with its override-limiter flag set to true, but this stub passes
     * false; it does the same for squid ink, sweep attack and explosion.
     */
    public static final SimpleParticleType f_123759_ = register("poof", new SimpleParticleType(false));

    public static final SimpleParticleType f_123760_ = register("portal", new SimpleParticleType(false));

    public static final SimpleParticleType f_123762_ = register("smoke", new SimpleParticleType(false));

    public static final SimpleParticleType f_123765_ = register("squid_ink", new SimpleParticleType(false));

    public static final SimpleParticleType f_123766_ = register("sweep_attack", new SimpleParticleType(false));

    public static final SimpleParticleType f_123774_ = register("dolphin", new SimpleParticleType(false));

    public static final SimpleParticleType f_123782_ = register("composter", new SimpleParticleType(false));

    public static final SimpleParticleType f_123783_ = register("witch", new SimpleParticleType(false));

    public static final SimpleParticleType f_123790_ = register("white_ash", new SimpleParticleType(false));

    public static final SimpleParticleType f_123792_ = register("crit", new SimpleParticleType(false));

    /**
     * Vanilla sends the block particle's full block state, whereas this stub's deserializer
     * carries only the block's registry id and reads back its default state.
     */
    public static final ParticleType<BlockParticleOption> f_123794_ = register("block", new ParticleType<>(false, BlockParticleOption.DESERIALIZER));

    public static final SimpleParticleType f_123795_ = register("bubble", new SimpleParticleType(false));

    public static final SimpleParticleType f_123796_ = register("cloud", new SimpleParticleType(false));

    public static final SimpleParticleType f_123797_ = register("enchanted_hit", new SimpleParticleType(false));

    public static final SimpleParticleType f_123808_ = register("totem_of_undying", new SimpleParticleType(false));

    public static final SimpleParticleType f_123809_ = register("enchant", new SimpleParticleType(false));

    public static final SimpleParticleType f_123810_ = register("end_rod", new SimpleParticleType(false));

    public static final SimpleParticleType f_123811_ = register("sneeze", new SimpleParticleType(false));

    public static final SimpleParticleType f_123813_ = register("explosion", new SimpleParticleType(false));

    public static final SimpleParticleType f_175821_ = register("snowflake", new SimpleParticleType(false));

    public static final SimpleParticleType f_175827_ = register("glow", new SimpleParticleType(false));

    protected ParticleTypes() {
    }

    @SuppressWarnings("unchecked")
    private static <T extends ParticleType<?>> T register(String id, T type) {
        return ((HostRegistry<ParticleType<?>>) Registry.f_122829_).register("minecraft:" + id, type);
    }
}
