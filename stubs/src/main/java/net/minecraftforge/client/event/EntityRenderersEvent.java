// Stand-in for Forge (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraftforge.client.event;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;
import java.util.Map;

public class EntityRenderersEvent extends Event implements IModBusEvent {
    protected EntityRenderersEvent() {
    }

    /** Mods register the renderer of their entity types. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        /** Host-side: an empty registration round. */
        public RegisterRenderers() {
        }

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> p0, EntityRendererProvider<T> p1) {
            EntityRenderers.m_174036_(p0, p1);
        }
    }

    /** Mods add render layers to the player renderers. */
    public static class AddLayers extends EntityRenderersEvent {
        private final Map<String, PlayerRenderer> skins;

        /** Host-side: the player renderer of each skin model ("default", "slim"). */
        public AddLayers(Map<String, PlayerRenderer> skins) {
            this.skins = skins;
        }

        /** The player renderer of the skin model, or null. */
        public PlayerRenderer getSkin(String skin) {
            return skins.get(skin);
        }
    }
}
