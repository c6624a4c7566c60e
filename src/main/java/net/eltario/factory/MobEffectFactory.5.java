package net.eltario.factory;
import java.util.Map;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.eltario.familiarsreimaginedapi.effect.BaseEmptyEffect;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.network.server.ability.function.FastDescentPacket;
import net.eltario.familiarsreimaginedapi.network.server.ability.function.SlowFallPacket;

/**
 * Factory class for creating custom mob effects with enhanced integration capabilities
 */
@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi")
public abstract class MobEffectFactory extends BaseEmptyEffect {

    // Tick interval per effect key
    private static final Map<String, Integer> EFFECT_INTERVALS;

    private void handlePeriodicEffects(Player player, int amplifier) {
        // The player's own tick counter drives every interval check below, so each effect fires on
        // ticks that are multiples of its interval. Every key looked up in EFFECT_INTERVALS must
        // be present with a non-zero value. A missing key unboxes null and throws
        // NullPointerException, and a zero value throws ArithmeticException from the modulo.
        int tick = player.f_19797_;
        // The state is read once here so that every gate in this pass uses the same state. The
        // aura handlers also receive it as an argument, while the other handlers read it again
        // themselves.
        int currentState = getCurrentState(player);

        // Process regeneration effect if enabled (either globally or for current state)
        if ((hasRegeneration() || hasEffectInState(currentState, "regeneration")) && 
            tick % EFFECT_INTERVALS.get("regeneration") == 0) {
            // The handler repeats the global-or-state check itself, so it is still gated correctly
            // if it is ever called from somewhere other than this method.
            processRegenerationEffect(player, amplifier);
        }

        // Process water breathing effect if enabled (either globally or for current state)
        if ((hasWaterBreathing() || hasEffectInState(currentState, "waterBreathing")) && 
            tick % EFFECT_INTERVALS.get("waterBreathing") == 0) {
            processWaterBreathingEffect(player);
        }

        // Process saturation effect if enabled (either globally or for current state)
        if ((hasSaturation() || hasEffectInState(currentState, "saturation")) && 
            tick % EFFECT_INTERVALS.get("saturation") == 0) {
            processSaturationEffect(player, amplifier);
        }

        // Process enchantments effect if enabled (either globally or in any state)
        if ((hasEnchantments() || hasEnchantmentsInAnyState()) && 
            tick % EFFECT_INTERVALS.get("enchantments") == 0) {
            // Unlike the other gates, enchantments check whether the effect is enabled in any
            // state rather than in the current one. A state-only enchantment therefore runs even
            // when the player is in a different state.
            processEnchantmentEffect(player);
        }
        if ((hasTickAcceleration() || hasEffectInState(currentState, "tickAcceleration")) && 
            tick % EFFECT_INTERVALS.get("tickAcceleration") == 0) {
            processTickAccelerationEffect(player, amplifier);
        }

        // Process poison resistance effect if enabled
        if ((hasPoisonResistance() || hasEffectInState(currentState, "poisonResistance")) && 
            tick % EFFECT_INTERVALS.get("poisonResistance") == 0) {
            processPoisonResistanceEffect(player, amplifier);
        }

        // Process cold resistance effect if enabled
        if ((hasColdResistance() || hasEffectInState(currentState, "coldResistance")) && 
            tick % EFFECT_INTERVALS.get("coldResistance") == 0) {
            processColdResistanceEffect(player, amplifier);
        }
        
        // Process slowness resistance effect if enabled
        if ((hasSlownessResistance() || hasEffectInState(currentState, "slownessResistance")) && 
            tick % EFFECT_INTERVALS.get("slownessResistance") == 0) {
            processSlownessResistanceEffect(player, amplifier);
        }
        
        // Process wither resistance effect if enabled
        if ((hasWitherResistance() || hasEffectInState(currentState, "witherResistance")) && 
            tick % EFFECT_INTERVALS.get("witherResistance") == 0) {
            processWitherResistanceEffect(player, amplifier);
        }
        
        // Process levitation resistance effect if enabled
        if ((hasLevitationResistance() || hasEffectInState(currentState, "levitationResistance")) && 
            tick % EFFECT_INTERVALS.get("levitationResistance") == 0) {
            processLevitationResistanceEffect(player, amplifier);
        }
        
        // Process blindness resistance effect if enabled
        if ((hasBlindnessResistance() || hasEffectInState(currentState, "blindnessResistance")) && 
            tick % EFFECT_INTERVALS.get("blindnessResistance") == 0) {
            processBlindnessResistanceEffect(player, amplifier);
        }
        
        // Process weakness resistance effect if enabled
        if ((hasWeaknessResistance() || hasEffectInState(currentState, "weaknessResistance")) && 
            tick % EFFECT_INTERVALS.get("weaknessResistance") == 0) {
            processWeaknessResistanceEffect(player, amplifier);
        }
        
        // Process mining fatigue resistance effect if enabled
        if ((hasMiningFatigueResistance() || hasEffectInState(currentState, "miningFatigueResistance")) && 
            tick % EFFECT_INTERVALS.get("miningFatigueResistance") == 0) {
            processMiningFatigueResistanceEffect(player, amplifier);
        }
        
        // Process hunger resistance effect if enabled
        if ((hasHungerResistance() || hasEffectInState(currentState, "hungerResistance")) && 
            tick % EFFECT_INTERVALS.get("hungerResistance") == 0) {
            processHungerResistanceEffect(player, amplifier);
        }
        
        // Process nausea resistance effect if enabled
        if ((hasNauseaResistance() || hasEffectInState(currentState, "nauseaResistance")) && 
            tick % EFFECT_INTERVALS.get("nauseaResistance") == 0) {
            processNauseaResistanceEffect(player, amplifier);
        }
        
        // Process poison aura effect if enabled
        if ((hasPoisonAura() || hasEffectInState(currentState, "poisonAura")) && 
            tick % EFFECT_INTERVALS.get("poisonAura") == 0) {
            // Aura handlers take the state read at the top of this pass instead of reading it
            // again.
            processPoisonAuraEffect(player, amplifier, currentState);
        }
        
        // Process wither aura effect if enabled
        if ((hasWitherAura() || hasEffectInState(currentState, "witherAura")) && 
            tick % EFFECT_INTERVALS.get("witherAura") == 0) {
            processWitherAuraEffect(player, amplifier, currentState);
        }
        
        // Process slowness aura effect if enabled
        if ((hasSlownessAura() || hasEffectInState(currentState, "slownessAura")) && 
            tick % EFFECT_INTERVALS.get("slownessAura") == 0) {
            processSlownessAuraEffect(player, amplifier, currentState);
        }
        
        // Process weakness aura effect if enabled
        if ((hasWeaknessAura() || hasEffectInState(currentState, "weaknessAura")) && 
            tick % EFFECT_INTERVALS.get("weaknessAura") == 0) {
            processWeaknessAuraEffect(player, amplifier, currentState);
        }
        
        // Process blindness aura effect if enabled
        if ((hasBlindnessAura() || hasEffectInState(currentState, "blindnessAura")) && 
            tick % EFFECT_INTERVALS.get("blindnessAura") == 0) {
            processBlindnessAuraEffect(player, amplifier, currentState);
        }
        
        // Process levitation aura effect if enabled
        if ((hasLevitationAura() || hasEffectInState(currentState, "levitationAura")) && 
            tick % EFFECT_INTERVALS.get("levitationAura") == 0) {
            processLevitationAuraEffect(player, amplifier, currentState);
        }
        
        // Process fire aura effect if enabled
        if ((hasFireAura() || hasEffectInState(currentState, "fireAura")) && 
            tick % EFFECT_INTERVALS.get("fireAura") == 0) {
            processFireAuraEffect(player, amplifier, currentState);
        }
        
        // Process freezing aura effect if enabled
        if ((hasFreezingAura() || hasEffectInState(currentState, "freezingAura")) && 
            tick % EFFECT_INTERVALS.get("freezingAura") == 0) {
            processFreezingAuraEffect(player, amplifier, currentState);
        }
    }

