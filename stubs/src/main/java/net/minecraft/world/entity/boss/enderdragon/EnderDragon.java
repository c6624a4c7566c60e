// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonPhaseInstance;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** The dragon flies by its current phase: each server tick the phase ticks, then the dragon flies toward the phase's target. */
public class EnderDragon extends Mob implements Enemy {
    public int f_20916_;

    /** Named as the game names it: the mod swaps the phase in by reflection (phaseManager.currentPhase). */
    private final PhaseManager phaseManager = new PhaseManager();

    protected EnderDragon() {
    }

    /** Host-side: the dragon EntityType.f_20565_ creates. */
    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (f_19853_ != null && !f_19853_.f_46443_) {
            tickPhase();
        }
    }

    /** Host-side: runs the current phase's server tick and flies toward its target at its speed (blocks per tick). */
    public void tickPhase() {
        DragonPhaseInstance phase = phaseManager.currentPhase;
        if (phase == null) {
            return;
        }
        phase.m_6989_();
        Vec3 target = phase.m_5535_();
        if (target == null) {
            return;
        }
        double dx = target.f_82479_ - m_20185_();
        double dy = target.f_82480_ - m_20186_();
        double dz = target.f_82481_ - m_20189_();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double step = phase.m_7072_();
        if (distance <= step) {
            m_6034_(target.f_82479_, target.f_82480_, target.f_82481_);
        } else {
            m_6034_(m_20185_() + dx / distance * step, m_20186_() + dy / distance * step, m_20189_() + dz / distance * step);
        }
    }

    /** Holds the dragon's current phase. */
    static class PhaseManager {
        private DragonPhaseInstance currentPhase;
    }
}
