// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

import java.util.EnumSet;

/** Targets the entity that last hurt the mob. */
public class HurtByTargetGoal extends TargetGoal {
    private static final TargetingConditions HURT_BY_TARGETING = TargetingConditions.m_148353_();

    private boolean alertSameType;

    public HurtByTargetGoal(PathfinderMob mob) {
        super(mob, true);
        this.m_7021_(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        // Minecraft's only starts on a newer hurt timestamp; here any remembered attacker starts
        // it.
        LivingEntity attacker = f_26135_.m_142581_();
        return attacker != null && m_26150_(attacker, HURT_BY_TARGETING);
    }

    @Override
    public void m_8056_() {
        f_26135_.m_6710_(f_26135_.m_142581_());
        f_26137_ = f_26135_.m_5448_();
        super.m_8056_();
    }

    /** Also alerts mobs of the same type (kept as a setting; the stand-in alerts none). */
    public HurtByTargetGoal m_26044_() {
        this.alertSameType = true;
        return this;
    }
}
