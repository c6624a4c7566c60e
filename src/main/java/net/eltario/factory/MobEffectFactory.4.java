package net.eltario.factory;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.eltario.familiarsreimaginedapi.effect.BaseEmptyEffect;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.network.server.ability.function.JumpBoostPacket;
import net.eltario.familiarsreimaginedapi.network.server.ability.function.StepHeightSyncPacket;

@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi")
public abstract class MobEffectFactory extends BaseEmptyEffect {

    private static final Map<UUID, String> ACTIVE_NIGHT_VISION_EFFECTS;

    private static final Set<UUID> STEP_HEIGHT_PLAYERS;

    private static final UUID HEALTH_MODIFIER_UUID;
    private static final UUID ARMOR_MODIFIER_UUID;
    private static final UUID SPEED_MODIFIER_UUID;
    private static final UUID LUCK_MODIFIER_UUID;
    private static final UUID STRENGTH_MODIFIER_UUID;
    private static final UUID SWIM_SPEED_MODIFIER_UUID;

    /**
     * Applies the modifier for every effect enabled either always (the has... flags) or by the
     * given state, using amplifiers from the cache. Each effect uses a fixed UUID, so a repeat
     * call hits the same modifier slot rather than stacking a second one.
     */
    private void applyAttributeModifiersForState(LivingEntity entity, AmplifierCache cache, int state) {
        if (hasHealthBoost() || hasEffectInState(state, "health")) {
            // Example: amplifier 0 gives 4 extra health points, amplifier 1 gives 8.
            int healthAmount = 4 * (cache.health + 1);
            safeAddModifier(entity, Attributes.f_22276_, HEALTH_MODIFIER_UUID,
                    "State Health Boost", healthAmount, AttributeModifier.Operation.ADDITION);
        }

        if (hasArmorBoost() || hasEffectInState(state, "armor")) {
            float armorAmount = 2.0f * (cache.armor + 1);
            safeAddModifier(entity, Attributes.f_22284_, ARMOR_MODIFIER_UUID,
                    "State Armor Boost", armorAmount, AttributeModifier.Operation.ADDITION);
        }

        if (hasSpeedBoost() || hasEffectInState(state, "speed")) {
            // MULTIPLY_TOTAL scales the final value: amplifier 0 gives x1.2, amplifier 1 gives
            // x1.4.
            double speedAmount = 0.2 * (cache.speed + 1);
            safeAddModifier(entity, Attributes.f_22279_, SPEED_MODIFIER_UUID,
                    "State Speed Boost", speedAmount, AttributeModifier.Operation.MULTIPLY_TOTAL);
        }

        // Jump is sent to the client as a multiplier instead of being set as an attribute, so
        // non-player entities get no jump boost, and only a ServerPlayer has a connection to send
        // it on.
        if ((hasJumpBoost() || hasEffectInState(state, "jump")) && entity instanceof Player player) {
            if (player instanceof ServerPlayer) {
                // Example: amplifier 0 gives 1.0 + 0.5 = 1.5, amplifier 1 gives 2.0.
                float jumpMultiplier = 1.0f + (float) (0.5 * (cache.jump + 1));
                ModNetworking.INSTANCE.sendTo(new JumpBoostPacket(jumpMultiplier),
                        ((ServerPlayer) player).f_8906_.m_6198_(), NetworkDirection.PLAY_TO_CLIENT);
            }
        }

        if (hasLuck() || hasEffectInState(state, "luck")) {
            double luckAmount = 1.0 * (cache.luck + 1);
            safeAddModifier(entity, Attributes.f_22286_, LUCK_MODIFIER_UUID,
                    "State Luck Boost", luckAmount, AttributeModifier.Operation.ADDITION);
        }

        if (hasStrengthBoost() || hasEffectInState(state, "strength")) {
            double strengthAmount = 3.0 * (cache.strength + 1);
            safeAddModifier(entity, Attributes.f_22281_, STRENGTH_MODIFIER_UUID,
                    "State Strength Boost", strengthAmount, AttributeModifier.Operation.ADDITION);
        }

        if (hasSwimSpeed() || hasEffectInState(state, "swimSpeed")) {
            // Example: amplifier 0 gives swim speed x1.8 through MULTIPLY_TOTAL.
            double swimSpeedAmount = 0.8 * (cache.swimSpeed + 1);
            safeAddModifier(entity, ForgeMod.SWIM_SPEED.get(), SWIM_SPEED_MODIFIER_UUID,
                    "State Swim Speed Boost", swimSpeedAmount, AttributeModifier.Operation.MULTIPLY_TOTAL);
        }
    }

