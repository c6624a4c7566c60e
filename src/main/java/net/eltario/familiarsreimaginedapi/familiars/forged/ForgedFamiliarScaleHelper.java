package net.eltario.familiarsreimaginedapi.familiars.forged;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Helper class to get the scale of forged familiars
 * based on their metadata.
 */
public final class ForgedFamiliarScaleHelper {
    
    /**
     * A static-only helper, so it cannot be instantiated.
     */
    private ForgedFamiliarScaleHelper() { }
    
    /**
     * Get the scale for a forged familiar entity.
     * Returns the scale from metadata with bounds checking.
     * 
     * @param entity The entity to check
     * @return The scale multiplier, or 1.0f if not a forged familiar
     */
    public static float getForgedScale(LivingEntity entity) {
        if (entity == null) {
            return 1.0f;
        }
        
        // Get summon data from registry
        DynamicForgedFamiliarRegistry.SummonData data = DynamicForgedFamiliarRegistry.getSummonData(entity);
        if (data == null) {
            return 1.0f; // Not a forged familiar
        }
        
        // Get metadata
        ResourceLocation familiarId = data.getFamiliarId();
        ForgedFamiliarMetadata meta = 
            ForgedFamiliarRegistry.getMetadata(familiarId);
        if (meta == null) {
            return 1.0f;
        }
        
        // Get scale with bounds checking
        float scale = meta.getScale();
        // The scale is clamped to 0.01 to 8.0, so a zero, negative or huge stored scale still
        // gives a usable multiplier. NaN passes both checks unchanged.
        if (scale < 0.01f) scale = 0.01f;
        if (scale > 8.0f) scale = 8.0f;
        
        return scale;
    }
}
