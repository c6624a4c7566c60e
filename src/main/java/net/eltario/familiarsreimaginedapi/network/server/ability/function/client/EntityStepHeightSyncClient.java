/*
 * Stores stepHeight on the living entity that mc.f_91073_ returns for entityId; when that field is
 * null or the entity is not a LivingEntity, nothing changes.
 */
package net.eltario.familiarsreimaginedapi.network.server.ability.function.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class EntityStepHeightSyncClient {

    public static void handleOnClient(int entityId, float stepHeight) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) {
            Entity entity = mc.f_91073_.m_6815_(entityId);
            if (entity instanceof LivingEntity living) {
                living.f_19793_ = stepHeight;
            }
        }
    }
}
