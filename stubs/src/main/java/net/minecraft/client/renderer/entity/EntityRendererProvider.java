// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public interface EntityRendererProvider<T extends Entity> {

    EntityRenderer<T> create(EntityRendererProvider.Context p0);

    public static class Context {
        protected Context() {
        }

        public ModelPart m_174023_(ModelLayerLocation p0) {
            return null;
        }
    }
}
