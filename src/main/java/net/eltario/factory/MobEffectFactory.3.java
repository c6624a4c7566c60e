package net.eltario.factory;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.fml.common.Mod;
import net.eltario.familiarsreimaginedapi.effect.BaseEmptyEffect;

/**
 * Abstract base class for mob effects configured through boolean effect switches
 * and state-specific effects.
 */
@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi")
public abstract class MobEffectFactory extends BaseEmptyEffect {
    // Core effect tracking data structures
    /** Maps player UUID to set of active combo effect registry names */
    private static final Map<UUID, Set<String>> ACTIVE_COMBO_EFFECTS;
    /** Maps player UUID to active night vision effect registry name */
    private static final Map<UUID, String> ACTIVE_NIGHT_VISION_EFFECTS;
    /** Central registry cache for fast effect instance lookup by registry name */
    public static final Map<String, MobEffectFactory> EFFECT_REGISTRY_CACHE;

    /** Players with active step height effects */
    private static final Set<UUID> STEP_HEIGHT_PLAYERS;

    /**
     * Fixed UUIDs of the attribute modifiers managed by this effect.
     */
    private static final UUID HEALTH_MODIFIER_UUID;
    private static final UUID ARMOR_MODIFIER_UUID;
    private static final UUID SPEED_MODIFIER_UUID;
    private static final UUID LUCK_MODIFIER_UUID;
    private static final UUID STRENGTH_MODIFIER_UUID;
    private static final UUID SWIM_SPEED_MODIFIER_UUID;

    /** Current state for each effect per player: effectName -> playerUUID -> currentState */
    private static final Map<String, Map<UUID, Integer>> EFFECT_SPECIFIC_STATES;
    /** Expiry times for each effect per player: effectName -> playerUUID -> expiry time */
    private static final Map<String, Map<UUID, Long>> EFFECT_SPECIFIC_EXPIRY_TIMES;

    /**
     * True when any on-hit switch is enabled globally or in any state from 0 to 10; states outside
     * that range are never checked.
     */
    private boolean hasAnyOnHitEffect() {
        // Check global on-hit effects
        boolean globalOnHit = hasFireOnHit() || hasWitherOnHit() || hasSlownessOnHit() || 
                              hasPoisonOnHit() || hasWeaknessOnHit() || hasBlindnessOnHit() || 
                              hasFreezeOnHit() || hasKnockbackOnHit() || hasLifeStealOnHit() || 
                              hasExplosiveOnHit();
        
        // Global switches short-circuit the per-state scan.
        if (globalOnHit) return true;
        
        // Check state-specific on-hit effects for all possible states (0-10)
        for (int state = 0; state <= 10; state++) {
            // State-specific switches are looked up by these exact string keys, so a renamed key
            // stops matching here.
            if (hasEffectInState(state, "fireOnHit") || hasEffectInState(state, "witherOnHit") ||
                hasEffectInState(state, "slownessOnHit") || hasEffectInState(state, "poisonOnHit") ||
                hasEffectInState(state, "weaknessOnHit") || hasEffectInState(state, "blindnessOnHit") ||
                hasEffectInState(state, "freezeOnHit") || hasEffectInState(state, "knockbackOnHit") ||
                hasEffectInState(state, "lifeStealOnHit") || hasEffectInState(state, "explosiveOnHit")) {
                return true;
            }
        }
        
        return false;
    }
    /**
     * Called when the effect is first applied to an entity.
     * <p>Initializes state tracking and applies the attribute modifiers of the current state.</p>
     */
    @Override
    public void m_6385_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
        // Only players are tracked, because every map below is keyed by player UUID.
        if (!(entity instanceof Player player)) return;
        
        UUID playerId = player.m_142081_();
        
