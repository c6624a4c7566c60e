// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;

/** The vanilla attributes the mod names, with their vanilla ids and default base values. */
public class Attributes {
    public static final Attribute f_22276_ = register("generic.max_health", 20.0D, 1.0D, 1024.0D);

    /**
     * Unlike Minecraft, only max health has a range; this and the rest are unclamped.
     */
    public static final Attribute f_22277_ = register("generic.follow_range", 32.0D);

    public static final Attribute f_22278_ = register("generic.knockback_resistance", 0.0D);

    public static final Attribute f_22279_ = register("generic.movement_speed", 0.7D);

    public static final Attribute f_22281_ = register("generic.attack_damage", 2.0D);

    public static final Attribute f_22283_ = register("generic.attack_speed", 4.0D);

    public static final Attribute f_22284_ = register("generic.armor", 0.0D);

    public static final Attribute f_22285_ = register("generic.armor_toughness", 0.0D);

    public static final Attribute f_22286_ = register("generic.luck", 0.0D);

    protected Attributes() {
    }

    private static Attribute register(String id, double defaultValue) {
        return register(id, defaultValue, -Double.MAX_VALUE, Double.MAX_VALUE);
    }

    /** A ranged attribute: its value is clamped into min..max. */
    private static Attribute register(String id, double defaultValue, double min, double max) {
        Attribute attribute = new Attribute("attribute.name." + id, defaultValue, min, max);
        attribute.setRegistryName(new ResourceLocation("minecraft", id));
        return attribute;
    }
}
