// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import org.objectweb.asm.Type;

public class KeyMapping {
    protected KeyMapping() {
    }

    public KeyMapping(String p0, InputConstants.Type p1, int p2, String p3) {
    }

    public boolean m_90857_() {
        return false;
    }
}
