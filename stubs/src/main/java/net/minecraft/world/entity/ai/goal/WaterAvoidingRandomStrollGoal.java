// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;

import java.util.EnumSet;
import java.util.Random;

/** Now and then (one tick in 120 on average) walks to a random spot up to 10 blocks away at the same height. */
public class WaterAvoidingRandomStrollGoal extends Goal {
    private static final int INTERVAL = 120;
    private static final double RANGE = 10.0D;

    public Mob f_25725_;

    private final double speedModifier;
    private double wantedX;
    private double wantedY;
    private double wantedZ;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier) {
        this.f_25725_ = mob;
        this.speedModifier = speedModifier;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        Random random = f_25725_.m_21187_();
        if (random.nextInt(INTERVAL) != 0) {
            return false;
        }
        wantedX = f_25725_.m_20185_() + (random.nextDouble() * 2.0D - 1.0D) * RANGE;
        // Same height and no water check; Minecraft's picks land positions up to 7 blocks up or
        // down.
        wantedY = f_25725_.m_20186_();
        wantedZ = f_25725_.m_20189_() + (random.nextDouble() * 2.0D - 1.0D) * RANGE;
        return true;
    }

    @Override
    public boolean m_8045_() {
        return !f_25725_.m_21573_().m_26571_();
    }

    @Override
    public void m_8056_() {
        f_25725_.m_21573_().moveTo(wantedX, wantedY, wantedZ, speedModifier);
    }

    @Override
    public void m_8041_() {
        f_25725_.m_21573_().m_26573_();
    }
}
