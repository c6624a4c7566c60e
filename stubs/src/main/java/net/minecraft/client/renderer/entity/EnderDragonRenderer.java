// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EnderDragonRenderer extends EntityRenderer<EnderDragon> {
    protected EnderDragonRenderer() {
    }

    public EnderDragonRenderer(EntityRendererProvider.Context p0) {
    }

    public static class DragonModel {
        protected DragonModel() {
        }

        public DragonModel(ModelPart p0) {
        }

        public void m_6839_(EnderDragon p0, float p1, float p2, float p3) {
        }

        public void m_7695_(PoseStack p0, VertexConsumer p1, int p2, int p3, float p4, float p5, float p6, float p7) {
        }
    }
}