    /**
     * Applies only the difference between two states: modifiers are removed when an effect leaves,
     * added when it arrives, and replaced only when its amplifier changes, so unchanged effects
     * are not reapplied.
     */
    private void updateAttributeModifiersForStateTransition(Player player, int oldState, int newState, int globalAmplifier) {
        boolean oldHasHealth = hasEffectInState(oldState, "health");
        boolean newHasHealth = hasEffectInState(newState, "health");

        if (oldHasHealth && !newHasHealth) {
            safeRemoveModifier(player, Attributes.f_22276_, HEALTH_MODIFIER_UUID, true);
        } else if (!oldHasHealth && newHasHealth) {
            // The second argument selects the amplifier slot for this effect (health 0, armor 1,
            // speed 2, jump 6, luck 8, strength 9, swim speed 14, step height 15); the same slot
            // must be used in every call for one effect, or the old and new amplifiers are
            // compared across effects.
            int healthAmp = getAmplifierInState(newState, 0, globalAmplifier);
            int healthAmount = 4 * (healthAmp + 1);
            safeAddModifier(player, Attributes.f_22276_, HEALTH_MODIFIER_UUID,
                    "State Health Boost", healthAmount, AttributeModifier.Operation.ADDITION);
        } else if (oldHasHealth && newHasHealth) {
            int oldHealthAmp = getAmplifierInState(oldState, 0, globalAmplifier);
            int newHealthAmp = getAmplifierInState(newState, 0, globalAmplifier);
            // Remove before add: the modifier keeps the same UUID, so the old one must be gone
            // before the new amount is attached.
            if (oldHealthAmp != newHealthAmp) {
                safeRemoveModifier(player, Attributes.f_22276_, HEALTH_MODIFIER_UUID, true);
                int healthAmount = 4 * (newHealthAmp + 1);
                safeAddModifier(player, Attributes.f_22276_, HEALTH_MODIFIER_UUID,
                        "State Health Boost", healthAmount, AttributeModifier.Operation.ADDITION);
            }
        }

        boolean oldHasArmor = hasEffectInState(oldState, "armor");
        boolean newHasArmor = hasEffectInState(newState, "armor");

        if (oldHasArmor && !newHasArmor) {
            safeRemoveModifier(player, Attributes.f_22284_, ARMOR_MODIFIER_UUID, true);
        } else if (!oldHasArmor && newHasArmor) {
            int armorAmp = getAmplifierInState(newState, 1, globalAmplifier);
            float armorAmount = 2.0f * (armorAmp + 1);
            safeAddModifier(player, Attributes.f_22284_, ARMOR_MODIFIER_UUID,
                    "State Armor Boost", armorAmount, AttributeModifier.Operation.ADDITION);
        } else if (oldHasArmor && newHasArmor) {
            int oldArmorAmp = getAmplifierInState(oldState, 1, globalAmplifier);
            int newArmorAmp = getAmplifierInState(newState, 1, globalAmplifier);
            if (oldArmorAmp != newArmorAmp) {
                safeRemoveModifier(player, Attributes.f_22284_, ARMOR_MODIFIER_UUID, true);
                float armorAmount = 2.0f * (newArmorAmp + 1);
                safeAddModifier(player, Attributes.f_22284_, ARMOR_MODIFIER_UUID,
                        "State Armor Boost", armorAmount, AttributeModifier.Operation.ADDITION);
            }
        }

        boolean oldHasSpeed = hasEffectInState(oldState, "speed");
        boolean newHasSpeed = hasEffectInState(newState, "speed");

        if (oldHasSpeed && !newHasSpeed) {
            safeRemoveModifier(player, Attributes.f_22279_, SPEED_MODIFIER_UUID, true);
        } else if (!oldHasSpeed && newHasSpeed) {
            int speedAmp = getAmplifierInState(newState, 2, globalAmplifier);
            double speedAmount = 0.2 * (speedAmp + 1);
            safeAddModifier(player, Attributes.f_22279_, SPEED_MODIFIER_UUID,
                    "State Speed Boost", speedAmount, AttributeModifier.Operation.MULTIPLY_TOTAL);
        } else if (oldHasSpeed && newHasSpeed) {
            int oldSpeedAmp = getAmplifierInState(oldState, 2, globalAmplifier);
            int newSpeedAmp = getAmplifierInState(newState, 2, globalAmplifier);
            if (oldSpeedAmp != newSpeedAmp) {
                safeRemoveModifier(player, Attributes.f_22279_, SPEED_MODIFIER_UUID, true);
                double speedAmount = 0.2 * (newSpeedAmp + 1);
                safeAddModifier(player, Attributes.f_22279_, SPEED_MODIFIER_UUID,
                        "State Speed Boost", speedAmount, AttributeModifier.Operation.MULTIPLY_TOTAL);
            }
        }

        boolean oldHasStrength = hasEffectInState(oldState, "strength");
        boolean newHasStrength = hasEffectInState(newState, "strength");

        if (oldHasStrength && !newHasStrength) {
            safeRemoveModifier(player, Attributes.f_22281_, STRENGTH_MODIFIER_UUID, true);
        } else if (!oldHasStrength && newHasStrength) {
            int strengthAmp = getAmplifierInState(newState, 9, globalAmplifier);
            double strengthAmount = 3.0 * (strengthAmp + 1);
            safeAddModifier(player, Attributes.f_22281_, STRENGTH_MODIFIER_UUID,
                    "State Strength Boost", strengthAmount, AttributeModifier.Operation.ADDITION);
        } else if (oldHasStrength && newHasStrength) {
            int oldStrengthAmp = getAmplifierInState(oldState, 9, globalAmplifier);
            int newStrengthAmp = getAmplifierInState(newState, 9, globalAmplifier);
            if (oldStrengthAmp != newStrengthAmp) {
                safeRemoveModifier(player, Attributes.f_22281_, STRENGTH_MODIFIER_UUID, true);
                double strengthAmount = 3.0 * (newStrengthAmp + 1);
                safeAddModifier(player, Attributes.f_22281_, STRENGTH_MODIFIER_UUID,
                        "State Strength Boost", strengthAmount, AttributeModifier.Operation.ADDITION);
            }
        }

        boolean oldHasLuck = hasEffectInState(oldState, "luck");
        boolean newHasLuck = hasEffectInState(newState, "luck");

        if (oldHasLuck && !newHasLuck) {
            safeRemoveModifier(player, Attributes.f_22286_, LUCK_MODIFIER_UUID, true);
        } else if (!oldHasLuck && newHasLuck) {
            int luckAmp = getAmplifierInState(newState, 8, globalAmplifier);
            double luckAmount = 1.0 * (luckAmp + 1);
            safeAddModifier(player, Attributes.f_22286_, LUCK_MODIFIER_UUID,
                    "State Luck Boost", luckAmount, AttributeModifier.Operation.ADDITION);
        } else if (oldHasLuck && newHasLuck) {
            int oldLuckAmp = getAmplifierInState(oldState, 8, globalAmplifier);
            int newLuckAmp = getAmplifierInState(newState, 8, globalAmplifier);
            if (oldLuckAmp != newLuckAmp) {
                safeRemoveModifier(player, Attributes.f_22286_, LUCK_MODIFIER_UUID, true);
                double luckAmount = 1.0 * (newLuckAmp + 1);
                safeAddModifier(player, Attributes.f_22286_, LUCK_MODIFIER_UUID,
                        "State Luck Boost", luckAmount, AttributeModifier.Operation.ADDITION);
            }
        }

        boolean oldHasSwimSpeed = hasEffectInState(oldState, "swimSpeed");
        boolean newHasSwimSpeed = hasEffectInState(newState, "swimSpeed");

        if (oldHasSwimSpeed && !newHasSwimSpeed) {
            safeRemoveModifier(player, ForgeMod.SWIM_SPEED.get(), SWIM_SPEED_MODIFIER_UUID, true);
        } else if (!oldHasSwimSpeed && newHasSwimSpeed) {
            int swimSpeedAmp = getAmplifierInState(newState, 14, globalAmplifier);
            double swimSpeedAmount = 0.8 * (swimSpeedAmp + 1);
            safeAddModifier(player, ForgeMod.SWIM_SPEED.get(), SWIM_SPEED_MODIFIER_UUID,
                    "State Swim Speed Boost", swimSpeedAmount, AttributeModifier.Operation.MULTIPLY_TOTAL);
        } else if (oldHasSwimSpeed && newHasSwimSpeed) {
            int oldSwimSpeedAmp = getAmplifierInState(oldState, 14, globalAmplifier);
            int newSwimSpeedAmp = getAmplifierInState(newState, 14, globalAmplifier);
            if (oldSwimSpeedAmp != newSwimSpeedAmp) {
                safeRemoveModifier(player, ForgeMod.SWIM_SPEED.get(), SWIM_SPEED_MODIFIER_UUID, true);
                double swimSpeedAmount = 0.8 * (newSwimSpeedAmp + 1);
                safeAddModifier(player, ForgeMod.SWIM_SPEED.get(), SWIM_SPEED_MODIFIER_UUID,
                        "State Swim Speed Boost", swimSpeedAmount, AttributeModifier.Operation.MULTIPLY_TOTAL);
            }
        }

        boolean oldHasJump = hasEffectInState(oldState, "jump");
        boolean newHasJump = hasEffectInState(newState, "jump");

        // The first branch covers both "jump dropped" and "jump kept", so a kept jump effect is
        // resent every transition even when its amplifier is unchanged; only an added jump reaches
        // the else-if.
        if (oldHasJump && !newHasJump || (oldHasJump && newHasJump)) {
            if (player instanceof ServerPlayer) {
                // Jump has no attribute modifier here, so removal is done by sending a multiplier
                // of 1.0, which leaves the client's jump unscaled.
                if (!newHasJump) {
                    ModNetworking.INSTANCE.sendTo(new JumpBoostPacket(1.0f),
                            ((ServerPlayer) player).f_8906_.m_6198_(), NetworkDirection.PLAY_TO_CLIENT);
                } else {
                    int jumpAmp = getAmplifierInState(newState, 6, globalAmplifier);
                    float jumpMultiplier = 1.0f + (float) (0.5 * (jumpAmp + 1));
                    ModNetworking.INSTANCE.sendTo(new JumpBoostPacket(jumpMultiplier),
                            ((ServerPlayer) player).f_8906_.m_6198_(), NetworkDirection.PLAY_TO_CLIENT);
                }
            }
        } else if (!oldHasJump && newHasJump) {
            if (player instanceof ServerPlayer) {
                int jumpAmp = getAmplifierInState(newState, 6, globalAmplifier);
                float jumpMultiplier = 1.0f + (float) (0.5 * (jumpAmp + 1));
                ModNetworking.INSTANCE.sendTo(new JumpBoostPacket(jumpMultiplier),
                        ((ServerPlayer) player).f_8906_.m_6198_(), NetworkDirection.PLAY_TO_CLIENT);
            }
        }
        // Step height is written straight onto the player field and mirrored to the client by
        // packet, because the server-side value alone does not reach the client's movement.
        boolean oldHasStepHeight = hasEffectInState(oldState, "stepHeight");
        boolean newHasStepHeight = hasEffectInState(newState, "stepHeight");
        UUID playerId = player.m_142081_();

        if (oldHasStepHeight && !newHasStepHeight) {
            // Dropping the id lets the per-tick check in m_6742_ apply step height again if a
            // later state grants it.
            STEP_HEIGHT_PLAYERS.remove(playerId);
            // 0.6 is the default step height
            player.f_19793_ = 0.6f;
            if (player instanceof ServerPlayer) {
                net.eltario.familiarsreimaginedapi.network.ModNetworking.INSTANCE.sendTo(
                    new net.eltario.familiarsreimaginedapi.network.server.ability.function.StepHeightSyncPacket(0.6f),
                    ((ServerPlayer) player).f_8906_.m_6198_(), 
                    net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT
                );
            }
        } else if (!oldHasStepHeight && newHasStepHeight) {
            // Adding the id here stops the per-tick path in m_6742_ from recomputing and resending
            // the same step height on every tick.
            STEP_HEIGHT_PLAYERS.add(playerId);
            int stepHeightAmp = getAmplifierInState(newState, 15, globalAmplifier);
            // Example: amplifier 0 gives 0.6 + 0.5 * 1 = 1.1; amplifier 2 gives 0.6 + 1.5 = 2.1.
            float stepHeight = 0.6f + (0.5f * (stepHeightAmp + 1));
            player.f_19793_ = stepHeight;
            if (player instanceof ServerPlayer) {
                net.eltario.familiarsreimaginedapi.network.ModNetworking.INSTANCE.sendTo(
                    new net.eltario.familiarsreimaginedapi.network.server.ability.function.StepHeightSyncPacket(stepHeight),
                    ((ServerPlayer) player).f_8906_.m_6198_(), 
                    net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT
                );
            }
        } else if (oldHasStepHeight && newHasStepHeight) {
            // Unlike the other branches, STEP_HEIGHT_PLAYERS is left as is, since the player keeps
            // the effect and only the height value changes.
            int oldStepHeightAmp = getAmplifierInState(oldState, 15, globalAmplifier);
            int newStepHeightAmp = getAmplifierInState(newState, 15, globalAmplifier);
            if (oldStepHeightAmp != newStepHeightAmp) {
                float stepHeight = 0.6f + (0.5f * (newStepHeightAmp + 1));
                player.f_19793_ = stepHeight;
                if (player instanceof ServerPlayer) {
                    net.eltario.familiarsreimaginedapi.network.ModNetworking.INSTANCE.sendTo(
                        new net.eltario.familiarsreimaginedapi.network.server.ability.function.StepHeightSyncPacket(stepHeight),
                        ((ServerPlayer) player).f_8906_.m_6198_(), 
                        net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT
                    );
                }
            }
        }
        boolean oldHasNightVision = hasEffectInState(oldState, "nightVision");
        boolean newHasNightVision = hasEffectInState(newState, "nightVision");
        String effectRegistryName = this.getEffectRegistryName();

        // The entry is removed only when this effect registered it, so a night vision entry owned
        // by another effect is left in place.
        if (oldHasNightVision && !newHasNightVision) {
            if (effectRegistryName.equals(ACTIVE_NIGHT_VISION_EFFECTS.get(playerId))) {
                ACTIVE_NIGHT_VISION_EFFECTS.remove(playerId);
            }
        } else if (!oldHasNightVision && newHasNightVision) {
            // Put overwrites any entry from another effect; the map keeps one owning effect name
            // per player.
            ACTIVE_NIGHT_VISION_EFFECTS.put(playerId, effectRegistryName);
        }
    }

