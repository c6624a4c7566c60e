// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.network.chat;


public class TranslatableComponent extends BaseComponent {
    protected TranslatableComponent() {
    }

    public TranslatableComponent(String p0) {
    }

    public TranslatableComponent(String p0, MutableComponent p1) {
    }
}
