/*
 * Moves a player riding a forged familiar after the vehicle's own rider placement has run. The
 * offsets come from the ForgedFamiliarRegistry metadata, turn with the vehicle, and include a
 * height correction for the familiar's scale. Two injections target the same rider-positioning
 * method under its two names and share one helper, and require = 0 lets either be absent without
 * failing.
 */
package net.eltario.familiarsreimaginedapi.mixin;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public class EntityRidingOffsetMixin {

    @Inject(method = "positionRider", at = @At("TAIL"), require = 0, remap = false)
    private void familiarsreimaginedapi$positionRiderTail_Dev(Entity passenger, CallbackInfo ci) {
        applyRidingOffset(passenger);
    }

    @Inject(method = "m_7332_", at = @At("TAIL"), require = 0)
    private void familiarsreimaginedapi$positionRiderTail_Prod(Entity passenger, CallbackInfo ci) {
        applyRidingOffset(passenger);
    }

    private void applyRidingOffset(Entity passenger) {
        Entity vehicle = (Entity) (Object) this;

        // Only vehicles whose persistent data passes the ForgedFamiliarId check, and only player
        // passengers, are moved; anything else keeps the placement the target method already set.
        if (!vehicle.getPersistentData().m_128441_("ForgedFamiliarId")) return;
        if (!(passenger instanceof Player)) return;

        String familiarIdString = vehicle.getPersistentData().m_128461_("ForgedFamiliarId");
        ResourceLocation familiarId = new ResourceLocation(familiarIdString);
        ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(familiarId);

        double rawOffset = vehicle.m_6048_();
        float scale = metadata.getScale();
        double baseRidingOffset = rawOffset;
        double visualScalePivotCorrection = 0.0;
        // Scale 0 or 1 gives no correction. Otherwise the type's f_20378_ value times (scale - 1)
        // is taken off y, so 2.0 at scale 1.5 lowers the rider by 1.0.
        if (scale != 0.0f && scale != 1.0f) {
            double typeHeight = vehicle.m_6095_().m_20680_().f_20378_;
            visualScalePivotCorrection = typeHeight * (scale - 1.0f);
        }

        double offsetX = metadata.getRideableOffsetX();
        double offsetY = metadata.getRideableOffsetY();
        double offsetZ = metadata.getRideableOffsetZ();

        // The X/Z offset is turned by the vehicle's negated m_146908_ value. At 90 that gives
        // -π/2, so offset (1, 0) becomes (0, 1).
        double yaw = Math.toRadians(-vehicle.m_146908_());
        double rotatedX = offsetX * Math.cos(yaw) + offsetZ * Math.sin(yaw);
        double rotatedZ = offsetZ * Math.cos(yaw) - offsetX * Math.sin(yaw);

        double x = vehicle.m_20185_() + rotatedX;
        double y = vehicle.m_20186_() + baseRidingOffset + passenger.m_6049_() + offsetY - visualScalePivotCorrection;
        double z = vehicle.m_20189_() + rotatedZ;

        passenger.m_7678_(x, y, z, passenger.m_146908_(), passenger.m_146909_());
    }
}
