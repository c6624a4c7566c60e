// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.renderer;


/** A shader program, known by name (nothing is compiled). */
public class ShaderInstance {
    private final String name;

    /** Host-side: the shader of that name. */
    public ShaderInstance(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
