/*
 * Renders a shulker through the parent renderer. A forged summon with a scale other than 1.0f is
 * drawn between paired m_85836_ and m_85849_ calls, after m_85841_ receives that scale on all
 * three axes. Any other shulker is drawn by the parent with no extra steps.
 */
package net.eltario.familiarsreimaginedapi.entity.client.render.overrides;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ShulkerRenderer;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.eltario.familiarsreimaginedapi.familiars.forged.DynamicForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarScaleHelper;

/**
 * Uses ForgedFamiliarScaleHelper to apply scale for forged summons.
 */
@OnlyIn(Dist.CLIENT)
public class ForgedShulkerRenderer extends ShulkerRenderer {

    public ForgedShulkerRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(Shulker entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Handle scaling for forged summons
        float forgedScale = ForgedFamiliarScaleHelper.getForgedScale(entity);
        // A summon whose scale is 2.0f goes through the wrapper with 2.0f on each axis. A
        // non-summon with any scale, or a summon at 1.0f, falls to the else branch.
        if (DynamicForgedFamiliarRegistry.isSummon(entity) && forgedScale != 1.0f) {
            poseStack.m_85836_();

            try {
                poseStack.m_85841_(forgedScale, forgedScale, forgedScale);
                super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
            } finally {
                // Always runs after the scaled render, keeping the calls before and after this
                // override balanced even on an exception.
                poseStack.m_85849_();
            }

        } else {
            // Just render normally if not forged summon or no scaling needed
            super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        }
    }
}
