// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package com.mojang.blaze3d.vertex;


public class DefaultVertexFormat {
    public static VertexFormat f_85814_ = new VertexFormat();

    protected DefaultVertexFormat() {
    }
}
