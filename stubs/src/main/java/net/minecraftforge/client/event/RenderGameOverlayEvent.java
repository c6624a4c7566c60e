// Stand-in for Forge (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraftforge.eventbus.api.Event;

/** Posted while the HUD is drawn, for one element of it. */
public class RenderGameOverlayEvent extends Event {
    private final PoseStack poseStack;
    private final Window window;
    private final RenderGameOverlayEvent.ElementType type;

    protected RenderGameOverlayEvent(PoseStack poseStack, Window window, RenderGameOverlayEvent.ElementType type) {
        this.poseStack = poseStack;
        this.window = window;
        this.type = type;
    }

    public Window getWindow() {
        return window;
    }

    public PoseStack getMatrixStack() {
        return poseStack;
    }

    public RenderGameOverlayEvent.ElementType getType() {
        return type;
    }

    /**
     * Forge has many more element types; this stub has only ALL.
     */
    public enum ElementType {
        ALL;
    }

    /** Posted after the element has been drawn. */
    public static class Post extends RenderGameOverlayEvent {
        /** Host-side: the element just drawn, in the given window. */
        public Post(PoseStack poseStack, Window window, RenderGameOverlayEvent.ElementType type) {
            super(poseStack, window, type);
        }
    }
}
