// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import org.lwjgl.glfw.GLFW;

/** The client options. */
public class Options {
    /** Hide the HUD. */
    public boolean f_92062_;

    /** Gamma (brightness). */
    public float f_92071_ = 0.5F;

    /** Jump: Space. */
    public KeyMapping f_92089_ = new KeyMapping("key.jump", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_SPACE, "key.categories.movement");

    /** Sneak: left Shift. */
    public KeyMapping f_92090_ = new KeyMapping("key.sneak", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_SHIFT, "key.categories.movement");

    protected Options() {
    }
}
