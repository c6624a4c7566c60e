// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.renderer;


public class ShaderInstance {
    protected ShaderInstance() {
    }
}
