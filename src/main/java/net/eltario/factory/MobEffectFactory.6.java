package net.eltario.factory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.eltario.familiarsreimaginedapi.effect.BaseEmptyEffect;

/**
 * Integrates familiar mob effect logic with Forge event handlers.
 */
@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi")
public abstract class MobEffectFactory extends BaseEmptyEffect {

    /**
     * Removes the matching negative effect from the player when the resistance is enabled
     * (globally or by state) and its amplifier is at least 1.
     */

    private void processMiningFatigueResistanceEffect(Player player, int globalAmplifier) {
        boolean enabledGlobally = hasMiningFatigueResistance();
        int currentState = getCurrentState(player);
        boolean enabledByState = hasEffectInState(currentState, "miningFatigueResistance");
        // Returns before any effect lookup when neither global nor state enabling applies.
        if (!enabledGlobally && !enabledByState)
            return;
        MobEffectInstance miningFatigueEffect = player.m_21124_(MobEffects.f_19599_);
        if (miningFatigueEffect != null) {
            int miningFatigueAmplifier;
            // The global amplifier takes precedence over the per-state amplifier when both enable
            // the resistance.
            if (enabledGlobally) {
                miningFatigueAmplifier = getMiningFatigueResistanceAmplifier(globalAmplifier);
            } else {
                miningFatigueAmplifier = getAmplifierInState(currentState, 37, globalAmplifier);
            }
            ServerLevel level = MethodCreationFactory.getServerLevel(player);
            // An amplifier of 0 leaves the effect in place even though the resistance is enabled.
            if (miningFatigueAmplifier >= 1) {
                player.m_21195_(MobEffects.f_19599_);
                // The effect is still removed without a level. Only the particles and sound depend
                // on it.
                if (level != null) {
                    level.m_8767_(ParticleTypes.f_123797_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 5, 0.3, 0.3, 0.3, 0.05);
                    MethodCreationFactory.playSound(player, SoundEvents.f_12316_, 0.3F, 1.2F);
                }
            }
        }
    }

    private void processHungerResistanceEffect(Player player, int globalAmplifier) {
        boolean enabledGlobally = hasHungerResistance();
        int currentState = getCurrentState(player);
        boolean enabledByState = hasEffectInState(currentState, "hungerResistance");
        if (!enabledGlobally && !enabledByState)
            return;
        MobEffectInstance hungerEffect = player.m_21124_(MobEffects.f_19612_);
        if (hungerEffect != null) {
            int hungerAmplifier;
            if (enabledGlobally) {
                hungerAmplifier = getHungerResistanceAmplifier(globalAmplifier);
            } else {
                hungerAmplifier = getAmplifierInState(currentState, 38, globalAmplifier);
            }
            ServerLevel level = MethodCreationFactory.getServerLevel(player);
            // Same rule as above: amplifier 0 keeps the effect, and 1 or more removes it.
            if (hungerAmplifier >= 1) {
                player.m_21195_(MobEffects.f_19612_);
                if (level != null) {
                    level.m_8767_(ParticleTypes.f_123748_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 5, 0.3, 0.3, 0.3, 0.05);
                    MethodCreationFactory.playSound(player, SoundEvents.f_12321_, 0.3F, 1.2F);
                }
            }
        }
    }

    private void processNauseaResistanceEffect(Player player, int globalAmplifier) {
        boolean enabledGlobally = hasNauseaResistance();
        int currentState = getCurrentState(player);
        boolean enabledByState = hasEffectInState(currentState, "nauseaResistance");
        if (!enabledGlobally && !enabledByState)
            return;
        MobEffectInstance nauseaEffect = player.m_21124_(MobEffects.f_19604_);
        if (nauseaEffect != null) {
            int nauseaAmplifier;
            if (enabledGlobally) {
                nauseaAmplifier = getNauseaResistanceAmplifier(globalAmplifier);
            } else {
                nauseaAmplifier = getAmplifierInState(currentState, 39, globalAmplifier);
            }
            ServerLevel level = MethodCreationFactory.getServerLevel(player);
            // The particles here start at 1.6 above the player, higher than the other resistances,
            // and the sound pitch is 1.4.
            if (nauseaAmplifier >= 1) {
                player.m_21195_(MobEffects.f_19604_);
                if (level != null) {
                    level.m_8767_(ParticleTypes.f_123809_, player.m_20185_(), player.m_20186_() + 1.6, player.m_20189_(), 5, 0.3, 0.3, 0.3, 0.05);
                    MethodCreationFactory.playSound(player, SoundEvents.f_12275_, 0.3F, 1.4F);
                }
            }
        }
    }