        // Initialize state tracking for this effect if not present
        int defaultState = getDefaultState();
        String effectId = getEffectRegistryName();
        // putIfAbsent keeps a state already stored for this player, so applying the effect again
        // does not reset it to the default.
        EFFECT_SPECIFIC_STATES.computeIfAbsent(effectId, k -> new java.util.concurrent.ConcurrentHashMap<>()).putIfAbsent(playerId, defaultState);
        
        
        // Register this combo effect for ability effect retrieval
        String registryName = getEffectRegistryName();
        // Uses a concurrent key set because the per-player set may be read and changed from other
        // handlers.
        ACTIVE_COMBO_EFFECTS.computeIfAbsent(playerId, k -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(registryName);
        
        // Also register in cache right away for immediate sync availability
        EFFECT_REGISTRY_CACHE.put(registryName, this);
        
        // Get current state once for all operations
        int currentState = getCurrentState(player);
        
        // Calculate amplifiers once and reuse
        AmplifierCache cache = new AmplifierCache(this, amplifier, currentState);
        
        // Modifiers are applied before any particles, using the same cached amplifiers.
        applyAttributeModifiersForState(entity, cache, currentState);
        
        // Track night vision effects
        if (hasNightVision() || hasEffectInState(currentState, "nightVision")) {
            // Only the most recently applied night vision effect is kept per player; a later one
            // overwrites it.
            ACTIVE_NIGHT_VISION_EFFECTS.put(playerId, registryName);
        }
        
        // Lightweight particle effects for activation (server-side only) using cached amplifiers
        if (!entity.f_19853_.f_46443_) {
            net.minecraft.server.level.ServerLevel serverLevel = net.eltario.factory.MethodCreationFactory.getServerLevel(player);
            if (serverLevel != null) {
                createLightweightActivationEffect(player, serverLevel, cache);
            }
        }
    }
    
    /**
     * Adds or replaces an attribute modifier unless an identical one is already present.
     */
    private void safeAddModifier(LivingEntity entity, Attribute attribute, UUID modifierUUID, String name, double amount, AttributeModifier.Operation operation) {
            AttributeInstance attributeInstance = entity.m_21051_(attribute);
            if (attributeInstance != null) {
                // Skip if an identical modifier already exists
                AttributeModifier existingModifier = attributeInstance.m_22111_(modifierUUID);
                // Compares amount and operation exactly, so an identical modifier is left in place
                // and re-applying the same state does not churn the attribute; any change in
                // either one replaces the old modifier under the same UUID.
                if (existingModifier == null || existingModifier.m_22218_() != amount || existingModifier.m_22217_() != operation) {
                    // The old modifier with this UUID is removed before the new one is added, so
                    // each managed attribute carries at most one modifier from this class per
                    // fixed UUID.
                    attributeInstance.m_22120_(modifierUUID);
                    attributeInstance.m_22125_(new AttributeModifier(modifierUUID, name, amount, operation));
                }
            }
        }
    