    /**
     * Helper method to create speed particles
     */
    private void createSpeedParticles(Player player, ServerLevel level) {
        Vec3 pos = player.m_20182_();
        Vec3 look = player.m_20154_();

        // Sideways offset for particles on either side of player
        Vec3 side = new Vec3(-look.f_82481_, 0, look.f_82479_).m_82541_().m_82490_(0.2);

        // A count of 1 with zero spread places exactly one particle at the given point, 0.1 above
        // the feet, on the left side.
        level.m_8767_(ParticleTypes.f_123796_,
                pos.f_82479_ - side.f_82479_, pos.f_82480_ + 0.1, pos.f_82481_ - side.f_82481_,
                1, 0.0, 0.0, 0.0, 0.02);

        // This is the mirror of the call above, on the opposite side of the player.
        level.m_8767_(ParticleTypes.f_123796_,
                pos.f_82479_ + side.f_82479_, pos.f_82480_ + 0.1, pos.f_82481_ + side.f_82481_,
                1, 0.0, 0.0, 0.0, 0.02);
    }

    /**
     * Process the slow fall effect
     */
    private void processSlowFallEffect(Player player, ServerLevel level, int globalAmplifier) {
        // Check if effect is enabled globally or in current state
        boolean enabledGlobally = hasSlowFall();
        // The state is read again here because this method decides its own gating rather than
        // relying on the caller.
        int currentState = getCurrentState(player);
        boolean enabledByState = hasEffectInState(currentState, "slowFall");
        
        // If neither enabled, return early
        if (!enabledGlobally && !enabledByState) {
            // Returning here skips both the packets and the motion change, so the client gets no
            // packet while the effect is inactive.
            return;
        }

        // Send slow fall status to client
        if (player instanceof ServerPlayer serverPlayer) {
            // If player is pressing Shift, send fast descent packet
            if (player.m_6144_()) {
                // A packet is sent on every call while the effect is active, and the sneak state
                // chooses which one. The client is told fast descent while sneaking and slow fall
                // otherwise, in step with the server-side motion change below.
                ModNetworking.INSTANCE.sendTo(
                        new FastDescentPacket(),
                        serverPlayer.f_8906_.m_6198_(),
                        NetworkDirection.PLAY_TO_CLIENT);
            } else {
                // This is sent whenever the player is not sneaking, including when standing or
                // rising, not only while falling.
                ModNetworking.INSTANCE.sendTo(
                        new SlowFallPacket(),
                        serverPlayer.f_8906_.m_6198_(),
                        NetworkDirection.PLAY_TO_CLIENT);
            }
        }

        // Get player's current motion
        Vec3 motion = player.m_20184_();

        // Check if player is pressing Shift to fast-fall
        if (player.m_6144_()) {
            // If pressing shift, accelerate downward
            double newY = Math.max(motion.f_82480_ - 0.15, -1.2); // Accelerate downward, but with a maximum speed
            // Each call subtracts 0.15 from the vertical speed, with a floor of -1.2. For example,
            // -0.3 becomes -0.45, and -1.1 is clamped to -1.2. Fall distance is not reset in this
            // branch, so a fast descent still builds up fall distance.
            player.m_20334_(motion.f_82479_, newY, motion.f_82481_);
        } else {
            // Normal slow fall behavior
            // If moving downward, reduce speed
            if (motion.f_82480_ < 0.0) {
                // Force slow falling by capping fall speed
                player.m_20334_(
                        motion.f_82479_, // Keep X momentum
                        Math.max(motion.f_82480_, -0.1), // Limit downward speed (negative Y is falling)
                        motion.f_82481_ // Keep Z momentum
                );

                // Reset fall distance
                player.f_19789_ = 0.0F;
            }
        }

        // Add particles for visual effect
        if (motion.f_82480_ < 0.0 && player.f_19797_ % 3 == 0) {
            // The particle test uses the motion read before it was changed, and it only passes on
            // every third tick. Because it also fires during a sneak descent, particles mark fast
            // falls too.
            level.m_8767_(ParticleTypes.f_123810_,
                    player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(),
                    1, 0.3, 0.3, 0.3, 0.02);
        }
    }

