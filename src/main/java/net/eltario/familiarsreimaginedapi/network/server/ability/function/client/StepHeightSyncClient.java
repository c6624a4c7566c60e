/*
 * Copies a received step height onto the local player's f_19793_ field, doing nothing when no
 * player exists.
 */
package net.eltario.familiarsreimaginedapi.network.server.ability.function.client;

import net.minecraft.client.Minecraft;

public class StepHeightSyncClient {
    
    public static void handleOnClient(float stepHeight) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            
            mc.f_91074_.f_19793_ = stepHeight;
        }
    }
}
