/*
 * Draws the ender dragon directly with its own DragonModel and two render types, body and eyes,
 * and never calls the parent's m_7392_. The pose stack is turned by the entity's two rotation
 * values and then adjusted by fixed offsets and a sign flip. The model is set up with zero limb
 * inputs and drawn twice: once with a hurt-dependent overlay and once for the eyes with a fixed
 * overlay.
 */
package net.eltario.familiarsreimaginedapi.entity.client.render.overrides;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Vector3f;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EnderDragonRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
@SuppressWarnings("FieldCanBeLocal")
public class MenuEnderDragonRenderer extends EnderDragonRenderer {
    private static final ResourceLocation DRAGON_LOCATION = new ResourceLocation("textures/entity/enderdragon/dragon.png");
    private static final ResourceLocation DRAGON_EYES_LOCATION = new ResourceLocation("textures/entity/enderdragon/dragon_eyes.png");
    /**
     * Built once per class load from the body texture. Every dragon drawn by this renderer shares
     * it.
     */
    private static final RenderType RENDER_TYPE = RenderType.m_110458_(DRAGON_LOCATION);
    /**
     * Uses a different RenderType factory from RENDER_TYPE, applied to the separate eyes texture.
     */
    private static final RenderType EYES = RenderType.m_110488_(DRAGON_EYES_LOCATION);


    /**
     * Created in the constructor from the layer the context supplies for ModelLayers.f_171144_. It
     * is used instead of any model the parent holds.
     */
    private final DragonModel dragonModel;

    public MenuEnderDragonRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.dragonModel = new DragonModel(context.m_174023_(ModelLayers.f_171144_));
    }

    @Override
    public void m_7392_(EnderDragon entity, float entityYaw, float partialTicks, PoseStack matrixStack, MultiBufferSource buffer, int packedLight) {
        matrixStack.m_85836_();
        
        // The rotation angle is derived as -m_146908_() + 180. For example, a value of 90 gives 90
        // here.
        matrixStack.m_85845_(Vector3f.f_122225_.m_122240_(-entity.m_146908_() + 180.0F));
        matrixStack.m_85845_(Vector3f.f_122223_.m_122240_(-entity.m_146909_()));
        matrixStack.m_85837_(0.0D, 0.0D, 1.0D);
        // The -1.0F values negate two axes while the third stays at 1.0F. The next step's negative
        // offset works on the stack as it stands after this flip.
        matrixStack.m_85841_(-1.0F, -1.0F, 1.0F);
        matrixStack.m_85837_(0.0D, -1.5010000467300415D, 0.0D);
        
        // No death animation in the menu; only the hurt flash is applied
        boolean flag = entity.f_20916_ > 0; // hurt time
        
        dragonModel.m_6839_(entity, 0.0F, 0.0F, partialTicks);
        VertexConsumer vertexConsumer = buffer.m_6299_(RENDER_TYPE);
        // The body overlay comes from OverlayTexture.m_118090_ with the hurt flag. Its result
        // therefore changes only while f_20916_ is above zero.
        dragonModel.m_7695_(matrixStack, vertexConsumer, packedLight, OverlayTexture.m_118090_(0.0F, flag), 1.0F, 1.0F, 1.0F, 1.0F);
        VertexConsumer eyeConsumer = buffer.m_6299_(EYES);
        // The eyes pass uses the fixed OverlayTexture.f_118083_, so it ignores the hurt flag.
        dragonModel.m_7695_(matrixStack, eyeConsumer, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        
        // Balances the m_85836_ at the start. Every transform above stays local to this draw.
        matrixStack.m_85849_();
    }
}
