package net.eltario.factory;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.eltario.familiarsreimaginedapi.effect.BaseEmptyEffect;

@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi")
public abstract class MobEffectFactory extends BaseEmptyEffect {

    private static final Map<UUID, Set<String>> ACTIVE_COMBO_EFFECTS;
    private static final Map<UUID, String> ACTIVE_NIGHT_VISION_EFFECTS;
    public static final Map<String, MobEffectFactory> EFFECT_REGISTRY_CACHE;
    private static final Set<UUID> STEP_HEIGHT_PLAYERS;
    private static final Map<UUID, Long> LAST_FALL_DAMAGE_TIME;
    private static final Map<UUID, Long> LAST_RESISTANCE_DAMAGE_TIME;
    private static final Map<UUID, Long> LAST_LIFE_STEAL_TRIGGER;
    private static final Map<String, Map<UUID, Integer>> EFFECT_SPECIFIC_STATES;
    private static final Map<String, Map<UUID, Long>> EFFECT_SPECIFIC_EXPIRY_TIMES;
    
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerFallDamage(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Only this exact damage source counts; any other hurt event passes through untouched.
        if (event.getSource() != DamageSource.f_19315_) return;
        
        UUID playerId = player.m_142081_();
        long currentTime = player.f_19853_.m_46467_();
        
        // Ignore repeated fall damage within 2 ticks
        Long lastTime = LAST_FALL_DAMAGE_TIME.get(playerId);
        // The time is in world game ticks. A second fall hit within 2 ticks of the last recorded
        // one gets no reduction and stays at full damage.
        if (lastTime != null && currentTime - lastTime < 2) {
            return;
        }
        
        // The time is recorded before any effect is checked, so a hit that no effect reduces still
        // opens the 2-tick window.
        LAST_FALL_DAMAGE_TIME.put(playerId, currentTime);
        
        Set<String> activeEffectNames = ACTIVE_COMBO_EFFECTS.get(player.m_142081_());
        if (activeEffectNames == null || activeEffectNames.isEmpty()) return;
        
        // The combo set holds effect names, which are resolved through the registry cache. A name
        // with no cache entry is skipped.
        for (String activeEffectName : activeEffectNames) {
            MobEffectFactory cachedEffect = EFFECT_REGISTRY_CACHE.get(activeEffectName);
            if (cachedEffect == null) continue;
            
            boolean enabledGlobally = cachedEffect.hasFeatherFalling();
            int currentState = cachedEffect.getCurrentState(player);
            boolean enabledByState = cachedEffect.hasEffectInState(currentState, "featherFalling");
            
            if (!enabledGlobally && !enabledByState) {
                continue;
            }
            
            // A negative result means the player does not carry this effect instance, even though
            // its name is still in the combo set.
            int globalAmplifier = getEffectAmplifierFast(player, cachedEffect);
            if (globalAmplifier < 0) continue;
            
            int featherAmplifier;
            if (enabledGlobally) {
                featherAmplifier = cachedEffect.getFeatherFallingAmplifier(globalAmplifier);
            } else {
                featherAmplifier = cachedEffect.getAmplifierInState(currentState, 10, globalAmplifier);
            }
            
            // Each feather-falling level removes a quarter of the damage, capped at all of it:
            // amplifier 0 gives 25%, 1 gives 50%, 3 or higher gives 100%.
            float reductionPercent = Math.min(0.25f * (featherAmplifier + 1), 1.0f);
            float originalDamage = event.getAmount();
            float reducedDamage = originalDamage * (1.0f - reductionPercent);
            event.setAmount(reducedDamage);
            
            ServerLevel level = MethodCreationFactory.getServerLevel(player);
            if (level != null && reducedDamage < originalDamage) {
                level.m_8767_(
                    new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50041_.m_49966_()),
                    player.m_20185_(), player.m_20186_() + 0.1, player.m_20189_(),
                    8 + featherAmplifier, 0.8, 0.1, 0.8, 0.05
                );
                
                MethodCreationFactory.playSound(player, SoundEvents.f_12639_, 0.3f, 1.3f);
            }
            
            // Only the first matching effect applies its reduction. The set's iteration order
            // decides which one wins, and reductions never stack.
            break;
        }
    }
    
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerPoisonDamage(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        
        Set<String> activeEffectNames = ACTIVE_COMBO_EFFECTS.get(player.m_142081_());
        if (activeEffectNames == null || activeEffectNames.isEmpty()) return;
        
        for (String activeEffectName : activeEffectNames) {
            MobEffectFactory cachedEffect = EFFECT_REGISTRY_CACHE.get(activeEffectName);
            if (cachedEffect == null) continue;
            
            boolean enabledGlobally = cachedEffect.hasPoisonResistance();
            int currentState = cachedEffect.getCurrentState(player);
            boolean enabledByState = cachedEffect.hasEffectInState(currentState, "poisonResistance");
            
            if (!enabledGlobally && !enabledByState) {
                continue;
            }
            
            int globalAmplifier = getEffectAmplifierFast(player, cachedEffect);
            if (globalAmplifier < 0) continue;
            
            int poisonAmplifier;
            if (enabledGlobally) {
                poisonAmplifier = cachedEffect.getPoisonResistanceAmplifier(globalAmplifier);
            } else {
                poisonAmplifier = cachedEffect.getAmplifierInState(currentState, 17, globalAmplifier);
            }
            
            DamageSource damageSource = event.getSource();
            // Only this damage source cancels the hit, and only while the player also has this
            // vanilla effect. Any other damage leaves the loop without a break, so later effects
            // are still checked.
            boolean isPoisonDamage = (damageSource == DamageSource.f_19319_ && player.m_21023_(MobEffects.f_19614_));

            // An amplifier of 0 enables the feature but does nothing here. Full immunity needs 1
            // or more.
            if (isPoisonDamage && poisonAmplifier >= 1) {
                event.setCanceled(true);
                
                ServerLevel level = MethodCreationFactory.getServerLevel(player);
                if (level != null) {
                    level.m_8767_(
                        ParticleTypes.f_123753_,
                        player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                        3 + poisonAmplifier, 0.3, 0.3, 0.3, 0.05
                    );
                    
                    MethodCreationFactory.playSound(player, SoundEvents.f_12389_, 0.2f, 1.3f);
                }
                
                break;
            }
        }
    }
    
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerColdDamage(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        
        Set<String> activeEffectNames = ACTIVE_COMBO_EFFECTS.get(player.m_142081_());
        if (activeEffectNames == null || activeEffectNames.isEmpty()) return;
        
        for (String activeEffectName : activeEffectNames) {
            MobEffectFactory cachedEffect = EFFECT_REGISTRY_CACHE.get(activeEffectName);
            if (cachedEffect == null) continue;
            
            boolean enabledGlobally = cachedEffect.hasColdResistance();
            int currentState = cachedEffect.getCurrentState(player);
            boolean enabledByState = cachedEffect.hasEffectInState(currentState, "coldResistance");
            
            if (!enabledGlobally && !enabledByState) {
                continue;
            }
            
            int globalAmplifier = getEffectAmplifierFast(player, cachedEffect);
            if (globalAmplifier < 0) continue;
            
            int coldAmplifier;
            if (enabledGlobally) {
                coldAmplifier = cachedEffect.getColdResistanceAmplifier(globalAmplifier);
            } else {
                coldAmplifier = cachedEffect.getAmplifierInState(currentState, 18, globalAmplifier);
            }
            
            DamageSource damageSource = event.getSource();
            // Only this one damage source is cancelled. The hit is dropped outright rather than
            // reduced.
            boolean isColdDamage = (damageSource == DamageSource.f_146701_);

            if (isColdDamage && coldAmplifier >= 1) {
                event.setCanceled(true);
                
                ServerLevel level = MethodCreationFactory.getServerLevel(player);
                if (level != null) {
                    level.m_8767_(
                        ParticleTypes.f_123754_,
                        player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                        3 + coldAmplifier, 0.3, 0.3, 0.3, 0.05
                    );
                    
                    MethodCreationFactory.playSound(player, SoundEvents.f_12474_, 0.2f, 1.3f);
                }
                
                break;
            }
        }
    }

    /**
     * Scans the player's active effects for this exact effect object and returns its amplifier.
     * Returns -1 when it is absent, and callers treat any negative value as "not present".
     */
    private static int getEffectAmplifierFast(Player player, MobEffectFactory targetEffect) {
        for (MobEffectInstance effectInstance : player.m_21220_()) {
            if (effectInstance.m_19544_() == targetEffect) {
                return effectInstance.m_19564_();
            }
        }
        return -1;
    }

    public static float calculateGammaValue(int amplifier) {
        // Example: amplifier 0 gives 8, 1 gives 12, and 3 or higher is capped at 20.
        return Math.min(8.0f + (amplifier * 4.0f), 20.0f);
    }
    
    public static boolean hasAnyNightVisionEffect(UUID playerId) {
        return ACTIVE_NIGHT_VISION_EFFECTS.containsKey(playerId);
    }

    public static String getActiveNightVisionEffect(UUID playerId) {
        return ACTIVE_NIGHT_VISION_EFFECTS.get(playerId);
    }

    @Mod.EventBusSubscriber(modid = "familiarsreimaginedapi", value = Dist.CLIENT)
    public static class ClientHandler {
        private static boolean effectActive = false;
        private static boolean gammaModified = false;
        private static float savedGamma = 1.0f;
        private static int currentAmplifier = 0;

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END) return;
            
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null) {
                resetGammaIfNeeded(mc);
                return;
            }

            boolean hasNightVision = false;
            int maxAmplifier = 0;

            for (MobEffectInstance effectInstance : mc.f_91074_.m_21220_()) {
                if (!(effectInstance.m_19544_() instanceof MobEffectFactory effect)) continue;
                
                int currentState = effect.getCurrentState(mc.f_91074_);
                boolean globalNightVision = effect.hasNightVision();
                boolean stateNightVision = effect.hasEffectInState(currentState, "nightVision");
                
                if (globalNightVision || stateNightVision) {
                    hasNightVision = true;
                    int amplifier;
                    
                    if (globalNightVision) {
                        amplifier = effect.getNightVisionAmplifier(effectInstance.m_19564_());
                    } else {
                        amplifier = effect.getAmplifierInState(currentState, 4, effectInstance.m_19564_());
                    }
                    
                    maxAmplifier = Math.max(maxAmplifier, amplifier);
                    // The loop stops at the first effect with night vision, so maxAmplifier only
                    // ever holds that single effect's amplifier.
                    break;
                }
            }

            // State is updated only when something changed. Losing the effect restores any gamma
            // that is still raised.
            if (hasNightVision != effectActive || maxAmplifier != currentAmplifier) {
                effectActive = hasNightVision;
                currentAmplifier = maxAmplifier;

                if (!effectActive) {
                    resetGammaIfNeeded(mc);
                }
            }
        }
        
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void onRenderTickStart(TickEvent.RenderTickEvent event) {
            if (event.phase != TickEvent.Phase.START || !effectActive) return;
            
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null) return;

            // The guard keeps a second START without an END from saving the already raised gamma
            // as the player's own value.
            if (!gammaModified) {
                savedGamma = (float) mc.f_91066_.f_92071_;
                mc.f_91066_.f_92071_ = calculateGammaValue(currentAmplifier);
                gammaModified = true;
            }
        }
        
        /**
         * This runs at lowest priority, so other END handlers still see the raised gamma before it
         * is restored.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void onRenderTickEnd(TickEvent.RenderTickEvent event) {
            if (event.phase != TickEvent.Phase.END) return;
            
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null) return;

            if (gammaModified) {
                mc.f_91066_.f_92071_ = savedGamma;
                gammaModified = false;
            }
        }
        
        @SubscribeEvent
        public static void onWorldLoad(WorldEvent.Load event) {
            // Only client-side worlds affect client gamma; server world events are ignored.
            if (event.getWorld().m_5776_()) {
                effectActive = false;
                resetGammaIfNeeded(Minecraft.m_91087_());
            }
        }
        
        @SubscribeEvent
        public static void onWorldUnload(WorldEvent.Unload event) {
            if (event.getWorld().m_5776_()) {
                effectActive = false;
                resetGammaIfNeeded(Minecraft.m_91087_());
            }
        }
        
        private static void resetGammaIfNeeded(Minecraft mc) {
            if (gammaModified) {
                mc.f_91066_.f_92071_ = savedGamma;
                gammaModified = false;
            }
            // Clearing these flags means the next client tick finds a change and turns the effect
            // back on if it still applies.
            effectActive = false;
            currentAmplifier = 0;
        }
    }

    protected float getHasteMultiplier(int amplifier) {
        // Each level adds 5%: amplifier 4 gives 1.2 times the break speed.
        return 1.0f + (amplifier * 0.05f);
    }
    
    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onPlayerBreakSpeedHaste(PlayerEvent.BreakSpeed event) {
        if (!(event.getEntity() instanceof Player player)) return;

        boolean foundHasteEffect = false;

        for (MobEffectInstance effectInstance : player.m_21220_()) {
            MobEffect effect = effectInstance.m_19544_();
            
            if (!(effect instanceof MobEffectFactory mobEffectFactory)) continue;
            
            int currentState = mobEffectFactory.getCurrentState(player);
            boolean hasGlobalHaste = mobEffectFactory.hasHasteBoost();
            boolean hasStateHaste = mobEffectFactory.hasEffectInState(currentState, "haste");
            
            if (!hasGlobalHaste && !hasStateHaste) continue;
            
            foundHasteEffect = true;
            
            int globalAmplifier = effectInstance.m_19564_();
            int hasteAmplifier;
            
            // When both the global and the state sources give haste, the stronger amplifier is
            // used rather than their sum.
            if (hasGlobalHaste && hasStateHaste) {
                int globalHasteAmp = mobEffectFactory.getHasteAmplifier(globalAmplifier);
                int stateHasteAmp = mobEffectFactory.getAmplifierInState(currentState, 30, globalAmplifier);
                hasteAmplifier = Math.max(globalHasteAmp, stateHasteAmp);
            } else if (hasGlobalHaste) {
                hasteAmplifier = mobEffectFactory.getHasteAmplifier(globalAmplifier);
            } else {
                hasteAmplifier = mobEffectFactory.getAmplifierInState(currentState, 30, globalAmplifier);
            }
            
            float multiplier = mobEffectFactory.getHasteMultiplier(hasteAmplifier);
            float originalSpeed = event.getNewSpeed();
            event.setNewSpeed(event.getNewSpeed() * multiplier);
            float newSpeed = event.getNewSpeed();

            // Only the first effect with haste changes the speed.
            break;
        }
    }
    
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerKnockback(LivingKnockBackEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        
        Set<String> activeEffectNames = ACTIVE_COMBO_EFFECTS.get(player.m_142081_());
        if (activeEffectNames == null || activeEffectNames.isEmpty()) return;
        
        for (String activeEffectName : activeEffectNames) {
            MobEffectFactory cachedEffect = EFFECT_REGISTRY_CACHE.get(activeEffectName);
            if (cachedEffect == null) continue;
            
            boolean enabledGlobally = cachedEffect.hasKnockbackResistance();
            int currentState = cachedEffect.getCurrentState(player);
            boolean enabledByState = cachedEffect.hasEffectInState(currentState, "knockbackResistance");
            
            if (!enabledGlobally && !enabledByState) {
                continue;
            }
            
            int globalAmplifier = getEffectAmplifierFast(player, cachedEffect);
            if (globalAmplifier < 0) continue;
            
            int knockbackAmplifier;
            if (enabledGlobally) {
                knockbackAmplifier = cachedEffect.getKnockbackResistanceAmplifier(globalAmplifier);
            } else {
                knockbackAmplifier = cachedEffect.getAmplifierInState(currentState, 31, globalAmplifier);
            }
            
            // From amplifier 1 up the knockback is cancelled outright and the handler returns, so
            // no later effect runs.
            if (knockbackAmplifier >= 1) {
                event.setCanceled(true);
                
                ServerLevel level = MethodCreationFactory.getServerLevel(player);
                if (level != null) {
                    level.m_8767_(
                        ParticleTypes.f_123808_,
                        player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                        3 + knockbackAmplifier, 0.3, 0.3, 0.3, 0.05
                    );
                    
                    MethodCreationFactory.playSound(player, SoundEvents.f_11668_, 0.2f, 1.5f);
                }
                
                return;
            }
            
            // Unlike the feather-falling reduction this has no cap. It is only reached with an
            // amplifier of 0 or below (1 and up cancel above), so 0 halves the strength. A
            // negative amplifier gives a reduction under zero, which raises the strength instead.
            float reductionPercent = 0.5f * (knockbackAmplifier + 1);
            float newStrength = event.getStrength() * (1.0f - reductionPercent);
            event.setStrength(newStrength);
        }
    }
    
    @SubscribeEvent
    public static void onPlayerLogout(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        UUID playerId = event.getEntity().m_142081_();
        STEP_HEIGHT_PLAYERS.remove(playerId);
        ACTIVE_NIGHT_VISION_EFFECTS.remove(playerId);
        ACTIVE_COMBO_EFFECTS.remove(playerId);
        LAST_FALL_DAMAGE_TIME.remove(playerId);
        LAST_RESISTANCE_DAMAGE_TIME.remove(playerId);
        LAST_LIFE_STEAL_TRIGGER.remove(playerId);
        
        // Each per-effect map is keyed by player, so a logout has to clear the player from every
        // one of them.
        for (Map<UUID, ?> stateMap : EFFECT_SPECIFIC_STATES.values()) {
            stateMap.remove(playerId);
        }
        
        for (Map<UUID, ?> expiryMap : EFFECT_SPECIFIC_EXPIRY_TIMES.values()) {
            expiryMap.remove(playerId);
        }
        
        if (event.getEntity() instanceof Player player) {
            // The step height is set back to 0.6 on logout whether or not a step-height effect was
            // active.
            player.f_19793_ = 0.6f;
        }
    }

    /**
     * The result holds two sub-tags, "CurrentStates" (effect id to an int) and "ExpiryTimes"
     * (effect id to a game-time long). Effects with no entry for this player are left out.
     */
    public static CompoundTag serializeEffectStatesForPlayer(UUID playerId) {
        CompoundTag statesTag = new CompoundTag();
        
        CompoundTag currentStatesTag = new CompoundTag();
        for (Map.Entry<String, Map<UUID, Integer>> entry : EFFECT_SPECIFIC_STATES.entrySet()) {
            String effectId = entry.getKey();
            Map<UUID, Integer> stateMap = entry.getValue();
            
            if (stateMap.containsKey(playerId)) {
                currentStatesTag.m_128405_(effectId, stateMap.get(playerId));
            }
        }
        statesTag.m_128365_("CurrentStates", currentStatesTag);
        
        CompoundTag expiryTimesTag = new CompoundTag();
        for (Map.Entry<String, Map<UUID, Long>> entry : EFFECT_SPECIFIC_EXPIRY_TIMES.entrySet()) {
            String effectId = entry.getKey();
            Map<UUID, Long> expiryMap = entry.getValue();
            
            if (expiryMap.containsKey(playerId)) {
                expiryTimesTag.m_128356_(effectId, expiryMap.get(playerId));
            }
        }
        statesTag.m_128365_("ExpiryTimes", expiryTimesTag);
        
        return statesTag;
    }

    /**
     * Loading adds to the existing maps and never removes anything. States are restored before
     * expiries, so an expired entry below overwrites the state just loaded with the default.
     */
    public static void deserializeEffectStatesForPlayer(Player player, CompoundTag statesTag) {
        UUID playerId = player.m_142081_();
        long currentTime = player.f_19853_.m_46467_();
        
        if (statesTag.m_128441_("CurrentStates")) {
            CompoundTag currentStatesTag = statesTag.m_128469_("CurrentStates");
            
            for (String effectId : currentStatesTag.m_128431_()) {
                int state = currentStatesTag.m_128451_(effectId);
                EFFECT_SPECIFIC_STATES.computeIfAbsent(effectId, k -> new ConcurrentHashMap<>())
                                     .put(playerId, state);
            }
        }
        
        if (statesTag.m_128441_("ExpiryTimes")) {
            CompoundTag expiryTimesTag = statesTag.m_128469_("ExpiryTimes");
            
            for (String effectId : expiryTimesTag.m_128431_()) {
                long savedExpiryTime = expiryTimesTag.m_128454_(effectId);
                
                // Saved expiries are absolute world game time, compared with the current time of
                // the world being loaded into.
                if (savedExpiryTime > currentTime) {
                    EFFECT_SPECIFIC_EXPIRY_TIMES.computeIfAbsent(effectId, k -> new ConcurrentHashMap<>())
                                               .put(playerId, savedExpiryTime);
                } else {
                    // Expired while offline: fall back to the effect's default state
                    MobEffectFactory effect = EFFECT_REGISTRY_CACHE.get(effectId);
                    // An effect missing from the registry cache gets neither an expiry nor a reset
                    // state, so any state loaded above is kept.
                    if (effect != null) {
                        int defaultState = effect.getDefaultState();
                        EFFECT_SPECIFIC_STATES.computeIfAbsent(effectId, k -> new ConcurrentHashMap<>())
                                             .put(playerId, defaultState);
                    }
                }
            }
        }
    }
}
