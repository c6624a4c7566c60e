// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.ai.attributes;


public class Attributes {
    protected Attributes() {
    }

    public static Attribute f_22276_;

    public static Attribute f_22277_;

    public static Attribute f_22278_;

    public static Attribute f_22279_;

    public static Attribute f_22281_;

    public static Attribute f_22283_;

    public static Attribute f_22284_;

    public static Attribute f_22285_;

    public static Attribute f_22286_;
}
