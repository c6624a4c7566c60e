// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.ai.attributes;

import net.minecraftforge.registries.ForgeRegistryEntry;

public class Attribute extends ForgeRegistryEntry<Attribute> {
    private final String descriptionId;
    private final double defaultValue;
    private final double min;
    private final double max;

    /** Host-side: an attribute with the base value a new instance starts from. */
    public Attribute(String descriptionId, double defaultValue) {
        this(descriptionId, defaultValue, -Double.MAX_VALUE, Double.MAX_VALUE);
    }

    /** Host-side: a ranged attribute, whose value is clamped into min..max. */
    public Attribute(String descriptionId, double defaultValue, double min, double max) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }

    /** Host-side: the value clamped into the attribute's range. */
    public double sanitizeValue(double value) {
        // Clamps for every attribute; in Minecraft only RangedAttribute clamps, the base class
        // returns the value.
        return Math.max(min, Math.min(max, value));
    }

    /** The base value a new instance starts from. */
    public double m_22082_() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return descriptionId;
    }
}
