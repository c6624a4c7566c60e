// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

/** A goal that picks the mob's attack target; it keeps the target while it lives and stays within follow range. */
public abstract class TargetGoal extends Goal {
    public Mob f_26135_;

    public LivingEntity f_26137_;

    protected final boolean mustSee;

    public TargetGoal(Mob mob, boolean mustSee) {
        this.f_26135_ = mob;
        this.mustSee = mustSee;
    }

    @Override
    public boolean m_8045_() {
        LivingEntity target = f_26135_.m_5448_();
        if (target == null) {
            target = f_26137_;
        }
        // mustSee is never read here; Minecraft drops a target the mob has not seen for a while.
        if (target == null || !target.m_6084_()) {
            return false;
        }
        double range = getFollowDistance();
        if (distanceSqr(target) > range * range) {
            return false;
        }
        f_26135_.m_6710_(target);
        return true;
    }

    @Override
    public void m_8041_() {
        f_26135_.m_6710_(null);
        f_26137_ = null;
    }

    public boolean m_26150_(LivingEntity target, TargetingConditions conditions) {
        return target != null && conditions.test(f_26135_, target);
    }

    /** The mob's follow range attribute, 16 blocks without one. */
    protected double getFollowDistance() {
        AttributeInstance followRange = f_26135_.m_21051_(Attributes.f_22277_);
        return followRange != null ? followRange.getValue() : 16.0D;
    }

    protected double distanceSqr(LivingEntity entity) {
        double dx = entity.m_20185_() - f_26135_.m_20185_();
        double dy = entity.m_20186_() - f_26135_.m_20186_();
        double dz = entity.m_20189_() - f_26135_.m_20189_();
        return dx * dx + dy * dy + dz * dz;
    }
}
