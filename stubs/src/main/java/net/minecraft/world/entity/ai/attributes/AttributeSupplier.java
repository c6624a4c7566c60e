// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeSupplier {
    private final Map<Attribute, Double> baseValues;

    private AttributeSupplier(Map<Attribute, Double> baseValues) {
        this.baseValues = Collections.unmodifiableMap(new LinkedHashMap<>(baseValues));
    }

    /** Host-side: each attribute an entity of this kind has, with the base value its instance starts at. */
    public Map<Attribute, Double> getBaseValues() {
        return baseValues;
    }

    public static class Builder {
        private final Map<Attribute, Double> baseValues = new LinkedHashMap<>();

        /** Host-side: an empty builder (Mob.m_21552_() starts from one). */
        public Builder() {
        }

        public AttributeSupplier m_22265_() {
            return new AttributeSupplier(baseValues);
        }

        /** Host-side: adds the attribute at its default value. */
        public AttributeSupplier.Builder add(Attribute attribute) {
            return m_22268_(attribute, attribute.m_22082_());
        }

        /** Adds the attribute at the given base value, replacing an earlier one. */
        public AttributeSupplier.Builder m_22268_(Attribute attribute, double value) {
            // Minecraft throws on adding after m_22265_(); this stub keeps accepting.
            baseValues.put(attribute, value);
            return this;
        }
    }
}
