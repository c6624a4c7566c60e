// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.network.chat;


public abstract class BaseComponent implements MutableComponent {
    protected BaseComponent() {
    }
}
