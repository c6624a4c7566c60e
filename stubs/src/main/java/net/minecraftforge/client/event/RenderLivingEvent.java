// Stand-in for Forge (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

/** Posted around the drawing of a living entity. */
public class RenderLivingEvent<T extends LivingEntity, M> extends Event {
    private final LivingEntity entity;
    private final PoseStack poseStack;

    protected RenderLivingEvent(LivingEntity entity, PoseStack poseStack) {
        this.entity = entity;
        this.poseStack = poseStack;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    /** Posted after the entity is drawn. */
    public static class Post<T extends LivingEntity, M> extends RenderLivingEvent<T, M> {
        /** Host-side: the entity just drawn, with the pose it was drawn with. */
        public Post(LivingEntity entity, PoseStack poseStack) {
            super(entity, poseStack);
        }
    }

    /** Posted before the entity is drawn. */
    public static class Pre<T extends LivingEntity, M> extends RenderLivingEvent<T, M> {
        /** Host-side: the entity about to be drawn, with the pose it will be drawn with. */
        public Pre(LivingEntity entity, PoseStack poseStack) {
            super(entity, poseStack);
        }
    }
}
