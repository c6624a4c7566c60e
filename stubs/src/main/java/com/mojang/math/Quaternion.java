// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package com.mojang.math;


/** A rotation as a unit quaternion. */
public class Quaternion {
    private final float x;
    private final float y;
    private final float z;
    private final float w;

    Quaternion(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /** Host-side: the components. */
    public float x() {
        return x;
    }

    public float y() {
        return y;
    }

    public float z() {
        return z;
    }

    public float w() {
        return w;
    }
}
