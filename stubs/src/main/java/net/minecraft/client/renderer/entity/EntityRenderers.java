// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderers {
    protected EntityRenderers() {
    }

    public static <T extends Entity> void m_174036_(EntityType<? extends T> p0, EntityRendererProvider<T> p1) {
    }
}
