// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractDragonPhaseInstance implements DragonPhaseInstance {
    public final EnderDragon f_31176_;

    public AbstractDragonPhaseInstance(EnderDragon dragon) {
        this.f_31176_ = dragon;
    }

    @Override
    public Vec3 m_5535_() {
        return null;
    }

    @Override
    public void m_6989_() {
    }

    @Override
    public float m_7072_() {
        return 0.6F;
    }

    /** Runs when the phase ends. */
    public void m_7081_() {
    }

    /** Runs when the phase begins. */
    public void m_7083_() {
    }

    public abstract EnderDragonPhase<? extends AbstractDragonPhaseInstance> m_7309_();

    /** The damage the dragon takes from a hit in this phase. */
    public float m_7584_(DamageSource source, float amount) {
        return amount;
    }
}
