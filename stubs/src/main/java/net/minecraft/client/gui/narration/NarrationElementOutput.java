// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.TextComponent;

/** Where a widget puts what a screen reader would say; the stand-in has no narrator. */
public interface NarrationElementOutput {

    default void m_169146_(NarratedElementType p0, TextComponent p1) {
    }
}
