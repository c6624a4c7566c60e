// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

public class AttributeInstance {
    protected AttributeInstance() {
    }

    public void m_22100_(double p0) {
    }

    public AttributeModifier m_22111_(UUID p0) {
        return null;
    }

    public double m_22115_() {
        return 0.0D;
    }

    public void m_22120_(UUID p0) {
    }

    public void m_22125_(AttributeModifier p0) {
    }
}
