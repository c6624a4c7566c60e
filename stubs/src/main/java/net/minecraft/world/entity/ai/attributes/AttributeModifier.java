// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

public class AttributeModifier {
    protected AttributeModifier() {
    }

    public AttributeModifier(UUID p0, String p1, double p2, AttributeModifier.Operation p3) {
    }

    public AttributeModifier.Operation m_22217_() {
        return null;
    }

    public double m_22218_() {
        return 0.0D;
    }

    public enum Operation {
        ADDITION, MULTIPLY_TOTAL;
    }
}
