// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.effect;

import net.minecraft.core.Registry;
import standin.HostRegistry;

/**
 * The effects the mod names, registered in the effect registry under vanilla ids. The ids are read from where the
 * mod uses them (its comments and handler names: slowness, wither, poison, glowing ...). They do no work of their own.
 */
public class MobEffects {
    protected MobEffects() {
    }

    public static final MobEffect f_19591_ = register("slow_falling", MobEffectCategory.BENEFICIAL);

    public static final MobEffect f_19597_ = register("slowness", MobEffectCategory.HARMFUL);

    public static final MobEffect f_19599_ = register("mining_fatigue", MobEffectCategory.HARMFUL);

    public static final MobEffect f_19604_ = register("nausea", MobEffectCategory.HARMFUL);

    public static final MobEffect f_19610_ = register("blindness", MobEffectCategory.HARMFUL);

    public static final MobEffect f_19612_ = register("hunger", MobEffectCategory.HARMFUL);

    public static final MobEffect f_19613_ = register("weakness", MobEffectCategory.HARMFUL);

    public static final MobEffect f_19614_ = register("poison", MobEffectCategory.HARMFUL);

    public static final MobEffect f_19615_ = register("wither", MobEffectCategory.HARMFUL);

    public static final MobEffect f_19619_ = register("glowing", MobEffectCategory.NEUTRAL);

    public static final MobEffect f_19620_ = register("levitation", MobEffectCategory.HARMFUL);

    private static MobEffect register(String id, MobEffectCategory category) {
        // Every effect gets the same grey here; in Minecraft each effect has its own colour.
        return ((HostRegistry<MobEffect>) Registry.f_122823_).register("minecraft:" + id, new MobEffect(category, 0x808080));
    }
}