    /**
     * Process the regeneration effect
     */
    private void processRegenerationEffect(Player player, int globalAmplifier) {
        // Only heal if player is not at full health
        if (player.m_21223_() < player.m_21233_()) {
            // Check if effect is enabled globally or in current state
            boolean enabledGlobally = hasRegeneration();
            // The state is read only after the health check, so at full health this method does no
            // state lookup.
            int currentState = getCurrentState(player);
            boolean enabledByState = hasEffectInState(currentState, "regeneration");
            
            // If neither enabled, return early
            if (!enabledGlobally && !enabledByState) {
                return;
            }
            
            // Determine which amplifier to use
            int regenAmplifier;
            if (enabledGlobally) {
                // The global amplifier takes precedence whenever the effect is enabled globally,
                // even if the current state also enables it.
                regenAmplifier = getRegenerationAmplifier(globalAmplifier);
            } else {
                // Use state-specific amplifier (index 11 is regeneration)
                regenAmplifier = getAmplifierInState(currentState, 11, globalAmplifier);
            }
            
            // Heal player based on amplifier
            float healAmount = 1.0f * (regenAmplifier + 1);
            // The heal is amplifier + 1 per interval. Amplifier 0 heals 1.0 health and amplifier 2
            // heals 3.0. Because of the health check above, nothing happens at full health,
            // including the particles and the sound.
            player.m_5634_(healAmount);

            // Add particles for visual feedback
            ServerLevel level = MethodCreationFactory.getServerLevel(player);
            // Without a server level the heal is still applied; only the particles and the sound
            // are skipped.
            if (level != null) {
                level.m_8767_(ParticleTypes.f_123750_,
                        player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                        3, 0.3, 0.3, 0.3, 0.05);

                // Add subtle sound effect
                MethodCreationFactory.playSound(player,
                        SoundEvents.f_11871_,
                        0.3F, 1.2F); // Slightly higher pitch
            }
        }
    }

