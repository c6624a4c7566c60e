// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.network.chat;


public interface Component {

    /** The plain text: this component's own text followed by its siblings'. */
    String getString();

    Component m_7220_(MutableComponent p0);

    Style m_7383_();
}
