// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.RenderLivingEvent;
import standin.Host;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a living entity between its RenderLivingEvent.Pre and Post: asks the buffers for its texture, runs the layers,
 * then draws as any entity (the stand-in draws nothing itself).
 */
public abstract class LivingEntityRenderer<T extends LivingEntity, M> extends EntityRenderer<T> implements RenderLayerParent<T, M> {
    private final List<RenderLayer<T, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer() {
    }

    /** Host-side: a renderer with the shadow radius. */
    protected LivingEntityRenderer(EntityRendererProvider.Context context, float shadowRadius) {
        super(context);
        this.f_114477_ = shadowRadius;
    }

    /** Adds a layer drawn after the entity. */
    public boolean m_115326_(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        if (Host.FORGE_BUS.post(new RenderLivingEvent.Pre<>(entity, poseStack))) {
            return;
        }
        buffer.m_6299_(RenderType.m_110458_(m_5478_(entity)));
        for (RenderLayer<T, M> layer : layers) {
            // Limb swing, its amount and head yaw are always 0 here; Minecraft works them out from
            // the entity's motion and rotation.
            layer.m_6494_(poseStack, buffer, packedLight, entity, 0.0F, 0.0F, partialTicks, entity.f_19797_ + partialTicks,
                    0.0F, entity.m_146909_());
        }
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        Host.FORGE_BUS.post(new RenderLivingEvent.Post<>(entity, poseStack));
    }
}
