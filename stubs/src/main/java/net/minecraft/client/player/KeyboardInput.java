// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client.player;

import net.minecraft.client.Options;

public class KeyboardInput extends Input {
    protected KeyboardInput() {
    }

    public KeyboardInput(Options p0) {
    }

    public void m_7606_(boolean p0) {
    }
}
