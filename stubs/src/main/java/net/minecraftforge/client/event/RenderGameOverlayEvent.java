// Stand-in for Forge (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraftforge.eventbus.api.Event;

public class RenderGameOverlayEvent extends Event {
    protected RenderGameOverlayEvent() {
    }

    public Window getWindow() {
        return null;
    }

    public enum ElementType {
        ALL;
    }

    public static class Post extends RenderGameOverlayEvent {
        protected Post() {
        }

        public PoseStack getMatrixStack() {
            return null;
        }

        public RenderGameOverlayEvent.ElementType getType() {
            return null;
        }
    }
}
