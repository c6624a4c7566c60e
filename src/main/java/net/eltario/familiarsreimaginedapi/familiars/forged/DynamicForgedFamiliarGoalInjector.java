/*
 * Rebuilds the AI of mobs that DynamicForgedFamiliarRegistry reports as summoned familiars, and
 * keeps them tied to their owning player through Forge event handlers. On a mob's first update,
 * onLivingUpdate marks it in GOALS_APPLIED, clears f_21346_ (and f_21345_ unless the mob is one of
 * the brain-based types), then adds a combat goal, target goals chosen by the metadata aggression
 * level, a follow-owner goal, a wander goal and idle goals. On later updates it only reapplies
 * attribute values from ForgedFamiliarMetadata and steers bats toward a point above the owner.
 * Ender dragons take a separate path: a ForgedDragonFollowOwnerPhase is written into the dragon's
 * phase manager once, tracked in DRAGON_PHASE_APPLIED. onLivingHurt points the owner's nearby
 * familiars at whoever hurt the owner, and onLivingChangeTarget cancels player targets for
 * entities FamiliarSummonHandler knows as familiars.
 */
package net.eltario.familiarsreimaginedapi.familiars.forged;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RangedAttackGoal;
import net.minecraft.world.entity.ai.goal.RangedBowAttackGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.eltario.familiarsreimaginedapi.entity.ai.phase.ForgedDragonFollowOwnerPhase;
import net.eltario.familiarsreimaginedapi.familiars.handler.FamiliarSummonHandler;

import sun.misc.Unsafe;

@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi")
public class DynamicForgedFamiliarGoalInjector {

    // In-memory markers: goals and phases are not saved, so a reloaded entity must be set up again.
    private static final Set<Entity> GOALS_APPLIED = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Kept apart from GOALS_APPLIED because dragons leave onLivingUpdate before the Mob path and
     * are never added there; as WeakHashMap holds its keys weakly, an entry disappears once its
     * entity object is garbage collected.
     */
    private static final Set<Entity> DRAGON_PHASE_APPLIED = Collections.newSetFromMap(new WeakHashMap<>());

    // ENFORCE CUSTOM ATTRIBUTES FROM METADATA (ONLY WHEN THEY CHANGE)
    private static void enforceCustomAttributes(Mob mob, ResourceLocation familiarId) {
        // With no metadata for this id nothing is enforced, and the mob keeps whatever values it
        // already has.
        ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(familiarId);
        if (metadata == null) {
            return;
        }

        // -1.0 is treated as unset here; each of the three blocks skips its attribute in that
        // case.
        if (metadata.getSpeed() != -1.0) {
            AttributeInstance speedAttr = mob.m_21051_(Attributes.f_22279_);
            // A null attribute instance is skipped without error.
            if (speedAttr != null) {
                double currentBase = speedAttr.m_22115_();
                double expectedSpeed = metadata.getSpeed();
                // The 0.01 tolerance keeps this per-update call from rewriting an equal value:
                // with currentBase 0.25 and metadata 0.30 the gap of 0.05 triggers m_22100_, while
                // 0.255 against 0.25 (gap 0.005) leaves it alone.
                if (Math.abs(currentBase - expectedSpeed) > 0.01) {
                    speedAttr.m_22100_(expectedSpeed);
                }
            }
        }

        // Same check-and-write pattern as the speed block, applied to the Attributes.f_22281_
        // instance.
        if (metadata.getDamage() != -1.0) {
            AttributeInstance dmgAttr = mob.m_21051_(Attributes.f_22281_);
            if (dmgAttr != null) {
                double currentBase = dmgAttr.m_22115_();
                double expectedDamage = metadata.getDamage();
                if (Math.abs(currentBase - expectedDamage) > 0.01) {
                    dmgAttr.m_22100_(expectedDamage);
                }
            }
        }

        // Same pattern again, for the Attributes.f_22283_ instance.
        if (metadata.getAttackSpeed() != -1.0) {
            AttributeInstance attackSpeedAttr = mob.m_21051_(Attributes.f_22283_);
            if (attackSpeedAttr != null) {
                double currentBase = attackSpeedAttr.m_22115_();
                double expectedAttackSpeed = metadata.getAttackSpeed();
                if (Math.abs(currentBase - expectedAttackSpeed) > 0.01) {
                    attackSpeedAttr.m_22100_(expectedAttackSpeed);
                }
            }
        }
    }

    /**
     * Runs for each living entity on every update event. Dragons are diverted before the Mob
     * check; other mobs with summon data get their goals rebuilt once per entity object while it
     * stays in GOALS_APPLIED, and every later update only reapplies attributes and, for bats,
     * adjusts flight.
     */
    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        // The return means a dragon never reaches the goal rebuild below, even when it has summon
        // data.
        if (event.getEntity() instanceof EnderDragon dragon) {
            handleForgedEnderDragon(dragon);
            return;
        }

        if (!(event.getEntity() instanceof Mob mob)) return;
        // Returns when f_19853_.m_5776_() is true, so no goal or attribute work happens for such a
        // level.
        if (mob.f_19853_.m_5776_()) return;

        DynamicForgedFamiliarRegistry.SummonData summonData = DynamicForgedFamiliarRegistry.getSummonData(mob);
        // Mobs without summon data from DynamicForgedFamiliarRegistry are left untouched.
        if (summonData == null) return;