    /**
     * Process the saturation effect
     * 
     * This directly adds to the player's food saturation level, bypassing the normal
     * saturation mechanics.
     */
    private void processSaturationEffect(Player player, int globalAmplifier) {
        // Check if effect is enabled globally or in current state
        boolean enabledGlobally = hasSaturation();
        int currentState = getCurrentState(player);
        boolean enabledByState = hasEffectInState(currentState, "saturation");
        
        // If neither enabled, return early
        if (!enabledGlobally && !enabledByState) {
            return;
        }
        
        // Determine which amplifier to use
        int saturationAmplifier;
        if (enabledGlobally) {
            // The global setting wins over the state setting here in the same way as for
            // regeneration.
            saturationAmplifier = getSaturationAmplifier(globalAmplifier);
        } else {
            // Use state-specific amplifier (index 13 is saturation)
            saturationAmplifier = getAmplifierInState(currentState, 13, globalAmplifier);
        }
        
        // Calculate saturation amount
        float saturationAmount = 1.0f * (saturationAmplifier + 1);

        // Add to player's food saturation level
        // The saturation is capped by the current food level
        FoodData foodData = player.m_36324_();
        // At food level 0 saturation is left unchanged, because the cap below would otherwise be
        // 0.
        if (foodData.m_38702_() > 0) {
            // New saturation is min(saturation + amplifier + 1, food level). For example, with
            // food 6, saturation 5.5 and amplifier 1, the total of 7.5 is capped at 6.
            foodData.m_38717_(Math.min(foodData.m_38722_() + saturationAmount, foodData.m_38702_())); // setSaturation(), getSaturationLevel(), getFoodLevel()
        }
    }

