// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;
import standin.Host;

public class SoundManager {
    /** Host-side: the client's sound manager (Minecraft.m_91106_()). */
    public SoundManager() {
    }

    /** Plays the sound: prints its id on the sound channel. */
    public void m_120367_(SoundInstance sound) {
        Host.say("sound", String.valueOf(sound.getLocation()));
    }
}
