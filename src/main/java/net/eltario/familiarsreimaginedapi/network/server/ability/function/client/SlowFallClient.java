/*
 * Limits how far the local player's middle motion component can go below zero, to no lower than
 * -0.1, while m_20096_, m_5842_ and m_6144_ are all false. It resets f_19789_ to 0 each time it
 * applies.
 */
package net.eltario.familiarsreimaginedapi.network.server.ability.function.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

public class SlowFallClient {
    
    private static final double SLOW_FALL_VELOCITY = -0.1;
    
    public static void handleOnClient() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && !mc.f_91074_.m_20096_() && !mc.f_91074_.m_5842_()) {
            
            Vec3 motion = mc.f_91074_.m_20184_();
            
            if (!mc.f_91074_.m_6144_() && motion.f_82480_ < 0) {
                
                // For example, -0.4 becomes -0.1, while -0.05 is kept as it is.
                mc.f_91074_.m_20334_(motion.f_82479_, Math.max(motion.f_82480_, SLOW_FALL_VELOCITY), motion.f_82481_);
                mc.f_91074_.f_19789_ = 0.0f;
            }
        }
    }
}