    /**
     * Process the water breathing effect
     */
    private void processWaterBreathingEffect(Player player) {
        // Check if effect is enabled globally or in current state
        boolean enabledGlobally = hasWaterBreathing();
        // This handler takes no amplifier; every level gives the same full refill.
        int currentState = getCurrentState(player);
        boolean enabledByState = hasEffectInState(currentState, "waterBreathing");
        
        // If neither enabled, return early
        if (!enabledGlobally && !enabledByState) {
            return;
        }
        
        // Only process if player is submerged
        if (player.m_5842_()) {
            // Refill air supply to maximum
            player.m_20301_(player.m_6062_());
        }
    }
    
    /**
     * Process the poison resistance effect
     * This effect removes or shortens poison depending on the amplifier
     */
    private void processPoisonResistanceEffect(Player player, int globalAmplifier) {
        // Check if effect is enabled globally or in current state
        boolean enabledGlobally = hasPoisonResistance();
        int currentState = getCurrentState(player);
        boolean enabledByState = hasEffectInState(currentState, "poisonResistance");
        
        // If neither enabled, return early
        if (!enabledGlobally && !enabledByState) {
            return;
        }

        // Determine which amplifier to use
        int poisonAmplifier;
        if (enabledGlobally) {
            // The amplifier is resolved before checking for poison, unlike the resistance handlers
            // further down, which resolve it only when the effect is present.
            poisonAmplifier = getPoisonResistanceAmplifier(globalAmplifier);
        } else {
            // Use state-specific amplifier (index 17 is poisonResistance)
            poisonAmplifier = getAmplifierInState(currentState, 17, globalAmplifier);
        }
        
        // Check if player has poison effect
        MobEffectInstance poisonEffect = player.m_21124_(MobEffects.f_19614_);
        // Everything below depends on poison being active; without it the call does nothing.
        if (poisonEffect != null) {
            // Get the server level for particles
            ServerLevel level = MethodCreationFactory.getServerLevel(player);
            
            // Based on amplifier level, either remove completely or reduce duration
            if (poisonAmplifier >= 1) {
                // At level II and above, completely remove poison
                player.m_21195_(MobEffects.f_19614_);
                
                // Add particles for visual feedback
                if (level != null) {
                    level.m_8767_(ParticleTypes.f_123753_,
                            player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                            5, 0.3, 0.3, 0.3, 0.05);
                    
                    // Add sound effect
                    MethodCreationFactory.playSound(player,
                            net.minecraft.sounds.SoundEvents.f_12389_,
                            0.3F, 1.5F);
                }
            } else {
                // At level I, just reduce duration by 10 ticks
                int currentDuration = poisonEffect.m_19557_(); // getDuration()
                // The floor of 1 keeps the re-added instance from having zero length. For example,
                // 100 ticks become 90, and 5 ticks become 1. This repeats every interval, so
                // poison wears down by an extra 10 ticks per interval.
                int reducedDuration = Math.max(1, currentDuration - 10); // Ensure at least 1 tick remains
                // The old instance is removed and a new one added to change the duration, keeping
                // the original amplifier and the ambient and visible flags.
                player.m_21195_(MobEffects.f_19614_);
                // Re-adding the instance goes through the normal effect-add path each interval
                // rather than editing the existing instance in place.
                player.m_7292_(new MobEffectInstance(
                        MobEffects.f_19614_,
                        reducedDuration,
                        poisonEffect.m_19564_(), // getAmplifier()
                        poisonEffect.m_19571_(), // isAmbient()
                        poisonEffect.m_19572_()  // isVisible()
                ));
                
                // Add small amount of particles to indicate partial healing
                if (level != null && player.m_21187_().nextFloat() < 0.3f) {
                    // Particles appear on only about 30% of reductions, drawn from the player's
                    // random source, so this feedback is sparse by design.
                    level.m_8767_(ParticleTypes.f_123753_,
                            player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                            2, 0.2, 0.2, 0.2, 0.03);
                }
            }
        }
    }
    
