/*
 * Scales the local player's jump. handleOnClient stores a multiplier. onLivingJump, run for every
 * LivingJumpEvent on the client, multiplies the jumping entity's middle motion component by that
 * multiplier, but only when the entity's m_142081_ matches the local player's. A multiplier of 1.0
 * or less turns the boost off.
 */
package net.eltario.familiarsreimaginedapi.network.server.ability.function.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi", value = Dist.CLIENT)
public class JumpBoostClient {
    
    private static float jumpMultiplier = 1.0F;
    private static boolean hasJumpBoost = false;
    
    public static void handleOnClient(float multiplier) {
        jumpMultiplier = multiplier;
        // For example, 1.5 enables the boost, while 1.0 or 0.8 disables it, so a value below 1
        // never shrinks jumps.
        hasJumpBoost = multiplier > 1.0F;
    }
    
    @SubscribeEvent
    public static void onLivingJump(LivingEvent.LivingJumpEvent event) {
        if (event.getEntity() instanceof Player player && hasJumpBoost) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null && player.m_142081_().equals(mc.f_91074_.m_142081_())) {
                
                player.m_20334_(
                    player.m_20184_().f_82479_,
                    player.m_20184_().f_82480_ * jumpMultiplier,
                    player.m_20184_().f_82481_
                );
                player.f_19812_ = true;
            }
        }
    }
}
