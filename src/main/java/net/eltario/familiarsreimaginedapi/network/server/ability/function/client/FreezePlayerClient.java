/*
 * Freezes and releases the local player on request. handleOnClient(true) records the player's
 * position, zeroes its motion and swaps its Input for a KeyboardInput whose m_7606_ does nothing.
 * handleOnClient(false) puts the saved Input back. While frozen, onClientTick pins the player to
 * the saved position with zero motion on every client tick. The three static fields are the state
 * both paths share, and repeated calls with the same flag are ignored.
 */
package net.eltario.familiarsreimaginedapi.network.server.ability.function.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi", value = Dist.CLIENT)
public class FreezePlayerClient {
    
    /**
     * Guards against saving the replacement Input as the original when freeze is requested twice
     * in a row.
     */
    private static boolean playerFrozen = false;
    private static Vec3 frozenPosition = null;
    private static Input originalInput = null;
    
    public static void handleOnClient(boolean freeze) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) return;
        
        if (freeze && !playerFrozen) {
            
            playerFrozen = true;
            frozenPosition = player.m_20182_();
            
            player.m_20334_(0, 0, 0);
            player.m_6853_(true);
            
            // Kept so the release path can restore the exact Input object the player had before.
            originalInput = player.f_108618_;
            
            player.f_108618_ = new KeyboardInput(mc.f_91066_) {
                @Override
                public void m_7606_(boolean slowDown) {
                    // Ignore key input while frozen
                }
            };
            // Sets every movement flag to false and both float axes to 0 once here, because the
            // overridden m_7606_ never writes them afterwards.
            clearInputFields(player.f_108618_);
        } else if (!freeze && playerFrozen) {
            
            playerFrozen = false;
            frozenPosition = null;
            
            if (originalInput != null) {
                player.f_108618_ = originalInput;
                originalInput = null;
            }
        }
    }
    
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the START phase is handled, so the position and motion are reset at the beginning
        // of each tick.
        if (event.phase == TickEvent.Phase.START && playerFrozen) {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            if (player != null && frozenPosition != null) {
                
                player.m_6034_(frozenPosition.f_82479_, frozenPosition.f_82480_, frozenPosition.f_82481_);
                player.m_20334_(0, 0, 0);
                player.m_6853_(true);
            }
        }
    }
    
    private static void clearInputFields(Input input) {
        input.f_108568_ = false;
        input.f_108569_ = false;
        input.f_108570_ = false;
        input.f_108571_ = false;
        input.f_108572_ = false;
        input.f_108573_ = false;
        input.f_108567_ = 0.0F;
        input.f_108566_ = 0.0F;
    }
}
