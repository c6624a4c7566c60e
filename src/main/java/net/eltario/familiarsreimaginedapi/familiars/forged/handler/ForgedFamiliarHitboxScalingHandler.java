/*
 * Resizes the hitbox and eye height of registered forged summons during EntityEvent.Size. The size
 * is the entity type's base dimensions multiplied by ForgedFamiliarScaleHelper.getForgedScale.
 * Entities that are not summons, or whose scale is exactly 1.0, keep their normal size.
 */
package net.eltario.familiarsreimaginedapi.familiars.forged.handler;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.eltario.familiarsreimaginedapi.familiars.forged.DynamicForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarScaleHelper;

@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ForgedFamiliarHitboxScalingHandler {
    
    @SubscribeEvent
    public static void onEntitySize(EntityEvent.Size event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof LivingEntity living)) {
            return;
        }
        
        if (DynamicForgedFamiliarRegistry.getSummonData(living) == null) {
            return;
        }
        
        float scale = ForgedFamiliarScaleHelper.getForgedScale(living);
        
        // Exact comparison: only a scale of precisely 1.0f skips resizing, and any other value,
        // even very close to 1, resizes.
        if (scale == 1.0f) {
            return;
        }
        
        // Starting from the type's dimensions rather than the current size means repeated size
        // events give the same result instead of compounding; for example, 0.6 by 1.8 at scale 2
        // always becomes 1.2 by 3.6.
        EntityDimensions baseDims = living.m_6095_().m_20680_();
        
        float baseWidth = baseDims.f_20377_;
        float baseHeight = baseDims.f_20378_;
        
        float newWidth = baseWidth * scale;
        float newHeight = baseHeight * scale;
        
        EntityDimensions newDims = EntityDimensions.m_20395_(newWidth, newHeight);
        event.setNewSize(newDims);
        
        // Eye height is measured against the unscaled dimensions and then scaled, keeping it in
        // proportion to the new hitbox.
        float baseEye = living.getEyeHeightAccess(living.m_20089_(), baseDims);
        event.setNewEyeHeight(baseEye * scale);
    }
}
