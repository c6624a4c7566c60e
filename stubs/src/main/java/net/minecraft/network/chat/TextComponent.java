// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.network.chat;


public class TextComponent extends BaseComponent {
    public static Component f_131282_ = new TextComponent("");

    private final String text;

    public TextComponent(String p0) {
        this.text = p0;
    }

    @Override
    String contents() {
        return text;
    }
}
