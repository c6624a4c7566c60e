package net.eltario.familiarsreimaginedapi.entity.client.render.overrides;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ShulkerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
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

    /**
     * A scale of exactly 1.0 or a non-summon entity goes straight to the parent renderer with no
     * extra stack work.
     */
    public void render(Shulker entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Handle scaling for forged summons
        float forgedScale = ForgedFamiliarScaleHelper.getForgedScale(entity);
        if (DynamicForgedFamiliarRegistry.isSummon(entity) && forgedScale != 1.0f) {
            // Push before scaling so the uniform scale stays local to this shulker's draw.
            poseStack.m_85836_();

            try {
                poseStack.m_85841_(forgedScale, forgedScale, forgedScale);
                super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
            } finally {
                // Popping in finally keeps the pose stack balanced if the parent render fails
                // partway.
                poseStack.m_85849_();
            }

        } else {
            // Just render normally if not forged summon or no scaling needed
            super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        }
    }

    // Override render method with exact signatures per class
    @Override
    public void m_7392_(Mob mob, float yaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // All the overloads cast to Shulker and delegate to render, so only shulkers may ever
        // reach this renderer.
        render((Shulker) mob, yaw, partialTicks, poseStack, buffer, packedLight);
    }

    public void m_7392_(LivingEntity livingEntity, float yaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        render((Shulker) livingEntity, yaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public void m_7392_(Entity entity, float yaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        render((Shulker) entity, yaw, partialTicks, poseStack, buffer, packedLight);
    }
}
