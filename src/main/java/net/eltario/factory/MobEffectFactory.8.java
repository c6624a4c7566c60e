package net.eltario.factory;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.fml.common.Mod;
import net.eltario.familiarsreimaginedapi.effect.BaseEmptyEffect;
import net.eltario.familiarsreimaginedapi.familiars.handler.effect.AbilityEnchantHandler;

@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi")
public abstract class MobEffectFactory extends BaseEmptyEffect {

    /**
     * Maps player UUID to the names of active combo effects; every handler returns early when a
     * player has no entry or an empty set.
     */
    private static final Map<UUID, Set<String>> ACTIVE_COMBO_EFFECTS;
    
    /**
     * Looks up effect instances by name; names with no entry are skipped in each handler.
     */
    public static final Map<String, MobEffectFactory> EFFECT_REGISTRY_CACHE;
    
    /**
     * Cleans up the other items before enchanting the main hand, so the boost follows the item
     * being held. The cleanup runs even when enchanting is then blocked.
     */
    private void handleMainHandOnlyEnchantment(Player player) {
        ItemStack mainHand = player.m_21205_();
        
        if (!mainHand.m_41619_() && getEnchantmentItemFilter().test(mainHand.m_41720_()) && shouldEnhanceItem(mainHand)) {
            restoreEnchantmentsNotInMainHand(player, mainHand);
            if (!AbilityEnchantHandler.shouldBlockEnchantments(player, mainHand)) {
                applyEnchantmentsToItem(player, mainHand);
            }
        }
    }
    
