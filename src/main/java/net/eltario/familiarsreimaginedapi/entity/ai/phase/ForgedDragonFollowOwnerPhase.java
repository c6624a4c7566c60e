/*
 * A dragon phase that keeps a summoned dragon near its owner. The owner UUID is read once, in the
 * constructor, from the dragon's summon data. Each m_6989_ call finds the owner in the server
 * level by that UUID and measures the distance. Beyond 64 the dragon teleports above the owner;
 * beyond 15 the target becomes a point above the owner; under 5 the target is cleared. Between 5
 * and 15 the last decision stands, so the dragon does not flip between following and stopping at a
 * single boundary. m_5535_ exposes the current target.
 */
package net.eltario.familiarsreimaginedapi.entity.ai.phase;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.AbstractDragonPhaseInstance;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.eltario.familiarsreimaginedapi.familiars.forged.DynamicForgedFamiliarRegistry;

import org.jetbrains.annotations.Nullable;

public class ForgedDragonFollowOwnerPhase extends AbstractDragonPhaseInstance {
    /**
     * Stays null if the dragon had no summon data when built. Nothing reassigns it later, so
     * m_6989_ then does nothing for the life of the phase.
     */
    private UUID ownerUUID;
    /**
     * Null means there is no point to fly to; it is cleared on start, on stop, after a teleport
     * and when the dragon is within 5 blocks.
     */
    private Vec3 targetPosition;
    private static final double START_FOLLOW_DISTANCE = 15.0;
    private static final double STOP_FOLLOW_DISTANCE = 5.0;
    private static final double TELEPORT_DISTANCE = 64.0;
    private static final double FLIGHT_HEIGHT = 1.0;

    public ForgedDragonFollowOwnerPhase(EnderDragon dragon) {
        super(dragon);

        // Get owner UUID from the familiar data
        DynamicForgedFamiliarRegistry.SummonData summonData = DynamicForgedFamiliarRegistry.getSummonData(dragon);
        if (summonData != null) {
            this.ownerUUID = summonData.getOwnerUUID();
        }
    }

    @Override
    public void m_6989_() {
        if (ownerUUID == null) return;

        // Runs only on a server level; on any other level the target is left unchanged.
        if (f_31176_.f_19853_ instanceof ServerLevel serverLevel) {
            Player owner = serverLevel.m_46003_(ownerUUID);

            // If the owner is absent or no longer alive, the target keeps its last value.
            if (owner != null && owner.m_6084_()) {
                double distance = f_31176_.m_20270_(owner);

                // Teleport if too far
                if (distance > TELEPORT_DISTANCE) {
                    f_31176_.m_6021_(
                            owner.m_20185_(),
                            owner.m_20186_() + FLIGHT_HEIGHT,
                            owner.m_20189_()
                    );
                    targetPosition = null;
                }
                // Start following if far enough
                else if (distance > START_FOLLOW_DISTANCE) {
                    // This is the owner's position at this call, raised by FLIGHT_HEIGHT, and it
                    // is refreshed on each call while the distance stays over 15.
                    targetPosition = new Vec3(
                            owner.m_20185_(),
                            owner.m_20186_() + FLIGHT_HEIGHT,
                            owner.m_20189_()
                    );
                }
                // Close to the owner: stop following
                else if (distance < STOP_FOLLOW_DISTANCE) {
                    targetPosition = null;
                }
            }
        }
    }

    @Override
    public void m_7083_() {
        // Called when the phase starts
        targetPosition = null;
    }

    @Override
    public void m_7081_() {
        // Called when the phase stops
        targetPosition = null;
    }

    @Override
    public float m_7072_() {
        return 0.3F; // Movement speed
    }

    @Override
    public EnderDragonPhase<? extends AbstractDragonPhaseInstance> m_7309_() {
        return EnderDragonPhase.f_31387_;
    }

    @Override
    public float m_7584_(DamageSource source, float amount) {
        return amount; // Accept all damage
    }

    @Nullable
    public Vec3 m_5535_() {
        return targetPosition;
    }
}
