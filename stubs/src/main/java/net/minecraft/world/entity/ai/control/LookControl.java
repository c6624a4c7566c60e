// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Turns the mob's head toward the point it was told to look at, on the next tick. */
public class LookControl {
    protected final Mob mob;
    private boolean hasWanted;
    private double wantedX;
    private double wantedY;
    private double wantedZ;

    /** Host-side: the look control of a mob (Mob.m_21563_()). */
    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void m_24946_(double x, double y, double z) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.hasWanted = true;
    }

    /** Looks at the point; the turn speeds are not modelled, the head turns at once. */
    public void m_24950_(double x, double y, double z, float yMaxRotSpeed, int xMaxRotAngle) {
        m_24946_(x, y, z);
    }

    /** Looks at the entity's eyes. */
    public void m_24960_(LivingEntity entity, float yMaxRotSpeed, int xMaxRotAngle) {
        m_24946_(entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.85D, entity.m_20189_());
    }

    /** Host-side, once per mob tick: turns head yaw (f_20885_) and pitch toward the point and forgets it. */
    public void tick() {
        // With nothing to look at the head stays; Minecraft's eases head yaw back toward the body.
        if (!hasWanted) {
            return;
        }
        hasWanted = false;
        double dx = wantedX - mob.m_20185_();
        double dy = wantedY - (mob.m_20186_() + mob.m_20206_() * 0.85D);
        double dz = wantedZ - mob.m_20189_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal > 1.0E-7D) {
            mob.f_20885_ = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
        }
        mob.m_146926_((float) -Math.toDegrees(Math.atan2(dy, horizontal)));
    }
}