        if (GOALS_APPLIED.contains(mob)) {
            // Attributes are reapplied on every update after setup, so a change in metadata or any
            // other change to these values is corrected on the next update.
            enforceCustomAttributes(mob, summonData.getFamiliarId());
            // HANDLE BAT FLIGHT PHYSICS
            if (mob instanceof Bat bat && mob.f_19853_ instanceof ServerLevel serverLevel) {
                // The owner is looked up by UUID in the bat's ServerLevel on each update; if it is
                // absent or fails m_6084_(), nothing is changed for that update.
                Player owner = serverLevel.m_46003_(summonData.getOwnerUUID());
                if (owner != null && owner.m_6084_()) {
                    bat.m_27456_(false);
                    bat.m_20242_(true);
                    double targetX = owner.m_20185_();
                    // The target height adds owner.m_20206_() and 1.5 to the owner's Y value.
                    double targetY = owner.m_20186_() + owner.m_20206_() + 1.5;
                    double targetZ = owner.m_20189_();
                    double dX = targetX - bat.m_20185_();
                    double dY = targetY - bat.m_20186_();
                    double dZ = targetZ - bat.m_20189_();
                    Vec3 v = bat.m_20184_();
                    // Each axis moves 10% of the way from the current velocity toward a fixed
                    // value chosen only by the sign of the offset, 0.5 horizontally and 0.7
                    // vertically. Example: target above the bat (dY > 0) with vertical velocity
                    // 0.1 adds (0.7 - 0.1) * 0.1 = 0.06, giving 0.16. An offset of exactly zero
                    // gives signum 0, so that axis decays toward zero.
                    Vec3 v2 = v.m_82520_((Math.signum(dX) * 0.5D - v.f_82479_) * 0.1D, (Math.signum(dY) * 0.7D - v.f_82480_) * 0.1D, (Math.signum(dZ) * 0.5D - v.f_82481_) * 0.1D);
                    bat.m_20256_(v2);
                    // The heading comes from the new velocity, not from the offset to the owner:
                    // Mth.m_14136_ of its Z and X parts, scaled by 180/PI and shifted by 90.
                    float yaw = (float)(Mth.m_14136_(v2.f_82481_, v2.f_82479_) * (180F / (float) Math.PI)) - 90.0F;
                    // Only the difference returned by Mth.m_14177_ is added to the current value,
                    // and f_20883_ is then set to match.
                    float deltaYaw = Mth.m_14177_(yaw - bat.m_146908_());
                    bat.m_146922_(bat.m_146908_() + deltaYaw);
                    bat.f_20883_ = bat.m_146908_();
                }
            }
            // Marked mobs stop here, so the setup below runs once per entity object.
            return;
        }

        // The entity is marked before the rebuild starts. If the rebuild throws, it will not be retried
        // every tick.
        GOALS_APPLIED.add(mob);

        // GET SELECTED ATTACK GOAL FROM METADATA
        ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(summonData.getFamiliarId());
        // With no metadata the selected name is empty, which turns off both the class-name lookup
        // and the FORCED_RANGED branch.
        String selectedAttackGoalClassName = metadata != null ? metadata.getSelectedAttackGoal() : "";

        // For these five types f_21345_ is kept and only f_21346_ is cleared; they also bypass the
        // selected-goal lookup and the FORCED_RANGED branch, but the combat, follow, wander and
        // idle goals below are still added to f_21345_.
        boolean isBrainBased = mob instanceof Villager
                || mob instanceof Piglin
                || mob instanceof PiglinBrute
                || mob instanceof Hoglin
                || mob instanceof Zoglin;

        // SCAN AND STORE ALL AVAILABLE GOALS (ONLY for non-brain mobs)
        Map<String, WrappedGoal> availableGoals = new HashMap<>();
        if (!isBrainBased) {
            // Existing goals are indexed by fully qualified class name; when two goals share a
            // class, the one iterated last replaces the earlier entry.
            for (WrappedGoal wrappedGoal : mob.f_21345_.m_148105_()) {
                Goal goal = wrappedGoal.m_26015_();
                String fullClassName = goal.getClass().getName();
                availableGoals.put(fullClassName, wrappedGoal);
            }
        }

        // PRE-DETERMINE: SEARCH FOR SELECTED ATTACK GOAL BEFORE CLEARING
        WrappedGoal selectedGoal = null;
        if (!selectedAttackGoalClassName.isEmpty() && !isBrainBased) {
            // The lookup runs before the lists are emptied, so the same goal object can be
            // re-added later with the number it had.
            selectedGoal = availableGoals.get(selectedAttackGoalClassName);
        }

        // CLEAR EXISTING GOALS
        if (!isBrainBased) {
            // Both lists are emptied, so only the goals added below remain.
            mob.f_21345_.m_148105_().clear();
            mob.f_21346_.m_148105_().clear();
        } else {
            mob.f_21346_.m_148105_().clear();
        }

        mob.m_21133_(Attributes.f_22279_);

