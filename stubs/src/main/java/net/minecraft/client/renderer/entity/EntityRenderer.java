// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.RenderNameplateEvent;
import net.minecraftforge.registries.ForgeRegistries;
import standin.Host;

/** Draws an entity (the stand-in draws nothing); keeps the context it was built with and its shadow radius. */
public abstract class EntityRenderer<T extends Entity> {
    public float f_114477_;

    protected final EntityRendererProvider.Context context;

    protected EntityRenderer() {
        this.context = null;
    }

    public EntityRenderer(EntityRendererProvider.Context context) {
        this.context = context;
    }

    /** The entity's texture: textures/entity/<type path>.png in the type's namespace (none without a registered type). */
    public ResourceLocation m_5478_(T entity) {
        // The game leaves this abstract so each renderer names its texture, while this stub builds
        // a default path.
        ResourceLocation type = entity.m_6095_() == null ? null : ForgeRegistries.ENTITIES.getKey(entity.m_6095_());
        return type == null ? null : new ResourceLocation(type.m_135827_(), "textures/entity/" + type.m_135815_() + ".png");
    }

    /**
     * Draws the entity, then its name plate after posting the name plate event (nothing is drawn: the dispatcher
     * keeps the entity with the pose's matrices).
     */
    public void m_7392_(T entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        float[] pose = poseStack.top();
        Host.FORGE_BUS.post(new RenderNameplateEvent(entity, poseStack));
        if (context != null) {
            context.getEntityRenderDispatcher().drawn(this, entity, pose, poseStack.top());
        }
    }
}
