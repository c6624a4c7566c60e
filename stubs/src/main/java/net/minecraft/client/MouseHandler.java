// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client;


/** Where the pointer is, in window pixels. */
public class MouseHandler {
    private double x;
    private double y;

    protected MouseHandler() {
    }

    /** Host-side: moves the pointer to the given window pixels. */
    public void setPos(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double m_91589_() {
        return x;
    }

    public double m_91594_() {
        return y;
    }
}
