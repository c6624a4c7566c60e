// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package com.mojang.blaze3d.vertex;

import com.mojang.math.Quaternion;
import java.util.ArrayDeque;
import java.util.Deque;

/** A stack of 4x4 transformation matrices (row-major); translate, scale and rotate apply to the top one. */
public class PoseStack {
    /**
     * Only pose matrices; Minecraft's entries also carry a normal matrix.
     */
    private final Deque<float[]> poses = new ArrayDeque<>();

    /** Host-side: a stack holding the identity. */
    public PoseStack() {
        poses.push(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1});
    }

    /** Pushes a copy of the top matrix. */
    public void m_85836_() {
        poses.push(poses.peek().clone());
    }

    public void m_85837_(double p0, double p1, double p2) {
        multiply(new float[] {1, 0, 0, (float) p0, 0, 1, 0, (float) p1, 0, 0, 1, (float) p2, 0, 0, 0, 1});
    }

    public void m_85841_(float p0, float p1, float p2) {
        multiply(new float[] {p0, 0, 0, 0, 0, p1, 0, 0, 0, 0, p2, 0, 0, 0, 0, 1});
    }

    public void m_85845_(Quaternion p0) {
        float x = p0.x();
        float y = p0.y();
        float z = p0.z();
        float w = p0.w();
        multiply(new float[] {
                1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w), 0,
                2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w), 0,
                2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y), 0,
                0, 0, 0, 1});
    }

    /** Pops the top matrix. */
    public void m_85849_() {
        // Throws on the last matrix; Minecraft's pop removes it unchecked.
        if (poses.size() == 1) {
            throw new IllegalStateException("Pose stack popped more often than pushed");
        }
        poses.pop();
    }

    /** Host-side: a copy of the top matrix. */
    public float[] top() {
        return poses.peek().clone();
    }

    private void multiply(float[] by) {
        float[] top = poses.peek();
        float[] product = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += top[row * 4 + k] * by[k * 4 + column];
                }
                product[row * 4 + column] = sum;
            }
        }
        System.arraycopy(product, 0, top, 0, 16);
    }
}
