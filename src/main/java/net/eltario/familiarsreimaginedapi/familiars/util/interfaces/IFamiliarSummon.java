package net.eltario.familiarsreimaginedapi.familiars.util.interfaces;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.eltario.familiarsreimaginedapi.familiars.handler.FamiliarSummonHandler;

/**
 * Generic interface for all familiar summon types.
 * Provides default implementations for common summon behaviors like
 * owner tracking, lifetime management, and goal management.
 */
public interface IFamiliarSummon {
    
    // ========== Core Data Management ==========
    
    /**
     * Get the owner's UUID for this summon
     * @return The owner's UUID or null if no owner
     */
    default UUID getOwnerUUID() {
        CompoundTag data = asMob().getPersistentData();
        if (data.m_128403_("SummonOwnerUUID")) {
            return data.m_128342_("SummonOwnerUUID");
        }
        return null;
    }
    
    /**
     * Set the owner's UUID for this summon
     * @param ownerUUID The owner's UUID
     */
    default void setOwnerUUID(UUID ownerUUID) {
        CompoundTag data = asMob().getPersistentData();
        // A null owner removes the key instead of storing it, so getOwnerUUID reports null
        // afterwards.
        if (ownerUUID != null) {
            data.m_128362_("SummonOwnerUUID", ownerUUID);
        } else {
            data.m_128473_("SummonOwnerUUID");
        }
    }
    
    /**
     * Get the remaining lifetime of this summon in ticks
     * @return The lifetime in ticks
     */
    default int getLifetimeTicks() {
        CompoundTag data = asMob().getPersistentData();
        return data.m_128451_("SummonLifetimeTicks");
    }
    
    /**
     * Set the remaining lifetime of this summon in ticks
     * @param ticks The lifetime in ticks
     */
    default void setLifetimeTicks(int ticks) {
        CompoundTag data = asMob().getPersistentData();
        data.m_128405_("SummonLifetimeTicks", ticks);
    }
    
    /**
     * Check if custom goals have been registered
     * @return True if goals have been registered
     */
    default boolean hasRegisteredCustomGoals() {
        CompoundTag data = asMob().getPersistentData();
        return data.m_128471_("HasRegisteredCustomGoals");
    }
    
    /**
     * Set whether custom goals have been registered
     * @param value True if goals have been registered
     */
    default void setHasRegisteredCustomGoals(boolean value) {
        CompoundTag data = asMob().getPersistentData();
        data.m_128379_("HasRegisteredCustomGoals", value);
    }
    
    // ========== Entity Casting Methods ==========
    
    /**
     * Get this summon as a Mob
     * @return The summon as a Mob
     */
    default Mob asMob() {
        // Every default method relies on this cast. An implementer that is not a Mob throws
        // ClassCastException on the first call.
        return (Mob) this;
    }
    
    /**
     * Get this summon as a PathfinderMob
     * @return The summon as a PathfinderMob
     */
    default PathfinderMob asPathfinderMob() {
        // Used by the standard hurt-by goal and LimitedWanderGoal. Flying summons that are not
        // PathfinderMobs must use the flying goals instead.
        return (PathfinderMob) asMob();
    }
    
    // ========== Configuration Methods ==========
    
    /**
     * Get the default lifetime for this summon type
     * @return Default lifetime in ticks
     */
    default int getDefaultLifetime() {
        // Integer.MAX_VALUE ticks is treated as no lifetime limit.
        return Integer.MAX_VALUE; // Infinite lifetime by default
    }
    
    /**
     * Get the distance in blocks at which the summon will teleport to its owner
     */
    default double getTeleportDistanceSquared() {
        // Squared, because it is compared against squared distances; 32 blocks gives 1024.
        return 32.0 * 32.0; // 32 blocks away (1024 squared)
    }
    
    /**
     * Get the max distance from owner for valid combat targets
     */
    default double getCombatRangeFromOwnerSquared() {
        // Squared; 32 blocks gives 1024. It is measured from the owner to the target, not from the
        // summon.
        return 32.0 * 32.0; // 32 blocks from owner (1024 squared)
    }
    
    /**
     * Get the distance at which the summon will stop following its owner
     */
    default double getFollowStopDistance() {
        // Plain blocks; OwnerFollowGoal squares it, so 6 becomes 36.
        return 6.0;
    }
    
    /**
     * Get the distance at which the summon will start following its owner
     */
    default double getFollowStartDistance() {
        // Plain blocks; squared to 144 when compared. It should stay above the stop distance, or
        // following stops as soon as it starts.
        return 12.0;
    }
    
    /**
     * Get the maximum wander range from the owner
     */
    default double getWanderRangeFromOwnerSquared() {
        return 12.0 * 12.0; // 12 blocks (144 squared)
    }
    
    /**
     * Get the speed modifier for following the owner
     */
    default double getFollowSpeedModifier() {
        return 1.2;
    }
    
    /**
     * Get the speed modifier for wandering
     */
    default double getWanderSpeedModifier() {
        return 1.0;
    }
    
    // ========== Interaction Methods ==========
    
