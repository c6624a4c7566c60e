/*
 * Renders a creeper through the parent renderer. When the entity is a forged summon whose scale is
 * not 1.0f, the draw is wrapped in m_85836_ and m_85849_ calls, with the scale applied in between.
 * Every other creeper takes the parent path unchanged.
 */
package net.eltario.familiarsreimaginedapi.entity.client.render.overrides;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.CreeperRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.eltario.familiarsreimaginedapi.familiars.forged.DynamicForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarScaleHelper;

/**
 * Uses ForgedFamiliarScaleHelper to apply scale for forged summons.
 */
@OnlyIn(Dist.CLIENT)
public class ForgedCreeperRenderer extends CreeperRenderer {

    public ForgedCreeperRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(Creeper entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Handle scaling for forged summons
        float forgedScale = ForgedFamiliarScaleHelper.getForgedScale(entity);
        // Both conditions must hold. A non-summon, or a summon whose scale is exactly 1.0f, takes
        // the plain branch. A summon at 0.5f instead gets 0.5f passed to m_85841_ for all three
        // axes before the parent draws.
        if (DynamicForgedFamiliarRegistry.isSummon(entity) && forgedScale != 1.0f) {
            poseStack.m_85836_();

            try {
                poseStack.m_85841_(forgedScale, forgedScale, forgedScale);
                super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
            } finally {
                // Placed in finally so this call always pairs with the m_85836_ above, even if the
                // parent render throws.
                poseStack.m_85849_();
            }

        } else {
            // Just render normally if not forged summon or no scaling needed
            super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        }
    }
}
