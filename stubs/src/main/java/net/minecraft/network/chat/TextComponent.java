// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.network.chat;


public class TextComponent extends BaseComponent {
    protected TextComponent() {
    }

    public TextComponent(String p0) {
    }

    public static Component f_131282_;
}