    private void processPoisonAuraEffect(Player player, int GlobalAmplifier, int CurrentState) {
        ServerLevel level = MethodCreationFactory.getServerLevel(player);
        // Auras do nothing unless a server level is available. There is no enabled check here, so
        // callers decide when an aura runs.
        if (level == null)
            return;
        // The state amplifier is used directly. Unlike the resistance methods, there is no global
        // branch.
        int auraAmplifier = getAmplifierInState(CurrentState, 44, GlobalAmplifier);
        double radius = getPoisonAuraRadius(auraAmplifier);
        int duration = getPoisonAuraDuration(auraAmplifier);
        List<LivingEntity> nearbyEntities = MethodCreationFactory.findNearbyEntities(player, LivingEntity.class, radius);
        for (LivingEntity entity : nearbyEntities) {
            // All players are excluded, not only the caster. Only non-player living entities
            // receive the aura.
            if (entity != player && !(entity instanceof Player))
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19614_, duration, auraAmplifier));
        }
    }

    private void processWitherAuraEffect(Player player, int GlobalAmplifier, int CurrentState) {
        ServerLevel level = MethodCreationFactory.getServerLevel(player);
        if (level == null)
            return;
        int auraAmplifier = getAmplifierInState(CurrentState, 45, GlobalAmplifier);
        double radius = getWitherAuraRadius(auraAmplifier);
        int duration = getWitherAuraDuration(auraAmplifier);
        List<LivingEntity> nearbyEntities = MethodCreationFactory.findNearbyEntities(player, LivingEntity.class, radius);
        for (LivingEntity entity : nearbyEntities) {
            if (entity != player && !(entity instanceof Player))
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19615_, duration, auraAmplifier));
        }
    }

    private void processSlownessAuraEffect(Player player, int GlobalAmplifier, int CurrentState) {
        ServerLevel level = MethodCreationFactory.getServerLevel(player);
        if (level == null)
            return;
        int auraAmplifier = getAmplifierInState(CurrentState, 46, GlobalAmplifier);
        double radius = getSlownessAuraRadius(auraAmplifier);
        int duration = getSlownessAuraDuration(auraAmplifier);
        List<LivingEntity> nearbyEntities = MethodCreationFactory.findNearbyEntities(player, LivingEntity.class, radius);
        for (LivingEntity entity : nearbyEntities) {
            if (entity != player && !(entity instanceof Player))
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, duration, auraAmplifier));
        }
    }

    private void processWeaknessAuraEffect(Player player, int GlobalAmplifier, int CurrentState) {
        ServerLevel level = MethodCreationFactory.getServerLevel(player);
        if (level == null)
            return;
        int auraAmplifier = getAmplifierInState(CurrentState, 47, GlobalAmplifier);
        double radius = getWeaknessAuraRadius(auraAmplifier);
        int duration = getWeaknessAuraDuration(auraAmplifier);
        List<LivingEntity> nearbyEntities = MethodCreationFactory.findNearbyEntities(player, LivingEntity.class, radius);
        for (LivingEntity entity : nearbyEntities) {
            if (entity != player && !(entity instanceof Player))
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19613_, duration, auraAmplifier));
        }
    }

    private void processBlindnessAuraEffect(Player player, int GlobalAmplifier, int CurrentState) {
        ServerLevel level = MethodCreationFactory.getServerLevel(player);
        if (level == null)
            return;
        int auraAmplifier = getAmplifierInState(CurrentState, 48, GlobalAmplifier);
        double radius = getBlindnessAuraRadius(auraAmplifier);
        int duration = getBlindnessAuraDuration(auraAmplifier);
        List<LivingEntity> nearbyEntities = MethodCreationFactory.findNearbyEntities(player, LivingEntity.class, radius);
        for (LivingEntity entity : nearbyEntities) {
            if (entity != player && !(entity instanceof Player))
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19610_, duration, auraAmplifier));
        }
    }

    private void processLevitationAuraEffect(Player player, int GlobalAmplifier, int CurrentState) {
        ServerLevel level = MethodCreationFactory.getServerLevel(player);
        if (level == null)
            return;
        int auraAmplifier = getAmplifierInState(CurrentState, 49, GlobalAmplifier);
        double radius = getLevitationAuraRadius(auraAmplifier);
        int duration = getLevitationAuraDuration(auraAmplifier);
        List<LivingEntity> nearbyEntities = MethodCreationFactory.findNearbyEntities(player, LivingEntity.class, radius);
        for (LivingEntity entity : nearbyEntities) {
            if (entity != player && !(entity instanceof Player))
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19620_, duration, auraAmplifier));
        }
    }

    private void processFireAuraEffect(Player player, int GlobalAmplifier, int CurrentState) {
        ServerLevel level = MethodCreationFactory.getServerLevel(player);
        if (level == null)
            return;
        // Unlike the other auras, this one uses no duration getter. Its length comes from the
        // amplifier below.
        int auraAmplifier = getAmplifierInState(CurrentState, 50, GlobalAmplifier);
        double radius = getFireAuraRadius(auraAmplifier);
        List<LivingEntity> nearbyEntities = MethodCreationFactory.findNearbyEntities(player, LivingEntity.class, radius);
        for (LivingEntity entity : nearbyEntities) {
            if (entity != player && !(entity instanceof Player)) {
                // For example, amplifier 0 gives 3 and amplifier 2 gives 5. The value is passed to
                // m_20254_ as is.
                int fireDuration = 3 + auraAmplifier;
                entity.m_20254_(fireDuration);
            }
        }
    }

    private void processFreezingAuraEffect(Player player, int GlobalAmplifier, int CurrentState) {
        ServerLevel level = MethodCreationFactory.getServerLevel(player);
        if (level == null)
            return;
        int auraAmplifier = getAmplifierInState(CurrentState, 52, GlobalAmplifier);
        double radius = getFreezingAuraRadius(auraAmplifier);
        List<LivingEntity> nearbyEntities = MethodCreationFactory.findNearbyEntities(player, LivingEntity.class, radius);
        for (LivingEntity entity : nearbyEntities) {
            if (entity != player && !(entity instanceof Player)) {
                // For example, amplifier 1 adds 180 ticks. The result is capped at m_146891_() +
                // 100, so repeated passes stop accumulating past that point.
                int freezeTicks = 140 + auraAmplifier * 40;
                entity.m_146917_(Math.min(entity.m_146888_() + freezeTicks, entity.m_146891_() + 100));
            }
        }
    }

    /* Effect Processing Methods */

    private void processTickAccelerationEffect(Player player, int globalAmplifier) {
        // With no server level this returns before the enabled checks, so nothing is computed.
        ServerLevel level = MethodCreationFactory.getServerLevel(player);
        if (level == null)
            return;
        boolean enabledGlobally = hasTickAcceleration();
        int currentState = getCurrentState(player);
        boolean enabledByState = hasEffectInState(currentState, "tickAcceleration");
        if (!enabledGlobally && !enabledByState)
            return;
        int tickAmplifier;
        // When the effect is enabled globally, the global amplifier path wins even if the current
        // state also enables it.
        if (enabledGlobally) {
            tickAmplifier = getTickAccelerationAmplifier(globalAmplifier);
        } else {
            tickAmplifier = getAmplifierInState(currentState, 16, globalAmplifier);
        }
        // For example, amplifier 2 gives radius 8 * 2 = 16, a chance of 0.8 * 1.4 = 1.12 capped to
        // 1.0, and 5 targets. Amplifier 0 gives radius 8, chance 0.8 and 3 targets.
        double radius = 8.0D * (1.0D + tickAmplifier * 0.5D);
        float effectChance = Math.min(0.8F * (1.0F + tickAmplifier * 0.2F), 1.0F);
        int maxTargets = 3 + tickAmplifier;
        processPlantTickAcceleration(player, level, radius, effectChance, maxTargets, tickAmplifier);
        // Entity and block entity acceleration need amplifier 1 or more. At amplifier 0 only
        // plants are affected.
        if (tickAmplifier >= 1) {
            processEntityTickAcceleration(player, level, radius, effectChance, maxTargets, tickAmplifier);
            processBlockEntityTickAcceleration(player, level, radius, effectChance, maxTargets, tickAmplifier);
        }
    }

    private void processPlantTickAcceleration(Player player, ServerLevel level, double radius, float effectChance, int maxTargets, int amplifier) {
        // The exclusion list is built again on every call. Blocks in it are never chosen for
        // growth.
        List<Block> excludedBlocks = List.of(Blocks.f_50034_, Blocks.f_50440_, Blocks.f_50359_, Blocks.f_50035_, Blocks.f_50360_, Blocks.f_50111_, Blocks.f_50112_, Blocks.f_50113_, Blocks.f_50114_, Blocks.f_50115_, Blocks.f_50116_, Blocks.f_50117_, Blocks.f_50118_, Blocks.f_50119_, Blocks.f_50120_, Blocks.f_50121_, Blocks.f_50071_, Blocks.f_50355_, Blocks.f_50356_, Blocks.f_50357_, Blocks.f_50358_, Blocks.f_50191_, Blocks.f_50702_, Blocks.f_50703_, Blocks.f_50704_, Blocks.f_50653_, Blocks.f_152544_, Blocks.f_152543_, Blocks.f_152475_, Blocks.f_50072_, Blocks.f_50073_, Blocks.f_50700_, Blocks.f_50691_, Blocks.f_50654_, Blocks.f_50693_, Blocks.f_50694_, Blocks.f_50575_, Blocks.f_50576_, Blocks.f_50037_, Blocks.f_50038_, Blocks.f_50567_);
        List<BlockPos> validPositions = MethodCreationFactory.findGrowableBlocks(level, player.m_142469_().m_82400_(radius), excludedBlocks);
        if (validPositions.isEmpty())
            return;
        // At most maxTargets picks are made, or fewer when fewer growable positions exist.
        int positionsToProcess = Math.min(maxTargets, validPositions.size());
        for (int i = 0; i < positionsToProcess; i++) {
            // Positions are drawn at random with replacement, so the same block can be picked more
            // than once. Fewer than positionsToProcess distinct blocks may be affected.
            BlockPos selectedPos = validPositions.get(level.f_46441_.nextInt(validPositions.size()));
            // Each pick is skipped with probability 1 - effectChance. A skipped pick is not
            // replaced.
            if (level.f_46441_.nextFloat() >= effectChance)
                continue;
            boolean effectApplied = MethodCreationFactory.attemptPlantGrowthAcceleration(level, selectedPos);
            if (effectApplied) {
                EffectCreationFactory.playGrowthEffects(level, selectedPos, ParticleTypes.f_123748_, SoundEvents.f_11693_, 3 + amplifier, 0.3F, 0.1F, 0.05F, 1.0F);
                if (amplifier >= 1)
                    EffectCreationFactory.createFallingParticles(level, selectedPos, ParticleTypes.f_123782_, 2 + amplifier, 0.3F, 0.8F);
                // Only amplifier 2 and above can add the ring, and then only on about one success
                // in five.
                if (amplifier >= 2 && level.f_46441_.nextFloat() < 0.2F) {
                    Vec3 blockCenter = new Vec3(selectedPos.m_123341_() + 0.5D, selectedPos.m_123342_() + 0.5D, selectedPos.m_123343_() + 0.5D);
                    EffectCreationFactory.createParticleRing(level, blockCenter, ParticleTypes.f_123749_, 1.0F + amplifier * 0.5F, 8 + amplifier * 2, 0.2D);
                }
            }
        }
    }

    private void processEntityTickAcceleration(Player player, ServerLevel level, double radius, float effectChance, int maxTargets, int amplifier) {
        List<LivingEntity> nearbyEntities = MethodCreationFactory.findNearbyEntities(player, LivingEntity.class, radius);
        // The limit is applied in list order before any chance roll. The same first maxTargets
        // qualifying entities are chosen each time, and failed rolls shrink the count further. The
        // entity filter here does not exclude other players.
        List<LivingEntity> tickableEntities = nearbyEntities.stream().filter(entity -> (entity != player)).filter(entity -> (entity instanceof AgeableMob && entity.m_6162_()) || isTickableEntity(entity)).limit(maxTargets).toList();
        for (LivingEntity entity : tickableEntities) {
            if (level.f_46441_.nextFloat() >= effectChance)
                continue;
            accelerateEntityTick(entity, level, amplifier);
            level.m_8767_(ParticleTypes.f_123748_, entity.m_20185_(), entity.m_20186_() + entity.m_20192_(), entity.m_20189_(), 2 + amplifier, 0.3D, 0.3D, 0.3D, 0.05D);
            EffectCreationFactory.applyGlowingEffect(entity, 40, 0);
        }
    }

    private void processBlockEntityTickAcceleration(Player player, ServerLevel level, double radius, float effectChance, int maxTargets, int amplifier) {
        BlockPos playerPos = player.m_142538_();
        int blockRadius = (int)Math.ceil(radius);
        int processedCount = 0;
        // This scans a cube with side 2 * blockRadius + 1, where blockRadius is the radius rounded
        // up. For example, radius 12.0 gives a 25-wide cube of 15625 positions. The scan stops
        // early once maxTargets block entities have been accelerated.
        for (BlockPos pos : BlockPos.m_121940_(playerPos.m_142082_(-blockRadius, -blockRadius, -blockRadius), playerPos.m_142082_(blockRadius, blockRadius, blockRadius))) {
            // processedCount counts only block entities that were actually accelerated, not
            // positions visited.
            if (processedCount >= maxTargets)
                break;
            // The chance is rolled for every position before the block entity lookup. Empty
            // positions use up rolls, and a position that fails the roll is never retried in this
            // pass.
            if (level.f_46441_.nextFloat() >= effectChance)
                continue;
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity == null)
                continue;
            boolean accelerated = false;
            if (blockEntity instanceof AbstractFurnaceBlockEntity) {
                AbstractFurnaceBlockEntity furnace = (AbstractFurnaceBlockEntity)blockEntity;
                try {
                    // Private fields are read by name. If either field is missing, the catch below
                    // falls back to calling a public no-argument tick method amplifier + 1 times.
                    Field litTimeField = AbstractFurnaceBlockEntity.class.getDeclaredField("litTime");
                    litTimeField.setAccessible(true);
                    int currentLitTime = litTimeField.getInt(furnace);
                    // A furnace whose lit time is 0 is left as is and does not count toward
                    // maxTargets. No exception is thrown here, so the tick fallback is not tried
                    // either.
                    if (currentLitTime > 0) {
                        Field cookingProgressField = AbstractFurnaceBlockEntity.class.getDeclaredField("cookingProgress");
                        cookingProgressField.setAccessible(true);
                        int currentProgress = cookingProgressField.getInt(furnace);
                        // The progress is capped at 199 and the lit time is floored at 0. For
                        // example, amplifier 2 adds 15 cooking progress and removes 6 lit time in
                        // one pass.
                        cookingProgressField.setInt(furnace, Math.min(199, currentProgress + (amplifier + 1) * 5));
                        litTimeField.setInt(furnace, Math.max(0, currentLitTime - (amplifier + 1) * 2));
                        accelerated = true;
                    }
                } catch (Exception e) {
                    try {
                        Method tickMethod = furnace.getClass().getMethod("tick", new Class[0]);
                        for (int i = 0; i < amplifier + 1; i++)
                            tickMethod.invoke(furnace, new Object[0]);
                        accelerated = true;
                    } catch (Exception exception) {}
                }
            } else if (blockEntity instanceof BrewingStandBlockEntity) {
                BrewingStandBlockEntity brewingStand = (BrewingStandBlockEntity)blockEntity;
                try {
                    Field brewTimeField = BrewingStandBlockEntity.class.getDeclaredField("brewTime");
                    brewTimeField.setAccessible(true);
                    int currentBrewTime = brewTimeField.getInt(brewingStand);
                    // A brewing stand that is idle (brewTime 0) is skipped without trying the tick
                    // fallback.
                    if (currentBrewTime > 0) {
                        // Only brewTime is reduced, by (amplifier + 1) * 5 and never below 0. For
                        // example, amplifier 1 takes 10 off per pass.
                        brewTimeField.setInt(brewingStand, Math.max(0, currentBrewTime - (amplifier + 1) * 5));
                        accelerated = true;
                    }
                } catch (Exception e) {
                    try {
                        Method tickMethod = brewingStand.getClass().getMethod("tick", new Class[0]);
                        for (int i = 0; i < amplifier + 1; i++)
                            tickMethod.invoke(brewingStand, new Object[0]);
                        accelerated = true;
                    } catch (Exception exception) {}
                }
            } else {
                try {
                    // Other block entities are advanced only if their class exposes a public
                    // no-argument method named tick. Each call runs amplifier + 1 times.
                    Method tickMethod = blockEntity.getClass().getMethod("tick", new Class[0]);
                    for (int i = 0; i < amplifier + 1; i++)
                        tickMethod.invoke(blockEntity, new Object[0]);
                    accelerated = true;
                } catch (Exception exception) {}
            }
            if (accelerated) {
                processedCount++;
                level.m_8767_(ParticleTypes.f_123744_, pos.m_123341_() + 0.5D, pos.m_123342_() + 1.0D, pos.m_123343_() + 0.5D, 2 + amplifier, 0.3D, 0.3D, 0.3D, 0.02D);
                MethodCreationFactory.playSound(player, SoundEvents.f_11907_, 0.2F, 1.0F + amplifier * 0.2F);
            }
        }
    }
}
