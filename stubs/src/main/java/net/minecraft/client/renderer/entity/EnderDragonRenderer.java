// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EnderDragonRenderer extends EntityRenderer<EnderDragon> {
    private final DragonModel model;

    public EnderDragonRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.5F;
        this.model = new DragonModel(context.m_174023_(ModelLayers.f_171144_));
    }

    /** The dragon's model: keeps its baked part and the last pose set up (nothing is drawn). */
    public static class DragonModel {
        private final ModelPart root;
        private EnderDragon entity;
        private float partialTicks;

        public DragonModel(ModelPart root) {
            this.root = root;
        }

        /** Sets the model up to draw the dragon at the partial tick. */
        public void m_6839_(EnderDragon entity, float limbSwing, float limbSwingAmount, float partialTicks) {
            this.entity = entity;
            this.partialTicks = partialTicks;
        }

        /** Draws the model into the buffer (nothing in the stand-in). */
        public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        }
    }
}
