// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package com.mojang.blaze3d.vertex;

import com.mojang.math.Quaternion;

public class PoseStack {
    protected PoseStack() {
    }

    public void m_85836_() {
    }

    public void m_85837_(double p0, double p1, double p2) {
    }

    public void m_85841_(float p0, float p1, float p2) {
    }

    public void m_85845_(Quaternion p0) {
    }

    public void m_85849_() {
    }
}
