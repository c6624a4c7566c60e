/*
 * Client-only mod-bus registration. It registers the SIMPLE_FAMILIAR renderer and adds a
 * ForgedFamiliarShoulderLayer to both player skin renderers. It also binds the forged familiar
 * inventory screen to its menu type and registers providers for the summon indicator and rotating
 * cube particles. Each handler runs when Forge posts its event.
 */
package net.eltario.familiarsreimaginedapi.event;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ParticleFactoryRegisterEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.eltario.familiarsreimaginedapi.client.render.ForgedFamiliarShoulderLayer;
import net.eltario.familiarsreimaginedapi.entity.ModEntityTypes;
import net.eltario.familiarsreimaginedapi.entity.client.render.SimpleFamiliarRenderer;
import net.eltario.familiarsreimaginedapi.particle.ModParticles;
import net.eltario.familiarsreimaginedapi.particle.custom.RotatingCubeParticle;
import net.eltario.familiarsreimaginedapi.particle.custom.SummonIndicatorParticle;
import net.eltario.familiarsreimaginedapi.screen.ModMenuTypes;
import net.eltario.familiarsreimaginedapi.screen.forgedfamiliarinventorymenu.ForgedFamiliarInventoryMenu;
import net.eltario.familiarsreimaginedapi.screen.forgedfamiliarinventorymenu.ForgedFamiliarInventoryScreen;

/**
 * Dist.CLIENT keeps these handlers, which use client-only classes, out of dedicated-server
 * loading.
 */
@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi",
        bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientModEvents {

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntityTypes.SIMPLE_FAMILIAR.get(), SimpleFamiliarRenderer::new);
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Adding the layer to only one of the two skin renderers would show shoulder familiars
        // only on players using that model.
        for (String skin : new String[] {"default", "slim"}) {
            PlayerRenderer renderer = event.getSkin(skin);
            renderer.m_115326_(new ForgedFamiliarShoulderLayer<>(renderer));
        }
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        //Register the Forged Familiar Screen for the given Menu Type.
        event.enqueueWork(() -> {
            // Runs through enqueueWork so the screen is registered on the main thread. The factory
            // casts the menu because the screen constructor needs ForgedFamiliarInventoryMenu.
            MenuScreens.m_96206_(ModMenuTypes.FORGED_FAMILIAR_INVENTORY_MENU.get(),
                (menu, playerInventory, title) -> new ForgedFamiliarInventoryScreen(
                        (ForgedFamiliarInventoryMenu) menu, playerInventory, title));
        });
    }

    @SubscribeEvent
    public static void registerParticleFactories(ParticleFactoryRegisterEvent event) {
        // Each particle type is paired with its own Provider factory on the client's particle
        // engine.
        Minecraft.m_91087_().f_91061_.m_107378_(ModParticles.SUMMON_INDICATOR.get(), SummonIndicatorParticle.Provider::new);
        //Register rotating cube particle
        Minecraft.m_91087_().f_91061_.m_107378_(ModParticles.ROTATING_CUBE.get(),
                RotatingCubeParticle.Provider::new);
    }
}
