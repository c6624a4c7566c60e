// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client.player;


public class LocalPlayer extends AbstractClientPlayer {
    protected LocalPlayer() {
    }

    public Input f_108618_;

    public float f_36080_;

    public String m_20149_() {
        return null;
    }

    public void m_6853_(boolean p0) {
    }
}
