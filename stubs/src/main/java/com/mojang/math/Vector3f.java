// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package com.mojang.math;


public class Vector3f {
    protected Vector3f() {
    }

    public Vector3f(float p0, float p1, float p2) {
    }

    public static Vector3f f_122223_;

    public static Vector3f f_122225_;

    public static Vector3f f_122227_;

    public Quaternion m_122240_(float p0) {
        return null;
    }
}