    /**
     * Per-tick server logic. Client-side players and non-players return at once, and state expiry
     * is handled before the current state is read, so the rest of the tick sees the state after
     * any change.
     */
    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        if (!(entity instanceof Player player) || MethodCreationFactory.isClientSide(player)) {
            return;
        }

        checkAndHandleStateExpiry(player, amplifier);

        int currentState = getCurrentState(player);
        
        // Enchantments are left out of this test on purpose in one way: a non-empty enchantments
        // flag here still falls through to full processing, while enchantments present only in
        // other states take the short path below.
        boolean needsProcessing = this.hasSlowFall() || hasEffectInState(currentState, "slowFall") ||
                                  this.hasSpeedBoost() || hasEffectInState(currentState, "speed") ||
                                  this.hasRegeneration() || hasEffectInState(currentState, "regeneration") ||
                                  this.hasWaterBreathing() || hasEffectInState(currentState, "waterBreathing") ||
                                  this.hasSaturation() || hasEffectInState(currentState, "saturation") ||
                                  this.hasEnchantments() || hasEffectInState(currentState, "enchantments") ||
                                  this.hasTickAcceleration() || hasEffectInState(currentState, "tickAcceleration") ||
                                  this.hasPoisonResistance() || hasEffectInState(currentState, "poisonResistance") ||
                                  this.hasColdResistance() || hasEffectInState(currentState, "coldResistance") ||
                                  this.hasSwimSpeed() || hasEffectInState(currentState, "swimSpeed") ||
                                  this.hasStepHeight() || hasEffectInState(currentState, "stepHeight") ||
                                  this.hasPoisonAura() || hasEffectInState(currentState, "poisonAura") ||
                                  this.hasWitherAura() || hasEffectInState(currentState, "witherAura") ||
                                  this.hasSlownessAura() || hasEffectInState(currentState, "slownessAura") ||
                                  this.hasWeaknessAura() || hasEffectInState(currentState, "weaknessAura") ||
                                  this.hasBlindnessAura() || hasEffectInState(currentState, "blindnessAura") ||
                                  this.hasLevitationAura() || hasEffectInState(currentState, "levitationAura") ||
                                  this.hasFireAura() || hasEffectInState(currentState, "fireAura") ||
                                  this.hasFreezingAura() || hasEffectInState(currentState, "freezingAura");

