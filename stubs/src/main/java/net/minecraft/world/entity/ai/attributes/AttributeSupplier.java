// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.ai.attributes;


public class AttributeSupplier {
    protected AttributeSupplier() {
    }

    public static class Builder {
        protected Builder() {
        }

        public AttributeSupplier m_22265_() {
            return null;
        }

        public AttributeSupplier.Builder m_22268_(Attribute p0, double p1) {
            return null;
        }
    }
}
