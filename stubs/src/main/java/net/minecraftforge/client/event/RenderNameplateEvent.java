// Stand-in for Forge (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraftforge.event.entity.EntityEvent;

public class RenderNameplateEvent extends EntityEvent {
    protected RenderNameplateEvent() {
    }

    public PoseStack getPoseStack() {
        return null;
    }
}
