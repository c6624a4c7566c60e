// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package com.mojang.blaze3d.vertex;


public class BufferBuilder implements VertexConsumer {
    protected BufferBuilder() {
    }

    public void m_166779_(VertexFormat.Mode p0, VertexFormat p1) {
    }
}
