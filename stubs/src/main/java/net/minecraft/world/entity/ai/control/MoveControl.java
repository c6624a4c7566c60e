// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Moves the mob straight toward the wanted position, each tick by the speed modifier times its movement speed. */
public class MoveControl {
    protected final Mob mob;
    private boolean hasWanted;
    private double wantedX;
    private double wantedY;
    private double wantedZ;
    private double speedModifier;

    /** Host-side: the move control of a mob (Mob.m_21566_()). */
    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void m_6849_(double x, double y, double z, double speedModifier) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speedModifier;
        this.hasWanted = true;
    }

    /** Host-side: whether the mob still moves toward a wanted position. */
    public boolean hasWanted() {
        return hasWanted;
    }

    /** Host-side, once per mob tick: one step toward the wanted position (the last step lands on it), facing the way it goes. */
    public void tick() {
        if (!hasWanted) {
            return;
        }
        double dx = wantedX - mob.m_20185_();
        double dy = wantedY - mob.m_20186_();
        double dz = wantedZ - mob.m_20189_();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        AttributeInstance movementSpeed = mob.m_21051_(Attributes.f_22279_);
        double step = speedModifier * (movementSpeed != null ? movementSpeed.getValue() : Attributes.f_22279_.m_22082_());
        if (distance <= step) {
            // Sets the position outright; Minecraft's control sets forward speed and the mob's
            // travel moves it, with collision.
            mob.m_6034_(wantedX, wantedY, wantedZ);
            hasWanted = false;
        } else if (step > 0.0D) {
            mob.m_6034_(mob.m_20185_() + dx / distance * step, mob.m_20186_() + dy / distance * step, mob.m_20189_() + dz / distance * step);
        }
        if (dx * dx + dz * dz > 1.0E-7D) {
            mob.m_146922_((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D));
        }
    }
}
