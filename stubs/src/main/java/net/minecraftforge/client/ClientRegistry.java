// Stand-in for Forge (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraftforge.client;

import net.minecraft.client.KeyMapping;

public class ClientRegistry {
    protected ClientRegistry() {
    }

    public static void registerKeyBinding(KeyMapping p0) {
    }
}
