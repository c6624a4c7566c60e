// Stand-in for Forge (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

public class RenderLivingEvent<T extends LivingEntity, M> extends Event {
    protected RenderLivingEvent() {
    }

    public LivingEntity getEntity() {
        return null;
    }

    public PoseStack getPoseStack() {
        return null;
    }

    public static class Post<T extends LivingEntity, M> extends RenderLivingEvent<T, M> {
        protected Post() {
        }
    }

    public static class Pre<T extends LivingEntity, M> extends RenderLivingEvent<T, M> {
        protected Pre() {
        }
    }
}
