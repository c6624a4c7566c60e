// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client;


public class Options {
    protected Options() {
    }

    public boolean f_92062_;

    public float f_92071_;

    public KeyMapping f_92089_;

    public KeyMapping f_92090_;
}
