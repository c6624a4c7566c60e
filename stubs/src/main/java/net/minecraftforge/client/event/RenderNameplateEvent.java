// Stand-in for Forge (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityEvent;

/** Posted before an entity's name plate is drawn. */
public class RenderNameplateEvent extends EntityEvent {
    private final PoseStack poseStack;

    /** Host-side: the entity whose name plate is drawn, with the pose it is drawn with. */
    public RenderNameplateEvent(Entity entity, PoseStack poseStack) {
        super(entity);
        this.poseStack = poseStack;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }
}