        if (metadata != null) {
            metadata.getMovementType();
            // Called here too, because on the setup update the early branch that enforces
            // attributes is not taken.
            enforceCustomAttributes(mob, summonData.getFamiliarId());
            // An unset combat value counts as 1.0. A value below 0.5, such as 0.3, adds no combat
            // or target goals, but the follow goal after this block is still added.
            double combat = metadata.getCombat() != -1.0 ? metadata.getCombat() : 1.0;
            if (combat < 0.5) {
                // NO COMBAT GOALS FOR EXTREMELY LOW COMBAT VALUES
            } else {
                AggressionLevel aggression = metadata.getAggressionLevel();
                // Unset attack speed defaults to 1.0 and unset damage to 4.0;
                // ForgedSummonCombatGoal uses them for its cooldown and for its fallback damage.
                double attackSpeed = metadata.getAttackSpeed() != -1.0 ? metadata.getAttackSpeed() : 1.0;
                double damage = metadata.getDamage() != -1.0 ? metadata.getDamage() : 4.0;
                // FORCED_RANGED is a literal checked before the class-name result: mobs
                // implementing RangedAttackMob get a vanilla ranged goal built with 1.0, 20 and
                // 15.0f, and other mobs fall back to the melee goal.
                if (selectedAttackGoalClassName.equals("FORCED_RANGED") && !isBrainBased) {
                    // FORCED RANGED ATTACK
                    if (mob instanceof RangedAttackMob rangedMob) {
                        // AbstractSkeleton gets RangedBowAttackGoal, whose type parameter needs
                        // that class; other RangedAttackMob types get RangedAttackGoal.
                        if (mob instanceof AbstractSkeleton) {
                            mob.f_21345_.m_25352_(0, new RangedBowAttackGoal<>((AbstractSkeleton) rangedMob, 1.0, 20, 15.0f));
                        } else {
                            mob.f_21345_.m_25352_(0, new RangedAttackGoal(rangedMob, 1.0, 20, 15.0f));
                        }
                    } else {
                        mob.f_21345_.m_25352_(0, new ForgedSummonCombatGoal(mob, 1.0, attackSpeed, damage));
                    }
                } else if (selectedGoal != null && !isBrainBased) {
                    // USE SELECTED ATTACK GOAL
                    mob.f_21345_.m_25352_(selectedGoal.m_26012_(), selectedGoal.m_26015_());
                } else {
                    // FALLBACK TO MELEE COMBAT GOAL
                    mob.f_21345_.m_25352_(0, new ForgedSummonCombatGoal(mob, 1.0, attackSpeed, damage));
                }

                // TARGET GOALS
                UUID ownerUUID = summonData.getOwnerUUID();
                // Target goals go into f_21346_. GUARDING adds two, numbered 1 and 2; any other
                // level, PASSIVE included, adds none, so the combat goal only runs once something
                // else sets a target.
                switch (aggression) {
                    case AGGRESSIVE -> {
                        mob.f_21346_.m_25352_(1, new ForgedAggressiveTargetGoal(mob, ownerUUID));
                    }
                    case GUARDING -> {
                        mob.f_21346_.m_25352_(1, new ForgedOwnerHurtTargetGoal(mob, ownerUUID));
                        mob.f_21346_.m_25352_(2, new ForgedOwnerHurtByTargetGoal(mob, ownerUUID));
                    }
                    case SELF_DEFENSE -> {
                        mob.f_21346_.m_25352_(1, new ForgedHurtByTargetGoal(mob, ownerUUID));
                    }
                    default -> {
                        // NO TARGET GOALS
                    }
                }
            }
            // Number 1 places the follow goal after the combat goal's 0.
            mob.f_21345_.m_25352_(1, new ForgedSummonCombatGoal.ForgedSummonFollowOwnerGoal(mob, summonData.getOwnerUUID(), 1.0));
        } else {
            // Without metadata the mob still gets the melee goal with speed 1.0, attack speed 1.0
            // and damage 4.0, but no target goals, so it fights only targets set by other code
            // such as onLivingHurt.
            mob.f_21345_.m_25352_(0, new ForgedSummonCombatGoal(mob, 1.0, 1.0, 4.0));
            mob.f_21345_.m_25352_(1, new ForgedSummonCombatGoal.ForgedSummonFollowOwnerGoal(mob, summonData.getOwnerUUID(), 1.0));
        }

        // MOVEMENT GOAL
        if (mob instanceof FlyingMob flyingMob) {
            // FlyingMob is tested first; a mob that is neither FlyingMob nor PathfinderMob gets no
            // wandering goal.
            mob.f_21345_.m_25352_(2, new ForgedSummonCombatGoal.ForgedSummonFlyingWanderGoal(flyingMob, summonData.getOwnerUUID()));
        } else if (mob instanceof PathfinderMob pathfinderMob) {
            mob.f_21345_.m_25352_(2, new WaterAvoidingRandomStrollGoal(pathfinderMob, 1.0));
        }