    /**
     * Get the message to display when dismissing the summon
     * @param player The player dismissing the summon
     * @return The dismiss message
     */
    default String getDismissMessage(Player player) {
        return "Dismissed your summon!";
    }
    
    /**
     * Get the sound to play when dismissing the summon
     */
    default SoundEvent getDismissSound() {
        return SoundEvents.f_11910_;
    }
    
    /**
     * Get the particle type to spawn when dismissing
     */
    default ParticleOptions getDismissParticle() {
        return ParticleTypes.f_123759_;
    }
    
    /**
     * Get the particle type to spawn when teleporting
     */
    default ParticleOptions getTeleportParticle() {
        return ParticleTypes.f_123760_;
    }
    
    // ========== Lifecycle Methods ==========
    
    /**
     * Initialize the summon when first created.
     * Should be called by the implementing class when spawned.
     */
    default void initializeSummon(Player owner) {
        // Set owner
        setOwnerUUID(owner.m_142081_());
        
        // Set default lifetime
        setLifetimeTicks(getDefaultLifetime());
        
        // Tag as summoned familiar
        FamiliarSummonHandler.tagAsSummonedFamiliar(asMob(), owner);
        
        // Mark as persistent to prevent despawning
        Mob mob = asMob();
        mob.m_21530_();
        
        // Never drop equipment
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // A chance of 0 applies to every slot, hands and armour alike.
            mob.m_21409_(slot, 0.0f);
        }
    }
    
    /**
     * Register standard AI goals for the summon.
     * Can be overridden to customize goal priorities or add special behaviors.
     */
    default void registerStandardGoals() {
        // The flag lives in the mob's persistent data, so registration runs only once per entity.
        // A later call, standard or flying, returns without rebuilding goals.
        if (hasRegisteredCustomGoals()) {
            return;
        }
        
        // The flag is set before the goals are built. A re-entrant call from an overridden factory
        // method therefore returns early instead of clearing half-built goals.
        setHasRegisteredCustomGoals(true);
        
        Mob mob = asMob();
        
        // Clear existing goals
        mob.f_21345_.m_148096_();
        mob.f_21346_.m_148096_();
        
        // Basic movement goals (priority order matters)
        mob.f_21345_.m_25352_(0, new FloatGoal(mob));
        mob.f_21345_.m_25352_(1, createOwnerFollowGoal());
        mob.f_21345_.m_25352_(3, createLimitedWanderGoal());
        mob.f_21345_.m_25352_(4, new LookAtPlayerGoal(mob, Player.class, 8.0F));
        mob.f_21345_.m_25352_(5, new RandomLookAroundGoal(mob));
        
        // Target selection goals
        if (getOwnerUUID() != null) {
            mob.f_21346_.m_25352_(0, createOwnerHurtTargetGoal());
            mob.f_21346_.m_25352_(1, createOwnerHurtByTargetGoal());
        }
        mob.f_21346_.m_25352_(2, createHurtByTargetGoal());
        
        // Nearest attackable target goal (for aggressive summons)
        mob.f_21346_.m_25352_(3, createNearestAttackableTargetGoal());
    }
    
    // ========== Goal Factory Methods ==========
    
    /**
     * Create the owner follow goal
     */
    default Goal createOwnerFollowGoal() {
        // Reads the distance and speed settings once, when the goal is built; later overrides do
        // not reach an existing goal.
        return new OwnerFollowGoal(asMob(), this, getFollowSpeedModifier(), 
                                  getFollowStopDistance(), getFollowStartDistance());
    }
    
    /**
     * Create the limited wander goal
     */
    default Goal createLimitedWanderGoal() {
        return new LimitedWanderGoal(asMob(), this, getWanderSpeedModifier());
    }
    
    /**
     * Create the owner hurt target goal
     */
    default TargetGoal createOwnerHurtTargetGoal() {
        return new OwnerHurtTargetGoal(asMob(), this);
    }
    
    /**
     * Create the owner hurt by target goal
     */
    default TargetGoal createOwnerHurtByTargetGoal() {
        return new OwnerHurtByTargetGoal(asMob(), this);
    }
    
    /**
     * Create the hurt by target goal
     */
    default HurtByTargetGoal createHurtByTargetGoal() {
        return new HurtByTargetGoal(asPathfinderMob()) {
            @Override
            public boolean m_8036_() {
                LivingEntity attacker = this.f_26135_.m_142581_();
                if (attacker == null) return false;
                // Any tamed pet is ignored here, not only the owner's.
                if (attacker instanceof TamableAnimal pet && pet.m_21824_()) return false;
                if (FamiliarSummonHandler.hasFamiliarSummonData(attacker)) {
                    UUID attackerOwner = FamiliarSummonHandler.getOwnerUUID(attacker);
                    // A familiar of the same owner never provokes retaliation.
                    if (attackerOwner != null && attackerOwner.equals(getOwnerUUID())) return false;
                }
                return super.m_8036_();
            }
        }.m_26044_();
    }
    
    /**
     * Create the nearest attackable target goal for aggressive summons.
     * Targets hostile mobs and player's attackers, but ignores the owner and other tamed pets.
     * Can be overridden to customize targeting priority or conditions.
     */
    default NearestAttackableTargetGoal<LivingEntity> createNearestAttackableTargetGoal() {
        // Create a predicate that ignores players, the owner's tamed pets, and entities with same owner
        Predicate<LivingEntity> targetPredicate = (entity) -> {
            // Never target players directly
            if (entity instanceof Player) {
                return false;
            }
            
            // Never target the owner's tamed animals
            if (entity instanceof net.minecraft.world.entity.TamableAnimal tamable) {
                if (tamable.m_21824_() && tamable.m_142504_() != null && 
                    tamable.m_142504_().equals(getOwnerUUID())) {
                    return false;
                }
            }
            
            // Check if it's another familiar with the same owner
            if (FamiliarSummonHandler.hasFamiliarSummonData(entity)) {
                UUID targetOwner = FamiliarSummonHandler.getOwnerUUID(entity);
                if (targetOwner != null && targetOwner.equals(getOwnerUUID())) {
                    return false;
                }
            }
            
            // Get the owner
            UUID ownerUUID = getOwnerUUID();
            // With no owner, or the owner not in this level, nothing is targeted at all, hostile
            // mobs included. Unowned summons therefore never auto-aggro through this goal.
            if (ownerUUID == null) {
                return false;
            }
            
            Player owner = this.asMob().f_19853_.m_46003_(ownerUUID);
            if (owner == null) {
                return false;
            }
            
            // Check distance from owner
            double ownerToTargetDistance = owner.m_20280_(entity);
            if (ownerToTargetDistance > getCombatRangeFromOwnerSquared()) {
                return false;
            }
            
            // Only target entities the player hurt recently or that are known hostile
            LivingEntity playerLastHurt = owner.m_21214_();
            // A 100-tick window, about 5 seconds at 20 ticks per second, counts as recent. The
            // equality check means only the single entity the owner last hit qualifies.
            boolean isPlayerTarget = playerLastHurt != null && playerLastHurt.equals(entity) && 
                                   owner.m_21215_() > owner.f_19797_ - 100; // 5 seconds
            boolean isHostile = entity instanceof Monster || entity instanceof Enemy || entity.m_6095_().m_20674_() == MobCategory.MONSTER;
            
            // Either the owner recently hit it or it is hostile. The earlier checks exclude
            // players, the owner's pets and same-owner familiars before this point is reached.
            return (isPlayerTarget || isHostile) && !this.asMob().m_7307_(entity);
        };
        
        // Create a custom goal that overrides canUse to check player targeting first
        NearestAttackableTargetGoal<LivingEntity> goal = new NearestAttackableTargetGoal<LivingEntity>(
            asMob(), 
            LivingEntity.class, 
            20, // random interval
            true, // mustSee
            false, // mustReach 
            targetPredicate::test // filter
        ) {
            @Override
            public boolean m_8036_() {
                // Priority: Check if player is hurting something FIRST
                UUID ownerUUID = getOwnerUUID();
                if (ownerUUID != null) {
                    Player owner = asMob().f_19853_.m_46003_(ownerUUID);
                    if (owner != null) {
                        LivingEntity playerLastHurt = owner.m_21214_();
                        // The owner's own target wins over the nearest hostile when it meets four
                        // tests: it exists, it was hit within the last 100 ticks, it is inside
                        // combat range, and it passes the same predicate. For example, at owner
                        // tick 500 a hit at tick 401 qualifies and one at tick 400 does not.
                        if (playerLastHurt != null && 
                            owner.m_21215_() > owner.f_19797_ - 100 && // 5 seconds
                            owner.m_20280_(playerLastHurt) <= getCombatRangeFromOwnerSquared() &&
                            targetPredicate.test(playerLastHurt)) {
                            // Override the target with the player's target
                            this.f_26050_ = playerLastHurt;
                            return true;
                        }
                    }
                }
                
                // If no player target, fall back to finding hostile mobs
                return super.m_8036_();
            }
        };
        
        return goal;
    }
    
    // ========== Flying Summon Goals ==========
    
    /**
     * Register goals specifically for flying summons.
     * Follow and wander goals come from the flying factory methods.
     */
    default void registerFlyingGoals() {
        // Shares the one registration flag with registerStandardGoals, so whichever runs first
        // decides the goal set.
        if (hasRegisteredCustomGoals()) {
            return;
        }
        
        setHasRegisteredCustomGoals(true);
        
        Mob mob = asMob();
        
        // Clear existing goals
        mob.f_21345_.m_148096_();
        mob.f_21346_.m_148096_();
        
        // Basic movement goals
        mob.f_21345_.m_25352_(0, new FloatGoal(mob));
        
        // Subclasses that don't need follow can return null here
        Goal customFollow = createFlyingOwnerFollowGoal();
        // A null follow goal is skipped, leaving priority 1 empty. Flying summons do not follow by
        // default.
        if (customFollow != null) {
            mob.f_21345_.m_25352_(1, customFollow);
        }
        
        // Subclasses can override createFlyingWanderGoal() to provide their own
        Goal customWander = createFlyingWanderGoal();
        if (customWander != null) {
            mob.f_21345_.m_25352_(3, customWander);
        }
        
        mob.f_21345_.m_25352_(4, new LookAtPlayerGoal(mob, Player.class, 8.0F));
        mob.f_21345_.m_25352_(5, new RandomLookAroundGoal(mob));
        
        // Target selection goals
        if (getOwnerUUID() != null) {
            mob.f_21346_.m_25352_(0, createOwnerHurtTargetGoal());
            mob.f_21346_.m_25352_(1, createOwnerHurtByTargetGoal());
        }
        mob.f_21346_.m_25352_(2, createFlyingHurtByTargetGoal());
        mob.f_21346_.m_25352_(3, createNearestAttackableTargetGoal());
    }
    
    /**
     * Create a hurt by target goal for flying summons that doesn't call asPathfinderMob()
     */
    default TargetGoal createFlyingHurtByTargetGoal() {
        // Built on plain TargetGoal with the mob, so no PathfinderMob cast is needed; the flying
        // summon type need not extend it.
        return new TargetGoal(asMob(), false) {
            @Override
            public boolean m_8036_() {
                LivingEntity attacker = this.f_26135_.m_142581_();
                if (attacker == null) return false;
                
                // Don't target players or tamed pets
                if (attacker instanceof TamableAnimal pet && pet.m_21824_()) return false;
                // Unlike the ground version, any player attacker is ignored here, the owner
                // included.
                if (attacker instanceof Player) return false;
                
                // Don't target familiars with same owner
                if (FamiliarSummonHandler.hasFamiliarSummonData(attacker)) {
                    UUID attackerOwner = FamiliarSummonHandler.getOwnerUUID(attacker);
                    if (attackerOwner != null && attackerOwner.equals(getOwnerUUID())) return false;
                }
                
                // Set the target
                this.f_26137_ = attacker;
                return true;
            }
            
            @Override
            public void m_8056_() {
                this.f_26135_.m_6710_(this.f_26137_);
                super.m_8056_();
            }
        };
    }
    
    /**
     * Override this to provide a custom flying wander goal, or return null to disable wandering.
     */
    default Goal createFlyingWanderGoal() {
        return null;
    }
    
    /**
     * Override this to provide a custom follow goal for flying summons, or return null to disable following.
     * By default, flying summons get no follow goal.
     */
    default Goal createFlyingOwnerFollowGoal() {
        return null;
    }
    
    // ========== Combat Methods ==========
    
    /**
     * Check if this summon should be able to attack a target
     * @param target The potential target
     * @return True if the summon can attack this target
     */
    default boolean canAttackTarget(LivingEntity target) {
        // Null is rejected first; every player and every tamed animal is excluded regardless of
        // owner.
        if (target == null) {
            return false;
        }
        
        if (target instanceof Player) {
            return false;
        }
        
        if (target instanceof TamableAnimal tamable && tamable.m_21824_()) {
            return false;
        }
        
        if (FamiliarSummonHandler.hasFamiliarSummonData(target)) {
            UUID targetOwner = FamiliarSummonHandler.getOwnerUUID(target);
            if (targetOwner != null && targetOwner.equals(getOwnerUUID())) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Check if this summon should prevent damage from being dealt.
     * This prevents the owner or owner's familiars from damaging each other.
     * 
     * @param attacker The entity that is trying to damage this summon
     * @return True if the damage should be cancelled
     */
    default boolean shouldPreventDamageFrom(net.minecraft.world.entity.Entity attacker) {
        // A null attacker never blocks damage.
        if (attacker == null) {
            return false;
        }
        
        // Check if attacker is the owner
        if (attacker instanceof Player player) {
            // With no stored owner the equality is false, so players are never blocked.
            if (player.m_142081_().equals(getOwnerUUID())) {
                return true;
            }
        }
        
        // Check if attacker is another familiar with the same owner
        if (attacker instanceof LivingEntity livingAttacker && 
            FamiliarSummonHandler.hasFamiliarSummonData(livingAttacker)) {
            UUID attackerOwner = FamiliarSummonHandler.getOwnerUUID(livingAttacker);
            if (attackerOwner != null && attackerOwner.equals(getOwnerUUID())) {
                return true;
            }
        }
        
        // Also check if it's a projectile shot by the owner or owner's familiar
        if (attacker instanceof net.minecraft.world.entity.projectile.Projectile projectile) {
            // Projectiles with no shooter are not blocked.
            Entity projectileOwner = projectile.m_37282_();
            if (projectileOwner != null) {
                if (projectileOwner instanceof Player player) {
                    if (player.m_142081_().equals(getOwnerUUID())) {
                        return true;
                    }
                }
                if (projectileOwner instanceof LivingEntity living && 
                    FamiliarSummonHandler.hasFamiliarSummonData(living)) {
                    UUID projectileOwnerUUID = FamiliarSummonHandler.getOwnerUUID(living);
                    if (projectileOwnerUUID != null && projectileOwnerUUID.equals(getOwnerUUID())) {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Check if a target should be prevented from targeting this summon (revenge prevention)
     * @param attacker The entity that is trying to target this summon
     * @return True if this entity should not be allowed to target this summon
     */
    default boolean shouldPreventRevengeTarget(LivingEntity attacker) {
        // Opposite default to the other checks: a null attacker counts as blocked.
        if (attacker == null) {
            return true;
        }
        
        // Don't let tamed animals target us
        if (attacker instanceof TamableAnimal tamable && tamable.m_21824_()) {
            return true;
        }
        
        // Don't let familiars with the same owner target us
        if (FamiliarSummonHandler.hasFamiliarSummonData(attacker)) {
            UUID attackerOwner = FamiliarSummonHandler.getOwnerUUID(attacker);
            if (attackerOwner != null && attackerOwner.equals(getOwnerUUID())) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Check if an entity should be considered an ally of this summon
     * @param entity The entity to check
     * @return True if this entity should be considered an ally
     */
    default boolean isAlliedToEntity(Entity entity) {
        if (entity == null) {
            return false;
        }
        
        // Owner is always an ally
        if (entity instanceof Player player && player.m_142081_().equals(getOwnerUUID())) {
            return true;
        }
        
        // Other familiars with the same owner are allies
        if (entity instanceof LivingEntity living && FamiliarSummonHandler.hasFamiliarSummonData(living)) {
            UUID otherOwner = FamiliarSummonHandler.getOwnerUUID(living);
            // With no stored owner, no familiar counts as an ally.
            return getOwnerUUID() != null && getOwnerUUID().equals(otherOwner);
        }
        
        return false;
    }
    
    // ========== Tick Methods ==========
    
    /**
     * Handle the summon's tick logic.
     * Should be called from the implementing class's tick method.
     */
    default void handleTick() {
        Mob mob = asMob();
        
        // Handle lifetime on server side
        if (!mob.f_19853_.f_46443_) {
            // Counts down one per server tick. The default Integer.MAX_VALUE lasts about 3.4 years
            // of play at 20 ticks per second.
            setLifetimeTicks(getLifetimeTicks() - 1);
            
            // The summon is discarded when the count reaches zero. A stored value of zero or below
            // removes it on the next server tick.
            if (getLifetimeTicks() <= 0) {
                mob.m_142687_(Entity.RemovalReason.DISCARDED);
                return;
            }
            
            // Teleport to owner if too far away
            if (getOwnerUUID() != null && mob.f_19797_ % 20 == 0) { // Check every second
                Player owner = mob.f_19853_.m_46003_(getOwnerUUID());
                // Squared distances on both sides. The default 1024 means beyond 32 blocks.
                if (owner != null && mob.m_20280_(owner) > getTeleportDistanceSquared()) {
                    teleportToOwner(owner);
                }
            }
        }
    }

    /**
     * Clear dead or removed targets from the summon.
     * This prevents the summon from trying to attack something that no longer exists.
     * If target is too far from owner, clear it too.
     */
    default void clearDeadTarget() {
        Mob mob = asMob();
        
        if (!mob.f_19853_.f_46443_) {
            // Create unique identifier for debugging
            String identifier = "[" + mob.getClass().getSimpleName() + " - " + 
                               mob.m_142081_().toString().substring(0, 8) + "]";
            
            // Check if we have a target
            LivingEntity currentTarget = mob.m_5448_();
            if (currentTarget != null) {
                boolean shouldClear = false;
                
                // Check if target is dead or removed
                if (!currentTarget.m_6084_() || currentTarget.m_146910_() || 
                    currentTarget.m_21223_() <= 0 || !currentTarget.isAddedToWorld()) {
                    shouldClear = true;
                }
                
                // Check if target is too far from owner (only if we have an owner)
                if (!shouldClear && getOwnerUUID() != null) {
                    Player owner = mob.f_19853_.m_46003_(getOwnerUUID());
                    if (owner != null) {
                        double ownerDistToTarget = owner.m_20280_(currentTarget);
                        if (ownerDistToTarget > getCombatRangeFromOwnerSquared()) {
                            shouldClear = true;
                        }
                    }
                }
                
                if (shouldClear) {
                    // Logging happens only on ticks that are multiples of 20, but clearing itself
                    // happens on every tick it is needed.
                    if (mob.f_19797_ % 20 == 0) { // Only log occasionally to avoid spam
                        System.out.println(identifier + " Clearing target - dead/removed or too far from owner");
                    }
                    mob.m_6710_(null);
                    // Running goals are stopped too, so none keeps acting on the target that was
                    // just cleared.
                    mob.f_21345_.m_25386_().forEach(goal -> goal.m_8041_());
                    mob.f_21346_.m_25386_().forEach(goal -> goal.m_8041_());
                }
            }
        }
    }
    
    /**
     * Teleport to the owner when too far away
     * @param owner The summon's owner
     */
    default void teleportToOwner(Player owner) {
        Mob mob = asMob();
        
        // No teleport while riding or leashed.
        if (!mob.m_20159_() && !mob.m_21523_()) {
            Random random = new Random();
            // Each offset falls in [-2, 2), so the mob lands within a 4x4 square centred on the
            // owner at the owner's height.
            double offsetX = (random.nextDouble() - 0.5) * 4.0;
            double offsetZ = (random.nextDouble() - 0.5) * 4.0;
            
            mob.m_6021_(owner.m_20185_() + offsetX, owner.m_20186_(), owner.m_20189_() + offsetZ);
            
            // Add teleport particles
            if (mob.f_19853_ instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(getTeleportParticle(), 
                    mob.m_20185_(), mob.m_20186_() + 0.5, mob.m_20189_(),
                    15, 0.2, 0.5, 0.2, 0.02);
            }
        }
    }
    
    // ========== Interaction Methods ==========
    
    /**
     * Check if a player can dismiss this summon
     * @param player The player trying to interact
     * @return True if the player can dismiss the summon
     */
    default boolean canDismiss(Player player) {
        return player.m_6144_() && 
               getOwnerUUID() != null && 
               getOwnerUUID().equals(player.m_142081_());
    }
    
    /**
     * Handle player interaction with the summon
     * @param player The interacting player
     * @param hitVector The hit vector
     * @param hand The interaction hand
     * @return The interaction result
     */
    default InteractionResult handleInteraction(Player player, Vec3 hitVector, InteractionHand hand) {
        Mob mob = asMob();
        
        if (canDismiss(player)) {
            if (!mob.f_19853_.f_46443_) {
                // Get the server level
                ServerLevel serverLevel = (ServerLevel) mob.f_19853_;
                UUID ownerId = getOwnerUUID();
                Class<?> summonClass = this.getClass();
                
                // Use Minecraft's native entity iteration
                List<Entity> toRemove = new ArrayList<>();
                
                // Collect all entities of the same class with the same owner
                for (Entity entity : serverLevel.m_8583_()) {
                    // isInstance also matches subclasses. Dismissing one summon removes every
                    // summon of this class or a subclass that has the same owner, across the whole
                    // level, not just the clicked one.
                    if (summonClass.isInstance(entity) && entity instanceof IFamiliarSummon summon) {
                        // ownerId is non-null here because canDismiss already required a stored
                        // owner.
                        if (ownerId.equals(summon.getOwnerUUID())) {
                            toRemove.add(entity);
                        }
                    }
                }
                
                // Remove all collected entities and add particles
                for (Entity entity : toRemove) {
                    if (entity instanceof IFamiliarSummon summon) {
                        Mob summonMob = summon.asMob();
                        
                        // Add dismiss particles before removing
                        if (summonMob.f_19853_ instanceof ServerLevel level) {
                            level.m_8767_(summon.getDismissParticle(), 
                                summonMob.m_20185_(), summonMob.m_20186_() + 0.5, summonMob.m_20189_(),
                                10, 0.2, 0.5, 0.2, 0.02);
                        }
                        
                        summonMob.f_19853_.m_6263_(null, summonMob.m_20185_(), summonMob.m_20186_(), summonMob.m_20189_(),
                            summon.getDismissSound(), SoundSource.NEUTRAL, 0.5F, 1.2F);
                        summonMob.m_146870_();
                    }
                }
                // One message per dismissal, however many summons were removed.
                player.m_5661_(new TextComponent(getDismissMessage(player)), true);
            }
            // SUCCESS is returned on both sides, so the client also treats the click as consumed.
            return InteractionResult.SUCCESS;
        }
        
        return InteractionResult.PASS;
    }
    
    // ========== NBT Methods ==========
    
    /**
     * Save additional data to NBT
     * @param tag The NBT tag to save to
     */
    default void saveAdditionalData(CompoundTag tag) {
        // Saved keys differ from the persistent-data keys ("LifetimeTicks" vs
        // "SummonLifetimeTicks", "OwnerUUID" vs "SummonOwnerUUID"); readAdditionalData maps them
        // back.
        tag.m_128405_("LifetimeTicks", getLifetimeTicks());
        if (getOwnerUUID() != null) {
            tag.m_128362_("OwnerUUID", getOwnerUUID());
        }
    }
    
    /**
     * Read additional data from NBT
     * @param tag The NBT tag to read from
     */
    default void readAdditionalData(CompoundTag tag) {
        if (tag.m_128441_("LifetimeTicks")) {
            setLifetimeTicks(tag.m_128451_("LifetimeTicks"));
        }
        
        if (tag.m_128403_("OwnerUUID")) {
            // Read the full owner UUID
            setOwnerUUID(tag.m_128342_("OwnerUUID"));
            
            // Also store the full UUID in familiarSummonData for the handler
            if (getOwnerUUID() != null) {
                // Mirrors the owner into a nested tag under "familiarSummonData"/"ownerUUID" for
                // FamiliarSummonHandler. This copy is made only when loading, not when the owner
                // is set.
                CompoundTag data = new CompoundTag();
                data.m_128362_("ownerUUID", getOwnerUUID());
                asMob().getPersistentData().m_128365_("familiarSummonData", data);
            }
        }
    }
    
    // ========== Inner Goal Classes ==========
    
    /**
     * Goal for following the owner
     */
    class OwnerFollowGoal extends Goal {
        private final Mob mob;
        private final IFamiliarSummon summon;
        private final double speedModifier;
        private final double stopDistance;
        private final double startDistance;
        private Player owner;
        private int timeToRecalcPath;
        
        public OwnerFollowGoal(Mob mob, IFamiliarSummon summon, double speedModifier, 
                              double stopDistance, double startDistance) {
            this.mob = mob;
            this.summon = summon;
            this.speedModifier = speedModifier;
            this.stopDistance = stopDistance;
            this.startDistance = startDistance;
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }
        
        @Override
        public boolean m_8036_() {
            if (summon.getOwnerUUID() == null) {
                return false;
            }
            
            owner = this.mob.f_19853_.m_46003_(summon.getOwnerUUID());
            
            if (owner == null || owner.m_5833_()) {
                return false;
            }
            
            // Don't follow if we have a target
            if (this.mob.m_5448_() != null) {
                return false;
            }
            
            // Start following if we're too far away
            return this.mob.m_20280_(owner) >= (double)(startDistance * startDistance);
        }
        
        @Override
        public boolean m_8045_() {
            // Ends the goal once the path is done. The continue check runs each tick, so arrival
            // inside the stop distance also ends it.
            if (this.mob.m_21573_().m_26571_()) {
                return false;
            }
            if (owner == null || !owner.m_6084_()) {
                return false;
            }
            
            // Stop following if we found a target
            if (this.mob.m_5448_() != null) {
                return false;
            }
            
            return this.mob.m_20280_(owner) > (double)(stopDistance * stopDistance);
        }
        
        @Override
        public void m_8056_() {
            timeToRecalcPath = 0;
        }
        
        @Override
        public void m_8041_() {
            // The owner is cleared so that a stopped goal never steers toward a stale player
            // reference.
            owner = null;
            this.mob.m_21573_().m_26573_();
        }
        
        @Override
        public void m_8037_() {
            if (owner == null) {
                return;
            }
            
            this.mob.m_21563_().m_24960_(owner, 10.0F, 
                this.mob.m_8132_());
            
            if (--timeToRecalcPath <= 0) {
                timeToRecalcPath = 10;
                
                // Recalculate more often when far away
                double distSq = this.mob.m_20280_(owner);
                // 100 is 10 blocks squared. Beyond that the path is refreshed every 5 ticks
                // instead of every 10.
                if (distSq > 100.0D) { // 10 blocks
                    timeToRecalcPath = 5;
                }
                
                // Only re-path when idle or stuck
                if (!this.mob.m_21573_().m_26572_() || 
                    this.mob.m_21573_().m_26577_()) {
                    this.mob.m_21573_().m_5624_(owner, speedModifier);
                }
            }
        }
    }
    
    /**
     * Modified WaterAvoidingRandomStrollGoal that respects distance from owner
     */
    class LimitedWanderGoal extends WaterAvoidingRandomStrollGoal {
        private final IFamiliarSummon summon;
        
        public LimitedWanderGoal(Mob mob, IFamiliarSummon summon, double speedModifier) {
            // Throws ClassCastException if the mob is not a PathfinderMob.
            super((PathfinderMob) mob, speedModifier);
            this.summon = summon;
        }
        
        @Override
        public boolean m_8036_() {
            // Check if we have an owner and they're online
            if (summon.getOwnerUUID() == null) {
                return false;
            }
            
            Player owner = this.f_25725_.f_19853_.m_46003_(summon.getOwnerUUID());
            if (owner == null) {
                return false;
            }
            
            // Don't wander if we have a target or are far from owner
            return this.f_25725_.m_5448_() == null 
                && this.f_25725_.m_20280_(owner) < (double)(8.0 * 8.0)
                && super.m_8036_();
        }
    }
    
    /**
     * Goal for targeting entities that the owner is attacking
     */
    class OwnerHurtTargetGoal extends TargetGoal {
        private final IFamiliarSummon summon;
        private LivingEntity ownerLastHurt;
        private int timestamp;
        
        public OwnerHurtTargetGoal(Mob mob, IFamiliarSummon summon) {
            super(mob, false);
            this.summon = summon;
        }
        
        @Override
        public boolean m_8036_() {
            if (summon.getOwnerUUID() == null) {
                return false;
            }
            
            Player owner = this.f_26135_.f_19853_.m_46003_(summon.getOwnerUUID());
            if (owner == null) {
                return false;
            }
            
            this.ownerLastHurt = owner.m_21214_();
            if (ownerLastHurt == null) {
                return false;
            }
            
            // Never target players
            if (ownerLastHurt instanceof Player) {
                return false;
            }
            
            // Don't target familiars owned by the same player
            if (FamiliarSummonHandler.hasFamiliarSummonData(ownerLastHurt)) {
                UUID targetOwner = FamiliarSummonHandler.getOwnerUUID(ownerLastHurt);
                if (targetOwner != null && targetOwner.equals(summon.getOwnerUUID())) {
                    return false;
                }
            }
            
            int lastHurtTimestamp = owner.m_21215_();
            // Fires only when the owner's last-hurt timestamp differs from the one saved in start,
            // so each hit the owner lands triggers retargeting once. A repeated check on the same
            // hit does not re-pick the same victim.
            return lastHurtTimestamp != this.timestamp && 
                   this.m_26150_(this.ownerLastHurt, TargetingConditions.m_148353_());
        }
        
        @Override
        public void m_8056_() {
            this.f_26135_.m_6710_(this.ownerLastHurt);
            Player owner = this.f_26135_.f_19853_.m_46003_(summon.getOwnerUUID());
            if (owner != null) {
                // Saving the timestamp here, not in the check, lets the check stay repeatable
                // until the goal actually starts.
                this.timestamp = owner.m_21215_();
            }
            super.m_8056_();
        }
    }
    
    /**
     * Goal for targeting entities that are attacking the owner
     */
    class OwnerHurtByTargetGoal extends TargetGoal {
        private final IFamiliarSummon summon;
        private LivingEntity ownerLastHurtBy;
        private int timestamp;
        
        public OwnerHurtByTargetGoal(Mob mob, IFamiliarSummon summon) {
            super(mob, false);
            this.summon = summon;
        }
        
        @Override
        public boolean m_8036_() {
            if (summon.getOwnerUUID() == null) {
                return false;
            }
            
            Player owner = this.f_26135_.f_19853_.m_46003_(summon.getOwnerUUID());
            if (owner == null) {
                return false;
            }
            
            // Players are not excluded here, so a player who hits the owner can become the target.
            this.ownerLastHurtBy = owner.m_142581_();
            if (ownerLastHurtBy == null) {
                return false;
            }
            
            // Don't target familiars owned by the same player
            if (FamiliarSummonHandler.hasFamiliarSummonData(ownerLastHurtBy)) {
                UUID targetOwner = FamiliarSummonHandler.getOwnerUUID(ownerLastHurtBy);
                if (targetOwner != null && targetOwner.equals(summon.getOwnerUUID())) {
                    return false;
                }
            }
            
            int hurtByTimestamp = owner.m_21213_();
            // Same once-per-event rule as the owner-hurt goal, keyed on the owner's hurt-by
            // timestamp. A fresh hit on the owner re-arms it, even from the same attacker.
            return hurtByTimestamp != this.timestamp && 
                   this.m_26150_(this.ownerLastHurtBy, TargetingConditions.f_26872_);
        }
        
        @Override
        public void m_8056_() {
            this.f_26135_.m_6710_(this.ownerLastHurtBy);
            UUID ownerUUID = summon.getOwnerUUID();
            if (ownerUUID != null) {
                Player owner = this.f_26135_.f_19853_.m_46003_(ownerUUID);
                if (owner != null) {
                    this.timestamp = owner.m_21213_();
                }
            }
            super.m_8056_();
        }
    }

    /**
     * Find the nearest safe spawn location for this summon entity.
     * Checks the target position, then eight points on a circle around it,
     * then positions above and below it, for a collision-free bounding box.
     * 
     * @param player The player spawning the entity
     * @param targetPosition The desired spawn position
     * @param searchRadius The radius to search for a safe location
     * @param verticalOffset How far up/down to check
     * @return The safe spawn position, or the original position if none found
     */
    default Vec3 findSafeSpawnLocation(Player player, Vec3 targetPosition, double searchRadius, int verticalOffset) {
        Mob mob = asMob();
        // Requires the player to be on the server side; on the client this cast fails.
        ServerLevel level = (ServerLevel) player.f_19853_;
        
        // First check the exact target position
        mob.m_6034_(targetPosition.f_82479_, targetPosition.f_82480_, targetPosition.f_82481_);
        // Each probe moves the mob itself. If every probe fails, the mob is left at the last
        // position tried, while the original position is returned.
        if (level.m_45772_(mob.m_142469_())) {
            return targetPosition;
        }
        
        // Check points on a circle around the target, every 45 degrees
        for (int angle = 0; angle < 360; angle += 45) {
            double radians = Math.toRadians(angle);
            double offsetX = Math.cos(radians) * searchRadius;
            double offsetZ = Math.sin(radians) * searchRadius;
            
            Vec3 testPos = new Vec3(
                targetPosition.f_82479_ + offsetX, 
                targetPosition.f_82480_, 
                targetPosition.f_82481_ + offsetZ
            );
            
            // Check if this position is clear
            mob.m_6034_(testPos.f_82479_, testPos.f_82480_, testPos.f_82481_);
            if (level.m_45772_(mob.m_142469_())) {
                return testPos;
            }
        }
        
        // If no safe spawn found at current height, try different heights
        // Try higher first, then lower
        for (int yOffset = 1; yOffset <= verticalOffset; yOffset++) {
            // Try higher
            Vec3 testPosUp = new Vec3(
                targetPosition.f_82479_, 
                targetPosition.f_82480_ + yOffset, 
                targetPosition.f_82481_
            );
            mob.m_6034_(testPosUp.f_82479_, testPosUp.f_82480_, testPosUp.f_82481_);
            if (level.m_45772_(mob.m_142469_())) {
                return testPosUp;
            }
            
            // Try lower
            Vec3 testPosDown = new Vec3(
                targetPosition.f_82479_, 
                targetPosition.f_82480_ - yOffset, 
                targetPosition.f_82481_
            );
            mob.m_6034_(testPosDown.f_82479_, testPosDown.f_82480_, testPosDown.f_82481_);
            if (level.m_45772_(mob.m_142469_())) {
                return testPosDown;
            }
        }
        
        // If still no safe location found, just return the original position
        return targetPosition;
    }
}
