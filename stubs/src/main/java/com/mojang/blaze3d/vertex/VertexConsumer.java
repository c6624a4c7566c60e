// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package com.mojang.blaze3d.vertex;


/** Takes vertices; the stand-in keeps none. */
public interface VertexConsumer {

    default VertexConsumer m_5483_(double p0, double p1, double p2) {
        return this;
    }

    default void m_5752_() {
    }
}
