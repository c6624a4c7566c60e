// Stand-in for Forge (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraftforge.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Keeps the key mappings mods register. */
public class ClientRegistry {
    private static final List<KeyMapping> KEY_MAPPINGS = new ArrayList<>();

    protected ClientRegistry() {
    }

    public static void registerKeyBinding(KeyMapping p0) {
        // Forge appends to the client options' key mappings; this stub keeps its own list.
        KEY_MAPPINGS.add(p0);
    }

    /** Host-side: the registered key mappings, in registration order. */
    public static List<KeyMapping> getKeyMappings() {
        return Collections.unmodifiableList(KEY_MAPPINGS);
    }

    /** Host-side: the registered mapping, or the client's jump or sneak mapping, named this or ending in "." and this; null if there is none. */
    public static KeyMapping find(String name) {
        List<KeyMapping> all = new ArrayList<>(KEY_MAPPINGS);
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft != null) {
            all.add(minecraft.f_91066_.f_92089_);
            all.add(minecraft.f_91066_.f_92090_);
        }
        for (KeyMapping mapping : all) {
            if (mapping.getName().equals(name) || mapping.getName().endsWith("." + name)) {
                return mapping;
            }
        }
        return null;
    }
}