    /**
     * Creates lightweight particle effects when effect activates (no physical objects)
     */
    private void createLightweightActivationEffect(Player player, net.minecraft.server.level.ServerLevel serverLevel, AmplifierCache cache) {
        // The state is read again here rather than passed in, so it matches the state stored at
        // the time of the call.
        int currentState = getCurrentState(player);
        
        //HEALTH ENHANCEMENT
        if (hasHealthBoost() || hasEffectInState(currentState, "health")) {
            serverLevel.m_8767_(ParticleTypes.f_123750_, 
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                3 + cache.health, 0.3, 0.3, 0.3, 0.05);
        }
        
        // ARMOR ENHANCEMENT
        if (hasArmorBoost() || hasEffectInState(currentState, "armor")) {
            serverLevel.m_8767_(ParticleTypes.f_123797_, 
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                4 + cache.armor, 0.4, 0.4, 0.4, 0.05);
            net.eltario.factory.MethodCreationFactory.playSound(player, net.minecraft.sounds.SoundEvents.f_11677_, 0.3f, 1.0f);
        }
        
        // STRENGTH ENHANCEMENT
        if (hasStrengthBoost() || hasEffectInState(currentState, "strength")) {
            serverLevel.m_8767_(ParticleTypes.f_123792_, 
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                3 + cache.strength, 0.3, 0.3, 0.3, 0.05);
        }
        
        // NIGHT VISION ENHANCEMENT
        if (hasNightVision() || hasEffectInState(currentState, "nightVision")) {
            serverLevel.m_8767_(ParticleTypes.f_123810_, 
                player.m_20185_(), player.m_20186_() + 1.6, player.m_20189_(),
                2 + cache.nightVision, 0.2, 0.2, 0.2, 0.05);
        }
        
        // JUMP BOOST ENHANCEMENT
        if (hasJumpBoost() || hasEffectInState(currentState, "jump")) {
            serverLevel.m_8767_(ParticleTypes.f_123796_, 
                player.m_20185_(), player.m_20186_() + 0.1, player.m_20189_(),
                5 + cache.jump, 0.3, 0.1, 0.3, 0.05);
        }
        
        // TICK ACCELERATION ENHANCEMENT
        if (hasTickAcceleration() || hasEffectInState(currentState, "tickAcceleration")) {
            serverLevel.m_8767_(ParticleTypes.f_123748_, 
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                4 + cache.tickAcceleration, 0.4, 0.4, 0.4, 0.05);
        }
        
        // POISON RESISTANCE ENHANCEMENT
        if (hasPoisonResistance() || hasEffectInState(currentState, "poisonResistance")) {
            serverLevel.m_8767_(ParticleTypes.f_123753_, 
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                3 + cache.poisonResistance, 0.3, 0.3, 0.3, 0.05);
        }
        
        // COLD RESISTANCE ENHANCEMENT
        if (hasColdResistance() || hasEffectInState(currentState, "coldResistance")) {
            serverLevel.m_8767_(ParticleTypes.f_123754_, 
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                3 + cache.coldResistance, 0.3, 0.3, 0.3, 0.05);
        }
        
        // FIRE RESISTANCE ENHANCEMENT
        if (hasFireResistance() || hasEffectInState(currentState, "fireResistance")) {
            serverLevel.m_8767_(ParticleTypes.f_123744_, 
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                3 + cache.fireResistance, 0.3, 0.3, 0.3, 0.05);
        }
        
        // SPEED ENHANCEMENT
        if (hasSpeedBoost() || hasEffectInState(currentState, "speed")) {
            serverLevel.m_8767_(ParticleTypes.f_123796_, 
                player.m_20185_(), player.m_20186_() + 0.1, player.m_20189_(),
                3 + cache.speed, 0.3, 0.1, 0.3, 0.05);
        }
        
        // LUCK ENHANCEMENT
        if (hasLuck() || hasEffectInState(currentState, "luck")) {
            serverLevel.m_8767_(ParticleTypes.f_123748_, 
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                2 + cache.luck, 0.2, 0.2, 0.2, 0.05);
        }
        
        // FEATHER FALLING ENHANCEMENT
        if (hasFeatherFalling() || hasEffectInState(currentState, "featherFalling")) {
            serverLevel.m_8767_(ParticleTypes.f_123790_, 
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                3 + cache.featherFalling, 0.3, 0.3, 0.3, 0.05);
        }
        
        // REGENERATION ENHANCEMENT
        if (hasRegeneration() || hasEffectInState(currentState, "regeneration")) {
            serverLevel.m_8767_(ParticleTypes.f_123750_, 
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                2 + cache.regeneration, 0.2, 0.2, 0.2, 0.05);
        }
        
        // WATER BREATHING ENHANCEMENT
        if (hasWaterBreathing() || hasEffectInState(currentState, "waterBreathing")) {
            serverLevel.m_8767_(ParticleTypes.f_123795_, 
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                3 + cache.waterBreathing, 0.3, 0.3, 0.3, 0.05);
        }
        
        // SATURATION ENHANCEMENT
        if (hasSaturation() || hasEffectInState(currentState, "saturation")) {
            serverLevel.m_8767_(ParticleTypes.f_123753_, 
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                2 + cache.saturation, 0.2, 0.2, 0.2, 0.05);
        }
        
        // SWIM SPEED ENHANCEMENT
        if (hasSwimSpeed() || hasEffectInState(currentState, "swimSpeed")) {
            serverLevel.m_8767_(ParticleTypes.f_123774_, 
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                3 + cache.swimSpeed, 0.3, 0.3, 0.3, 0.05);
        }
        
        // STEP HEIGHT ENHANCEMENT
        if (hasStepHeight() || hasEffectInState(currentState, "stepHeight")) {
            serverLevel.m_8767_(ParticleTypes.f_123796_, 
                player.m_20185_(), player.m_20186_() + 0.1, player.m_20189_(),
                2 + cache.stepHeight, 0.2, 0.1, 0.2, 0.05);
        }
        
        // SLOW FALL ENHANCEMENT
        if (hasSlowFall() || hasEffectInState(currentState, "slowFall")) {
            serverLevel.m_8767_(ParticleTypes.f_123810_, 
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                2 + cache.slowFall, 0.2, 0.2, 0.2, 0.05);
        }
        
        // RESISTANCE ENHANCEMENT
        if (hasResistanceBoost() || hasEffectInState(currentState, "resistance")) {
            serverLevel.m_8767_(ParticleTypes.f_123808_, 
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                3 + cache.resistance, 0.3, 0.3, 0.3, 0.05);
        }
        
        // ENCHANTMENTS ENHANCEMENT
        if (hasEnchantments() || hasEffectInState(currentState, "enchantments")) {
            // Uses a fixed count of 4, because enchantments take no amplifier from the cache.
            serverLevel.m_8767_(ParticleTypes.f_123809_, 
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                4, 0.4, 0.4, 0.4, 0.05);
        }
        
        // HASTE ENHANCEMENT
        if (hasHasteBoost() || hasEffectInState(currentState, "haste")) {
            serverLevel.m_8767_(ParticleTypes.f_123797_, 
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                3 + cache.haste, 0.3, 0.3, 0.3, 0.05);
        }
        
        // KNOCKBACK RESISTANCE ENHANCEMENT
        if (hasKnockbackResistance() || hasEffectInState(currentState, "knockbackResistance")) {
            serverLevel.m_8767_(ParticleTypes.f_123808_, 
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                3 + cache.knockbackResistance, 0.3, 0.3, 0.3, 0.05);
        }
        
        // SLOWNESS RESISTANCE ENHANCEMENT
        if (hasSlownessResistance() || hasEffectInState(currentState, "slownessResistance")) {
            serverLevel.m_8767_(ParticleTypes.f_123796_, 
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                3 + cache.slownessResistance, 0.3, 0.3, 0.3, 0.05);
        }
        
        // WITHER RESISTANCE ENHANCEMENT
        if (hasWitherResistance() || hasEffectInState(currentState, "witherResistance")) {
            serverLevel.m_8767_(ParticleTypes.f_123746_, 
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                3 + cache.witherResistance, 0.3, 0.3, 0.3, 0.05);
        }
        
        // LEVITATION RESISTANCE ENHANCEMENT
        if (hasLevitationResistance() || hasEffectInState(currentState, "levitationResistance")) {
            serverLevel.m_8767_(ParticleTypes.f_123810_, 
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                3 + cache.levitationResistance, 0.3, 0.3, 0.3, 0.05);
        }
        
        // BLINDNESS RESISTANCE ENHANCEMENT
        if (hasBlindnessResistance() || hasEffectInState(currentState, "blindnessResistance")) {
            serverLevel.m_8767_(ParticleTypes.f_175827_, 
                player.m_20185_(), player.m_20186_() + 1.6, player.m_20189_(),
                3 + cache.blindnessResistance, 0.3, 0.3, 0.3, 0.05);
        }
        
        // WEAKNESS RESISTANCE ENHANCEMENT
        if (hasWeaknessResistance() || hasEffectInState(currentState, "weaknessResistance")) {
            serverLevel.m_8767_(ParticleTypes.f_123792_, 
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                3 + cache.weaknessResistance, 0.3, 0.3, 0.3, 0.05);
        }
        
        // MINING FATIGUE RESISTANCE ENHANCEMENT
        if (hasMiningFatigueResistance() || hasEffectInState(currentState, "miningFatigueResistance")) {
            serverLevel.m_8767_(ParticleTypes.f_123797_, 
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                3 + cache.miningFatigueResistance, 0.3, 0.3, 0.3, 0.05);
        }
        
        // HUNGER RESISTANCE ENHANCEMENT
        if (hasHungerResistance() || hasEffectInState(currentState, "hungerResistance")) {
            serverLevel.m_8767_(ParticleTypes.f_123748_, 
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                3 + cache.hungerResistance, 0.3, 0.3, 0.3, 0.05);
        }
        
        // NAUSEA RESISTANCE ENHANCEMENT
        if (hasNauseaResistance() || hasEffectInState(currentState, "nauseaResistance")) {
            serverLevel.m_8767_(ParticleTypes.f_123809_, 
                player.m_20185_(), player.m_20186_() + 1.6, player.m_20189_(),
                3 + cache.nauseaResistance, 0.3, 0.3, 0.3, 0.05);
        }
        
        // ON-HIT EFFECTS ENHANCEMENT
        if (hasAnyOnHitEffect()) {
            // Uses a fixed count of 3 for any on-hit effect, however many are enabled.
            serverLevel.m_8767_(ParticleTypes.f_123766_, 
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                3, 0.3, 0.3, 0.3, 0.05);
        }
        
        // Activation sound, only when the armor sound has not already been played
        boolean hasSound = hasArmorBoost() || hasEffectInState(currentState, "armor");
        // The armor branch above already played a sound, so this check keeps a second activation
        // sound from playing.
        if (!hasSound) {
            // Only add effects that should have notifications (enhancement effects)
            hasSound = hasHealthBoost() || hasEffectInState(currentState, "health") ||
                      hasStrengthBoost() || hasEffectInState(currentState, "strength") ||
                      hasNightVision() || hasEffectInState(currentState, "nightVision") ||
                      hasJumpBoost() || hasEffectInState(currentState, "jump") ||
                      hasLuck() || hasEffectInState(currentState, "luck") ||
                      hasTickAcceleration() || hasEffectInState(currentState, "tickAcceleration") ||
                      hasPoisonResistance() || hasEffectInState(currentState, "poisonResistance") ||
                      hasColdResistance() || hasEffectInState(currentState, "coldResistance") ||
                      hasHasteBoost() || hasEffectInState(currentState, "haste") ||
                      hasAnyOnHitEffect();
            
            // Only the listed enhancements trigger this sound; resistances outside the list, such
            // as fire resistance, do not.
            if (hasSound) {
                net.eltario.factory.MethodCreationFactory.playSound(player, net.minecraft.sounds.SoundEvents.f_12275_, 0.2f, 1.3f);
            }
        }
    }
    /**
     * Called when the effect is removed from an entity.
     * <p>Handles cleanup of attribute modifiers and tracking data.</p>
     */
    @Override
    public void m_6386_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
        // The parent removal runs first; the non-player check follows it, so non-player entities
        // still get the parent behavior.
        super.m_6386_(entity, attributeMap, amplifier);
        if (!(entity instanceof Player)) return;
        Player player = (Player) entity;
        UUID playerId = player.m_142081_();
        String effectId = getEffectRegistryName();
        // Remove attribute modifiers
        updateAttributeModifiersForStateTransition(player, getCurrentState(player), getDefaultState(), amplifier);
        // Each removal below is gated on its global switch only; modifiers added for a state are
        // expected to be cleared by the state transition above.
        safeRemoveModifier(player, Attributes.f_22276_, HEALTH_MODIFIER_UUID, hasHealthBoost());
        safeRemoveModifier(player, Attributes.f_22284_, ARMOR_MODIFIER_UUID, hasArmorBoost());
        safeRemoveModifier(player, Attributes.f_22279_, SPEED_MODIFIER_UUID, hasSpeedBoost());
        safeRemoveModifier(player, Attributes.f_22286_, LUCK_MODIFIER_UUID, hasLuck());
        safeRemoveModifier(player, Attributes.f_22281_, STRENGTH_MODIFIER_UUID, hasStrengthBoost());
        safeRemoveModifier(player, ForgeMod.SWIM_SPEED.get(), SWIM_SPEED_MODIFIER_UUID, hasSwimSpeed());
        // Clean up state-specific tracking
        cleanupMap(EFFECT_SPECIFIC_STATES, effectId, playerId);
        cleanupMap(EFFECT_SPECIFIC_EXPIRY_TIMES, effectId, playerId);

