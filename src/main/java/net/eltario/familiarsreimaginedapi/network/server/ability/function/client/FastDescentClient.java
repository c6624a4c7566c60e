/*
 * Changes the local player's motion on each call, but only when m_20096_ is false and the player
 * has MobEffects.f_19591_. While key mapping f_92090_ is down, the middle component drops by 0.15
 * per call with a floor of -1.2. Otherwise any value below -0.05 is raised to -0.05.
 */
package net.eltario.familiarsreimaginedapi.network.server.ability.function.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

public class FastDescentClient {
    
    public static void handleOnClient() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && !mc.f_91074_.m_20096_() && mc.f_91074_.m_21023_(MobEffects.f_19591_)) {
            
            Vec3 motion = mc.f_91074_.m_20184_();
            
            if (mc.f_91066_.f_92090_.m_90857_()) {
                
                // For example, starting at -1.1 the next call gives max(-1.25, -1.2) = -1.2, so
                // repeated calls never go past -1.2.
                double newY = Math.max(motion.f_82480_ - 0.15, -1.2);
                mc.f_91074_.m_20334_(motion.f_82479_, newY, motion.f_82481_);
                mc.f_91074_.f_19812_ = true;
            } else if (motion.f_82480_ < -0.05) {
                
                mc.f_91074_.m_20334_(motion.f_82479_, -0.05, motion.f_82481_);
                mc.f_91074_.f_19812_ = true;
            }
        }
    }
}
