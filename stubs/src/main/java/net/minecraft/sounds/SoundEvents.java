// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.sounds;


public class SoundEvents {
    protected SoundEvents() {
    }

    public static SoundEvent f_11668_;

    public static SoundEvent f_11677_;

    public static SoundEvent f_11693_;

    public static SoundEvent f_11736_;

    public static SoundEvent f_11871_;

    public static SoundEvent f_11874_;

    public static SoundEvent f_11887_;

    public static SoundEvent f_11907_;

    public static SoundEvent f_11910_;

    public static SoundEvent f_11913_;

    public static SoundEvent f_11915_;

    public static SoundEvent f_11937_;

    public static SoundEvent f_11983_;

    public static SoundEvent f_12018_;

    public static SoundEvent f_12019_;

    public static SoundEvent f_12209_;

    public static SoundEvent f_12275_;

    public static SoundEvent f_12316_;

    public static SoundEvent f_12321_;

    public static SoundEvent f_12389_;

    public static SoundEvent f_12392_;

    public static SoundEvent f_12418_;

    public static SoundEvent f_12434_;

    public static SoundEvent f_12441_;

    public static SoundEvent f_12474_;

    public static SoundEvent f_12490_;

    public static SoundEvent f_12551_;

    public static SoundEvent f_12554_;

    public static SoundEvent f_12555_;

    public static SoundEvent f_12558_;

    public static SoundEvent f_12639_;

    public static SoundEvent f_144243_;
}
