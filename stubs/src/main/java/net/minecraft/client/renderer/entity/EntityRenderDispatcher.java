// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds each entity's renderer: built on first use from the provider registered for its type
 * (EntityRenderers.m_174036_), or a renderer that draws nothing for a type without one. Keeps what its renderers
 * drew in the current frame.
 */
public class EntityRenderDispatcher {
    private final EntityRendererProvider.Context context = new EntityRendererProvider.Context(this);
    private final Map<EntityRendererProvider<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final EntityRenderer<Entity> defaultRenderer = new EntityRenderer<Entity>(context) {
    };
    private final List<Drawn> drawn = new ArrayList<>();
    private int typesSeen;

    /** Host-side: an entity drawn by a renderer, with the pose's matrix for its model and for its name plate, and the render types (textures) it asked for. */
    public record Drawn(EntityRenderer<?> renderer, Entity entity, float[] pose, float[] nameplatePose, List<RenderType> types) {
    }

    /** Host-side: the client's dispatcher (Minecraft.m_91290_()). */
    public EntityRenderDispatcher() {
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        EntityType<?> type = entity.m_6095_();
        EntityRendererProvider<?> provider = type != null ? EntityRenderers.getProviders().get(type) : null;
        if (provider == null) {
            return defaultRenderer;
        }
        return (EntityRenderer<? super T>) renderers.computeIfAbsent(provider, p -> p.create(context));
    }

    /** Renders the entity with its renderer. */
    public void m_114384_(Entity entity, double x, double y, double z, float entityYaw, float partialTicks, PoseStack poseStack,
                          MultiBufferSource buffer, int packedLight) {
        // This stub ignores x, y and z, while the game moves the pose to them and also draws
        // shadow and fire.
        m_114382_(entity).m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    /** Host-side: a renderer drew the entity; the render types the client's buffers were asked for since the last one are its own. */
    public void drawn(EntityRenderer<?> renderer, Entity entity, float[] pose, float[] nameplatePose) {
        List<RenderType> types = Minecraft.m_91087_().m_91269_().m_110104_().drawnThisFrame();
        drawn.add(new Drawn(renderer, entity, pose, nameplatePose, List.copyOf(types.subList(typesSeen, types.size()))));
        typesSeen = types.size();
    }

    /** Host-side: the entities drawn in the current frame. */
    public List<Drawn> drawnThisFrame() {
        return drawn;
    }

    /** Host-side: a new frame begins. */
    public void clearFrame() {
        drawn.clear();
        typesSeen = 0;
    }
}
