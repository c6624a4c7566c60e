// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance implements SoundInstance {
    protected SimpleSoundInstance() {
    }

    public static SimpleSoundInstance m_119752_(SoundEvent p0, float p1) {
        return null;
    }
}