    /**
     * Process the cold resistance effect
     * This effect clears the player's freeze ticks
     */
    private void processColdResistanceEffect(Player player, int globalAmplifier) {
        // Check if effect is enabled globally or in current state
        boolean enabledGlobally = hasColdResistance();
        int currentState = getCurrentState(player);
        boolean enabledByState = hasEffectInState(currentState, "coldResistance");
        
        // If neither enabled, return early
        if (!enabledGlobally && !enabledByState) {
            return;
        }
        
        // Determine which amplifier to use
        int coldAmplifier;
        if (enabledGlobally) {
            // The amplifier is resolved here, but the freeze reset below is the same at every
            // level.
            coldAmplifier = getColdResistanceAmplifier(globalAmplifier);
        } else {
            // Use state-specific amplifier (index 18 is coldResistance)
            coldAmplifier = getAmplifierInState(currentState, 18, globalAmplifier);
        }
        
        // Check if player has any freeze ticks
        if (player.m_146888_() > 0) {
            // Reset freeze ticks to 0
            player.m_146917_(0);
            
            // Add subtle particles for warmth effect
            ServerLevel level = MethodCreationFactory.getServerLevel(player);
            // When freeze ticks were cleared, warmth particles show on about 20% of calls.
            if (level != null && player.m_21187_().nextFloat() < 0.2f) {
                level.m_8767_(ParticleTypes.f_123754_,
                        player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                        2, 0.2, 0.2, 0.2, 0.03);
            }
        }
    }
    
    /**
     * Process the slowness resistance effect
     * This effect removes the slowness effect if the player has a resistance level
     */
    private void processSlownessResistanceEffect(Player player, int globalAmplifier) {
        // Check if effect is enabled globally or in current state
        boolean enabledGlobally = hasSlownessResistance();
        // The state is read again so that this method's gating does not depend on the caller's
        // check.
        int currentState = getCurrentState(player);
        boolean enabledByState = hasEffectInState(currentState, "slownessResistance");
        
        // If neither enabled, return early
        if (!enabledGlobally && !enabledByState) {
            return;
        }

        // Check if player has slowness effect
        MobEffectInstance slownessEffect = player.m_21124_(MobEffects.f_19597_);
        // The amplifier is only resolved while slowness is present, which avoids the lookup on
        // most intervals.
        if (slownessEffect != null) {
            // Determine which amplifier to use
            int slownessAmplifier;
            if (enabledGlobally) {
                // The state index used for slowness resistance is 32. The other resistances use 33
                // to 36, and earlier effects use 11, 13, 17 and 18.
                slownessAmplifier = getSlownessResistanceAmplifier(globalAmplifier);
            } else {
                // Use state-specific amplifier
                slownessAmplifier = getAmplifierInState(currentState, 32, globalAmplifier);
            }
            
            // Get the server level for particles
            ServerLevel level = MethodCreationFactory.getServerLevel(player);
            
            // At level II or higher, remove slowness completely
            if (slownessAmplifier >= 1) {
                // Removal only happens at amplifier 1 or more. At amplifier 0 slowness is left in
                // place and nothing is shown.
                player.m_21195_(MobEffects.f_19597_); // MobEffects.SLOW
                
                // Add removal particles for visual feedback
                if (level != null) {
                    // These particles and the sound only play when slowness was actually removed.
                    level.m_8767_(ParticleTypes.f_123796_,
                            player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                            5, 0.3, 0.3, 0.3, 0.05);
                    
                    // Add sound effect
                    MethodCreationFactory.playSound(player,
                            SoundEvents.f_11871_,
                            0.3F, 1.2F);
                }
            }
        }
    }
    
