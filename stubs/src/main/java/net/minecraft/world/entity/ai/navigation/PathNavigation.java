// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Moves the mob in a straight line to a target point, through its MoveControl; there is no terrain to path around. */
public class PathNavigation {
    private static final double ARRIVED = 1.0E-4D;

    protected final Mob mob;
    private boolean hasTarget;
    private double targetX;
    private double targetY;
    private double targetZ;
    private double speedModifier;

    /** Host-side: the navigation of a mob (Mob.m_21573_()). */
    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /** Done: no target to walk to (never had one, arrived or stopped). */
    public boolean m_26571_() {
        return !hasTarget;
    }

    /** In progress: walking to a target. */
    public boolean m_26572_() {
        return hasTarget;
    }

    public void m_26573_() {
        hasTarget = false;
    }

    /** Stuck: never, a straight line is always free in the stand-in. */
    public boolean m_26577_() {
        return false;
    }

    /** Walks to where the entity is now. */
    public boolean m_5624_(LivingEntity entity, double speedModifier) {
        return moveTo(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), speedModifier);
    }

    /** Host-side: walks to the point at the speed modifier times the mob's movement speed. */
    public boolean moveTo(double x, double y, double z, double speedModifier) {
        this.targetX = x;
        this.targetY = y;
        this.targetZ = z;
        this.speedModifier = speedModifier;
        this.hasTarget = true;
        // Always true here; Minecraft returns false when it finds no path to the point.
        return true;
    }

    /** Host-side, once per mob tick before MoveControl.tick(): ends on arrival, else steers the move control to the target. */
    public void tick() {
        if (!hasTarget) {
            return;
        }
        double dx = targetX - mob.m_20185_();
        double dy = targetY - mob.m_20186_();
        double dz = targetZ - mob.m_20189_();
        if (dx * dx + dy * dy + dz * dz < ARRIVED) {
            hasTarget = false;
            return;
        }
        mob.m_21566_().m_6849_(targetX, targetY, targetZ, speedModifier);
    }
}