        // The player's set is dropped once empty, so ACTIVE_COMBO_EFFECTS holds no player with
        // zero active effects.
        if(ACTIVE_COMBO_EFFECTS.containsKey(playerId)) { Set<String> set = ACTIVE_COMBO_EFFECTS.get(playerId); set.remove(effectId); if(set.isEmpty()) ACTIVE_COMBO_EFFECTS.remove(playerId); }
        // The night vision entry is cleared only when this effect owns it, so removing one effect
        // does not clear an entry registered by another effect for the same player.
        if (effectId.equals(ACTIVE_NIGHT_VISION_EFFECTS.get(playerId))) ACTIVE_NIGHT_VISION_EFFECTS.remove(playerId);
        
        // Restore jump height and step height on the client
        if (hasJumpBoost() && player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
            // Sends a jump multiplier of 1.0 so the client returns to unmodified jump height; only
            // server players have a connection to send on.
            net.eltario.familiarsreimaginedapi.network.ModNetworking.INSTANCE.sendTo(
                new net.eltario.familiarsreimaginedapi.network.server.ability.function.JumpBoostPacket(1.0f),
                serverPlayer.f_8906_.m_6198_(),
                net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT
            );
        }
        if (hasStepHeight() && player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
            STEP_HEIGHT_PLAYERS.remove(playerId);
            // The server-side value is reset here and the same value is sent to the client, so
            // both sides agree on step height after removal.
            player.f_19793_ = 0.6f; // Reset to minecraft default
            net.eltario.familiarsreimaginedapi.network.ModNetworking.INSTANCE.sendTo(
                new net.eltario.familiarsreimaginedapi.network.server.ability.function.StepHeightSyncPacket(0.6f),
                serverPlayer.f_8906_.m_6198_(),
                net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT
            );
        }
        