    /**
     * Process the wither resistance effect
     * This effect removes the wither effect if the player has a resistance level
     */
    private void processWitherResistanceEffect(Player player, int globalAmplifier) {
        // Check if effect is enabled globally or in current state
        boolean enabledGlobally = hasWitherResistance();
        // The same gating pattern is used as for the other resistances: global or current state,
        // rechecked here.
        int currentState = getCurrentState(player);
        boolean enabledByState = hasEffectInState(currentState, "witherResistance");
        
        // If neither enabled, return early
        if (!enabledGlobally && !enabledByState) {
            return;
        }

        // Check if player has wither effect
        MobEffectInstance witherEffect = player.m_21124_(MobEffects.f_19615_);
        // Wither is checked before resolving the amplifier, so the lookup only happens while
        // wither is present.
        if (witherEffect != null) {
            // Determine which amplifier to use
            int witherAmplifier;
            if (enabledGlobally) {
                witherAmplifier = getWitherResistanceAmplifier(globalAmplifier);
            } else {
                // Use state-specific amplifier
                witherAmplifier = getAmplifierInState(currentState, 33, globalAmplifier);
            }
            
            // Get the server level for particles
            ServerLevel level = MethodCreationFactory.getServerLevel(player);
            
            // At level II or higher, remove wither completely
            if (witherAmplifier >= 1) {
                player.m_21195_(MobEffects.f_19615_); // MobEffects.WITHER
                
                // Add removal particles for visual feedback
                if (level != null) {
                    level.m_8767_(ParticleTypes.f_123746_,
                            player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                            5, 0.3, 0.3, 0.3, 0.05);
                    
                    // The sound plays only alongside the particles, and only when a server level
                    // is available.
                    MethodCreationFactory.playSound(player,
                            net.minecraft.sounds.SoundEvents.f_12555_,
                            0.3F, 1.5F);
                }
            }
        }
    }
    
    /**
     * Process the levitation resistance effect
     * This effect removes the levitation effect if the player has a resistance level
     */
    private void processLevitationResistanceEffect(Player player, int globalAmplifier) {
        // Check if effect is enabled globally or in current state
        boolean enabledGlobally = hasLevitationResistance();
        int currentState = getCurrentState(player);
        boolean enabledByState = hasEffectInState(currentState, "levitationResistance");
        
        // If neither enabled, return early
        if (!enabledGlobally && !enabledByState) {
            return;
        }

        // Check if player has levitation effect
        MobEffectInstance levitationEffect = player.m_21124_(MobEffects.f_19620_);
        // The amplifier is resolved only when levitation is active.
        if (levitationEffect != null) {
            // Determine which amplifier to use
            int levitationAmplifier;
            if (enabledGlobally) {
                levitationAmplifier = getLevitationResistanceAmplifier(globalAmplifier);
            } else {
                // Use state-specific amplifier
                levitationAmplifier = getAmplifierInState(currentState, 34, globalAmplifier);
            }
            
            // Get the server level for particles
            ServerLevel level = MethodCreationFactory.getServerLevel(player);
            
            // At level II and above, remove levitation completely
            if (levitationAmplifier >= 1) {
                // Removal needs amplifier 1 or more. Levitation is removed whole, not shortened
                // the way poison is at level I.
                player.m_21195_(MobEffects.f_19620_); // MobEffects.LEVITATION
                
                // Add removal particles for visual feedback
                if (level != null) {
                    level.m_8767_(ParticleTypes.f_123810_,
                            player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                            5, 0.3, 0.3, 0.3, 0.05);
                    
                    // Add sound effect
                    MethodCreationFactory.playSound(player,
                            net.minecraft.sounds.SoundEvents.f_12418_,
                            0.3F, 1.2F);
                }
            }
        }
    }
    
