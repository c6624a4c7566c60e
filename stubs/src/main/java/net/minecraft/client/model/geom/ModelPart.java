// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.model.geom;


/** A baked model; the stand-in keeps only the layer it was baked from (no geometry is drawn). */
public class ModelPart {
    private final ModelLayerLocation layer;

    /** Host-side: the model baked from the layer. */
    public ModelPart(ModelLayerLocation layer) {
        this.layer = layer;
    }

    @Override
    public String toString() {
        return "ModelPart[" + layer + "]";
    }
}
