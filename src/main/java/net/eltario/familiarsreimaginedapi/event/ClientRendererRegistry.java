/*
 * During client setup, replaces the renderers of three vanilla entity types with
 * ForgedCreeperRenderer, ForgedEnderDragonRenderer and ForgedShulkerRenderer. The registration is
 * queued onto the main thread instead of running on the setup thread.
 */
package net.eltario.familiarsreimaginedapi.event;

import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.eltario.familiarsreimaginedapi.entity.client.render.overrides.ForgedCreeperRenderer;
import net.eltario.familiarsreimaginedapi.entity.client.render.overrides.ForgedEnderDragonRenderer;
import net.eltario.familiarsreimaginedapi.entity.client.render.overrides.ForgedShulkerRenderer;

// Registers custom familiar renderers
@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientRendererRegistry {

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers these calls to the main thread, which keeps them out of the parallel
        // mod-setup work.
        event.enqueueWork(() -> {
            //Custom renderers for vanilla familiars
            EntityRenderers.m_174036_(EntityType.f_20558_, ForgedCreeperRenderer::new);
            EntityRenderers.m_174036_(EntityType.f_20565_, ForgedEnderDragonRenderer::new);
            EntityRenderers.m_174036_(EntityType.f_20521_, ForgedShulkerRenderer::new);
        });
    }
}
