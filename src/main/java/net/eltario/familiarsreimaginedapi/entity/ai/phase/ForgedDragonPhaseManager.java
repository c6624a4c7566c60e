package net.eltario.familiarsreimaginedapi.entity.ai.phase;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonPhaseInstance;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;

/**
 * Stand-alone manager that ignores phase changes and always runs the single follow phase.
 */
public class ForgedDragonPhaseManager {
    private final EnderDragon dragon;
    private final ForgedDragonFollowOwnerPhase followPhase;

    public ForgedDragonPhaseManager(EnderDragon dragon) {
        this.dragon = dragon;
        // The phase reads its owner here, so the dragon's summon data must already exist when the
        // manager is built.
        this.followPhase = new ForgedDragonFollowOwnerPhase(dragon);

        // Start with follow phase
        this.followPhase.m_7083_();
    }

    /**
     * Requests for other phases are dropped on purpose, so vanilla logic cannot switch the dragon
     * away from following.
     */
    public void setPhase(EnderDragonPhase<?> phase) {
        // We only use the follow phase, so this does nothing
    }

    public DragonPhaseInstance getCurrentPhase() {
        return followPhase;
    }

    public void tick() {
        // Always run the follow phase
        followPhase.m_6989_();
    }
}
