// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractDragonPhaseInstance implements DragonPhaseInstance {
    protected AbstractDragonPhaseInstance() {
    }

    public AbstractDragonPhaseInstance(EnderDragon p0) {
    }

    public Mob f_31176_;

    public Vec3 m_5535_() {
        return null;
    }

    public void m_6989_() {
    }

    public float m_7072_() {
        return 0.0F;
    }

    public void m_7081_() {
    }

    public void m_7083_() {
    }

    public EnderDragonPhase<? extends AbstractDragonPhaseInstance> m_7309_() {
        return null;
    }

    public float m_7584_(DamageSource p0, float p1) {
        return 0.0F;
    }
}
