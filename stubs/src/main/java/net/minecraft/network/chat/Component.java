// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.network.chat;


public interface Component {

    default String getString() {
        return null;
    }

    default Component m_7220_(MutableComponent p0) {
        return null;
    }

    default Style m_7383_() {
        return null;
    }
}
