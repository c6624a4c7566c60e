// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import java.util.EnumSet;
import java.util.List;

/** Looks at the nearest entity of the given class within the range. */
public class LookAtPlayerGoal extends Goal {
    private final Mob mob;
    private final Class<? extends LivingEntity> lookAtType;
    private final float lookDistance;
    private LivingEntity lookAt;

    public LookAtPlayerGoal(Mob mob, Class<Player> lookAtType, float lookDistance) {
        this.mob = mob;
        this.lookAtType = lookAtType;
        this.lookDistance = lookDistance;
        this.m_7021_(EnumSet.of(Goal.Flag.LOOK));
    }

    /**
     * Starts whenever a candidate is in range, while vanilla starts with only a 0.02 chance each
     * tick.
     */
    @Override
    public boolean m_8036_() {
        if (mob.f_19853_ == null || mob.m_142469_() == null) {
            return false;
        }
        lookAt = null;
        double nearest = lookDistance * lookDistance;
        List<? extends LivingEntity> candidates = mob.f_19853_.m_6443_(lookAtType, mob.m_142469_().m_82400_(lookDistance),
                entity -> entity != mob && entity.m_6084_());
        for (LivingEntity candidate : candidates) {
            double distance = distanceSqr(candidate);
            if (distance <= nearest) {
                nearest = distance;
                lookAt = candidate;
            }
        }
        return lookAt != null;
    }

    /**
     * No time limit here, while vanilla also stops once a random look time of 40 to 79 ticks runs
     * out.
     */
    @Override
    public boolean m_8045_() {
        return lookAt != null && lookAt.m_6084_() && distanceSqr(lookAt) <= lookDistance * lookDistance;
    }

    @Override
    public void m_8041_() {
        lookAt = null;
    }

    @Override
    public void m_8037_() {
        mob.m_21563_().m_24960_(lookAt, 10.0F, mob.m_8132_());
    }

    private double distanceSqr(LivingEntity entity) {
        double dx = entity.m_20185_() - mob.m_20185_();
        double dy = entity.m_20186_() - mob.m_20186_();
        double dz = entity.m_20189_() - mob.m_20189_();
        return dx * dx + dy * dy + dz * dz;
    }
}
