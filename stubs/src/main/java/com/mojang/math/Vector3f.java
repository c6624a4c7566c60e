// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package com.mojang.math;


public class Vector3f {
    /** The unit X axis. */
    public static Vector3f f_122223_ = new Vector3f(1.0F, 0.0F, 0.0F);

    /** The unit Y axis. */
    public static Vector3f f_122225_ = new Vector3f(0.0F, 1.0F, 0.0F);

    /** The unit Z axis. */
    public static Vector3f f_122227_ = new Vector3f(0.0F, 0.0F, 1.0F);

    private final float x;
    private final float y;
    private final float z;

    public Vector3f(float p0, float p1, float p2) {
        this.x = p0;
        this.y = p1;
        this.z = p2;
    }

    /** The rotation by the given degrees about this axis. */
    public Quaternion m_122240_(float p0) {
        double half = Math.toRadians(p0) / 2.0D;
        float sin = (float) Math.sin(half);
        return new Quaternion(x * sin, y * sin, z * sin, (float) Math.cos(half));
    }
}
