// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    /** The ender dragon's model. */
    public static final ModelLayerLocation f_171144_ = new ModelLayerLocation(new ResourceLocation("minecraft", "ender_dragon"), "main");

    protected ModelLayers() {
    }
}
