// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client.player;


public class Input {
    protected Input() {
    }

    public float f_108566_;

    public float f_108567_;

    public boolean f_108568_;

    public boolean f_108569_;

    public boolean f_108570_;

    public boolean f_108571_;

    public boolean f_108572_;

    public boolean f_108573_;
}
