// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.effect;


public class MobEffects {
    protected MobEffects() {
    }

    public static MobEffect f_19591_;

    public static MobEffect f_19597_;

    public static MobEffect f_19599_;

    public static MobEffect f_19604_;

    public static MobEffect f_19610_;

    public static MobEffect f_19612_;

    public static MobEffect f_19613_;

    public static MobEffect f_19614_;

    public static MobEffect f_19615_;

    public static MobEffect f_19619_;

    public static MobEffect f_19620_;
}
