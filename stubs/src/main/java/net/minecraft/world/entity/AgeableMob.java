// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    private int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    /** Below zero a baby, growing up by one each tick; above zero counting down to zero. */
    public int m_146764_() {
        return age;
    }

    public void m_146762_(int p0) {
        // Minecraft also updates the synced baby flag when the age crosses zero.
        age = p0;
    }

    @Override
    public boolean m_6162_() {
        return age < 0;
    }

    public AgeableMob m_142606_(ServerLevel p0, AgeableMob p1) {
        return null;
    }

    @Override
    void aiStep() {
        super.aiStep();
        if (age < 0) {
            age++;
        } else if (age > 0) {
            age--;
        }
    }

    @Override
    public void m_7380_(CompoundTag p0) {
        super.m_7380_(p0);
        p0.m_128405_("Age", age);
    }

    @Override
    public void m_7378_(CompoundTag p0) {
        super.m_7378_(p0);
        age = p0.m_128451_("Age");
    }
}