    /**
     * Process the blindness resistance effect
     * This effect removes the blindness effect if the player has a resistance level
     */
    private void processBlindnessResistanceEffect(Player player, int globalAmplifier) {
        // Check if effect is enabled globally or in current state
        boolean enabledGlobally = hasBlindnessResistance();
        int currentState = getCurrentState(player);
        boolean enabledByState = hasEffectInState(currentState, "blindnessResistance");
        
        // If neither enabled, return early
        if (!enabledGlobally && !enabledByState) {
            return;
        }

        // Check if player has blindness effect
        MobEffectInstance blindnessEffect = player.m_21124_(MobEffects.f_19610_);
        // The amplifier is resolved only while blindness is present.
        if (blindnessEffect != null) {
            // Determine which amplifier to use
            int blindnessAmplifier;
            if (enabledGlobally) {
                blindnessAmplifier = getBlindnessResistanceAmplifier(globalAmplifier);
            } else {
                // Use state-specific amplifier
                blindnessAmplifier = getAmplifierInState(currentState, 35, globalAmplifier);
            }
            
            // Get the server level for particles
            ServerLevel level = MethodCreationFactory.getServerLevel(player);
            
            // At level II and above, remove blindness completely
            if (blindnessAmplifier >= 1) {
                // Removal needs amplifier 1 or more.
                player.m_21195_(MobEffects.f_19610_); // MobEffects.BLINDNESS
                
                // Add removal particles for visual feedback
                if (level != null) {
                    // These particles spawn at 1.6 above the feet, higher than the 1.0 used
                    // elsewhere.
                    level.m_8767_(ParticleTypes.f_175827_,
                            player.m_20185_(), player.m_20186_() + 1.6, player.m_20189_(),
                            5, 0.3, 0.3, 0.3, 0.05);
                    
                    // Add sound effect
                    MethodCreationFactory.playSound(player,
                            SoundEvents.f_11736_,
                            0.3F, 1.5F);
                }
            }
        }
    }
    
    /**
     * Process the weakness resistance effect
     * This effect removes the weakness effect if the player has a resistance level
     */
    private void processWeaknessResistanceEffect(Player player, int globalAmplifier) {
        // Check if effect is enabled globally or in current state
        boolean enabledGlobally = hasWeaknessResistance();
        int currentState = getCurrentState(player);
        boolean enabledByState = hasEffectInState(currentState, "weaknessResistance");
        
        // If neither enabled, return early
        if (!enabledGlobally && !enabledByState) {
            return;
        }

        // Check if player has weakness effect
        MobEffectInstance weaknessEffect = player.m_21124_(MobEffects.f_19613_);
        // The amplifier is resolved only while weakness is present.
        if (weaknessEffect != null) {
            // Determine which amplifier to use
            int weaknessAmplifier;
            if (enabledGlobally) {
                weaknessAmplifier = getWeaknessResistanceAmplifier(globalAmplifier);
            } else {
                // Use state-specific amplifier
                weaknessAmplifier = getAmplifierInState(currentState, 36, globalAmplifier);
            }
            
            // Get the server level for particles
            ServerLevel level = MethodCreationFactory.getServerLevel(player);
            
            // At level II and above, remove weakness completely
            if (weaknessAmplifier >= 1) {
                player.m_21195_(MobEffects.f_19613_); // MobEffects.WEAKNESS
                
                // Add removal particles for visual feedback
                if (level != null) {
                    // Feedback only appears on removal and only with a server level.
                    level.m_8767_(ParticleTypes.f_123792_,
                            player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                            5, 0.3, 0.3, 0.3, 0.05);
                    
                    // Add sound effect
                    MethodCreationFactory.playSound(player,
                            net.minecraft.sounds.SoundEvents.f_12275_,
                            0.3F, 1.3F);
                }
            }
        }
    }

}