        // IDLE GOALS
        mob.f_21345_.m_25352_(3, new ForgedSummonCombatGoal.ForgedSummonStopAndLookGoal(mob));
        // The idle goals take the numbers 3 to 5, after combat, follow and wander.
        mob.f_21345_.m_25352_(4, new LookAtPlayerGoal(mob, Player.class, 8.0F));
        mob.f_21345_.m_25352_(5, new RandomLookAroundGoal(mob));
    }

    // GOALSELECTOR LOGIC
    private static class ForgedSummonCombatGoal extends Goal {
        private final Mob mob;
        private final double speedModifier;
        private final double attackSpeed;
        private final double damage;
        /**
         * Ticks left before the next swing; m_8037_ decrements it once per call.
         */
        private int attackCooldown = 0;
        /**
         * Counts consecutive m_8045_ calls that found the target dead.
         */
        private int targetDeadTicks = 0;
        private static final int TARGET_SEARCH_GRACE_PERIOD = 20;

        /**
         * Claims Flag.MOVE and Flag.LOOK, so it does not run alongside other goals holding either
         * flag. speedModifier feeds movement, attackSpeed sets the cooldown, and damage is used
         * only when the regular attack reports no hit.
         */
        public ForgedSummonCombatGoal(Mob mob, double speedModifier, double attackSpeed, double damage) {
            this.mob = mob;
            this.speedModifier = speedModifier;
            this.attackSpeed = attackSpeed;
            this.damage = damage;
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        /**
         * A dead target never starts the goal, while m_8045_ keeps it running briefly after the
         * target dies.
         */
        @Override
        public boolean m_8036_() {
            // GOAL CAN ONLY USE IF MOB HAS A VALID TARGET - NO TARGET, GOAL STOPS
            return mob.m_5448_() != null && mob.m_5448_().m_6084_();
        }

        @Override
        public boolean m_8045_() {
            LivingEntity target = mob.m_5448_();
            if (target == null) return false;

            // IF TARGET IS ALIVE, RESET GRACE PERIOD
            if (target.m_6084_()) {
                targetDeadTicks = 0;
                return true;
            }

            // GRACE PERIOD - STAY ACTIVE FOR A FEW TICKS AFTER TARGET DIES
            targetDeadTicks++;
            // With a grace period of 20, calls 1 to 19 after the target is found dead still return
            // true and the 20th returns false; if a living target is seen in between, the count
            // starts over.
            if (targetDeadTicks < TARGET_SEARCH_GRACE_PERIOD) {
                return true; // Stay active for a few ticks
            }

            return false; // Target has been dead too long
        }

        @Override
        public void m_8041_() {
            // Clearing the target also ends any grace period; the counters are reset so the next
            // target starts with no cooldown.
            mob.m_6710_(null);
            attackCooldown = 0;
            targetDeadTicks = 0;
            // RESET FLIGHT PHYSICS
            if (mob instanceof FlyingMob) {
                mob.m_20242_(false);
            }
        }

        @Override
        public void m_8037_() {
            LivingEntity target = mob.m_5448_();
            // While the grace period runs, the target is dead, so this tick does nothing.
            if (target == null || !target.m_6084_()) {
                return; // Grace period active, just wait for new target
            }

            // FACE TARGET
            mob.m_21563_().m_24960_(target, 10.0F, mob.m_8132_());
            double dx = target.m_20185_() - mob.m_20185_();
            double dz = target.m_20189_() - mob.m_20189_();

            // HANDLE SAME-POSITION EDGE CASE
            if (dx != 0.0 || dz != 0.0) {
                // Yaw and f_20883_ are set directly to the new value each tick, with no gradual
                // turn.
                float yaw = (float) (Mth.m_14136_(dz, dx) * (180f / Math.PI)) - 90f;
                mob.m_146922_(yaw);
                mob.f_20883_ = yaw;
            }

            // PITCH TOWARD TARGET
            double dy = target.m_20186_() + target.m_20206_() * 0.5 - (mob.m_20186_() + mob.m_20206_() * 0.5);
            double horiz = Math.sqrt(dx * dx + dz * dz);
            // Skipped when the target is almost straight above or below, so pitch keeps its
            // previous value; because of the sign flip, a higher target (dy > 0) gives a negative
            // pitch.
            if (horiz > 0.0001) {
                float pitch = (float) -(Mth.m_14136_(dy, horiz) * (180f / Math.PI));
                mob.m_146926_(pitch);
            }

            // ENABLE FLIGHT PHYSICS FOR ANY FLYING MOB
            if (mob instanceof FlyingMob) {
                // Flying mobs are aimed through m_21566_() at 1.0 above the target's Y plus its
                // m_20206_(); no path is requested for them.
                mob.m_20242_(true);
                if (mob.m_21566_() != null) {
                    mob.m_21566_().m_6849_(target.m_20185_(), target.m_20186_() + target.m_20206_() + 1.0, target.m_20189_(), speedModifier);
                }
            } else {
                boolean navigationWorked = false;
                if (mob.m_21573_() != null) {
                    // m_21573_() is tried first. If it is null or returns false, m_21566_() is
                    // aimed straight at the target's position instead.
                    navigationWorked = mob.m_21573_().m_5624_(target, speedModifier);
                }
                if (!navigationWorked && mob.m_21566_() != null) {
                    mob.m_21566_().m_6849_(target.m_20185_(), target.m_20186_(), target.m_20189_(), speedModifier);
                }
            }

            // ATTACK LOGIC
            if (attackCooldown > 0) attackCooldown--;
            // Reach grows with m_20205_(): 0.6 gives 0.6 * 2 + 1.5 = 2.7, which is compared
            // squared (7.29) with m_20280_(target).
            double reach = mob.m_20205_() * 2.0f + 1.5f;
            if (mob.m_20280_(target) <= (reach * reach) && attackCooldown <= 0) {
                // TRY NATURAL ATTACK FIRST
                boolean hit = false;
                if (mob.m_21051_(Attributes.f_22281_) != null) {
                    // m_7327_ is only tried when the Attributes.f_22281_ instance exists;
                    // otherwise hit stays false and the manual damage below is used.
                    hit = mob.m_7327_(target);
                }

                // FALLBACK TO MANUAL DAMAGE
                if (!hit) {
                    // Manual damage uses the damage passed to the constructor (4.0 by default)
                    // with DamageSource.m_19370_(mob).
                    target.m_6469_(DamageSource.m_19370_(mob), (float) damage);
                }
                // The cooldown is 20 divided by attack speed, at least 1, then truncated: 1.0
                // gives 20, 2.5 gives 8, 3.0 gives 6 (from 6.67), 40 gives 1, and 0 gives an
                // infinite quotient that casts to Integer.MAX_VALUE. Because the decrement comes
                // before the check, a cooldown of N means one swing every N ticks while in reach.
                attackCooldown = (int) Math.max(1, 20 / attackSpeed);
            }

            // LOSE AGGRO FROM FAR AWAY
            if (mob.m_20280_(target) > 4096) {
                // 4096 is 64 squared, so a target farther than 64 is dropped, and m_8045_ returns
                // false on its next call.
                mob.m_6710_(null);
            }
        }

        // CUSTOM FAMILIAR FOLLOW OWNER GOAL
        private static class ForgedSummonFollowOwnerGoal extends Goal {
            private final Mob mob;
            private final UUID ownerUUID;
            private final double speedModifier;
            private Player owner;
            /**
             * Countdown between path updates; it starts at 0, so the first tick recalculates.
             */
            private int timeToRecalcPath = 0;
            private int debugTimer = 0;
            /**
             * Set when the mob comes within STOP_FOLLOW_DISTANCE; it ends the goal, and is cleared
             * when the goal starts or when the owner is again beyond START_FOLLOW_DISTANCE.
             */
            private boolean holdingInRange = false;
            /**
             * The start and stop distances form a band: following begins beyond 16 and ends at 5,
             * so between 5 and 16 the goal neither starts nor stops. TELEPORT_DISTANCE is compared
             * with the unsquared distance in m_8037_.
             */
            private static final double START_FOLLOW_DISTANCE = 16.0;
            private static final double STOP_FOLLOW_DISTANCE = 5.0;
            private static final double TELEPORT_DISTANCE = 64.0;
            private static final int DEBUG_INTERVAL = 60;

            public ForgedSummonFollowOwnerGoal(Mob mob, UUID ownerUUID, double speedModifier) {
                this.mob = mob;
                this.ownerUUID = ownerUUID;
                this.speedModifier = speedModifier;
                m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
            }

            @Override
            public boolean m_8036_() {
                // Also stores the owner in the field that m_8045_ and m_8037_ read; the owner is
                // looked up only here, not on every tick.
                if (!(mob.f_19853_ instanceof ServerLevel server)) return false;
                owner = server.m_46003_(ownerUUID);
                if (owner == null || !owner.m_6084_()) return false;

                // Compared squared with 16 * 16 = 256: an owner 20 away (400) starts the goal, one
                // 15 away (225) does not.
                double distanceSqr = mob.m_20280_(owner);

                // HYSTERESIS LOGIC
                if (holdingInRange) {
                    // RESUME FOLLOWING ONCE OWNER MOVES PAST START DISTANCE (16 BLOCKS)
                    if (distanceSqr > START_FOLLOW_DISTANCE * START_FOLLOW_DISTANCE) {
                        // Both branches apply the same 256 test; the holding branch also clears
                        // the flag along the way.
                        holdingInRange = false;
                        return true;
                    }
                    return false; // Stay put within follow range
                } else {
                    // START FOLLOWING ONCE OWNER STRAYS PAST START DISTANCE
                    return distanceSqr > START_FOLLOW_DISTANCE * START_FOLLOW_DISTANCE;
                }
            }

            @Override
            public boolean m_8045_() {
                if (owner == null || !owner.m_6084_()) return false;

                // Once m_8037_ sets holdingInRange, the next check ends the goal, which then waits
                // until m_8036_ sees the owner beyond 16 again.
                if (holdingInRange) {
                    return false; // Stop following while holding in range
                }

                // KEEP FOLLOWING UNTIL WE REACH STOP BUFFER
                return mob.m_20280_(owner) > STOP_FOLLOW_DISTANCE * STOP_FOLLOW_DISTANCE;
            }

            @Override
            public void m_8056_() {
                timeToRecalcPath = 0;
                // Cleared on start, so a goal that was holding resumes normally once m_8036_
                // admits it.
                holdingInRange = false;
            }

            @Override
            public void m_8041_() {
                if (mob.m_21573_() != null) {
                    // Stops m_21573_(), clears the flag set for flying mobs and forgets the owner,
                    // so the next m_8036_ call looks it up again.
                    mob.m_21573_().m_26573_();
                }
                // RESET FLIGHT PHYSICS
                if (mob instanceof FlyingMob) {
                    mob.m_20242_(false);
                }
                owner = null;
            }

            @Override
            public void m_8037_() {
                // owner stays null when the last lookup failed or after m_8041_, and then the tick
                // does nothing.
                if (owner == null) return;

                // APPLY FLIGHT PHYSICS FOR FLYING MOBS
                if (mob instanceof FlyingMob) {
                    mob.m_20242_(true);
                }

                // Unlike the checks above, this distance is not squared, so it is compared with 5
                // and 64 directly.
                double distance = mob.m_20270_(owner);

                // OWNER ENTERED STOP BUFFER: HOLD POSITION
                if (!holdingInRange && distance <= STOP_FOLLOW_DISTANCE) {
                    // At 5 or closer the flag is set and the tick returns without moving; m_8045_
                    // then ends the goal on its next call.
                    holdingInRange = true;
                    return;
                }

                if (distance > TELEPORT_DISTANCE) {
                    // Beyond 64 the mob is placed at the owner's exact position and m_21573_() is
                    // stopped, with no move target set that tick.
                    mob.m_6021_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
                    if (mob.m_21573_() != null) {
                        mob.m_21573_().m_26573_();
                    }
                    return;
                }

                mob.m_21563_().m_24960_(owner, 10.0F, mob.m_8132_());

                if (--timeToRecalcPath <= 0) {
                    // Flying mobs recalculate every tick (countdown 1) and others every 10 ticks;
                    // the pre-decrement makes the first tick after m_8056_ recalculate at once.
                    timeToRecalcPath = (mob instanceof FlyingMob) ? 1 : 10;
                    double targetX = owner.m_20185_();
                    double targetY = owner.m_20186_();
                    double targetZ = owner.m_20189_();
                    if (mob instanceof FlyingMob) {
                        // Flying mobs aim 2.0 above the owner's Y plus its m_20206_(); walkers aim
                        // at the owner's own position.
                        targetY = owner.m_20186_() + owner.m_20206_() + 2.0;
                    }
                    double deltaX = targetX - mob.m_20185_();
                    double deltaZ = targetZ - mob.m_20189_();
                    if (deltaX != 0.0 || deltaZ != 0.0) {
                        float targetYaw = (float) (Mth.m_14136_(deltaZ, deltaX) * (180f / Math.PI)) - 90f;
                        mob.m_146922_(targetYaw);
                        mob.f_20883_ = targetYaw;
                    }
                    if (mob instanceof FlyingMob) {
                        // Flying mobs move at the value m_21133_ returns for Attributes.f_22279_,
                        // the same attribute enforceCustomAttributes sets from metadata speed;
                        // walkers use speedModifier.
                        double movementSpeed = mob.m_21133_(Attributes.f_22279_);
                        if (mob.m_21566_() != null) {
                            mob.m_21566_().m_6849_(targetX, targetY, targetZ, movementSpeed);
                        }
                    } else {
                        boolean navigationWorked = false;
                        if (mob.m_21573_() != null) {
                            navigationWorked = mob.m_21573_().m_5624_(owner, speedModifier);
                        }

                        // If m_21573_() is null or its call returns false, m_21566_() is aimed
                        // straight at the owner.
                        if (!navigationWorked && mob.m_21566_() != null) {
                            mob.m_21566_().m_6849_(targetX, targetY, targetZ, speedModifier);
                        }
                    }
                }
            }
        }

        // FLYING WANDER GOAL (FOR FLYING FAMILIARS)
        private static class ForgedSummonFlyingWanderGoal extends Goal {
            private final FlyingMob mob;
            private final UUID ownerUUID;
            private Player owner;
            private int cooldown = 0;
            private int debugTimer = 0;
            /**
             * WANDER_RADIUS bounds each random offset per axis. FOLLOW_RADIUS lets the goal run
             * only while the owner is within 10, below the follow goal's start threshold of 16.
             */
            private static final double WANDER_RADIUS = 12.0;
            private static final double FOLLOW_RADIUS = 10.0;
            private static final int DEBUG_INTERVAL = 60;

            public ForgedSummonFlyingWanderGoal(FlyingMob mob, UUID ownerUUID) {
                this.mob = mob;
                this.ownerUUID = ownerUUID;
                // Claims only Flag.MOVE, so look goals can run while it wanders.
                m_7021_(EnumSet.of(Flag.MOVE));
            }

            @Override
            public boolean m_8036_() {
                if (!(mob.f_19853_ instanceof ServerLevel server)) return false;
                owner = server.m_46003_(ownerUUID);
                if (owner == null || !owner.m_6084_()) return false;

                double distance = mob.m_20280_(owner);
                // Compared squared with 100: an owner 8 away (64) allows wandering, one 11 away
                // (121) does not.
                return distance <= (FOLLOW_RADIUS * FOLLOW_RADIUS);
            }

            @Override
            public boolean m_8045_() {
                if (owner == null || !owner.m_6084_()) return false;

                double distance = mob.m_20280_(owner);
                return distance <= (FOLLOW_RADIUS * FOLLOW_RADIUS);
            }

            @Override
            public void m_8037_() {
                // The cooldown starts at 0, so the first tick picks a point; after that, a new
                // point comes every 8 to 19 ticks (8 plus nextInt(12)).
                if (--cooldown > 0) return;
                cooldown = 8 + mob.m_21187_().nextInt(12);

                // Each offset is uniform in [-12, 12), so the point lies in a cube around the mob,
                // not around the owner.
                double dx = (mob.m_21187_().nextDouble() * 2 - 1) * WANDER_RADIUS;
                double dy = (mob.m_21187_().nextDouble() * 2 - 1) * WANDER_RADIUS;
                double dz = (mob.m_21187_().nextDouble() * 2 - 1) * WANDER_RADIUS;

                double targetX = mob.m_20185_() + dx;
                double targetY = mob.m_20186_() + dy;
                double targetZ = mob.m_20189_() + dz;

                // deltaX and deltaZ equal dx and dz, so the yaw faces the chosen point.
                double deltaX = targetX - mob.m_20185_();
                double deltaZ = targetZ - mob.m_20189_();
                if (deltaX != 0.0 || deltaZ != 0.0) {
                    float targetYaw = (float) (Mth.m_14136_(deltaZ, deltaX) * (180f / Math.PI)) - 90f;
                    mob.m_146922_(targetYaw);
                    mob.f_20883_ = targetYaw;
                }
                mob.m_21563_().m_24950_(targetX, targetY, targetZ, 10.0F, mob.m_8132_());
                // The move target is set with speed 1.0, whatever the mob's attributes are.
                mob.m_21566_().m_6849_(targetX, targetY, targetZ, 1.0);
            }
        }

        // STOP AND LOOK AT NEARBY ENTITIES
        private static class ForgedSummonStopAndLookGoal extends Goal {
            private final Mob mob;
            private LivingEntity target;
            private int cooldown = 0;
            private int ticksLeft = 0;
            private static final double LOOK_RADIUS = 10.0;
            /**
             * Between looks the goal waits 40 to 100 calls of m_8036_, then holds for DURATION
             * ticks.
             */
            private static final int MIN_COOLDOWN = 40, MAX_COOLDOWN = 100, DURATION = 30;

            public ForgedSummonStopAndLookGoal(Mob mob) {
                this.mob = mob;
                m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
            }

            @Override
            public boolean m_8036_() {
                // The cooldown counts m_8036_ calls rather than ticks, since it is decremented
                // only here.
                if (cooldown > 0) {
                    cooldown--;
                    return false;
                }

                // Searches the mob's box grown by 10 on every side for living entities other than
                // itself and keeps the nearest by m_20280_; players, familiars and hostile mobs
                // all qualify.
                AABB box = mob.m_142469_().m_82400_(LOOK_RADIUS);
                target = mob.f_19853_.m_6443_(LivingEntity.class, box, e -> e != mob && e.m_6084_())
                        .stream()
                        .min(Comparator.comparingDouble(mob::m_20280_))
                        .orElse(null);

                return target != null;
            }

            @Override
            public boolean m_8045_() {
                return target != null && target.m_6084_() && ticksLeft > 0;
            }

            @Override
            public void m_8056_() {
                // On start, m_21573_() is stopped and m_21566_() is aimed at the mob's own
                // position with speed 0, so the mob stands still while looking.
                ticksLeft = DURATION;
                if (mob.m_21573_() != null) {
                    mob.m_21573_().m_26573_();
                }
                if (mob.m_21566_() != null) {
                    mob.m_21566_().m_6849_(mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), 0.0);
                }
            }

            @Override
            public void m_8041_() {
                target = null;
                ticksLeft = 0;
                // nextInt(61) returns 0 to 60, so the cooldown is 40 to 100.
                cooldown = MIN_COOLDOWN + mob.m_21187_().nextInt(MAX_COOLDOWN - MIN_COOLDOWN + 1);
            }

            @Override
            public void m_8037_() {
                if (target == null) return;
                mob.m_21563_().m_24960_(target, 10.0F, mob.m_8132_());
                double dx = target.m_20185_() - mob.m_20185_();
                double dz = target.m_20189_() - mob.m_20189_();
                if (dx != 0.0 || dz != 0.0) {
                    float yaw = (float) (Mth.m_14136_(dz, dx) * (180f / Math.PI)) - 90f;
                    mob.m_146922_(yaw);
                    mob.f_20883_ = yaw;
                }
                // After 30 ticks ticksLeft reaches 0, m_8045_ ends the goal, and m_8041_ sets a
                // new cooldown.
                ticksLeft--;
            }
        }
    }

    // FORGED TARGET GOALS
    private static class ForgedAggressiveTargetGoal extends NearestAttackableTargetGoal<LivingEntity> {
        private final UUID ownerUUID;
        /**
         * 256 is 16 squared: a candidate farther than 16 from the owner is rejected.
         */
        private static final double COMBAT_RANGE_SQUARED = 256.0;

        public ForgedAggressiveTargetGoal(Mob mob, UUID ownerUUID) {
            // The predicate rejects players and any entity FamiliarSummonHandler reports as owned
            // by the same UUID, and accepts Monster, Enemy or MobCategory.MONSTER entities; 5,
            // true and false go to NearestAttackableTargetGoal unchanged.
            super(mob, LivingEntity.class, 5, true, false, entity -> {
                // Never target players
                if (entity instanceof Player) {
                    return false;
                }
                // Never target other familiars owned by the same player
                if (FamiliarSummonHandler.hasFamiliarSummonData(entity)) {
                    UUID targetOwner = FamiliarSummonHandler.getOwnerUUID(entity);
                    if (targetOwner != null && targetOwner.equals(ownerUUID)) {
                        return false;
                    }
                }
                return entity instanceof Monster || entity instanceof Enemy || entity.m_6095_().m_20674_() == MobCategory.MONSTER;
            });
            this.ownerUUID = ownerUUID;
        }

        @Override
        public boolean m_8036_() {
            // The owner is looked up by UUID in the mob's level; without it the goal never starts.
            Player owner = f_26135_.f_19853_.m_46003_(ownerUUID);
            if (owner == null) return false;
            boolean result = super.m_8036_();
            // f_26050_ is read after the superclass check has run; a false result from that check,
            // or a candidate more than 16 from the owner, makes the goal decline.
            if (result && f_26050_ != null) {
                double ownerToTargetDistance = owner.m_20280_(f_26050_);
                return ownerToTargetDistance <= COMBAT_RANGE_SQUARED;
            }
            return false;
        }
    }

    /**
     * Targets the entity returned by the owner's m_21214_(), skipping players and same-owner
     * familiars, and starts once for each new value of m_21215_().
     */
    private static class ForgedOwnerHurtTargetGoal extends TargetGoal {
        private final UUID ownerUUID;
        private LivingEntity ownerLastHurt;
        private int timestamp;

        public ForgedOwnerHurtTargetGoal(Mob mob, UUID ownerUUID) {
            super(mob, false);
            this.ownerUUID = ownerUUID;
        }

        @Override
        public boolean m_8036_() {
            Player owner = f_26135_.f_19853_.m_46003_(ownerUUID);
            if (owner == null) return false;
            ownerLastHurt = owner.m_21214_();
            if (ownerLastHurt == null || ownerLastHurt instanceof Player) return false;

            // Don't target other familiars owned by the same player
            if (FamiliarSummonHandler.hasFamiliarSummonData(ownerLastHurt)) {
                UUID targetOwner = FamiliarSummonHandler.getOwnerUUID(ownerLastHurt);
                if (targetOwner != null && targetOwner.equals(ownerUUID)) {
                    return false;
                }
            }

            // Comparing with the value stored in m_8056_ keeps one recorded event from starting
            // the goal twice; timestamp starts at 0, so a first value of 0 does not trigger.
            int i = owner.m_21215_();
            return i != this.timestamp;
        }

        @Override
        public void m_8056_() {
            // The target is set before super.m_8056_() runs; the owner is looked up again to
            // record the current value.
            f_26135_.m_6710_(ownerLastHurt);
            Player owner = f_26135_.f_19853_.m_46003_(ownerUUID);
            if (owner != null) this.timestamp = owner.m_21215_();
            super.m_8056_();
        }
    }

    /**
     * Same structure as ForgedOwnerHurtTargetGoal, but with owner.m_142581_() and m_21213_();
     * players are not excluded here, only same-owner familiars.
     */
    private static class ForgedOwnerHurtByTargetGoal extends TargetGoal {
        private final UUID ownerUUID;
        private LivingEntity ownerLastHurtBy;
        private int timestamp;

        public ForgedOwnerHurtByTargetGoal(Mob mob, UUID ownerUUID) {
            super(mob, false);
            this.ownerUUID = ownerUUID;
        }

        @Override
        public boolean m_8036_() {
            Player owner = f_26135_.f_19853_.m_46003_(ownerUUID);
            if (owner == null) return false;
            ownerLastHurtBy = owner.m_142581_();
            if (ownerLastHurtBy == null) return false;

            // Don't target other familiars owned by the same player
            if (FamiliarSummonHandler.hasFamiliarSummonData(ownerLastHurtBy)) {
                UUID targetOwner = FamiliarSummonHandler.getOwnerUUID(ownerLastHurtBy);
                if (targetOwner != null && targetOwner.equals(ownerUUID)) {
                    return false;
                }
            }

            int i = owner.m_21213_();
            return i != this.timestamp;
        }

        @Override
        public void m_8056_() {
            f_26135_.m_6710_(ownerLastHurtBy);
            Player owner = f_26135_.f_19853_.m_46003_(ownerUUID);
            if (owner != null) this.timestamp = owner.m_21213_();
            super.m_8056_();
        }
    }

    /**
     * Reacts to the mob's own m_142581_(), skipping its owner and same-owner familiars; other
     * players pass this check.
     */
    private static class ForgedHurtByTargetGoal extends TargetGoal {
        private final UUID ownerUUID;

        public ForgedHurtByTargetGoal(Mob mob, UUID ownerUUID) {
            super(mob, false);
            this.ownerUUID = ownerUUID;
        }

        @Override
        public boolean m_8036_() {
            LivingEntity attacker = f_26135_.m_142581_();
            if (attacker == null) return false;
            // The owner is recognised by comparing m_142081_() with ownerUUID.
            if (attacker instanceof Player player && player.m_142081_().equals(ownerUUID)) return false;

            // Don't target other familiars owned by the same player
            if (FamiliarSummonHandler.hasFamiliarSummonData(attacker)) {
                UUID attackerOwner = FamiliarSummonHandler.getOwnerUUID(attacker);
                if (attackerOwner != null && attackerOwner.equals(ownerUUID)) {
                    return false;
                }
            }

            return true;
        }

        @Override
        public void m_8056_() {
            // m_142581_() is read again instead of reusing the value checked in m_8036_.
            f_26135_.m_6710_(f_26135_.m_142581_());
            super.m_8056_();
        }
    }

    // HANDLE FORGED ENDER DRAGON - SWAP IN THE FOLLOW-OWNER PHASE
    private static void handleForgedEnderDragon(EnderDragon dragon) {
        if (dragon.f_19853_.m_5776_()) return;

        DynamicForgedFamiliarRegistry.SummonData summonData = DynamicForgedFamiliarRegistry.getSummonData(dragon);
        if (summonData == null) return;

        // Checked after the summon data, so dragons without data are never added to the set.
        if (DRAGON_PHASE_APPLIED.contains(dragon)) return;

        // The entity is marked before the swap is attempted, so a failed reflection attempt is not
        // retried every tick.
        DRAGON_PHASE_APPLIED.add(dragon);

        try {
            // theUnsafe is read through reflection to get the sun.misc.Unsafe instance, which
            // later writes the phase field at its offset.
            Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Unsafe unsafe = (Unsafe) unsafeField.get(null);
            // phaseManager and currentPhase are looked up by these exact names; if either is
            // absent, NoSuchFieldException is caught below, and the swap is not retried for this
            // dragon.
            Field phaseManagerField = EnderDragon.class.getDeclaredField("phaseManager");
            phaseManagerField.setAccessible(true);
            Object phaseManager = phaseManagerField.get(dragon);
            Field currentPhaseField = phaseManager.getClass().getDeclaredField("currentPhase");
            long phaseOffset = unsafe.objectFieldOffset(currentPhaseField);
            ForgedDragonFollowOwnerPhase customPhase = new ForgedDragonFollowOwnerPhase(dragon);
            // m_7083_() is called on the new phase before it is written into currentPhase.
            customPhase.m_7083_();
            unsafe.putObject(phaseManager, phaseOffset, customPhase);
        } catch (Exception e) {
            // Exceptions are printed and swallowed; the dragon stays marked and keeps its existing
            // phase.
            e.printStackTrace();
        }
    }

    /**
     * When a player is hurt by a living entity, each mob within 64 of the player whose summon data
     * names that player as owner gets the attacker as its target, unless its metadata opts it out.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.f_19853_.m_5776_()) return;

        // Ignored unless m_7639_() returns a LivingEntity, so environmental damage changes
        // nothing.
        Entity attackerEntity = event.getSource().m_7639_();
        if (!(attackerEntity instanceof LivingEntity attacker)) return;

        // The cast expects a ServerLevel once the m_5776_() check has passed; any other level type
        // would throw ClassCastException.
        ServerLevel level = (ServerLevel) player.f_19853_;
        AABB box = player.m_142469_().m_82400_(64.0);
        List<Mob> familiars = level.m_45976_(Mob.class, box);

        for (Mob mob : familiars) {
            DynamicForgedFamiliarRegistry.SummonData data = DynamicForgedFamiliarRegistry.getSummonData(mob);
            // Ownership is matched against the player's m_142081_().
            if (data != null && data.getOwnerUUID().equals(player.m_142081_())) {
                // GET METADATA TO CHECK AGGRESSION LEVEL AND COMBAT
                ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(data.getFamiliarId());
                if (metadata != null) {
                    double combat = metadata.getCombat();
                    // Unset combat (-1.0) still targets, and only values below 0.5 opt out; mobs
                    // without metadata always pass.
                    if (combat != -1.0 && combat < 0.5) {
                        continue; // Skip targeting for extremely low combat
                    }
                    AggressionLevel aggression = metadata.getAggressionLevel();
                    if (aggression == AggressionLevel.PASSIVE) {
                        continue; // Skip this familiar - passive aggression
                    }
                }
                // The target is set directly, so it applies even to aggression levels that added
                // no target goals, such as SELF_DEFENSE.
                mob.m_6710_(attacker);
            }
        }
    }

    /**
     * Cancels any new player target for mobs that FamiliarSummonHandler reports as familiars,
     * whoever their owner is.
     */
    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob mob)) return;
        if (!FamiliarSummonHandler.hasFamiliarSummonData(mob)) return;
        if (event.getNewTarget() instanceof Player) event.setCanceled(true);
    }
}
