// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client.player;

import net.minecraft.client.Options;

/** Input read from the key mappings of the options. */
public class KeyboardInput extends Input {
    private final Options options;

    public KeyboardInput(Options p0) {
        this.options = p0;
    }

    /** Reads the keys; the impulses are 1 towards a held direction, scaled by 0.3 when slowed down. */
    public void m_7606_(boolean p0) {
        f_108572_ = options.f_92089_.m_90857_();
        f_108573_ = options.f_92090_.m_90857_();
        float scale = p0 ? 0.3F : 1.0F;
        // Unlike the game, this stub never sets the direction flags from the keys.
        f_108567_ = ((f_108568_ ? 1.0F : 0.0F) - (f_108569_ ? 1.0F : 0.0F)) * scale;
        f_108566_ = ((f_108570_ ? 1.0F : 0.0F) - (f_108571_ ? 1.0F : 0.0F)) * scale;
    }
}
