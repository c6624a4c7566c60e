/*
 * Renders the ender dragon through the parent renderer, with the same forged-summon scaling
 * wrapper as the other overrides in this package. The scale from ForgedFamiliarScaleHelper is read
 * first. It is applied only when DynamicForgedFamiliarRegistry also reports the dragon as a
 * summon.
 */
package net.eltario.familiarsreimaginedapi.entity.client.render.overrides;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EnderDragonRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.eltario.familiarsreimaginedapi.familiars.forged.DynamicForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarScaleHelper;

/**
 * Uses ForgedFamiliarScaleHelper to apply scale for forged summons.
 */
@OnlyIn(Dist.CLIENT)
public class ForgedEnderDragonRenderer extends EnderDragonRenderer {

    public ForgedEnderDragonRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(EnderDragon pEntity, float pEntityYaw, float pPartialTicks, PoseStack pMatrixStack, MultiBufferSource pBuffer, int pPackedLight) {
        // Fetched for every dragon, summon or not. It only matters when the check below passes.
        float forgedScale = ForgedFamiliarScaleHelper.getForgedScale(pEntity);

        // An exact float comparison, so a scale such as 1.0001f still takes the scaled branch.
        if (DynamicForgedFamiliarRegistry.isSummon(pEntity) && forgedScale != 1.0f) {
            pMatrixStack.m_85836_();

            try {
                pMatrixStack.m_85841_(forgedScale, forgedScale, forgedScale);
                super.m_7392_(pEntity, pEntityYaw, pPartialTicks, pMatrixStack, pBuffer, pPackedLight);
            } finally {
                // The finally block keeps this matched with the m_85836_ call even when
                // super.m_7392_ fails partway through.
                pMatrixStack.m_85849_();
            }

        } else {
            // Just render normally if not forged summon or no scaling needed
            super.m_7392_(pEntity, pEntityYaw, pPartialTicks, pMatrixStack, pBuffer, pPackedLight);
        }
    }
}
