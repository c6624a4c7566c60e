// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();

    /** Host-side: one instance per attribute of the supplier, at the supplier's base value. */
    public AttributeMap(AttributeSupplier supplier) {
        for (Map.Entry<Attribute, Double> entry : supplier.getBaseValues().entrySet()) {
            instances.put(entry.getKey(), new AttributeInstance(entry.getKey(), entry.getValue()));
        }
    }

    /** Host-side: the entity's instance of the attribute, or null if it does not have it. */
    public AttributeInstance getInstance(Attribute attribute) {
        return instances.get(attribute);
    }
}
