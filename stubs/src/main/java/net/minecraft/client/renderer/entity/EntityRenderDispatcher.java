// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    protected EntityRenderDispatcher() {
    }

    public <T extends Entity> EntityRenderer<? super T> m_114382_(T p0) {
        return null;
    }

    public void m_114384_(Entity p0, double p1, double p2, double p3, float p4, float p5, PoseStack p6, MultiBufferSource p7, int p8) {
    }
}