        // Slow fall check; no cleanup is performed for it
        if (hasSlowFall() || hasEffectInState(getCurrentState(player), "slowFall")) {
            if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
            }
        }
    }
    /**
     * Removes one player's entry from a per-effect map and drops the effect key once no players
     * remain, so the outer maps do not keep empty inner maps. A missing effect key is ignored.
     */
    private static <T> void cleanupMap(Map<String, Map<UUID,T>> m, String k, UUID id) {
        Map<UUID,T> inner = m.get(k); if (inner != null) { inner.remove(id); if (inner.isEmpty()) m.remove(k); }
    }
    private void safeRemoveModifier(LivingEntity entity, Attribute attribute, UUID modifierUUID, boolean shouldRemove) {
        // Modifiers are removed only for switches this effect has enabled, so one effect does not
        // strip a modifier whose switch it lacks.
        if (!shouldRemove) return;
        AttributeInstance attributeInstance = entity.m_21051_(attribute);
        if (attributeInstance != null) {
            attributeInstance.m_22120_(modifierUUID);
            // Clamp health when removing health boost effect
            if (attribute == Attributes.f_22276_ && entity instanceof Player player) {
                clampPlayerHealth(player);
            }
        }
    }
    private static void clampPlayerHealth(Player player) {
        float currentHealth = player.m_21223_();
        float maxHealth = player.m_21233_();
        // Only lowers health; a player at or below the maximum is left unchanged. For example,
        // health 30 with max 20 becomes 20.
        if (currentHealth > maxHealth) {
            player.m_21153_(maxHealth);
        }
    }

}
