// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.ai.targeting;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import java.util.function.Predicate;

/** Which entities count as targets: alive, not the attacker, in range, passing the selector; in combat not a spectator or creative player. */
public class TargetingConditions {
    public static final TargetingConditions f_26872_ = m_148353_();

    private final boolean combat;
    private double range = -1.0D;
    private Predicate<LivingEntity> selector;

    private TargetingConditions(boolean combat) {
        this.combat = combat;
    }

    /** Conditions for choosing an attack target. */
    public static TargetingConditions m_148353_() {
        return new TargetingConditions(true);
    }

    /** Host-side: only targets within this distance count (negative: any distance). */
    public TargetingConditions range(double range) {
        this.range = range;
        return this;
    }

    /** Host-side: only targets the predicate accepts count (null: all). */
    public TargetingConditions selector(Predicate<LivingEntity> selector) {
        this.selector = selector;
        return this;
    }

    /** Host-side: whether the target counts for the attacker (attacker may be null). */
    public boolean test(LivingEntity attacker, LivingEntity target) {
        if (target == null || target == attacker || !target.m_6084_()) {
            return false;
        }
        if (combat && target instanceof Player player && (player.m_5833_() || player.m_7500_())) {
            return false;
        }
        if (selector != null && !selector.test(target)) {
            return false;
        }
        // No line-of-sight or invisibility check here; Minecraft's combat conditions also require
        // the attacker to see the target.
        if (range >= 0.0D && attacker != null) {
            double dx = target.m_20185_() - attacker.m_20185_();
            double dy = target.m_20186_() - attacker.m_20186_();
            double dz = target.m_20189_() - attacker.m_20189_();
            return dx * dx + dy * dy + dz * dz <= range * range;
        }
        return true;
    }
}
