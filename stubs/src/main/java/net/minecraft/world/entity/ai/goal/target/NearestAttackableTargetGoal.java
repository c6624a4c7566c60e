// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;

/** Targets the nearest entity of the class within follow range that passes the predicate. */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    public LivingEntity f_26050_;

    protected final Class<T> targetType;
    protected final int randomInterval;
    protected final TargetingConditions targetConditions;

    /**
     * The mustReach argument is ignored in this stub, while the game keeps only targets the mob
     * can path to.
     */
    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee, boolean mustReach,
                                       Predicate<LivingEntity> selector) {
        super(mob, mustSee);
        this.targetType = targetType;
        this.randomInterval = randomInterval;
        this.targetConditions = TargetingConditions.m_148353_().selector(selector);
        this.m_7021_(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        f_26050_ = null;
        // This searches on every call, while the game's goal skips unless a one-in-randomInterval
        // random roll hits.
        if (f_26135_.f_19853_ == null || f_26135_.m_142469_() == null) {
            return false;
        }
        double range = getFollowDistance();
        targetConditions.range(range);
        double nearest = Double.MAX_VALUE;
        List<T> candidates = f_26135_.f_19853_.m_6443_(targetType, f_26135_.m_142469_().m_82400_(range),
                entity -> targetConditions.test(f_26135_, entity));
        for (T candidate : candidates) {
            double distance = distanceSqr(candidate);
            if (distance < nearest) {
                nearest = distance;
                f_26050_ = candidate;
            }
        }
        return f_26050_ != null;
    }

    @Override
    public void m_8056_() {
        f_26135_.m_6710_(f_26050_);
        super.m_8056_();
    }
}
