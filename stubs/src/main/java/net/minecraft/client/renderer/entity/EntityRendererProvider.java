// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public interface EntityRendererProvider<T extends Entity> {

    EntityRenderer<T> create(EntityRendererProvider.Context context);

    /** What a renderer is built with: the dispatcher and the baked models. */
    public static class Context {
        private final EntityRenderDispatcher dispatcher;

        /** Host-side: the context the dispatcher builds its renderers with. */
        public Context(EntityRenderDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        /** Host-side: the dispatcher the renderers belong to. */
        public EntityRenderDispatcher getEntityRenderDispatcher() {
            return dispatcher;
        }

        /** Bakes the model layer. */
        public ModelPart m_174023_(ModelLayerLocation layer) {
            // Any layer gives a new part here; Minecraft bakes it from the loaded model set.
            return new ModelPart(layer);
        }
    }
}