    /**
     * Walks every inventory slot and then the offhand, applying to each matching item unless
     * enchanting is blocked for that item.
     */
    private void handleAllValidItemsEnchantment(Player player) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack item = player.m_150109_().m_8020_(i);
            if (!item.m_41619_() && getEnchantmentItemFilter().test(item.m_41720_()) && shouldEnhanceItem(item)) {
                if (!AbilityEnchantHandler.shouldBlockEnchantments(player, item)) {
                    applyEnchantmentsToItem(player, item);
                }
            }
        }
        
        ItemStack offhand = player.m_21206_();
        if (!offhand.m_41619_() && getEnchantmentItemFilter().test(offhand.m_41720_()) && shouldEnhanceItem(offhand)) {
            if (!AbilityEnchantHandler.shouldBlockEnchantments(player, offhand)) {
                applyEnchantmentsToItem(player, offhand);
            }
        }
    }
    
    /**
     * Only stacks not already marked get changed, so repeated calls do not save enchantments again
     * or raise them twice. The current enchantments are stored before the mark is set, so they can
     * be restored later.
     */
    private void applyEnchantmentsToItem(Player player, ItemStack item) {
        if (MethodCreationFactory.isFamiliarEnchanted(item)) {
            return;
        }
        
        MethodCreationFactory.storeEnchantments(item);
        
        item.m_41784_().m_128379_("familiar_enchanted", true);
        
        Map<Enchantment, Integer> enchantsToApply = getEnchantmentsToApply();
        Map<Enchantment, Integer> currentEnchants = new HashMap<>(EnchantmentHelper.m_44831_(item));
        boolean wasModified = false;
        
        for (Map.Entry<Enchantment, Integer> entry : enchantsToApply.entrySet()) {
            Enchantment enchant = entry.getKey();
            int desiredLevel = entry.getValue();
            int currentLevel = currentEnchants.getOrDefault(enchant, 0);
            
            // Enchantments are only ever raised to the wanted level; higher existing levels are
            // kept, and the item is rewritten only when something changed.
            if (currentLevel < desiredLevel) {
                currentEnchants.put(enchant, desiredLevel);
                wasModified = true;
            }
        }
        
        if (wasModified) {
            EnchantmentHelper.m_44865_(currentEnchants, item);
        }
    }
    
    /**
     * Restores every marked item in the offhand and inventory that does not match the main hand,
     * so only the held item keeps the added enchantments.
     */
    private void restoreEnchantmentsNotInMainHand(Player player, ItemStack mainHand) {
        ItemStack offhand = player.m_21206_();
        if (!offhand.m_41619_() && getEnchantmentItemFilter().test(offhand.m_41720_())) {
            if (MethodCreationFactory.isFamiliarEnchanted(offhand) && !ItemStack.m_41728_(offhand, mainHand)) {
                MethodCreationFactory.restoreEnchantments(player, offhand);
            }
        }
        
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack item = player.m_150109_().m_8020_(i);
            if (!item.m_41619_() && getEnchantmentItemFilter().test(item.m_41720_())) {
                if (MethodCreationFactory.isFamiliarEnchanted(item) && !ItemStack.m_41728_(item, mainHand)) {
                    MethodCreationFactory.restoreEnchantments(player, item);
                }
            }
        }
    }

    /**
     * Runs at HIGHEST priority so the reduction is applied before the NORMAL-priority hurt
     * listeners in this class read the damage amount.
     */
    @net.minecraftforge.eventbus.api.SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST)
    public static void applyCustomResistance(net.minecraftforge.event.entity.living.LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        
        Set<String> activeEffectNames = ACTIVE_COMBO_EFFECTS.get(player.m_142081_());
        if (activeEffectNames == null || activeEffectNames.isEmpty()) return;
        
        UUID playerId = player.m_142081_();
        long currentTime = player.f_19853_.m_46467_();
        
        // Same hit delivered more than once in a tick is only reduced once
        String damageSource = event.getSource().m_19385_();
        Entity sourceEntity = event.getSource().m_7639_();
        String entityId = sourceEntity != null ? sourceEntity.m_142081_().toString() : "null";
        // The key combines player, game tick, damage source id and source entity UUID, so two hits
        // of the same kind from the same entity in the same tick share one key and only the first
        // is reduced.
        String damageEventId = playerId + "_" + currentTime + "_" + damageSource + "_" + entityId;
        
        if (PROCESSED_DAMAGE_EVENTS.contains(damageEventId)) {
            return;
        }
        
        PROCESSED_DAMAGE_EVENTS.add(damageEventId);
        // Prunes keys older than 5 ticks so the set does not grow without bound; the tick is read
        // from the second underscore-separated field, and any key that does not parse is dropped.
        PROCESSED_DAMAGE_EVENTS.removeIf(id -> {
            String[] parts = id.split("_");
            if (parts.length >= 2) {
                try {
                    long eventTime = Long.parseLong(parts[1]);
                    return (currentTime - eventTime) > 5;
                } catch (NumberFormatException e) {
                    return true;
                }
            }
            return true;
        });
        
        // Only the strongest resistance among all active combo effects applies; the levels do not
        // add up.
        int highestResistanceLevel = 0;
        
        for (String activeEffectName : activeEffectNames) {
            MobEffectFactory cachedEffect = EFFECT_REGISTRY_CACHE.get(activeEffectName);
            if (cachedEffect == null) continue;
            
            boolean hasGlobalRes = cachedEffect.hasResistanceBoost();
            int currentState = cachedEffect.getCurrentState(player);
            boolean hasStateRes = cachedEffect.hasEffectInState(currentState, "resistance");
            
            if (!hasGlobalRes && !hasStateRes) continue;
            
            int globalAmplifier = getEffectAmplifierFast(player, cachedEffect);
            if (globalAmplifier < 0) continue;
            
            AmplifierCache cache = new AmplifierCache(cachedEffect, globalAmplifier, currentState);
            
            // Resistance from the cache is zero-based, so a stored 0 still counts as level 1 here.
            int resistanceLevel = cache.resistance + 1;
            highestResistanceLevel = Math.max(highestResistanceLevel, resistanceLevel);
        }
        
        if (highestResistanceLevel > 0) {
            // Each effective resistance level cuts damage by 20%, capped at 100%: level 1 gives
            // 20%, level 3 gives 60%, level 5 or more cancels the damage entirely.
            float reductionPercent = Math.min(1.0f, (highestResistanceLevel * 0.20f));
            float originalDamage = event.getAmount();
            float reducedDamage = originalDamage * (1.0f - reductionPercent);
            event.setAmount(reducedDamage);
        }
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.NORMAL)
    public static void onPlayerDealsHurt(net.minecraftforge.event.entity.living.LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof Player player)) return;
        if (!(event.getEntity() instanceof LivingEntity target)) return;
        
        Set<String> activeEffectNames = ACTIVE_COMBO_EFFECTS.get(player.m_142081_());
        if (activeEffectNames == null || activeEffectNames.isEmpty()) return;
        
        float actualDamage = event.getAmount();
        // Hits already reduced to zero or below, for example by full resistance, trigger nothing.
        if (actualDamage <= 0) return;
        ServerLevel level = MethodCreationFactory.getServerLevel(player);
        if (level == null) return;
        
        UUID playerId = player.m_142081_();
        long currentTime = player.f_19853_.m_46467_();
        
        Long lastTime = LAST_ON_HIT_EFFECTS_TIME.get(playerId);
        // On-hit effects fire at most once per 3 ticks per player; hits inside that window skip
        // life steal and all other on-hit effects.
        if (lastTime != null && (currentTime - lastTime) < 3) {
            return;
        }
        
        // The timestamp is stored before the effects run, so the cooldown holds even if a later
        // effect throws.
        LAST_ON_HIT_EFFECTS_TIME.put(playerId, currentTime);
        
        for (String activeEffectName : activeEffectNames) {
            MobEffectFactory cachedEffect = EFFECT_REGISTRY_CACHE.get(activeEffectName);
            if (cachedEffect == null) continue;
            
            int globalAmplifier = getEffectAmplifierFast(player, cachedEffect);
            if (globalAmplifier < 0) continue;
            
            int currentState = cachedEffect.getCurrentState(player);
            
            AmplifierCache cache = new AmplifierCache(cachedEffect, globalAmplifier, currentState);
            
            // Life steal is handed the damage after earlier listeners have changed it, not the raw
            // hit.
            processLifeStealEffects(player, target, level, cachedEffect, cache, actualDamage);
            
            if (cachedEffect.hasAnyOnHitEffect()) {
                processNonLifeStealOnHitEffects(player, target, level, cachedEffect, cache);
            }
        }
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.NORMAL)
    public static void onPlayerTakesDamage(net.minecraftforge.event.entity.living.LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        
        Entity attacker = event.getSource().m_7639_();
        if (!(attacker instanceof LivingEntity livingAttacker)) return;
        
        Set<String> activeEffectNames = ACTIVE_COMBO_EFFECTS.get(player.m_142081_());
        if (activeEffectNames == null || activeEffectNames.isEmpty()) return;
        
        float actualDamage = event.getAmount();
        if (actualDamage <= 0) return;
        ServerLevel level = MethodCreationFactory.getServerLevel(player);
        if (level == null) return;
        
        for (String activeEffectName : activeEffectNames) {
            MobEffectFactory cachedEffect = EFFECT_REGISTRY_CACHE.get(activeEffectName);
            if (cachedEffect == null) continue;
            
            int globalAmplifier = getEffectAmplifierFast(player, cachedEffect);
            if (globalAmplifier < 0) continue;
            
            int currentState = cachedEffect.getCurrentState(player);
            
            AmplifierCache cache = new AmplifierCache(cachedEffect, globalAmplifier, currentState);
            
            // Each thorns kind is checked separately, so one effect can retaliate with several
            // kinds on the same hit, and every active effect adds its own.
            if (cache.thorns > 0) {
                // Every thorns kind deals 2 damage per level counted from 1: a stored level of 2
                // deals 6.
                float thornsDamage = 2.0f * (cache.thorns + 1);
                livingAttacker.m_6469_(DamageSource.m_19335_(player), thornsDamage);
                level.m_8767_(ParticleTypes.f_123797_,
                    livingAttacker.m_20185_(), livingAttacker.m_20186_() + livingAttacker.m_20192_()/2.0F,
                    livingAttacker.m_20189_(), 3, 0.2, 0.2, 0.2, 0.05);
            }
            if (cache.fireThorns > 0) {
                float thornsDamage = 2.0f * (cache.fireThorns + 1);
                livingAttacker.m_6469_(DamageSource.m_19335_(player), thornsDamage);
                
                // Fire thorns burn for 3 seconds plus 1 second per level, converted from ticks to
                // whole seconds: level 2 gives 100 ticks, which is 5 seconds.
                int fireDuration = 60 + (cache.fireThorns * 20);
                livingAttacker.m_20254_(fireDuration / 20);
                level.m_8767_(ParticleTypes.f_123744_,
                    livingAttacker.m_20185_(), livingAttacker.m_20186_() + livingAttacker.m_20192_()/2.0F,
                    livingAttacker.m_20189_(), 5, 0.2, 0.2, 0.2, 0.05);
            }
            
            if (cache.poisonThorns > 0) {
                float thornsDamage = 2.0f * (cache.poisonThorns + 1);
                livingAttacker.m_6469_(DamageSource.m_19335_(player), thornsDamage);
                
                int poisonDuration = cachedEffect.getPoisonThornsDuration(cache.poisonThorns);
                livingAttacker.m_7292_(new MobEffectInstance(MobEffects.f_19614_, poisonDuration, cache.poisonThorns, false, true));
                level.m_8767_(ParticleTypes.f_123811_,
                    livingAttacker.m_20185_(), livingAttacker.m_20186_() + livingAttacker.m_20192_()/2.0F,
                    livingAttacker.m_20189_(), 5, 0.2, 0.2, 0.2, 0.05);
            }
            
            if (cache.witherThorns > 0) {
                float thornsDamage = 2.0f * (cache.witherThorns + 1);
                livingAttacker.m_6469_(DamageSource.m_19335_(player), thornsDamage);
                
                int witherDuration = cachedEffect.getWitherThornsDuration(cache.witherThorns);
                livingAttacker.m_7292_(new MobEffectInstance(MobEffects.f_19615_, witherDuration, cache.witherThorns, false, true));
                level.m_8767_(ParticleTypes.f_123762_,
                    livingAttacker.m_20185_(), livingAttacker.m_20186_() + livingAttacker.m_20192_()/2.0F,
                    livingAttacker.m_20189_(), 5, 0.2, 0.2, 0.2, 0.05);
            }
            
            if (cache.freezingThorns > 0) {
                float thornsDamage = 2.0f * (cache.freezingThorns + 1);
                livingAttacker.m_6469_(DamageSource.m_19335_(player), thornsDamage);
                
                // Freezing adds 140 ticks plus 40 per level, but total frozen ticks are capped at
                // the target's freeze threshold plus 100.
                int freezeTicks = 140 + (cache.freezingThorns * 40);
                livingAttacker.m_146917_(Math.min(livingAttacker.m_146888_() + freezeTicks, livingAttacker.m_146891_() + 100));
                level.m_8767_(ParticleTypes.f_175821_,
                    livingAttacker.m_20185_(), livingAttacker.m_20186_() + livingAttacker.m_20192_()/2.0F,
                    livingAttacker.m_20189_(), 8, 0.3, 0.3, 0.3, 0.02);
            }
        }
    }

    private static final Set<String> PROCESSED_DAMAGE_EVENTS;
    private static final ConcurrentHashMap<UUID, Long> LAST_ON_HIT_EFFECTS_TIME;
    
    /**
     * Cancels fire at the attack stage so no hurt event follows; the hurt-stage handler below
     * repeats the same check for any fire damage that still gets this far.
     */
    @net.minecraftforge.eventbus.api.SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST)
    public static void onPlayerFireAttack(net.minecraftforge.event.entity.living.LivingAttackEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        
        net.minecraft.world.damagesource.DamageSource damageSource = event.getSource();
        
        // Counts as fire when the source is flagged as fire, is one of the listed built-in
        // sources, or has an id containing "lava" or "magma".
        boolean isFireDamage = damageSource.m_19384_() || 
                              damageSource == DamageSource.f_19308_ || 
                              damageSource == DamageSource.f_19307_ ||
                              damageSource == DamageSource.f_19305_ ||
                              damageSource == DamageSource.f_19309_ ||
                              damageSource.m_19385_().contains("lava") ||
                              damageSource.m_19385_().contains("magma");
        
        Set<String> activeEffectNames = ACTIVE_COMBO_EFFECTS.get(player.m_142081_());
        if (activeEffectNames == null || activeEffectNames.isEmpty()) return;
        
        for (String activeEffectName : activeEffectNames) {
            MobEffectFactory cachedEffect = EFFECT_REGISTRY_CACHE.get(activeEffectName);
            if (cachedEffect == null) continue;
            
            boolean enabledGlobally = cachedEffect.hasFireResistance();
            int currentState = cachedEffect.getCurrentState(player);
            boolean enabledByState = cachedEffect.hasEffectInState(currentState, "fireResistance");
            
            if (!enabledGlobally && !enabledByState) continue;
            
            int globalAmplifier = getEffectAmplifierFast(player, cachedEffect);
            if (globalAmplifier < 0) continue;
            
            int fireAmplifier;
            // A globally enabled fire resistance takes priority over any per-state amplifier.
            if (enabledGlobally) {
                fireAmplifier = cachedEffect.getFireResistanceAmplifier(globalAmplifier);
            } else {
                // 7 is the slot this class uses for fire resistance when reading a per-state
                // amplifier.
                fireAmplifier = cachedEffect.getAmplifierInState(currentState, 7, globalAmplifier);
            }
            
            // At amplifier 1 or more every fire-like source is blocked, including lava and names
            // containing "lava" or "magma". At amplifier 0 only sources flagged as fire are
            // blocked, and the two excluded sources still get through.
            boolean shouldBlock = (fireAmplifier >= 1 && isFireDamage) || (fireAmplifier == 0 && damageSource.m_19384_() && damageSource != DamageSource.f_19308_ && damageSource != DamageSource.f_19309_);
            
            if (shouldBlock) {
                event.setCanceled(true);
                // Blocked fire damage also puts out the player, so burning does not carry on once
                // the shielding effect ends.
                player.m_20095_();
                
                ServerLevel level = MethodCreationFactory.getServerLevel(player);
                if (level != null) {
                    level.m_8767_(ParticleTypes.f_123744_, player.m_20185_(), player.m_20186_() + 1.0,
                        player.m_20189_(), 2 + fireAmplifier, 0.2, 0.2, 0.2, 0.05);
                    MethodCreationFactory.playSound(player, SoundEvents.f_11937_, 0.2F, 1.2F);
                }
                // The first effect that blocks stops the loop, so particles and sound play only
                // once per attack.
                return;
            }
        }
    }
    
    @net.minecraftforge.eventbus.api.SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST)
    public static void onPlayerFireDamage(net.minecraftforge.event.entity.living.LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        
        net.minecraft.world.damagesource.DamageSource damageSource = event.getSource();
        
        boolean isFireDamage = damageSource.m_19384_() || 
                              damageSource == DamageSource.f_19308_ || 
                              damageSource == DamageSource.f_19307_ ||
                              damageSource == DamageSource.f_19305_ ||
                              damageSource == DamageSource.f_19309_ ||
                              damageSource.m_19385_().contains("lava") ||
                              damageSource.m_19385_().contains("magma");
        
        Set<String> activeEffectNames = ACTIVE_COMBO_EFFECTS.get(player.m_142081_());
        if (activeEffectNames == null || activeEffectNames.isEmpty()) return;
        
        for (String activeEffectName : activeEffectNames) {
            MobEffectFactory cachedEffect = EFFECT_REGISTRY_CACHE.get(activeEffectName);
            if (cachedEffect == null) continue;
            
            boolean enabledGlobally = cachedEffect.hasFireResistance();
            int currentState = cachedEffect.getCurrentState(player);
            boolean enabledByState = cachedEffect.hasEffectInState(currentState, "fireResistance");
            
            if (!enabledGlobally && !enabledByState) continue;
            
            int globalAmplifier = getEffectAmplifierFast(player, cachedEffect);
            if (globalAmplifier < 0) continue;
            
            int fireAmplifier;
            if (enabledGlobally) {
                fireAmplifier = cachedEffect.getFireResistanceAmplifier(globalAmplifier);
            } else {
                fireAmplifier = cachedEffect.getAmplifierInState(currentState, 7, globalAmplifier);
            }
            
            boolean shouldBlock = (fireAmplifier >= 1 && isFireDamage) || (fireAmplifier == 0 && damageSource.m_19384_() && damageSource != DamageSource.f_19308_ && damageSource != DamageSource.f_19309_);
            
            if (shouldBlock) {
                event.setCanceled(true);
                player.m_20095_();
                
                ServerLevel level = MethodCreationFactory.getServerLevel(player);
                if (level != null) {
                    level.m_8767_(ParticleTypes.f_123744_, player.m_20185_(), player.m_20186_() + 1.0,
                        player.m_20189_(), 1 + fireAmplifier, 0.1, 0.1, 0.1, 0.02);
                }
                
                return;
            }
        }
    }

}