        // Periodic effects still run when an enchantment exists in any state, even though nothing
        // in the current state needs per-tick work.
        if (!needsProcessing && hasEnchantmentsInAnyState()) {
            handlePeriodicEffects(player, amplifier);
            return;
        }
        
        if (!needsProcessing) {
            return;
        }

        // The level is looked up lazily and at most once per tick, shared by slow fall and the
        // speed particles.
        ServerLevel level = null;

        if ((this.hasSlowFall() || hasEffectInState(currentState, "slowFall")) ) {
            // Slow fall is processed only while airborne, so grounded ticks skip the level lookup.
            if (!MethodCreationFactory.isEntityGrounded(player)) {
                level = MethodCreationFactory.getServerLevel(player);
                if (level != null) {
                    processSlowFallEffect(player, level, amplifier);
                }
            }
        }

        if ((this.hasSpeedBoost() || hasEffectInState(currentState, "speed")) && player.m_20142_()) {
            // Particles are throttled to one tick in 10, and only while sprinting.
            if (MethodCreationFactory.shouldProcessTick(player, 10)) {
                if (level == null) {
                    level = MethodCreationFactory.getServerLevel(player);
                }
                if (level != null) {
                    createSpeedParticles(player, level);
                }
            }
        }

        handlePeriodicEffects(player, amplifier);
        
        if (this.hasStepHeight() || hasEffectInState(currentState, "stepHeight")) {
            UUID playerId = player.m_142081_();
            
            // The set stops this from re-setting and resending step height every tick; the height
            // is applied once per entry into the set.
            if (!STEP_HEIGHT_PLAYERS.contains(playerId)) {
                STEP_HEIGHT_PLAYERS.add(playerId);
                
                // The raw amplifier stands in as the global amplifier here, matching the
                // globalAmplifier argument used on state transitions.
                int stepHeightAmp = getAmplifierInState(currentState, 15, amplifier);
                float stepHeight = 0.6f + (0.5f * (stepHeightAmp + 1));
                player.f_19793_ = stepHeight;
                
                if (player instanceof ServerPlayer sp) {
                    net.eltario.familiarsreimaginedapi.network.ModNetworking.INSTANCE.sendTo(
                        new net.eltario.familiarsreimaginedapi.network.server.ability.function.StepHeightSyncPacket(stepHeight),
                        sp.f_8906_.m_6198_(), 
                        net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT
                    );
                }
            }
        }
    }

    /**
     * Whether this effect ticks depends only on needsTickProcessing; duration and amplifier are
     * ignored.
     */
    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return this.needsTickProcessing();
    }
}
