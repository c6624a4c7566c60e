/*
 * Client Forge-bus handlers. They draw the quick-swap HUD once per overlay pass, and at the end of
 * each client tick they advance particle groups and forward jump-key changes while the player
 * rides a living vehicle. lastJumpSent carries state between ticks.
 */
package net.eltario.familiarsreimaginedapi.event;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.network.packet.ParticleGroupClientHandler;
import net.eltario.familiarsreimaginedapi.network.server.ability.function.RidingJumpInputPacket;
import net.eltario.familiarsreimaginedapi.screen.quickswapoverlay.QuickSwapHudOverlay;

// Handles client-side events for familiars mod
@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class FamiliarsModClientEvents {
    /**
     * Reset to false whenever the player is not riding. If the key is already held when the player
     * mounts, the first riding tick sees true against false and sends it.
     */
    private static boolean lastJumpSent = false;

    @SubscribeEvent
    public static void onRenderOverlay(RenderGameOverlayEvent.Post event) {
        // Filtering to ALL draws the HUD once per frame rather than once per overlay element.
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL) return;
        QuickSwapHudOverlay.render(event.getMatrixStack(), event.getWindow().m_85445_(), event.getWindow().m_85446_());
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so this logic runs once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        ParticleGroupClientHandler.tick();

        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        // Particle groups have already ticked above, so they advance even when there is no player.
        if (player == null)
            return;

        boolean jumpNow = mc.f_91066_.f_92089_.m_90857_();

        // Send the jump key state to the server only when it changes while riding
        if (player.m_20159_() && player.m_20202_() instanceof LivingEntity vehicle) {
            if (jumpNow != lastJumpSent) {
                // The packet carries the vehicle's m_142049_ and the new key state, and it is sent
                // only on a change.
                ModNetworking.sendToServer(new RidingJumpInputPacket(vehicle.m_142049_(), jumpNow));
                lastJumpSent = jumpNow;
            }
        } else {
            lastJumpSent = false;
        }
    }
}
