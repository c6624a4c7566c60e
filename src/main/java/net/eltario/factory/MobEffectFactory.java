/*
 * Base class for stateful custom mob effects. Subclasses turn features on through the has*
 * switches, which apply in every state, or through hasEffectInState for one numbered state, and
 * tune levels through the amplifier hooks. Applying an effect stores the player's default state,
 * registers the effect name in static per-player maps and adds attribute modifiers; removing it
 * undoes the modifiers and clears the tracking. setState moves a player between states, with an
 * optional expiry, and the transition adds, replaces or removes modifiers and sends client
 * packets. Per-call work runs through m_6742_ and handlePeriodicEffects, while static Forge event
 * handlers look up a player's effects through ACTIVE_COMBO_EFFECTS and EFFECT_REGISTRY_CACHE.
 * States can be saved to and loaded from a CompoundTag, and a nested client-only handler raises
 * gamma while a frame renders.
 */
package net.eltario.factory;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.fml.common.Mod;
import net.eltario.familiarsreimaginedapi.effect.BaseEmptyEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.ForgeMod;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.network.server.ability.function.JumpBoostPacket;
import net.eltario.familiarsreimaginedapi.network.server.ability.function.StepHeightSyncPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.phys.Vec3;
import net.eltario.familiarsreimaginedapi.network.server.ability.function.FastDescentPacket;
import net.eltario.familiarsreimaginedapi.network.server.ability.function.SlowFallPacket;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.eltario.familiarsreimaginedapi.familiars.handler.effect.AbilityEnchantHandler;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi")
public abstract class MobEffectFactory extends BaseEmptyEffect {

    // Default effect amounts with amplifier 0
    private static final int BASE_HEALTH_AMOUNT = 4; // 2 hearts per level
    private static final float BASE_ARMOR_AMOUNT = 2.0F; // armor per level
    private static final double BASE_SPEED_AMOUNT = 0.2; // 20% speed boost
    private static final float BASE_RESISTANCE_AMOUNT = 2.0F; // resistance per level
    private static final double BASE_JUMP_AMOUNT = 0.5; // jump boost
    private static final double BASE_LUCK_AMOUNT = 1.0; // luck
    private static final double BASE_STRENGTH_AMOUNT = 3.0; // +3.0 attack damage
    private static final float BASE_FEATHER_FALLING_REDUCTION = 0.25F; // 25% fall damage reduction
    private static final float BASE_REGENERATION_AMOUNT = 1.0F; // 1 HP
    private static final float BASE_SATURATION_AMOUNT = 1.0F; // 1 hunger
    private static final double BASE_SWIM_SPEED_AMOUNT = 0.8; // swim speed modifier
    private static final float BASE_STEP_HEIGHT_AMOUNT = 0.5F; // step height
    private static final double BASE_TICK_ACCELERATION_RADIUS = 8.0; // tick acceleration range
    private static final float BASE_TICK_ACCELERATION_CHANCE = 0.8F; // 80% chance
    private static final int BASE_TICK_ACCELERATION_MAX_TARGETS = 3; // max targets
    // Attack-based effects base amounts
    private static final float BASE_ON_HIT_CHANCE = 0.25F; // 25% chance
    private static final int BASE_ON_HIT_DURATION = 60; // 3 seconds
    private static final float BASE_KNOCKBACK_STRENGTH = 1.0F;
    private static final float BASE_LIFE_STEAL_PERCENT = 0.1F; // 10%
    private static final float BASE_EXPLOSIVE_RADIUS = 2.0F;
    private static final float BASE_EXPLOSIVE_DAMAGE = 3.0F;
    // Thorns effects base values
    private static final float BASE_THORNS_DAMAGE = 2.0F; // 1 heart base damage
    private static final int BASE_THORNS_EFFECT_DURATION = 60; // 3 seconds base duration
    // Aura effects base values
    private static final double BASE_AURA_RADIUS = 5.0; // 5 block radius
    private static final int BASE_AURA_DURATION = 100; // 5 seconds base duration
    private static final int AURA_TICK_INTERVAL = 20; // Apply aura effect every 1 second
    // Gamma override effect values
    private static final float BASE_GAMMA_VALUE = 8.0F; // Default gamma value
    private static final float GAMMA_AMPLIFIER_SCALING = 4.0F; // How much to increase gamma per amplifier level
    private static final float MAX_GAMMA_VALUE = 20.0F; // Maximum gamma value (prevents excessive brightness)
    // Slow Fall effect values
    private static final double SLOW_FALL_MAX_SPEED = -0.1; // Maximum falling speed (blocks per tick)
    // Descent speed values
    public static final double DESCENT_ACCELERATION = 0.15;
    public static final double MAX_DESCENT_SPEED = -1.2;
    // Step height effect values
    private static final float DEFAULT_STEP_HEIGHT = 0.6F; // Default step height
    private static final int PARTICLE_TICK_FREQUENCY = 3; // Spawn lower leg particles every 3 ticks
    private static final int TRAIL_TICK_FREQUENCY = 6; // Spawn trail particles every 6 ticks
    // Effect performance tick intervals
    private static final Map<String, Integer> EFFECT_INTERVALS = 
        Collections.unmodifiableMap(new HashMap<String, Integer>() {{
            // Already existing effects with optimization
            put("regeneration", 50);    // Regeneration every 2.5 seconds
            // Each value is a tick count used as a modulus in handlePeriodicEffects. An entry of
            // 20 fires on ticks 0, 20, 40 and so on. Every key read there must exist in this map:
            // a missing key returns null, and unboxing null in the modulus throws a
            // NullPointerException.
            put("saturation", 20);      // Saturation every 1 second
            put("waterBreathing", 20);  // Water breathing check every 1 second
            put("enchantments", 20);    // Enchantment processing every 1 second
            
            // New performance optimizations
            put("tickAcceleration", 20);  // Tick acceleration every 1 second
            // Poison resistance runs every 10 ticks. At amplifier 0, processPoisonResistanceEffect
            // cuts 10 ticks from the poison per run, which pairs with this interval.
            put("poisonResistance", 10);  // Poison resistance check every 0.5 seconds
            // Cold resistance runs every 5 ticks, so freeze ticks are cleared at most 5 ticks
            // after they build up.
            put("coldResistance", 5);     // Cold resistance processing every 0.25 seconds
            
            // Resistance effects (process every 0.5 seconds)
            put("knockbackResistance", 10);      // Knockback resistance every 0.5 seconds
            put("slownessResistance", 10);       // Slowness resistance every 0.5 seconds
            put("witherResistance", 10);         // Wither resistance every 0.5 seconds
            put("levitationResistance", 10);     // Levitation resistance every 0.5 seconds
            put("blindnessResistance", 10);      // Blindness resistance every 0.5 seconds
            put("weaknessResistance", 10);       // Weakness resistance every 0.5 seconds
            put("miningFatigueResistance", 10);  // Mining fatigue resistance every 0.5 seconds
            put("hungerResistance", 10);         // Hunger resistance every 0.5 seconds
            put("nauseaResistance", 10);         // Nausea resistance every 0.5 seconds
            
            // Aura effects (process every 1 second)
            put("poisonAura", 20);      // Poison aura every 1 second
            put("witherAura", 20);      // Wither aura every 1 second
            put("slownessAura", 20);    // Slowness aura every 1 second
            put("weaknessAura", 20);    // Weakness aura every 1 second
            put("blindnessAura", 20);   // Blindness aura every 1 second
            put("levitationAura", 20);  // Levitation aura every 1 second
            put("fireAura", 20);        // Fire aura every 1 second
            put("freezingAura", 20);    // Freezing aura every 1 second
        }});
    
    // Effect constants - Original effects
    protected static final int HEALTH_TYPE = 0;
    /**
     * These numbers are the effectType indices used by the switch in getAmplifierInState and by
     * AmplifierCache. For example, ARMOR_TYPE 1 matches case 1 and the cache's armor field. Keep
     * the three in step when adding a feature.
     */
    protected static final int ARMOR_TYPE = 1;
    protected static final int SPEED_TYPE = 2;
    protected static final int RESISTANCE_TYPE = 3;
    protected static final int NIGHT_VISION_TYPE = 4;
    protected static final int SLOW_FALL_TYPE = 5;
    protected static final int JUMP_TYPE = 6;
    protected static final int FIRE_RESISTANCE_TYPE = 7;
    protected static final int LUCK_TYPE = 8;
    protected static final int STRENGTH_TYPE = 9;
    protected static final int FEATHER_FALLING_TYPE = 10;
    protected static final int REGENERATION_TYPE = 11;
    protected static final int WATER_BREATHING_TYPE = 12;
    protected static final int SATURATION_TYPE = 13;
    protected static final int SWIM_SPEED_TYPE = 14;
    protected static final int STEP_HEIGHT_TYPE = 15;
    // Performance effect constants
    protected static final int TICK_ACCELERATION_TYPE = 16;
    /**
     * Indices 16, 17 and 18 have no case in getAmplifierInState, so its default branch returns 0
     * for them. Their process methods use the feature's own amplifier getter when the feature is
     * global, and getAmplifierInState (0 by default) when it is state-only.
     */
    protected static final int POISON_RESISTANCE_TYPE = 17;
    protected static final int COLD_RESISTANCE_TYPE = 18;
    // Attack-based effect constants
    protected static final int FIRE_ON_HIT_TYPE = 19;
    protected static final int WITHER_ON_HIT_TYPE = 20;
    protected static final int SLOWNESS_ON_HIT_TYPE = 21;
    protected static final int POISON_ON_HIT_TYPE = 22;
    protected static final int WEAKNESS_ON_HIT_TYPE = 23;
    protected static final int BLINDNESS_ON_HIT_TYPE = 24;
    protected static final int FREEZE_ON_HIT_TYPE = 25;
    protected static final int KNOCKBACK_ON_HIT_TYPE = 26;
    protected static final int LIFE_STEAL_ON_HIT_TYPE = 27;
    protected static final int EXPLOSIVE_ON_HIT_TYPE = 28;
    // New effect constants
    protected static final int ENCHANTMENT_TYPE = 29;
    protected static final int HASTE_TYPE = 30;
    // Resistance effects
    protected static final int KNOCKBACK_RESISTANCE_TYPE = 31;
    protected static final int SLOWNESS_RESISTANCE_TYPE = 32;
    protected static final int WITHER_RESISTANCE_TYPE = 33;
    protected static final int LEVITATION_RESISTANCE_TYPE = 34;
    protected static final int BLINDNESS_RESISTANCE_TYPE = 35;
    protected static final int WEAKNESS_RESISTANCE_TYPE = 36;
    protected static final int MINING_FATIGUE_RESISTANCE_TYPE = 37;
    protected static final int HUNGER_RESISTANCE_TYPE = 38;
    protected static final int NAUSEA_RESISTANCE_TYPE = 39;
    // Thorns effects
    protected static final int THORNS_TYPE = 40;
    protected static final int FIRE_THORNS_TYPE = 41;
    protected static final int POISON_THORNS_TYPE = 42;
    protected static final int WITHER_THORNS_TYPE = 43;
    // Aura effects
    protected static final int POISON_AURA_TYPE = 44;
    protected static final int WITHER_AURA_TYPE = 45;
    protected static final int SLOWNESS_AURA_TYPE = 46;
    protected static final int WEAKNESS_AURA_TYPE = 47;
    protected static final int BLINDNESS_AURA_TYPE = 48;
    protected static final int LEVITATION_AURA_TYPE = 49;
    protected static final int FIRE_AURA_TYPE = 50;
    // Freezing effects
    protected static final int FREEZING_THORNS_TYPE = 51;
    /**
     * The freezing indices come after the aura block, so AmplifierCache reads freezingThorns with
     * 51 next to the other thorns fields and freezingAura with 52.
     */
    protected static final int FREEZING_AURA_TYPE = 52;
    
    /**
     * Tracks active combo effects per entity (UUID -> Set of active combo effect names)
     * Uses ConcurrentHashMap for thread-safe access
     */
    private static final Map<UUID, Set<String>> ACTIVE_COMBO_EFFECTS = new ConcurrentHashMap<>();
    
    /**
     * Tracks which Night Vision effect is active for each player
     * Maps player UUID to the specific Night Vision registry name that's active
     */
    private static final Map<UUID, String> ACTIVE_NIGHT_VISION_EFFECTS = new HashMap<>();
    
    /**
     * Static cache for effect instances
     * Maps effect registry name to MobEffectFactory instance
     * Made thread-safe for concurrent access
     */
    public static final Map<String, MobEffectFactory> EFFECT_REGISTRY_CACHE = new ConcurrentHashMap<>();
    
    /** Tracks players using step height */
    private static final Set<UUID> STEP_HEIGHT_PLAYERS = new HashSet<>();
    
    /** Tracks player last fall damage times for cooldown system */
    private static final Map<UUID, Long> LAST_FALL_DAMAGE_TIME = new ConcurrentHashMap<>();
    /** Tracks player last resistance-based damage event times for cooldown system */
    private static final Map<UUID, Long> LAST_RESISTANCE_DAMAGE_TIME = new ConcurrentHashMap<>();
    
    /** Life Steal cooldown tracking */
    private static final Map<UUID, Long> LAST_LIFE_STEAL_TRIGGER = new ConcurrentHashMap<>();
    /**
     * Life-steal cooldown in ticks. After a trigger at time 100, hits at 101 to 104 do not heal
     * and a hit at 105 does.
     */
    private static final int LIFE_STEAL_COOLDOWN_TICKS = 5; // 5 ticks (0.25 seconds) cooldown
    
    /** Track damage events to prevent double processing */
    private static final Set<String> PROCESSED_DAMAGE_EVENTS = ConcurrentHashMap.newKeySet();
    
    /** Track which entities have received on-hit effects recently to prevent spam */
    private static final ConcurrentHashMap<UUID, Long> LAST_ON_HIT_EFFECTS_TIME = new ConcurrentHashMap<>();
    
    /** Attribute modifier UUIDs for consistent modifier management */
    private static final UUID HEALTH_MODIFIER_UUID = UUID.fromString("5D6F0BA2-341C-4C1C-B5A1-A1FE2C3D4E5F");
    /**
     * Fixed UUIDs let a modifier be found and removed later by UUID alone. Every subclass shares
     * them, so a modifier added by one effect is replaced or removed by any other effect that uses
     * the same UUID on the same attribute.
     */
    private static final UUID ARMOR_MODIFIER_UUID = UUID.fromString("6E7F1CB3-452D-5D2D-C6B2-B2AF3D4E6F70");
    private static final UUID SPEED_MODIFIER_UUID = UUID.fromString("7E0292F2-9434-48D5-A29F-9583AF7DF27F");
    private static final UUID RESISTANCE_MODIFIER_UUID = UUID.fromString("8F1393A3-A545-59E6-B3AF-A1BE4E7F8081");
    private static final UUID LUCK_MODIFIER_UUID = UUID.fromString("AF35A5C5-C767-7BF8-D5D4-D4DF6F9FA0A3");
    private static final UUID STRENGTH_MODIFIER_UUID = UUID.fromString("BF46B6D6-D878-8CF9-E6E5-E5EF7FA1B1B4");
    private static final UUID SWIM_SPEED_MODIFIER_UUID = UUID.fromString("7107DE5E-7CE8-4030-940E-514C1F160890");
    
    /** Per-effect state values, keyed by effect name and then entity UUID */
    private static final Map<String, Map<UUID, Integer>> EFFECT_SPECIFIC_STATES = new ConcurrentHashMap<>();
    /** Per-effect expiry times, keyed by effect name and then entity UUID */
    private static final Map<String, Map<UUID, Long>> EFFECT_SPECIFIC_EXPIRY_TIMES = new ConcurrentHashMap<>();
    
    /**
     * Creates a new MobEffectFactory with the specified parameters.
     *
     * @param category The effect category
     * @param color The effect color
     * @param icon The effect icon
     * @param textColor The effect text color
     */
    public MobEffectFactory(MobEffectCategory category, int color, ResourceLocation icon, int textColor) {
        super(category, color, icon, textColor);
    }
    
    // ===== REGISTRY NAME METHODS =====
    
    /**
     * Gets the registry name for caching this effect instance.
     *
     * @return The effect's registry name
     */
    protected abstract String getEffectRegistryName();
    
    // ===== BOOLEAN CHECK METHODS =====
    
    // Original effect methods
    protected boolean hasArmorBoost() { return false; }
    /**
     * Global feature switches: returning true turns the feature on in every state. The base
     * versions all return false, so a subclass enables a feature here or per state through
     * hasEffectInState. Most checks in this class accept either.
     */
    protected boolean hasHealthBoost() { return false; }
    protected boolean hasSpeedBoost() { return false; }
    protected boolean hasResistanceBoost() { return false; }
    protected boolean hasNightVision() { return false; }
    protected boolean hasSlowFall() { return false; }
    protected boolean hasJumpBoost() { return false; }
    protected boolean hasFireResistance() { return false; }
    protected boolean hasLuck() { return false; }
    protected boolean hasStrengthBoost() { return false; }
    protected boolean hasFeatherFalling() { return false; }
    protected boolean hasRegeneration() { return false; }
    protected boolean hasWaterBreathing() { return false; }
    protected boolean hasSaturation() { return false; }
    protected boolean hasEnchantments() { return false; }
    protected boolean hasTickAcceleration() { return false; }
    protected boolean hasPoisonResistance() { return false; }
    protected boolean hasColdResistance() { return false; }

    protected boolean hasSwimSpeed() { return false; }
    protected boolean hasStepHeight() { return false; }
    // Attack-based effect methods
    protected boolean hasFireOnHit() { return false; }
    protected boolean hasWitherOnHit() { return false; }
    protected boolean hasSlownessOnHit() { return false; }
    protected boolean hasPoisonOnHit() { return false; }
    protected boolean hasWeaknessOnHit() { return false; }
    protected boolean hasBlindnessOnHit() { return false; }
    protected boolean hasFreezeOnHit() { return false; }
    protected boolean hasKnockbackOnHit() { return false; }
    protected boolean hasLifeStealOnHit() { return false; }
    protected boolean hasExplosiveOnHit() { return false; }
    // New effect methods
    protected boolean hasHasteBoost() { return false; }
    // Resistance effect methods
    protected boolean hasKnockbackResistance() { return false; }
    protected boolean hasSlownessResistance() { return false; }
    protected boolean hasWitherResistance() { return false; }
    protected boolean hasLevitationResistance() { return false; }
    protected boolean hasBlindnessResistance() { return false; }
    protected boolean hasWeaknessResistance() { return false; }
    protected boolean hasMiningFatigueResistance() { return false; }
    protected boolean hasHungerResistance() { return false; }
    protected boolean hasNauseaResistance() { return false; }
    // Thorns effect methods
    protected boolean hasThorns() { return false; }
    protected boolean hasFireThorns() { return false; }
    protected boolean hasPoisonThorns() { return false; }
    protected boolean hasWitherThorns() { return false; }
    // Aura effect methods
    protected boolean hasPoisonAura() { return false; }
    protected boolean hasWitherAura() { return false; }
    protected boolean hasSlownessAura() { return false; }
    protected boolean hasWeaknessAura() { return false; }
    protected boolean hasBlindnessAura() { return false; }
    protected boolean hasLevitationAura() { return false; }
    protected boolean hasFireAura() { return false; }
    // Freezing effect methods
    protected boolean hasFreezingThorns() { return false; }
    protected boolean hasFreezingAura() { return false; }
    
    // ===== AMPLIFIER MODIFYING METHODS =====
    
    // Original amplifier methods
    protected int getHealthAmplifier(int globalAmplifier) { return globalAmplifier; }
    /**
     * Amplifier hooks map the effect instance's amplifier to the level one feature uses. The base
     * versions pass it through, so amplifier 2 means level 2 for every feature. They are read
     * through getAmplifierInState, or directly when the matching has* switch is true.
     */
    protected int getArmorAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getSpeedAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getResistanceAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getNightVisionAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getSlowFallAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getJumpBoostAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getFireResistanceAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getLuckAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getStrengthAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getFeatherFallingAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getRegenerationAmplifier(int globalAmplifier) { return globalAmplifier; }
    /**
     * Water breathing refills air the same way at every level, so this returns 0 whatever the
     * effect amplifier is.
     */
    protected int getWaterBreathingAmplifier(int globalAmplifier) { return 0; } // Always single level
    protected int getSaturationAmplifier(int globalAmplifier) { return globalAmplifier; }

    /**
     * Overrides here change the level only where the feature is on globally. The state-only path
     * goes through getAmplifierInState, which has no case for indices 16 to 18.
     */
    protected int getTickAccelerationAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getPoisonResistanceAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getColdResistanceAmplifier(int globalAmplifier) { return globalAmplifier; }

    protected int getSwimSpeedAmplifier(int globalAmplifier) { return globalAmplifier; }
    /**
     * The step height for level n is 0.6 + 0.5 * (n + 1). Level 0 gives 1.1 and level 1 gives 1.6.
     */
    protected int getStepHeightAmplifier(int globalAmplifier) { return globalAmplifier; }
    // Attack-based amplifier methods
    protected int getFireOnHitAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getWitherOnHitAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getSlownessOnHitAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getPoisonOnHitAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getWeaknessOnHitAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getBlindnessOnHitAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getFreezeOnHitAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getKnockbackOnHitAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getLifeStealOnHitAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getExplosiveOnHitAmplifier(int globalAmplifier) { return globalAmplifier; }
    // New effect amplifier methods
    protected int getEnchantmentAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getHasteAmplifier(int globalAmplifier) { return globalAmplifier; }
    // Resistance effect amplifier methods
    protected int getKnockbackResistanceAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getSlownessResistanceAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getWitherResistanceAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getLevitationResistanceAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getBlindnessResistanceAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getWeaknessResistanceAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getMiningFatigueResistanceAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getHungerResistanceAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getNauseaResistanceAmplifier(int globalAmplifier) { return globalAmplifier; }
    // Thorns effect amplifier methods
    protected int getThornsAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getFireThornsAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getPoisonThornsAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getWitherThornsAmplifier(int globalAmplifier) { return globalAmplifier; }
    // Aura effect amplifier methods
    protected int getPoisonAuraAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getWitherAuraAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getSlownessAuraAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getWeaknessAuraAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getBlindnessAuraAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getLevitationAuraAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getFireAuraAmplifier(int globalAmplifier) { return globalAmplifier; }
    // Freezing effect amplifier methods
    protected int getFreezingThornsAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getFreezingAuraAmplifier(int globalAmplifier) { return globalAmplifier; }
    
    // ===== AURA RADIUS METHODS =====
    
    // Aura radius grows by half the base radius per amplifier level
    protected double getPoisonAuraRadius(int amplifier) { return BASE_AURA_RADIUS * (1.0 + amplifier * 0.5); }
    /**
     * Aura radius grows by half of 5 blocks per level. Amplifier 0 gives 5.0, 1 gives 7.5 and 2
     * gives 10.0.
     */
    protected double getWitherAuraRadius(int amplifier) { return BASE_AURA_RADIUS * (1.0 + amplifier * 0.5); }
    protected double getSlownessAuraRadius(int amplifier) { return BASE_AURA_RADIUS * (1.0 + amplifier * 0.5); }
    protected double getWeaknessAuraRadius(int amplifier) { return BASE_AURA_RADIUS * (1.0 + amplifier * 0.5); }
    protected double getBlindnessAuraRadius(int amplifier) { return BASE_AURA_RADIUS * (1.0 + amplifier * 0.5); }
    protected double getLevitationAuraRadius(int amplifier) { return BASE_AURA_RADIUS * (1.0 + amplifier * 0.5); }

    /**
     * Same growth as the other auras: amplifier 0 gives 5.0 and amplifier 1 gives 7.5.
     */
    protected double getFireAuraRadius(int amplifier) { return 5.0 * (1.0 + amplifier * 0.5); }
    protected double getFreezingAuraRadius(int amplifier) { return 5.0 * (1.0 + amplifier * 0.5); }

    /**
     * Aura effects last 100 ticks at every level. Auras are reapplied every 20 ticks, so a target
     * that stays in range keeps getting refreshed.
     */
    protected int getPoisonAuraDuration(int amplifier) { return 100; }
    protected int getWitherAuraDuration(int amplifier) { return 100; }
    protected int getSlownessAuraDuration(int amplifier) { return 100; }
    protected int getWeaknessAuraDuration(int amplifier) { return 100; }
    protected int getBlindnessAuraDuration(int amplifier) { return 100; }
    protected int getLevitationAuraDuration(int amplifier) { return 100; }
    protected int getFireAuraDuration(int amplifier) { return 100; }
    protected int getFreezingAuraDuration(int amplifier) { return 100; }

    /**
     * Snapshot of every feature's amplifier for one state and one effect-instance amplifier. It is
     * built once per activation or event, so handlers read plain fields instead of calling
     * getAmplifierInState again and again. A disabled feature reads 0, the same as level 0 of an
     * enabled one, so callers must check the has* switch or hasEffectInState before using a field.
     */
    private static class AmplifierCache {
        final int state;

        final int health, armor, speed, resistance, nightVision, slowFall, jump, fireResistance;
        final int swimSpeed, stepHeight, luck, strength, featherFalling, regeneration, waterBreathing, saturation;
        final int tickAcceleration, poisonResistance, coldResistance;
        final int fireOnHit, witherOnHit, slownessOnHit, poisonOnHit, weaknessOnHit, blindnessOnHit, freezeOnHit;
        final int knockbackOnHit, lifeStealOnHit, explosiveOnHit;
        final int enchantments, haste;

        final int knockbackResistance, slownessResistance, witherResistance, levitationResistance;
        final int blindnessResistance, weaknessResistance, miningFatigueResistance, hungerResistance, nauseaResistance;

        final int thorns, fireThorns, poisonThorns, witherThorns, freezingThorns;
        final int poisonAura, witherAura, slownessAura, weaknessAura, blindnessAura;
        final int levitationAura, fireAura, freezingAura;

        /**
         * Each field is filled from getAmplifierInState using the index of its *_TYPE constant.
         * The base getAmplifierInState ignores state, so values differ between states only in
         * subclasses that override it.
         */
        AmplifierCache(MobEffectFactory effect, int globalAmplifier, int state) {
            this.state = state;

            health = effect.getAmplifierInState(state, 0, globalAmplifier);
            armor = effect.getAmplifierInState(state, 1, globalAmplifier);
            speed = effect.getAmplifierInState(state, 2, globalAmplifier);

            resistance = effect.getAmplifierInState(state, 3, globalAmplifier);
            int globalResistance = effect.hasResistanceBoost() ? effect.getResistanceAmplifier(globalAmplifier) : -1;
            effect.hasEffectInState(state, "resistance");

            nightVision = effect.getAmplifierInState(state, 4, globalAmplifier);
            slowFall = effect.getAmplifierInState(state, 5, globalAmplifier);
            jump = effect.getAmplifierInState(state, 6, globalAmplifier);
            fireResistance = effect.getAmplifierInState(state, 7, globalAmplifier);
            luck = effect.getAmplifierInState(state, 8, globalAmplifier);
            strength = effect.getAmplifierInState(state, 9, globalAmplifier);

            featherFalling = effect.getAmplifierInState(state, 10, globalAmplifier);
            regeneration = effect.getAmplifierInState(state, 11, globalAmplifier);

            waterBreathing = effect.getAmplifierInState(state, 12, globalAmplifier);

            saturation = effect.getAmplifierInState(state, 13, globalAmplifier);

            swimSpeed = effect.getAmplifierInState(state, 14, globalAmplifier);

            stepHeight = effect.getAmplifierInState(state, 15, globalAmplifier);

            // Indices 16 to 18 fall to the default branch of getAmplifierInState, so these three
            // fields are 0 unless a subclass overrides that method.
            tickAcceleration = effect.getAmplifierInState(state, 16, globalAmplifier);
            poisonResistance = effect.getAmplifierInState(state, 17, globalAmplifier);
            coldResistance = effect.getAmplifierInState(state, 18, globalAmplifier);

            fireOnHit = effect.getAmplifierInState(state, 19, globalAmplifier);
            witherOnHit = effect.getAmplifierInState(state, 20, globalAmplifier);
            slownessOnHit = effect.getAmplifierInState(state, 21, globalAmplifier);
            poisonOnHit = effect.getAmplifierInState(state, 22, globalAmplifier);
            weaknessOnHit = effect.getAmplifierInState(state, 23, globalAmplifier);
            blindnessOnHit = effect.getAmplifierInState(state, 24, globalAmplifier);
            freezeOnHit = effect.getAmplifierInState(state, 25, globalAmplifier);
            knockbackOnHit = effect.getAmplifierInState(state, 26, globalAmplifier);
            lifeStealOnHit = effect.getAmplifierInState(state, 27, globalAmplifier);
            explosiveOnHit = effect.getAmplifierInState(state, 28, globalAmplifier);

            // Index 29 gives the raw effect amplifier whenever hasEnchantments() is true, and 0
            // otherwise.
            enchantments = effect.getAmplifierInState(state, 29, globalAmplifier);

            haste = effect.getAmplifierInState(state, 30, globalAmplifier);

            knockbackResistance = effect.getAmplifierInState(state, 31, globalAmplifier);
            slownessResistance = effect.getAmplifierInState(state, 32, globalAmplifier);
            witherResistance = effect.getAmplifierInState(state, 33, globalAmplifier);
            levitationResistance = effect.getAmplifierInState(state, 34, globalAmplifier);
            blindnessResistance = effect.getAmplifierInState(state, 35, globalAmplifier);
            weaknessResistance = effect.getAmplifierInState(state, 36, globalAmplifier);
            miningFatigueResistance = effect.getAmplifierInState(state, 37, globalAmplifier);
            hungerResistance = effect.getAmplifierInState(state, 38, globalAmplifier);
            nauseaResistance = effect.getAmplifierInState(state, 39, globalAmplifier);

            thorns = effect.getAmplifierInState(state, 40, globalAmplifier);
            fireThorns = effect.getAmplifierInState(state, 41, globalAmplifier);
            poisonThorns = effect.getAmplifierInState(state, 42, globalAmplifier);
            witherThorns = effect.getAmplifierInState(state, 43, globalAmplifier);
            // Freezing thorns uses 51, matching FREEZING_THORNS_TYPE, which is numbered after the
            // aura indices.
            freezingThorns = effect.getAmplifierInState(state, 51, globalAmplifier);

            poisonAura = effect.getAmplifierInState(state, 44, globalAmplifier);
            witherAura = effect.getAmplifierInState(state, 45, globalAmplifier);
            slownessAura = effect.getAmplifierInState(state, 46, globalAmplifier);
            weaknessAura = effect.getAmplifierInState(state, 47, globalAmplifier);
            blindnessAura = effect.getAmplifierInState(state, 48, globalAmplifier);
            levitationAura = effect.getAmplifierInState(state, 49, globalAmplifier);
            fireAura = effect.getAmplifierInState(state, 50, globalAmplifier);
            freezingAura = effect.getAmplifierInState(state, 52, globalAmplifier);
        }
    }

    /**
     * On-hit chance grows by 0.25 per level and is capped at 1.0. Amplifier 0 gives 0.25, 2 gives
     * 0.75, and 3 or more gives 1.0.
     */
    protected float getOnHitChance(int amplifier) { return Math.min(0.25f * (amplifier + 1), 1.0f); }
    /**
     * Duration in ticks, 60 per level: amplifier 0 gives 60 and amplifier 1 gives 120. The fire
     * variant is divided by 20 before use.
     */
    protected int getOnHitDuration(int amplifier) { return 60 * (amplifier + 1); }
    /**
     * Passed to MethodCreationFactory.knockbackEntity. Amplifier 0 gives 1.0 and amplifier 1 gives
     * 2.0.
     */
    protected float getKnockbackStrength(int amplifier) { return 1.0f * (amplifier + 1); }
    /**
     * Fraction of the dealt damage that is healed: 0.1 per level, capped at 0.5. Amplifier 4 and
     * above all give 0.5.
     */
    protected float getLifeStealPercent(int amplifier) { return Math.min(0.1f * (amplifier + 1), 0.5f); }
    /**
     * Radius of the explosion at the target. Amplifier 0 gives 2.0 and amplifier 1 gives 4.0.
     */
    protected float getExplosiveRadius(int amplifier) { return 2.0f * (amplifier + 1); }
    protected float getExplosiveDamage(int amplifier) { return 3.0f * (amplifier + 1); }

    /**
     * Each per-feature duration hook defaults to getOnHitDuration, so a subclass can change one
     * on-hit duration without touching the others.
     */
    protected int getFireOnHitDuration(int amplifier) { return getOnHitDuration(amplifier); }
    protected int getWitherOnHitDuration(int amplifier) { return getOnHitDuration(amplifier); }
    protected int getSlownessOnHitDuration(int amplifier) { return getOnHitDuration(amplifier); }
    protected int getPoisonOnHitDuration(int amplifier) { return getOnHitDuration(amplifier); }
    protected int getWeaknessOnHitDuration(int amplifier) { return getOnHitDuration(amplifier); }
    protected int getBlindnessOnHitDuration(int amplifier) { return getOnHitDuration(amplifier); }
    protected int getFreezeOnHitDuration(int amplifier) { return getOnHitDuration(amplifier); }
    /**
     * Thorns effect duration is 60 ticks plus 20 per level, so amplifier 2 gives 100 ticks.
     */
    protected int getPoisonThornsDuration(int amplifier) { return 60 + (amplifier * 20); }
    protected int getWitherThornsDuration(int amplifier) { return 60 + (amplifier * 20); }

    /**
     * Scans states 0 to 10 only; a state numbered above 10 is never seen by this or the other
     * any-state scans. Used so enchantment processing keeps running while the current state has
     * none, which lets enchanted items be restored.
     */
    public boolean hasEnchantmentsInAnyState() {
        for (int state = 0; state <= 10; state++) {
            if (hasEffectInState(state, "enchantments")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The state a player is in when EFFECT_SPECIFIC_STATES has no entry for them. Expiry, removal
     * and expired loads all return the player to this state.
     */
    public int getDefaultState() { return 0; }
    /**
     * Per-state feature switch, keyed by the feature strings used throughout this class, such as
     * "health", "speed" or "fireOnHit". The base returns false, so an effect that does not
     * override it has only global features. A misspelled key simply reads as false.
     */
    public boolean hasEffectInState(int state, String effectType) { return false; }
    /**
     * Returns the level one feature uses, selected by its *_TYPE number. The base ignores state:
     * it returns the feature's hook when the global switch is on, and 0 otherwise. A feature
     * enabled only through hasEffectInState therefore gets level 0 here unless a subclass
     * overrides this method.
     */
    public int getAmplifierInState(int state, int effectType, int globalAmplifier) {
        return switch (effectType) {
            case 0 -> hasHealthBoost() ? getHealthAmplifier(globalAmplifier) : 0;
            case 1 -> hasArmorBoost() ? getArmorAmplifier(globalAmplifier) : 0;
            case 2 -> hasSpeedBoost() ? getSpeedAmplifier(globalAmplifier) : 0;
            case 3 -> hasResistanceBoost() ? getResistanceAmplifier(globalAmplifier) : 0;
            case 4 -> hasNightVision() ? getNightVisionAmplifier(globalAmplifier) : 0;
            case 5 -> hasSlowFall() ? getSlowFallAmplifier(globalAmplifier) : 0;
            case 6 -> hasJumpBoost() ? getJumpBoostAmplifier(globalAmplifier) : 0;
            case 7 -> hasFireResistance() ? getFireResistanceAmplifier(globalAmplifier) : 0;
            case 8 -> hasLuck() ? getLuckAmplifier(globalAmplifier) : 0;
            case 9 -> hasStrengthBoost() ? getStrengthAmplifier(globalAmplifier) : 0;

            case 10 -> hasFeatherFalling() ? getFeatherFallingAmplifier(globalAmplifier) : 0;
            case 11 -> hasRegeneration() ? getRegenerationAmplifier(globalAmplifier) : 0;
            case 12 -> hasWaterBreathing() ? getWaterBreathingAmplifier(globalAmplifier) : 0;
            case 13 -> hasSaturation() ? getSaturationAmplifier(globalAmplifier) : 0;

            case 14 -> hasSwimSpeed() ? getSwimSpeedAmplifier(globalAmplifier) : 0;
            case 15 -> hasStepHeight() ? getStepHeightAmplifier(globalAmplifier) : 0;

            case 19 -> hasFireOnHit() ? getFireOnHitAmplifier(globalAmplifier) : 0;
            case 20 -> hasWitherOnHit() ? getWitherOnHitAmplifier(globalAmplifier) : 0;
            case 21 -> hasSlownessOnHit() ? getSlownessOnHitAmplifier(globalAmplifier) : 0;
            case 22 -> hasPoisonOnHit() ? getPoisonOnHitAmplifier(globalAmplifier) : 0;
            case 23 -> hasWeaknessOnHit() ? getWeaknessOnHitAmplifier(globalAmplifier) : 0;
            case 24 -> hasBlindnessOnHit() ? getBlindnessOnHitAmplifier(globalAmplifier) : 0;
            case 25 -> hasFreezeOnHit() ? getFreezeOnHitAmplifier(globalAmplifier) : 0;
            case 26 -> hasKnockbackOnHit() ? getKnockbackOnHitAmplifier(globalAmplifier) : 0;
            case 27 -> hasLifeStealOnHit() ? getLifeStealOnHitAmplifier(globalAmplifier) : 0;
            case 28 -> hasExplosiveOnHit() ? getExplosiveOnHitAmplifier(globalAmplifier) : 0;

            case 29 -> hasEnchantments() ? globalAmplifier : 0;

            case 30 -> hasHasteBoost() ? getHasteAmplifier(globalAmplifier) : 0;

            case 31 -> hasKnockbackResistance() ? getKnockbackResistanceAmplifier(globalAmplifier) : 0;
            case 32 -> hasSlownessResistance() ? getSlownessResistanceAmplifier(globalAmplifier) : 0;
            case 33 -> hasWitherResistance() ? getWitherResistanceAmplifier(globalAmplifier) : 0;
            case 34 -> hasLevitationResistance() ? getLevitationResistanceAmplifier(globalAmplifier) : 0;
            case 35 -> hasBlindnessResistance() ? getBlindnessResistanceAmplifier(globalAmplifier) : 0;
            case 36 -> hasWeaknessResistance() ? getWeaknessResistanceAmplifier(globalAmplifier) : 0;
            case 37 -> hasMiningFatigueResistance() ? getMiningFatigueResistanceAmplifier(globalAmplifier) : 0;
            case 38 -> hasHungerResistance() ? getHungerResistanceAmplifier(globalAmplifier) : 0;
            case 39 -> hasNauseaResistance() ? getNauseaResistanceAmplifier(globalAmplifier) : 0;

            case 40 -> hasThorns() ? getThornsAmplifier(globalAmplifier) : 0;
            case 41 -> hasFireThorns() ? getFireThornsAmplifier(globalAmplifier) : 0;
            case 42 -> hasPoisonThorns() ? getPoisonThornsAmplifier(globalAmplifier) : 0;
            case 43 -> hasWitherThorns() ? getWitherThornsAmplifier(globalAmplifier) : 0;

            case 44 -> hasPoisonAura() ? getPoisonAuraAmplifier(globalAmplifier) : 0;
            case 45 -> hasWitherAura() ? getWitherAuraAmplifier(globalAmplifier) : 0;
            case 46 -> hasSlownessAura() ? getSlownessAuraAmplifier(globalAmplifier) : 0;
            case 47 -> hasWeaknessAura() ? getWeaknessAuraAmplifier(globalAmplifier) : 0;
            case 48 -> hasBlindnessAura() ? getBlindnessAuraAmplifier(globalAmplifier) : 0;
            case 49 -> hasLevitationAura() ? getLevitationAuraAmplifier(globalAmplifier) : 0;
            case 50 -> hasFireAura() ? getFireAuraAmplifier(globalAmplifier) : 0;
            case 51 -> hasFreezingThorns() ? getFreezingThornsAmplifier(globalAmplifier) : 0;
            case 52 -> hasFreezingAura() ? getFreezingAuraAmplifier(globalAmplifier) : 0;

            // Unknown indices, including 16, 17 and 18, give 0.
            default -> 0;
        };
    }

    /**
     * Moves a player into newState for this effect. A durationTicks above 0 sets an expiry at
     * currentTime + durationTicks (currentTime 1000 with 200 gives 1200); 0 or less clears any
     * expiry, so the state lasts until it is changed. Modifiers are only adjusted when the state
     * really changes and the effect is active on the player. onStateChanged runs in both cases.
     */
    public final void setState(Player player, int newState, long durationTicks) {
        UUID playerId = player.m_142081_();
        String effectId = getEffectRegistryName();
        int oldState = getCurrentState(player);

        // Same state: only the expiry is refreshed or cleared. Calling this again therefore
        // extends a timed state without redoing modifiers or packets.
        if (oldState == newState) {
            if (durationTicks > 0) {
                long currentTime = player.f_19853_.m_46467_();
                EFFECT_SPECIFIC_EXPIRY_TIMES.computeIfAbsent(effectId, k -> new ConcurrentHashMap<>())
                        .put(playerId, currentTime + durationTicks);
            } else {
                Map<UUID, Long> expiryMap = EFFECT_SPECIFIC_EXPIRY_TIMES.get(effectId);
                if (expiryMap != null) {
                    expiryMap.remove(playerId);
                }
            }
            onStateChanged(player, oldState, newState);
            return;
        }

        // The new state is stored first, so getCurrentState already reports it inside
        // onStateChanged and to any later handler.
        EFFECT_SPECIFIC_STATES.computeIfAbsent(effectId, k -> new ConcurrentHashMap<>())
                .put(playerId, newState);

        if (durationTicks > 0) {
            long currentTime = player.f_19853_.m_46467_();
            EFFECT_SPECIFIC_EXPIRY_TIMES.computeIfAbsent(effectId, k -> new ConcurrentHashMap<>())
                    .put(playerId, currentTime + durationTicks);
        } else {
            Map<UUID, Long> expiryMap = EFFECT_SPECIFIC_EXPIRY_TIMES.get(effectId);
            if (expiryMap != null) {
                expiryMap.remove(playerId);
            }
        }

        // Modifiers need the instance's amplifier. When the effect is not on the player (null
        // here), only the stored state and expiry change, and m_6385_ applies that state's
        // modifiers on the next application.
        MobEffectInstance effectInstance = player.m_21124_(this);
        if (effectInstance != null) {
            updateAttributeModifiersForStateTransition(player, oldState, newState, effectInstance.m_19564_());
        }

        onStateChanged(player, oldState, newState);
    }

    /**
     * Falls back to getDefaultState() when there is no entry for this effect name or for this
     * player, so a player who never changed state reads the default.
     */
    public final int getCurrentState(Player player) {
        String effectId = getEffectRegistryName();
        return EFFECT_SPECIFIC_STATES.getOrDefault(effectId, new ConcurrentHashMap<>())
                .getOrDefault(player.m_142081_(), getDefaultState());
    }

    /**
     * Hook for subclasses, called after every setState, including calls that keep the same state.
     * Empty by default.
     */
    public void onStateChanged(Player player, int oldState, int newState) {
    }

    /**
     * Reverts the player to the default state once currentTime reaches the stored expiry. With an
     * expiry of 1200, the check at 1199 does nothing and the check at 1200 reverts.
     */
    public void checkAndHandleStateExpiry(Player player, int amplifier) {
        UUID playerId = player.m_142081_();
        String effectId = getEffectRegistryName();

        Map<UUID, Long> expiryMap = EFFECT_SPECIFIC_EXPIRY_TIMES.get(effectId);
        if (expiryMap == null) return;

        Long expiryTime = expiryMap.get(playerId);
        if (expiryTime != null) {
            long currentTime = player.f_19853_.m_46467_();
            if (currentTime >= expiryTime) {
                int currentState = getCurrentState(player);
                int defaultState = getDefaultState();

                // Already in the default state: the expired entry is left in place and nothing
                // else changes.
                if (currentState != defaultState) {
                    // The entry is removed before setState is called with duration 0; setState
                    // with 0 would also clear it.
                    expiryMap.remove(playerId);
                    setState(player, defaultState, 0);
                }
            }
        }
    }

    /**
     * Gives m_6584_ its answer from the feature switches alone: true when any per-tick feature is
     * on globally or in some state from 0 to 10. Effects whose features are only modifiers,
     * on-hit, thorns, fire, fall, haste, jump, night vision or knockback return false unless a
     * state needs ticking, because those features work through modifiers, packets and event
     * handlers.
     */
    private boolean needsTickProcessing() {
        return hasSlowFall() ||
                hasSpeedBoost() ||
                hasRegeneration() ||
                hasWaterBreathing() ||
                hasSaturation() ||
                hasEnchantments() ||

                hasTickAcceleration() ||
                hasPoisonResistance() ||
                hasColdResistance() ||

                hasSwimSpeed() ||
                hasStepHeight() ||

                hasSlownessResistance() ||
                hasWitherResistance() ||
                hasLevitationResistance() ||
                hasBlindnessResistance() ||
                hasWeaknessResistance() ||
                hasMiningFatigueResistance() ||
                hasHungerResistance() ||
                hasNauseaResistance() ||

                hasPoisonAura() ||
                hasWitherAura() ||
                hasSlownessAura() ||
                hasWeaknessAura() ||
                hasBlindnessAura() ||
                hasLevitationAura() ||
                hasFireAura() ||
                hasFreezingAura() ||

                needsStateTickProcessing();
    }

    /**
     * Any-state companion to needsTickProcessing. It checks the same feature names for every state
     * from 0 to 10.
     */
    private boolean needsStateTickProcessing() {
        for (int state = 0; state <= 10; state++) {
            if (hasEffectInState(state, "slowFall") ||
                hasEffectInState(state, "speed") ||
                hasEffectInState(state, "regeneration") ||
                hasEffectInState(state, "waterBreathing") ||
                hasEffectInState(state, "saturation") ||
                hasEffectInState(state, "enchantments") ||

                hasEffectInState(state, "tickAcceleration") ||
                hasEffectInState(state, "poisonResistance") ||
                hasEffectInState(state, "coldResistance") ||

                hasEffectInState(state, "swimSpeed") ||
                hasEffectInState(state, "stepHeight") ||

                hasEffectInState(state, "slownessResistance") ||
                hasEffectInState(state, "witherResistance") ||
                hasEffectInState(state, "levitationResistance") ||
                hasEffectInState(state, "blindnessResistance") ||
                hasEffectInState(state, "weaknessResistance") ||
                hasEffectInState(state, "miningFatigueResistance") ||
                hasEffectInState(state, "hungerResistance") ||
                hasEffectInState(state, "nauseaResistance") ||

                hasEffectInState(state, "poisonAura") ||
                hasEffectInState(state, "witherAura") ||
                hasEffectInState(state, "slownessAura") ||
                hasEffectInState(state, "weaknessAura") ||
                hasEffectInState(state, "blindnessAura") ||
                hasEffectInState(state, "levitationAura") ||
                hasEffectInState(state, "fireAura") ||
                hasEffectInState(state, "freezingAura")) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if any of the ten on-hit features is on globally or in any state from 0 to 10, not only
     * the current one. onPlayerDealsHurt uses it as a quick filter, and
     * processNonLifeStealOnHitEffects then checks each feature against the current state.
     */
    private boolean hasAnyOnHitEffect() {
        // Check global on-hit effects
        boolean globalOnHit = hasFireOnHit() || hasWitherOnHit() || hasSlownessOnHit() || 
                              hasPoisonOnHit() || hasWeaknessOnHit() || hasBlindnessOnHit() || 
                              hasFreezeOnHit() || hasKnockbackOnHit() || hasLifeStealOnHit() || 
                              hasExplosiveOnHit();
        
        if (globalOnHit) return true;
        
        // Check state-specific on-hit effects for all possible states (0-10)
        for (int state = 0; state <= 10; state++) {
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
        // Only players get state tracking and modifiers; other living entities get nothing from
        // this method.
        if (!(entity instanceof Player player)) return;
        
        UUID playerId = player.m_142081_();
        
        // Initialize state tracking for this effect if not present
        int defaultState = getDefaultState();
        String effectId = getEffectRegistryName();
        // putIfAbsent keeps a state already stored for this player, such as one loaded by
        // deserializeEffectStatesForPlayer or set by setState while the effect was absent. Only a
        // missing entry becomes the default.
        EFFECT_SPECIFIC_STATES.computeIfAbsent(effectId, k -> new java.util.concurrent.ConcurrentHashMap<>()).putIfAbsent(playerId, defaultState);
        
        
        // Register this combo effect for ability effect retrieval
        String registryName = getEffectRegistryName();
        // The event handlers find a player's effects only through this set and
        // EFFECT_REGISTRY_CACHE, so both must be filled for the handlers to react. The set holds
        // names, so reapplying the same effect adds no duplicate.
        ACTIVE_COMBO_EFFECTS.computeIfAbsent(playerId, k -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(registryName);
        
        // Also register in cache right away for immediate sync availability
        EFFECT_REGISTRY_CACHE.put(registryName, this);
        
        // Get current state once for all operations
        int currentState = getCurrentState(player);
        
        // Calculate amplifiers once and reuse
        AmplifierCache cache = new AmplifierCache(this, amplifier, currentState);
        
        // Adds the modifiers for every feature that is on globally or in the current state.
        // safeAddModifier skips modifiers already present with the same amount, so reapplying the
        // effect does not stack them.
        applyAttributeModifiersForState(entity, cache, currentState);
        
        // Track night vision effects
        if (hasNightVision() || hasEffectInState(currentState, "nightVision")) {
            // The last applied night-vision effect takes the entry. Removal clears it only when
            // the removed effect is the one stored.
            ACTIVE_NIGHT_VISION_EFFECTS.put(playerId, registryName);
        }
        
        // Lightweight particle effects for activation (server-side only) using cached amplifiers
        if (!entity.f_19853_.f_46443_) {
            // Particles and sounds only run when the level is not client-side and a ServerLevel
            // can be obtained.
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
            // If the entity has no instance of the attribute (null), nothing is added.
            AttributeInstance attributeInstance = entity.m_21051_(attribute);
            if (attributeInstance != null) {
                // Skip if an identical modifier already exists
                AttributeModifier existingModifier = attributeInstance.m_22111_(modifierUUID);
                // Replaces the modifier when its amount or operation differs. Health moving from
                // amplifier 0 to 1 goes from 4 to 8 by removing the old UUID entry before adding
                // the new one, so this method never leaves two modifiers with the same UUID.
                if (existingModifier == null || existingModifier.m_22218_() != amount || existingModifier.m_22217_() != operation) {
                    attributeInstance.m_22120_(modifierUUID);
                    attributeInstance.m_22125_(new AttributeModifier(modifierUUID, name, amount, operation));
                }
            }
        }
    
    /**
     * Creates lightweight particle effects when effect activates (no physical objects)
     */
    private void createLightweightActivationEffect(Player player, net.minecraft.server.level.ServerLevel serverLevel, AmplifierCache cache) {
        int currentState = getCurrentState(player);
        
        //HEALTH ENHANCEMENT
        if (hasHealthBoost() || hasEffectInState(currentState, "health")) {
            // Each block below checks the global switch or the current state and spawns particles
            // at the player. Their numeric argument grows by one per cached amplifier level.
            serverLevel.m_8767_(ParticleTypes.f_123750_, 
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                3 + cache.health, 0.3, 0.3, 0.3, 0.05);
        }
        
        // ARMOR ENHANCEMENT
        if (hasArmorBoost() || hasEffectInState(currentState, "armor")) {
            serverLevel.m_8767_(ParticleTypes.f_123797_, 
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                4 + cache.armor, 0.4, 0.4, 0.4, 0.05);
            // Armor plays its own sound here, which is why it is left out of the shared activation
            // sound further down.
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
            // Enchantments use a fixed value rather than a cached amplifier.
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
            // The on-hit check covers all states, so these particles appear even when only a
            // non-current state has an on-hit feature.
            serverLevel.m_8767_(ParticleTypes.f_123766_, 
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                3, 0.3, 0.3, 0.3, 0.05);
        }
        
        // Activation sound, only when the armor sound has not already been played
        boolean hasSound = hasArmorBoost() || hasEffectInState(currentState, "armor");
        // The shared sound plays at most once, and only when the armor sound did not play.
        // Features outside this list, such as speed, regeneration or the removal resistances, add
        // particles but no sound.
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
        // super runs first. For non-players the method stops after it; only players get the
        // cleanup that follows.
        super.m_6386_(entity, attributeMap, amplifier);
        if (!(entity instanceof Player)) return;
        Player player = (Player) entity;
        UUID playerId = player.m_142081_();
        String effectId = getEffectRegistryName();
        // Remove attribute modifiers
        updateAttributeModifiersForStateTransition(player, getCurrentState(player), getDefaultState(), amplifier);
        // Each removal below is gated on its global switch or on the default state, since after the
        // state transition above only the default state's modifiers remain.
        int defaultStateForRemoval = getDefaultState();
        // Modifiers are removed by UUID, so the amplifier does not matter. Removing the health
        // modifier also clamps current health to the new maximum inside safeRemoveModifier.
        safeRemoveModifier(player, Attributes.f_22276_, HEALTH_MODIFIER_UUID, hasHealthBoost() || hasEffectInState(defaultStateForRemoval, "health"));
        safeRemoveModifier(player, Attributes.f_22284_, ARMOR_MODIFIER_UUID, hasArmorBoost() || hasEffectInState(defaultStateForRemoval, "armor"));
        safeRemoveModifier(player, Attributes.f_22279_, SPEED_MODIFIER_UUID, hasSpeedBoost() || hasEffectInState(defaultStateForRemoval, "speed"));
        safeRemoveModifier(player, Attributes.f_22286_, LUCK_MODIFIER_UUID, hasLuck() || hasEffectInState(defaultStateForRemoval, "luck"));
        safeRemoveModifier(player, Attributes.f_22281_, STRENGTH_MODIFIER_UUID, hasStrengthBoost() || hasEffectInState(defaultStateForRemoval, "strength"));
        safeRemoveModifier(player, ForgeMod.SWIM_SPEED.get(), SWIM_SPEED_MODIFIER_UUID, hasSwimSpeed() || hasEffectInState(defaultStateForRemoval, "swimSpeed"));
        // Clean up state-specific tracking
        cleanupMap(EFFECT_SPECIFIC_STATES, effectId, playerId);
        // Dropping the state and expiry entries makes the next application start from
        // getDefaultState(), because m_6385_ only fills a missing entry.
        cleanupMap(EFFECT_SPECIFIC_EXPIRY_TIMES, effectId, playerId);

        // An empty set is removed, so the handlers' null-or-empty check exits early for players
        // with no effects left.
        if(ACTIVE_COMBO_EFFECTS.containsKey(playerId)) { Set<String> set = ACTIVE_COMBO_EFFECTS.get(playerId); set.remove(effectId); if(set.isEmpty()) ACTIVE_COMBO_EFFECTS.remove(playerId); }
        // Night vision is cleared only when this effect owns the entry, so another active
        // night-vision effect keeps its claim.
        if (effectId.equals(ACTIVE_NIGHT_VISION_EFFECTS.get(playerId))) ACTIVE_NIGHT_VISION_EFFECTS.remove(playerId);
        
        // Restore jump height and step height on the client
        if ((hasJumpBoost() || hasEffectInState(defaultStateForRemoval, "jump")) && player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
            // Sending 1.0 tells the client to use the normal jump. It is sent only when jump is
            // global or in the default state, because a state-only jump was already reset by the
            // transition to the default state.
            net.eltario.familiarsreimaginedapi.network.ModNetworking.INSTANCE.sendTo(
                new net.eltario.familiarsreimaginedapi.network.server.ability.function.JumpBoostPacket(1.0f),
                serverPlayer.f_8906_.m_6198_(),
                net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT
            );
        }
        // For server players, the step height goes back to 0.6 on the server and in the client
        // sync packet, the same value the transitions use when step height is lost.
        if ((hasStepHeight() || hasEffectInState(defaultStateForRemoval, "stepHeight")) && player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
            STEP_HEIGHT_PLAYERS.remove(playerId);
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
     * Removes one player's entry and drops the per-effect inner map once it is empty, so later
     * iterations over the outer map skip effects nobody has.
     */
    private static <T> void cleanupMap(Map<String, Map<UUID,T>> m, String k, UUID id) {
        Map<UUID,T> inner = m.get(k); if (inner != null) { inner.remove(id); if (inner.isEmpty()) m.remove(k); }
    }
    private void safeRemoveModifier(LivingEntity entity, Attribute attribute, UUID modifierUUID, boolean shouldRemove) {
        // Callers pass their enable check as the flag; false does nothing.
        if (!shouldRemove) return;
        AttributeInstance attributeInstance = entity.m_21051_(attribute);
        if (attributeInstance != null) {
            attributeInstance.m_22120_(modifierUUID);
            // Clamp health when removing health boost effect
            if (attribute == Attributes.f_22276_ && entity instanceof Player player) {
                // Lowers current health when it is above the new maximum. For example, 24 health
                // with the maximum back at 20 becomes 20.
                clampPlayerHealth(player);
            }
        }
    }
    private static void clampPlayerHealth(Player player) {
        float currentHealth = player.m_21223_();
        float maxHealth = player.m_21233_();
        if (currentHealth > maxHealth) {
            player.m_21153_(maxHealth);
        }
    }

    /**
     * Adds a modifier for every feature enabled globally or in this state, with amounts taken from
     * the cache. Features that are not enabled are left as they are, so this method never removes
     * anything.
     */
    private void applyAttributeModifiersForState(LivingEntity entity, AmplifierCache cache, int state) {
        if (hasHealthBoost() || hasEffectInState(state, "health")) {
            // 4 points per level with ADDITION: amplifier 0 adds 4 and amplifier 2 adds 12.
            int healthAmount = 4 * (cache.health + 1);
            safeAddModifier(entity, Attributes.f_22276_, HEALTH_MODIFIER_UUID,
                    "State Health Boost", healthAmount, AttributeModifier.Operation.ADDITION);
        }

        if (hasArmorBoost() || hasEffectInState(state, "armor")) {
            // 2 armor per level, so amplifier 1 adds 4.
            float armorAmount = 2.0f * (cache.armor + 1);
            safeAddModifier(entity, Attributes.f_22284_, ARMOR_MODIFIER_UUID,
                    "State Armor Boost", armorAmount, AttributeModifier.Operation.ADDITION);
        }

        if (hasSpeedBoost() || hasEffectInState(state, "speed")) {
            // MULTIPLY_TOTAL with 0.2 per level: amplifier 1 gives 0.4, which multiplies the final
            // speed by 1.4.
            double speedAmount = 0.2 * (cache.speed + 1);
            safeAddModifier(entity, Attributes.f_22279_, SPEED_MODIFIER_UUID,
                    "State Speed Boost", speedAmount, AttributeModifier.Operation.MULTIPLY_TOTAL);
        }

        // Jump has no attribute here. The multiplier goes to the client in a JumpBoostPacket, and
        // players that are not ServerPlayer get nothing.
        if ((hasJumpBoost() || hasEffectInState(state, "jump")) && entity instanceof Player player) {
            if (player instanceof ServerPlayer) {
                // 1 + 0.5 per level: amplifier 0 sends 1.5 and amplifier 1 sends 2.0.
                float jumpMultiplier = 1.0f + (float) (0.5 * (cache.jump + 1));
                ModNetworking.INSTANCE.sendTo(new JumpBoostPacket(jumpMultiplier),
                        ((ServerPlayer) player).f_8906_.m_6198_(), NetworkDirection.PLAY_TO_CLIENT);
            }
        }

        if (hasLuck() || hasEffectInState(state, "luck")) {
            // 1 luck per level.
            double luckAmount = 1.0 * (cache.luck + 1);
            safeAddModifier(entity, Attributes.f_22286_, LUCK_MODIFIER_UUID,
                    "State Luck Boost", luckAmount, AttributeModifier.Operation.ADDITION);
        }

        if (hasStrengthBoost() || hasEffectInState(state, "strength")) {
            // 3 attack damage per level, so amplifier 1 adds 6.
            double strengthAmount = 3.0 * (cache.strength + 1);
            safeAddModifier(entity, Attributes.f_22281_, STRENGTH_MODIFIER_UUID,
                    "State Strength Boost", strengthAmount, AttributeModifier.Operation.ADDITION);
        }

        if (hasSwimSpeed() || hasEffectInState(state, "swimSpeed")) {
            // 0.8 per level with MULTIPLY_TOTAL, so amplifier 0 multiplies swim speed by 1.8.
            double swimSpeedAmount = 0.8 * (cache.swimSpeed + 1);
            safeAddModifier(entity, ForgeMod.SWIM_SPEED.get(), SWIM_SPEED_MODIFIER_UUID,
                    "State Swim Speed Boost", swimSpeedAmount, AttributeModifier.Operation.MULTIPLY_TOTAL);
        }
    }

    /**
     * Brings modifiers and client state in line when a player moves from oldState to newState.
     * Only the per-state switches are compared; globally enabled features are untouched because
     * they apply in both states. For each feature: lost means remove, gained means add at the new
     * state's level, kept with a changed level means replace, and kept at the same level means
     * nothing.
     */
    private void updateAttributeModifiersForStateTransition(Player player, int oldState, int newState, int globalAmplifier) {
        boolean oldHasHealth = hasEffectInState(oldState, "health");
        boolean newHasHealth = hasEffectInState(newState, "health");

        if (oldHasHealth && !newHasHealth) {
            safeRemoveModifier(player, Attributes.f_22276_, HEALTH_MODIFIER_UUID, true);
        } else if (!oldHasHealth && newHasHealth) {
            // The level comes from getAmplifierInState for the new state, so a subclass override
            // can give each state its own level.
            int healthAmp = getAmplifierInState(newState, 0, globalAmplifier);
            int healthAmount = 4 * (healthAmp + 1);
            safeAddModifier(player, Attributes.f_22276_, HEALTH_MODIFIER_UUID,
                    "State Health Boost", healthAmount, AttributeModifier.Operation.ADDITION);
        } else if (oldHasHealth && newHasHealth) {
            int oldHealthAmp = getAmplifierInState(oldState, 0, globalAmplifier);
            int newHealthAmp = getAmplifierInState(newState, 0, globalAmplifier);
            // Same level in both states: the existing modifier already has the right amount.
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

        // Losing jump and keeping it share one branch. While jump stays, a packet is sent on every
        // transition even if the level is unchanged; when jump is lost, 1.0 is sent.
        if (oldHasJump && !newHasJump || (oldHasJump && newHasJump)) {
            if (player instanceof ServerPlayer) {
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
        // Step height lives in f_19793_ and STEP_HEIGHT_PLAYERS rather than in an attribute, and
        // the client is kept in sync by StepHeightSyncPacket.
        boolean oldHasStepHeight = hasEffectInState(oldState, "stepHeight");
        boolean newHasStepHeight = hasEffectInState(newState, "stepHeight");
        UUID playerId = player.m_142081_();

        // Losing step height resets f_19793_ to 0.6 and clears the tracking entry, so m_6742_
        // applies it again if the feature comes back.
        if (oldHasStepHeight && !newHasStepHeight) {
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
            // Adding the player to STEP_HEIGHT_PLAYERS stops m_6742_ from applying the value a
            // second time.
            STEP_HEIGHT_PLAYERS.add(playerId);
            int stepHeightAmp = getAmplifierInState(newState, 15, globalAmplifier);
            // 0.6 plus 0.5 per level, so level 0 gives 1.1.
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
        // Night vision needs no attribute. ACTIVE_NIGHT_VISION_EFFECTS only records which effect
        // owns the player's night vision, for hasAnyNightVisionEffect and
        // getActiveNightVisionEffect.
        boolean oldHasNightVision = hasEffectInState(oldState, "nightVision");
        boolean newHasNightVision = hasEffectInState(newState, "nightVision");
        String effectRegistryName = this.getEffectRegistryName();

        if (oldHasNightVision && !newHasNightVision) {
            if (effectRegistryName.equals(ACTIVE_NIGHT_VISION_EFFECTS.get(playerId))) {
                ACTIVE_NIGHT_VISION_EFFECTS.remove(playerId);
            }
        } else if (!oldHasNightVision && newHasNightVision) {
            ACTIVE_NIGHT_VISION_EFFECTS.put(playerId, effectRegistryName);
        }
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        // Only server-side players are processed; client-side calls and other entities return at
        // once.
        if (!(entity instanceof Player player) || MethodCreationFactory.isClientSide(player)) {
            return;
        }

        // Expiry runs first, so every check below sees the state that is current after a possible
        // revert.
        checkAndHandleStateExpiry(player, amplifier);

        int currentState = getCurrentState(player);
        
        // Checks only the current state; features enabled in other states do not count here.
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

        // Enchantments are on in some other state but nothing else needs doing now.
        // handlePeriodicEffects still runs so processEnchantmentEffect can restore items after the
        // state change.
        if (!needsProcessing && hasEnchantmentsInAnyState()) {
            handlePeriodicEffects(player, amplifier);
            return;
        }
        
        if (!needsProcessing) {
            return;
        }

        // Fetched lazily and shared between the slow-fall and speed blocks.
        ServerLevel level = null;

        // Slow fall only acts while MethodCreationFactory.isEntityGrounded reports false.
        if ((this.hasSlowFall() || hasEffectInState(currentState, "slowFall")) ) {
            if (!MethodCreationFactory.isEntityGrounded(player)) {
                level = MethodCreationFactory.getServerLevel(player);
                if (level != null) {
                    processSlowFallEffect(player, level, amplifier);
                }
            }
        }

        // Speed particles need the speed feature and player.m_20142_() to be true, and are further
        // limited by shouldProcessTick with 10.
        if ((this.hasSpeedBoost() || hasEffectInState(currentState, "speed")) && player.m_20142_()) {
            if (MethodCreationFactory.shouldProcessTick(player, 10)) {
                if (level == null) {
                    level = MethodCreationFactory.getServerLevel(player);
                }
                if (level != null) {
                    createSpeedParticles(player, level);
                }
            }
        }

        // Each periodic feature checks its own switch and tick interval inside.
        handlePeriodicEffects(player, amplifier);
        
        if (this.hasStepHeight() || hasEffectInState(currentState, "stepHeight")) {
            UUID playerId = player.m_142081_();
            
            // Applied once per entry in STEP_HEIGHT_PLAYERS. Later level changes go through
            // updateAttributeModifiersForStateTransition, and removal or logout clears the entry.
            if (!STEP_HEIGHT_PLAYERS.contains(playerId)) {
                STEP_HEIGHT_PLAYERS.add(playerId);
                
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

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // Depends only on the feature switches, not on duration or amplifier. It is false for
        // effects with no per-tick features in any state.
        return this.needsTickProcessing();
    }

    /**
     * Runs each periodic feature when tick is a multiple of its EFFECT_INTERVALS value:
     * regeneration at 50 fires on ticks 0, 50 and 100. All features share the player's counter, so
     * features with the same interval run on the same tick.
     */
    private void handlePeriodicEffects(Player player, int amplifier) {
        int tick = player.f_19797_;
        int currentState = getCurrentState(player);

        // Process regeneration effect if enabled (either globally or for current state)
        if ((hasRegeneration() || hasEffectInState(currentState, "regeneration")) && 
            tick % EFFECT_INTERVALS.get("regeneration") == 0) {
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
            // Unlike the other features this uses the any-state test, so processEnchantmentEffect
            // also runs in states without enchantments and restores items there.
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
            // Aura methods receive currentState, so their levels come from getAmplifierInState for
            // that state.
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

        // (-z, 0, x) of the look vector is perpendicular to it in the horizontal plane. For look
        // (1, 0, 0) it is (0, 0, 1), so the two puffs appear on either side of the player's path.
        level.m_8767_(ParticleTypes.f_123796_,
                pos.f_82479_ - side.f_82479_, pos.f_82480_ + 0.1, pos.f_82481_ - side.f_82481_,
                1, 0.0, 0.0, 0.0, 0.02);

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
        int currentState = getCurrentState(player);
        boolean enabledByState = hasEffectInState(currentState, "slowFall");
        
        // If neither enabled, return early
        if (!enabledGlobally && !enabledByState) {
            return;
        }

        // Send slow fall status to client
        if (player instanceof ServerPlayer serverPlayer) {
            // If player is pressing Shift, send fast descent packet
            if (player.m_6144_()) {
                // A packet is sent on every call while the player is airborne: FastDescentPacket
                // while m_6144_() is true, otherwise SlowFallPacket. The client therefore follows
                // the server's mode on each call.
                ModNetworking.INSTANCE.sendTo(
                        new FastDescentPacket(),
                        serverPlayer.f_8906_.m_6198_(),
                        NetworkDirection.PLAY_TO_CLIENT);
            } else {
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
            // Worked example: a y velocity of -0.5 becomes -0.65, while -1.1 would become -1.25
            // and is held at -1.2.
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
            // Uses the motion read before the change, so particles appear whenever the player was
            // moving down at the start of the call and f_19797_ is a multiple of 3.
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
            int currentState = getCurrentState(player);
            boolean enabledByState = hasEffectInState(currentState, "regeneration");
            
            // If neither enabled, return early
            if (!enabledGlobally && !enabledByState) {
                return;
            }
            
            // Determine which amplifier to use
            int regenAmplifier;
            // The global level takes precedence; the state-specific level is used only when the
            // feature is state-only.
            if (enabledGlobally) {
                regenAmplifier = getRegenerationAmplifier(globalAmplifier);
            } else {
                // Use state-specific amplifier (index 11 is regeneration)
                regenAmplifier = getAmplifierInState(currentState, 11, globalAmplifier);
            }
            
            // Heal player based on amplifier
            float healAmount = 1.0f * (regenAmplifier + 1);
            // 1 health per level every 50 ticks, so amplifier 1 heals 2 per 50 ticks. Particles
            // and sound need a ServerLevel.
            player.m_5634_(healAmount);

            // Add particles for visual feedback
            ServerLevel level = MethodCreationFactory.getServerLevel(player);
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
        // Skipped at food level 0. Otherwise saturation rises by the amount but never above the
        // food level: saturation 5, food 6 and amount 2 give 6.
        if (foodData.m_38702_() > 0) {
            foodData.m_38717_(Math.min(foodData.m_38722_() + saturationAmount, foodData.m_38702_())); // setSaturation(), getSaturationLevel(), getFoodLevel()
        }
    }

    /**
     * Process the water breathing effect
     */
    private void processWaterBreathingEffect(Player player) {
        // Check if effect is enabled globally or in current state
        boolean enabledGlobally = hasWaterBreathing();
        // Runs every 20 ticks and refills air only while m_5842_() is true; at other times nothing
        // happens.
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
            poisonAmplifier = getPoisonResistanceAmplifier(globalAmplifier);
        } else {
            // Use state-specific amplifier (index 17 is poisonResistance)
            poisonAmplifier = getAmplifierInState(currentState, 17, globalAmplifier);
        }
        
        // Check if player has poison effect
        MobEffectInstance poisonEffect = player.m_21124_(MobEffects.f_19614_);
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
                int reducedDuration = Math.max(1, currentDuration - 10); // Ensure at least 1 tick remains
                player.m_21195_(MobEffects.f_19614_);
                player.m_7292_(new MobEffectInstance(
                        MobEffects.f_19614_,
                        reducedDuration,
                        poisonEffect.m_19564_(), // getAmplifier()
                        poisonEffect.m_19571_(), // isAmbient()
                        poisonEffect.m_19572_()  // isVisible()
                ));
                
                // Add small amount of particles to indicate partial healing
                if (level != null && player.m_21187_().nextFloat() < 0.3f) {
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
            // Freeze ticks are cleared every 5 ticks. The particles are a 20% roll on each
            // clearing.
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
        int currentState = getCurrentState(player);
        boolean enabledByState = hasEffectInState(currentState, "slownessResistance");
        
        // If neither enabled, return early
        if (!enabledGlobally && !enabledByState) {
            return;
        }

        // Check if player has slowness effect
        MobEffectInstance slownessEffect = player.m_21124_(MobEffects.f_19597_);
        if (slownessEffect != null) {
            // Determine which amplifier to use
            int slownessAmplifier;
            if (enabledGlobally) {
                slownessAmplifier = getSlownessResistanceAmplifier(globalAmplifier);
            } else {
                // Use state-specific amplifier
                slownessAmplifier = getAmplifierInState(currentState, 32, globalAmplifier);
            }
            
            // Get the server level for particles
            ServerLevel level = MethodCreationFactory.getServerLevel(player);
            
            // At level II or higher, remove slowness completely
            if (slownessAmplifier >= 1) {
                // At amplifier 0 slowness is left in place; from amplifier 1 it is removed on the
                // next 10-tick check.
                player.m_21195_(MobEffects.f_19597_); // MobEffects.SLOW
                
                // Add removal particles for visual feedback
                if (level != null) {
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
        int currentState = getCurrentState(player);
        boolean enabledByState = hasEffectInState(currentState, "witherResistance");
        
        // If neither enabled, return early
        if (!enabledGlobally && !enabledByState) {
            return;
        }

        // Check if player has wither effect
        MobEffectInstance witherEffect = player.m_21124_(MobEffects.f_19615_);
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
                // Wither is removed only from amplifier 1; amplifier 0 has no effect on it here.
                player.m_21195_(MobEffects.f_19615_); // MobEffects.WITHER
                
                // Add removal particles for visual feedback
                if (level != null) {
                    level.m_8767_(ParticleTypes.f_123746_,
                            player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                            5, 0.3, 0.3, 0.3, 0.05);
                    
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
                // Levitation is removed from amplifier 1; at amplifier 0 the player keeps
                // floating.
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
                // Blindness is removed from amplifier 1; amplifier 0 leaves it.
                player.m_21195_(MobEffects.f_19610_); // MobEffects.BLINDNESS
                
                // Add removal particles for visual feedback
                if (level != null) {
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
                // Weakness is removed from amplifier 1; amplifier 0 leaves it.
                player.m_21195_(MobEffects.f_19613_); // MobEffects.WEAKNESS
                
                // Add removal particles for visual feedback
                if (level != null) {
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

    /**
     * Removes the matching negative effect from the player when the resistance is enabled
     * (globally or by state) and its amplifier is at least 1.
     */

    private void processMiningFatigueResistanceEffect(Player player, int globalAmplifier) {
        boolean enabledGlobally = hasMiningFatigueResistance();
        int currentState = getCurrentState(player);
        boolean enabledByState = hasEffectInState(currentState, "miningFatigueResistance");
        if (!enabledGlobally && !enabledByState)
            return;
        MobEffectInstance miningFatigueEffect = player.m_21124_(MobEffects.f_19599_);
        if (miningFatigueEffect != null) {
            int miningFatigueAmplifier;
            if (enabledGlobally) {
                miningFatigueAmplifier = getMiningFatigueResistanceAmplifier(globalAmplifier);
            } else {
                miningFatigueAmplifier = getAmplifierInState(currentState, 37, globalAmplifier);
            }
            ServerLevel level = MethodCreationFactory.getServerLevel(player);
            // Same rule as the other removal resistances: mining fatigue is removed only from
            // amplifier 1, checked every 10 ticks.
            if (miningFatigueAmplifier >= 1) {
                player.m_21195_(MobEffects.f_19599_);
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
            // Hunger is removed from amplifier 1; amplifier 0 leaves it.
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
            // Nausea is removed from amplifier 1; amplifier 0 leaves it.
            if (nauseaAmplifier >= 1) {
                player.m_21195_(MobEffects.f_19604_);
                if (level != null) {
                    level.m_8767_(ParticleTypes.f_123809_, player.m_20185_(), player.m_20186_() + 1.6, player.m_20189_(), 5, 0.3, 0.3, 0.3, 0.05);
                    MethodCreationFactory.playSound(player, SoundEvents.f_12275_, 0.3F, 1.4F);
                }
            }
        }
    }

    /**
     * Gives poison to every non-player living entity within the radius, at the aura level.
     * Players, including the caster, are skipped. Amplifier 1 gives a radius of 7.5 and Poison II
     * for 100 ticks.
     */
    private void processPoisonAuraEffect(Player player, int GlobalAmplifier, int CurrentState) {
        ServerLevel level = MethodCreationFactory.getServerLevel(player);
        if (level == null)
            return;
        // The level comes from getAmplifierInState, so by default getPoisonAuraAmplifier is used
        // only when hasPoisonAura() is true, and a state-only aura runs at level 0.
        int auraAmplifier = getAmplifierInState(CurrentState, 44, GlobalAmplifier);
        double radius = getPoisonAuraRadius(auraAmplifier);
        int duration = getPoisonAuraDuration(auraAmplifier);
        List<LivingEntity> nearbyEntities = MethodCreationFactory.findNearbyEntities(player, LivingEntity.class, radius);
        for (LivingEntity entity : nearbyEntities) {
            if (entity != player && !(entity instanceof Player))
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19614_, duration, auraAmplifier));
        }
    }

    /**
     * Same pattern as the poison aura, applying wither with index 45.
     */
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

    /**
     * Same pattern, applying slowness with index 46.
     */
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

    /**
     * Same pattern, applying weakness with index 47.
     */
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

    /**
     * Same pattern, applying blindness with index 48.
     */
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

    /**
     * Same pattern, applying levitation with index 49.
     */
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
        int auraAmplifier = getAmplifierInState(CurrentState, 50, GlobalAmplifier);
        double radius = getFireAuraRadius(auraAmplifier);
        List<LivingEntity> nearbyEntities = MethodCreationFactory.findNearbyEntities(player, LivingEntity.class, radius);
        for (LivingEntity entity : nearbyEntities) {
            if (entity != player && !(entity instanceof Player)) {
                // 3 + amplifier is passed to m_20254_ on each 20-tick pass, so the value is
                // renewed while the target stays in range.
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
                int freezeTicks = 140 + auraAmplifier * 40;
                // Adds 140 freeze ticks plus 40 per level, but caps the total at m_146891_() +
                // 100. Amplifier 1 adds 180 on each 20-tick pass until the cap is reached.
                entity.m_146917_(Math.min(entity.m_146888_() + freezeTicks, entity.m_146891_() + 100));
            }
        }
    }

    /* Effect Processing Methods */

    private void processTickAccelerationEffect(Player player, int globalAmplifier) {
        ServerLevel level = MethodCreationFactory.getServerLevel(player);
        if (level == null)
            return;
        boolean enabledGlobally = hasTickAcceleration();
        int currentState = getCurrentState(player);
        boolean enabledByState = hasEffectInState(currentState, "tickAcceleration");
        if (!enabledGlobally && !enabledByState)
            return;
        int tickAmplifier;
        if (enabledGlobally) {
            tickAmplifier = getTickAccelerationAmplifier(globalAmplifier);
        } else {
            tickAmplifier = getAmplifierInState(currentState, 16, globalAmplifier);
        }
        // Radius is 8 plus half of 8 per level: amplifier 0 gives 8, 1 gives 12 and 2 gives 16.
        double radius = 8.0D * (1.0D + tickAmplifier * 0.5D);
        // Chance is 0.8 scaled by 1 + 0.2 per level and capped at 1. Amplifier 0 gives 0.8, 1
        // gives 0.96, and 2 or more gives 1.0.
        float effectChance = Math.min(0.8F * (1.0F + tickAmplifier * 0.2F), 1.0F);
        // 3 targets plus one per level.
        int maxTargets = 3 + tickAmplifier;
        processPlantTickAcceleration(player, level, radius, effectChance, maxTargets, tickAmplifier);
        // Entities and block entities are included only from amplifier 1; level 0 speeds up plants
        // alone.
        if (tickAmplifier >= 1) {
            processEntityTickAcceleration(player, level, radius, effectChance, maxTargets, tickAmplifier);
            processBlockEntityTickAcceleration(player, level, radius, effectChance, maxTargets, tickAmplifier);
        }
    }

    private void processPlantTickAcceleration(Player player, ServerLevel level, double radius, float effectChance, int maxTargets, int amplifier) {
        // Blocks in this list are never chosen, whatever findGrowableBlocks reports.
        List<Block> excludedBlocks = List.of(Blocks.f_50034_, Blocks.f_50440_, Blocks.f_50359_, Blocks.f_50035_, Blocks.f_50360_, Blocks.f_50111_, Blocks.f_50112_, Blocks.f_50113_, Blocks.f_50114_, Blocks.f_50115_, Blocks.f_50116_, Blocks.f_50117_, Blocks.f_50118_, Blocks.f_50119_, Blocks.f_50120_, Blocks.f_50121_, Blocks.f_50071_, Blocks.f_50355_, Blocks.f_50356_, Blocks.f_50357_, Blocks.f_50358_, Blocks.f_50191_, Blocks.f_50702_, Blocks.f_50703_, Blocks.f_50704_, Blocks.f_50653_, Blocks.f_152544_, Blocks.f_152543_, Blocks.f_152475_, Blocks.f_50072_, Blocks.f_50073_, Blocks.f_50700_, Blocks.f_50691_, Blocks.f_50654_, Blocks.f_50693_, Blocks.f_50694_, Blocks.f_50575_, Blocks.f_50576_, Blocks.f_50037_, Blocks.f_50038_, Blocks.f_50567_);
        List<BlockPos> validPositions = MethodCreationFactory.findGrowableBlocks(level, player.m_142469_().m_82400_(radius), excludedBlocks);
        if (validPositions.isEmpty())
            return;
        // At most maxTargets attempts, and never more than there are candidates: 3 targets with 2
        // candidates gives 2 attempts.
        int positionsToProcess = Math.min(maxTargets, validPositions.size());
        for (int i = 0; i < positionsToProcess; i++) {
            // Picks with replacement, so one position can be tried more than once in a pass.
            BlockPos selectedPos = validPositions.get(level.f_46441_.nextInt(validPositions.size()));
            // Each attempt is skipped with probability 1 - effectChance.
            if (level.f_46441_.nextFloat() >= effectChance)
                continue;
            boolean effectApplied = MethodCreationFactory.attemptPlantGrowthAcceleration(level, selectedPos);
            if (effectApplied) {
                EffectCreationFactory.playGrowthEffects(level, selectedPos, ParticleTypes.f_123748_, SoundEvents.f_11693_, 3 + amplifier, 0.3F, 0.1F, 0.05F, 1.0F);
                // Extra visuals start at amplifier 1, and a 20% chance of a ring starts at
                // amplifier 2.
                if (amplifier >= 1)
                    EffectCreationFactory.createFallingParticles(level, selectedPos, ParticleTypes.f_123782_, 2 + amplifier, 0.3F, 0.8F);
                if (amplifier >= 2 && level.f_46441_.nextFloat() < 0.2F) {
                    Vec3 blockCenter = new Vec3(selectedPos.m_123341_() + 0.5D, selectedPos.m_123342_() + 0.5D, selectedPos.m_123343_() + 0.5D);
                    EffectCreationFactory.createParticleRing(level, blockCenter, ParticleTypes.f_123749_, 1.0F + amplifier * 0.5F, 8 + amplifier * 2, 0.2D);
                }
            }
        }
    }

    private void processEntityTickAcceleration(Player player, ServerLevel level, double radius, float effectChance, int maxTargets, int amplifier) {
        List<LivingEntity> nearbyEntities = MethodCreationFactory.findNearbyEntities(player, LivingEntity.class, radius);
        // Keeps non-caster entities that are baby AgeableMobs or pass isTickableEntity, cut to
        // maxTargets in list order before the chance roll, so fewer than maxTargets may end up
        // affected.
        List<LivingEntity> tickableEntities = nearbyEntities.stream().filter(entity -> (entity != player)).filter(entity -> (entity instanceof AgeableMob && entity.m_6162_()) || isTickableEntity(entity)).limit(maxTargets).toList();
        for (LivingEntity entity : tickableEntities) {
            if (level.f_46441_.nextFloat() >= effectChance)
                continue;
            // Only baby AgeableMobs have their age changed; other selected entities get particles
            // and the glowing effect only.
            accelerateEntityTick(entity, level, amplifier);
            level.m_8767_(ParticleTypes.f_123748_, entity.m_20185_(), entity.m_20186_() + entity.m_20192_(), entity.m_20189_(), 2 + amplifier, 0.3D, 0.3D, 0.3D, 0.05D);
            EffectCreationFactory.applyGlowingEffect(entity, 40, 0);
        }
    }

    private void processBlockEntityTickAcceleration(Player player, ServerLevel level, double radius, float effectChance, int maxTargets, int amplifier) {
        BlockPos playerPos = player.m_142538_();
        // Iterates the positions between corners offset by ±ceil(radius) from the player and stops
        // once maxTargets block entities have been accelerated.
        int blockRadius = (int)Math.ceil(radius);
        int processedCount = 0;
        for (BlockPos pos : BlockPos.m_121940_(playerPos.m_142082_(-blockRadius, -blockRadius, -blockRadius), playerPos.m_142082_(blockRadius, blockRadius, blockRadius))) {
            if (processedCount >= maxTargets)
                break;
            // The chance roll happens per position before the block entity lookup, so empty
            // positions also use up a random number.
            if (level.f_46441_.nextFloat() >= effectChance)
                continue;
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity == null)
                continue;
            boolean accelerated = false;
            if (blockEntity instanceof AbstractFurnaceBlockEntity) {
                AbstractFurnaceBlockEntity furnace = (AbstractFurnaceBlockEntity)blockEntity;
                try {
                    // Furnace fields are read by name through reflection. If either lookup or
                    // access throws, the catch falls back to calling a public no-argument tick
                    // method.
                    Field litTimeField = AbstractFurnaceBlockEntity.class.getDeclaredField("litTime");
                    litTimeField.setAccessible(true);
                    int currentLitTime = litTimeField.getInt(furnace);
                    if (currentLitTime > 0) {
                        Field cookingProgressField = AbstractFurnaceBlockEntity.class.getDeclaredField("cookingProgress");
                        cookingProgressField.setAccessible(true);
                        int currentProgress = cookingProgressField.getInt(furnace);
                        // Progress rises by 5 per level, capped at 199, so amplifier 1 takes 190
                        // to 199. litTime drops by 2 per level and never goes below 0.
                        cookingProgressField.setInt(furnace, Math.min(199, currentProgress + (amplifier + 1) * 5));
                        litTimeField.setInt(furnace, Math.max(0, currentLitTime - (amplifier + 1) * 2));
                        accelerated = true;
                    }
                } catch (Exception e) {
                    // Fallback: invokes tick amplifier + 1 times. If this also throws, accelerated
                    // stays false and the block entity is not counted.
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
                    if (currentBrewTime > 0) {
                        // Brew time drops by 5 per level with a floor of 0, so amplifier 0 turns
                        // 400 into 395.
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
                // Any other block entity is accelerated only if it has a public no-argument method
                // named tick; otherwise the exception is ignored.
                try {
                    Method tickMethod = blockEntity.getClass().getMethod("tick", new Class[0]);
                    for (int i = 0; i < amplifier + 1; i++)
                        tickMethod.invoke(blockEntity, new Object[0]);
                    accelerated = true;
                } catch (Exception exception) {}
            }
            // Only successful accelerations count toward maxTargets and play effects.
            if (accelerated) {
                processedCount++;
                level.m_8767_(ParticleTypes.f_123744_, pos.m_123341_() + 0.5D, pos.m_123342_() + 1.0D, pos.m_123343_() + 0.5D, 2 + amplifier, 0.3D, 0.3D, 0.3D, 0.02D);
                MethodCreationFactory.playSound(player, SoundEvents.f_11907_, 0.2F, 1.0F + amplifier * 0.2F);
            }
        }
    }

    /**
     * Heals the attacker by a share of the damage this hit dealt, at most once per 5 ticks per
     * player. The timestamp map is keyed by player alone, so the cooldown is shared by all of that
     * player's effects.
     */
    private static void processLifeStealEffects(Player player, LivingEntity target, ServerLevel level, MobEffectFactory effect, AmplifierCache cache, float actualDamage) {
        int currentState = effect.getCurrentState(player);
        boolean hasLifeSteal = effect.hasLifeStealOnHit() || effect.hasEffectInState(currentState, "lifeStealOnHit");
        if (!hasLifeSteal)
            return;
        UUID playerId = player.m_142081_();
        long currentTime = level.m_46467_();
        // Life steal triggers at most once every 5 ticks per player
        Long lastTrigger = LAST_LIFE_STEAL_TRIGGER.get(playerId);
        // Hits 1 to 4 ticks after the last trigger do not heal.
        if (lastTrigger != null && (currentTime - lastTrigger) < 5)
            return;
        LAST_LIFE_STEAL_TRIGGER.put(playerId, currentTime);
        // Uses cache.lifeStealOnHit even when the feature is enabled only by state, so the level
        // is whatever getAmplifierInState gave for this state.
        float healPercent = effect.getLifeStealPercent(cache.lifeStealOnHit);
        // 10 damage at amplifier 0 heals 1.0; at amplifier 4 or more it heals 5.0.
        float healAmount = actualDamage * healPercent;
        player.m_5634_(healAmount);
        level.m_8767_(ParticleTypes.f_123750_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 3, 0.3, 0.3, 0.3, 0.05);
        MethodCreationFactory.playSound(player, SoundEvents.f_12275_, 0.1F, 0.4F);
    }
    /**
     * Applies each on-hit feature enabled globally or in the current state to the target, using
     * the cached levels, on every hit that passes the 3-tick gate in onPlayerDealsHurt.
     */
    private static void processNonLifeStealOnHitEffects(Player player, LivingEntity target, ServerLevel level, MobEffectFactory effect, AmplifierCache cache) {
        int currentState = effect.getCurrentState(player);
        if (effect.hasFireOnHit() || effect.hasEffectInState(currentState, "fireOnHit")) {
            int duration = effect.getFireOnHitDuration(cache.fireOnHit);
            // Duration ticks are divided by 20 before m_20254_: amplifier 0 gives 60 / 20 = 3 and
            // amplifier 1 gives 6.
            target.m_20254_(duration / 20);
            level.m_8767_(ParticleTypes.f_123744_, target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(), 3, 0.2, 0.2, 0.2, 0.02);
            MethodCreationFactory.playSound(player, SoundEvents.f_11874_, 0.1F, 1.0F);
        }
        if (effect.hasWitherOnHit() || effect.hasEffectInState(currentState, "witherOnHit")) {
            int duration = effect.getWitherOnHitDuration(cache.witherOnHit);
            int amplifier = cache.witherOnHit;
            // Wither at the cached level, so amplifier 1 gives Wither II for 120 ticks.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19615_, duration, amplifier));
            level.m_8767_(ParticleTypes.f_123762_, target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(), 5, 0.3, 0.3, 0.3, 0.02);
            MethodCreationFactory.playSound(player, SoundEvents.f_12558_, 0.1F, 1.5F);
        }
        if (effect.hasSlownessOnHit() || effect.hasEffectInState(currentState, "slownessOnHit")) {
            int duration = effect.getSlownessOnHitDuration(cache.slownessOnHit);
            int amplifier = cache.slownessOnHit;
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, duration, amplifier));
            level.m_8767_(ParticleTypes.f_123753_, target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(), 3, 0.2, 0.2, 0.2, 0.02);
            MethodCreationFactory.playSound(player, SoundEvents.f_12392_, 0.1F, 0.8F);
        }
        if (effect.hasPoisonOnHit() || effect.hasEffectInState(currentState, "poisonOnHit")) {
            int duration = effect.getPoisonOnHitDuration(cache.poisonOnHit);
            int amplifier = cache.poisonOnHit;
            target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, duration, amplifier));
            level.m_8767_(ParticleTypes.f_123749_, target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(), 4, 0.2, 0.2, 0.2, 0.02);
            MethodCreationFactory.playSound(player, SoundEvents.f_12434_, 0.1F, 1.2F);
        }
        if (effect.hasWeaknessOnHit() || effect.hasEffectInState(currentState, "weaknessOnHit")) {
            int duration = effect.getWeaknessOnHitDuration(cache.weaknessOnHit);
            int amplifier = cache.weaknessOnHit;
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, duration, amplifier));
            level.m_8767_(ParticleTypes.f_123783_, target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(), 6, 0.2, 0.2, 0.2, 0.02);
            MethodCreationFactory.playSound(player, SoundEvents.f_12551_, 0.1F, 0.8F);
        }
        if (effect.hasBlindnessOnHit() || effect.hasEffectInState(currentState, "blindnessOnHit")) {
            int duration = effect.getBlindnessOnHitDuration(cache.blindnessOnHit);
            int amplifier = cache.blindnessOnHit;
            target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, duration, amplifier));
            level.m_8767_(ParticleTypes.f_123765_, target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(), 5, 0.3, 0.3, 0.3, 0.02);
            MethodCreationFactory.playSound(player, SoundEvents.f_12441_, 0.1F, 1.0F);
        }
        if (effect.hasFreezeOnHit() || effect.hasEffectInState(currentState, "freezeOnHit")) {
            int duration = effect.getFreezeOnHitDuration(cache.freezeOnHit);
            // Adds to the target's existing freeze ticks with no cap, unlike the freezing aura and
            // freezing thorns.
            target.m_146917_(target.m_146888_() + duration);
            level.m_8767_(ParticleTypes.f_175821_, target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(), 6, 0.3, 0.3, 0.3, 0.02);
            MethodCreationFactory.playSound(player, SoundEvents.f_11983_, 0.15F, 1.5F);
        }
        if (effect.hasKnockbackOnHit() || effect.hasEffectInState(currentState, "knockbackOnHit")) {
            float knockbackStrength = effect.getKnockbackStrength(cache.knockbackOnHit);
            MethodCreationFactory.knockbackEntity(target, player, knockbackStrength);
            level.m_8767_(ParticleTypes.f_123766_, target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(), 1, 0.1, 0.1, 0.1, 0.02);
            MethodCreationFactory.playSound(player, SoundEvents.f_11913_, 0.1F, 1.5F);
        }
        if (effect.hasExplosiveOnHit() || effect.hasEffectInState(currentState, "explosiveOnHit")) {
            float radius = effect.getExplosiveRadius(cache.explosiveOnHit);
            // Uses Explosion.BlockInteraction.NONE, so blocks are not destroyed. The radius is 2
            // per level, so amplifier 1 gives 4.0.
            level.m_46518_(player, target.m_20185_(), target.m_20186_(), target.m_20189_(), radius, false, net.minecraft.world.level.Explosion.BlockInteraction.NONE);
            level.m_8767_(ParticleTypes.f_123813_, target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(), 5, 0.5, 0.5, 0.5, 0.1);
            MethodCreationFactory.playSound(player, SoundEvents.f_11913_, 0.15F, 1.0F);
        }
    }

    /**
     * AgeableMob always qualifies. Any other entity qualifies only if its type's string form
     * contains "villager".
     */
    private boolean isTickableEntity(LivingEntity entity) {
        if (entity instanceof AgeableMob) {
            return true;
        }
        String entityType = entity.m_6095_().toString();
        return entityType.contains("villager");
    }
    /**
     * Only baby AgeableMobs change: a negative age rises by 20 per level and is capped at 0. An
     * age of -24000 at amplifier 1 becomes -23960, and each 20-tick pass adds the same again.
     */
    private void accelerateEntityTick(LivingEntity entity, ServerLevel level, int amplifier) {
        if (entity instanceof AgeableMob ageableMob && entity.m_6162_()) {
            int currentAge = ageableMob.m_146764_();
            if (currentAge < 0) {
                ageableMob.m_146762_(Math.min(0, currentAge + (amplifier + 1) * 20));
            }
        }
    }
    /**
     * Slot switches for the granular enchanting path; every slot defaults to on.
     */
    protected boolean shouldEnchantMainHand() { return true; }
    protected boolean shouldEnchantOffHand() { return true; }
    protected boolean shouldEnchantHelmet() { return true; }
    protected boolean shouldEnchantChestplate() { return true; }
    protected boolean shouldEnchantLeggings() { return true; }
    protected boolean shouldEnchantBoots() { return true; }
    /**
     * Per-slot and per-tool enchantment maps. Any non-empty one switches processEnchantmentEffect
     * to the granular path.
     */
    protected Map<Enchantment, Integer> getHelmetEnchantments() { return new HashMap<>(); }
    protected Map<Enchantment, Integer> getChestplateEnchantments() { return new HashMap<>(); }
    protected Map<Enchantment, Integer> getLeggingsEnchantments() { return new HashMap<>(); }
    protected Map<Enchantment, Integer> getBootsEnchantments() { return new HashMap<>(); }
    protected Map<Enchantment, Integer> getSwordEnchantments() { return new HashMap<>(); }
    protected Map<Enchantment, Integer> getAxeEnchantments() { return new HashMap<>(); }
    protected Map<Enchantment, Integer> getPickaxeEnchantments() { return new HashMap<>(); }
    protected Map<Enchantment, Integer> getShovelEnchantments() { return new HashMap<>(); }
    protected Map<Enchantment, Integer> getHoeEnchantments() { return new HashMap<>(); }
    protected Map<Enchantment, Integer> getBowEnchantments() { return new HashMap<>(); }
    protected Map<Enchantment, Integer> getCrossbowEnchantments() { return new HashMap<>(); }
    protected Map<Enchantment, Integer> getTridentEnchantments() { return new HashMap<>(); }
    protected Map<Enchantment, Integer> getFishingRodEnchantments() { return new HashMap<>(); }
    protected Map<Enchantment, Integer> getShearsEnchantments() { return new HashMap<>(); }
    /**
     * Enchantments for the non-granular path, applied to the items that getEnchantmentItemFilter
     * accepts.
     */
    protected Map<Enchantment, Integer> getEnchantmentsToApply() { return new HashMap<>(); }
    /**
     * The default filter rejects every item, so the non-granular path changes nothing until a
     * subclass overrides it.
     */
    protected java.util.function.Predicate<Item> getEnchantmentItemFilter() { return item -> false; }
    /**
     * Only items for which m_41763_() is true and that carry fewer than 12 enchantments are
     * enhanced.
     */
    protected boolean shouldEnhanceItem(ItemStack item) { return item.m_41763_() && net.minecraft.world.item.enchantment.EnchantmentHelper.m_44831_(item).size() < 12; }
    /**
     * Non-granular path only: true limits enchanting to the main hand and restores matching items
     * held elsewhere.
     */
    protected boolean shouldApplyToMainHandOnly() { return false; }
    /**
     * Adds or restores familiar enchantments, called on the enchantments interval. Skipped while
     * AbilityEnchantHandler reports an open container. When the current state has no enchantments,
     * items are restored; otherwise one of three paths runs: granular per-slot maps, main hand
     * only, or every filtered item.
     */
    private void processEnchantmentEffect(Player player) {
        if (AbilityEnchantHandler.hasOpenContainer(player)) {
            return;
        }
        int currentState = getCurrentState(player);
        boolean shouldHaveEnchantments = hasEnchantments() || hasEffectInState(currentState, "enchantments");
        if (!shouldHaveEnchantments) {
            // Restoring follows the same choice of path as applying, so granular effects restore
            // only the hand and armour slots whose switches are on.
            if (hasGranularEnchantments()) {
                removeAllGranularEnchantments(player);
            } else {
                removeAllFamiliarEnchantments(player);
            }
            return;
        }
        if (hasGranularEnchantments()) {
            processStateAwareGranularEnchantments(player, currentState);
        } else if (shouldApplyToMainHandOnly()) {
            handleMainHandOnlyEnchantment(player);
        } else {
            handleAllValidItemsEnchantment(player);
        }
    }
    /**
     * Hands get the map for the held item's type from getEnchantmentsForItem. Armour slots get the
     * slot's map and must hold an ArmorItem.
     */
    private void processStateAwareGranularEnchantments(Player player, int currentState) {
        boolean globalEnchants = hasEnchantments();
        boolean stateEnchants = hasEffectInState(currentState, "enchantments");
        boolean shouldEnchant = globalEnchants || stateEnchants;
        if (!shouldEnchant) {
            removeAllGranularEnchantments(player);
            return;
        }
        if (shouldEnchantMainHand()) {
            processItemEnchantment(player, player.m_21205_());
        }
        if (shouldEnchantOffHand()) {
            processItemEnchantment(player, player.m_21206_());
        }
        if (shouldEnchantHelmet()) {
            processArmorEnchantment(player, EquipmentSlot.HEAD, getHelmetEnchantments());
        }
        if (shouldEnchantChestplate()) {
            processArmorEnchantment(player, EquipmentSlot.CHEST, getChestplateEnchantments());
        }
        if (shouldEnchantLeggings()) {
            processArmorEnchantment(player, EquipmentSlot.LEGS, getLeggingsEnchantments());
        }
        if (shouldEnchantBoots()) {
            processArmorEnchantment(player, EquipmentSlot.FEET, getBootsEnchantments());
        }
    }
    /**
     * Only slots whose shouldEnchant* switch is on are restored, and only items carrying the
     * familiar marker.
     */
    private void removeAllGranularEnchantments(Player player) {
        if (shouldEnchantMainHand()) {
            ItemStack mainHand = player.m_21205_();
            if (!mainHand.m_41619_() && MethodCreationFactory.isFamiliarEnchanted(mainHand)) {
                MethodCreationFactory.restoreEnchantments(player, mainHand);
            }
        }
        if (shouldEnchantOffHand()) {
            ItemStack offHand = player.m_21206_();
            if (!offHand.m_41619_() && MethodCreationFactory.isFamiliarEnchanted(offHand)) {
                MethodCreationFactory.restoreEnchantments(player, offHand);
            }
        }
        if (shouldEnchantHelmet()) {
            ItemStack helmet = player.m_6844_(EquipmentSlot.HEAD);
            if (!helmet.m_41619_() && MethodCreationFactory.isFamiliarEnchanted(helmet)) {
                MethodCreationFactory.restoreEnchantments(player, helmet);
            }
        }
        if (shouldEnchantChestplate()) {
            ItemStack chestplate = player.m_6844_(EquipmentSlot.CHEST);
            if (!chestplate.m_41619_() && MethodCreationFactory.isFamiliarEnchanted(chestplate)) {
                MethodCreationFactory.restoreEnchantments(player, chestplate);
            }
        }
        if (shouldEnchantLeggings()) {
            ItemStack leggings = player.m_6844_(EquipmentSlot.LEGS);
            if (!leggings.m_41619_() && MethodCreationFactory.isFamiliarEnchanted(leggings)) {
                MethodCreationFactory.restoreEnchantments(player, leggings);
            }
        }
        if (shouldEnchantBoots()) {
            ItemStack boots = player.m_6844_(EquipmentSlot.FEET);
            if (!boots.m_41619_() && MethodCreationFactory.isFamiliarEnchanted(boots)) {
                MethodCreationFactory.restoreEnchantments(player, boots);
            }
        }
    }
    /**
     * Restores every inventory slot, the offhand and all armour slots that carry the familiar
     * marker, whatever the item filter says.
     */
    private void removeAllFamiliarEnchantments(Player player) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack item = player.m_150109_().m_8020_(i);
            if (!item.m_41619_() && MethodCreationFactory.isFamiliarEnchanted(item)) {
                MethodCreationFactory.restoreEnchantments(player, item);
            }
        }
        ItemStack offhand = player.m_21206_();
        if (!offhand.m_41619_() && MethodCreationFactory.isFamiliarEnchanted(offhand)) {
            MethodCreationFactory.restoreEnchantments(player, offhand);
        }
        // EquipmentSlot.Type.ARMOR selects the four armour slots out of all equipment slots.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                ItemStack armor = player.m_6844_(slot);
                if (!armor.m_41619_() && MethodCreationFactory.isFamiliarEnchanted(armor)) {
                    MethodCreationFactory.restoreEnchantments(player, armor);
                }
            }
        }
    }
    /**
     * Any non-empty per-item map selects the granular path. The base versions all return empty
     * maps.
     */
    private boolean hasGranularEnchantments() {
        return !getHelmetEnchantments().isEmpty() ||
               !getChestplateEnchantments().isEmpty() ||
               !getLeggingsEnchantments().isEmpty() ||
               !getBootsEnchantments().isEmpty() ||
               !getSwordEnchantments().isEmpty() ||
               !getAxeEnchantments().isEmpty() ||
               !getPickaxeEnchantments().isEmpty() ||
               !getShovelEnchantments().isEmpty() ||
               !getHoeEnchantments().isEmpty() ||
               !getBowEnchantments().isEmpty() ||
               !getCrossbowEnchantments().isEmpty() ||
               !getTridentEnchantments().isEmpty() ||
               !getFishingRodEnchantments().isEmpty() ||
               !getShearsEnchantments().isEmpty();
    }
    private void processItemEnchantment(Player player, ItemStack item) {
        if (!item.m_41619_() && shouldEnhanceItem(item)) {
            int currentState = getCurrentState(player);
            if (hasEnchantments() || hasEffectInState(currentState, "enchantments")) {
                Map<Enchantment, Integer> enchants = getEnchantmentsForItem(item);
                applySpecificEnchantments(player, item, enchants);
            }
        }
    }
    private void processArmorEnchantment(Player player, EquipmentSlot slot, Map<Enchantment, Integer> enchantments) {
        ItemStack item = player.m_6844_(slot);
        // The armour slot must hold an ArmorItem; anything else in the slot is skipped.
        if (!item.m_41619_() && item.m_41720_() instanceof ArmorItem && shouldEnhanceItem(item)) {
            int currentState = getCurrentState(player);
            if (hasEnchantments() || hasEffectInState(currentState, "enchantments")) {
                applySpecificEnchantments(player, item, enchantments);
            }
        }
    }
    /**
     * Order matters where item classes overlap. AxeItem, PickaxeItem, ShovelItem and HoeItem are
     * tested before DiggerItem, so only other DiggerItem subclasses fall back to the pickaxe map.
     * Unmatched items get an empty map and nothing is applied.
     */
    private Map<Enchantment, Integer> getEnchantmentsForItem(ItemStack item) {
        Item itemType = item.m_41720_();
        if (itemType instanceof SwordItem) return getSwordEnchantments();
        if (itemType instanceof AxeItem) return getAxeEnchantments();
        if (itemType instanceof TridentItem) return getTridentEnchantments();
        if (itemType instanceof BowItem) return getBowEnchantments();
        if (itemType instanceof CrossbowItem) return getCrossbowEnchantments();
        if (itemType instanceof PickaxeItem) return getPickaxeEnchantments();
        if (itemType instanceof ShovelItem) return getShovelEnchantments();
        if (itemType instanceof HoeItem) return getHoeEnchantments();
        if (itemType instanceof ShearsItem) return getShearsEnchantments();
        if (itemType instanceof FishingRodItem) return getFishingRodEnchantments();
        if (itemType instanceof DiggerItem) return getPickaxeEnchantments();
        return new HashMap<>();
    }
    /**
     * Applies a map once per item. Items that already carry the marker are skipped; the original
     * enchantments are stored first; then each level is raised to the requested value but never
     * lowered. An empty map returns before anything is stored or marked.
     */
    private void applySpecificEnchantments(Player player, ItemStack item, Map<Enchantment, Integer> enchantsToApply) {
        if (enchantsToApply.isEmpty()) return;
        // The familiar_enchanted marker means later calls leave the item alone until it is
        // restored.
        if (MethodCreationFactory.isFamiliarEnchanted(item)) return;
        MethodCreationFactory.storeEnchantments(item);
        // The marker is set even if no level ends up changing, so such an item is still treated as
        // familiar-enchanted and restored later.
        item.m_41784_().m_128379_("familiar_enchanted", true);
        Map<Enchantment, Integer> currentEnchants = new HashMap<>(net.minecraft.world.item.enchantment.EnchantmentHelper.m_44831_(item));
        boolean wasModified = false;
        for (Map.Entry<Enchantment, Integer> entry : enchantsToApply.entrySet()) {
            Enchantment enchant = entry.getKey();
            int desiredLevel = entry.getValue();
            int currentLevel = currentEnchants.getOrDefault(enchant, 0);
            // Levels only go up: an enchantment at level 3 with 2 requested stays at 3, and with 5
            // requested it becomes 5.
            if (currentLevel < desiredLevel) {
                currentEnchants.put(enchant, desiredLevel);
                wasModified = true;
            }
        }
        // The sound plays only when something changed and a ServerLevel exists.
        if (wasModified) {
            net.minecraft.world.item.enchantment.EnchantmentHelper.m_44865_(currentEnchants, item);
            ServerLevel level = MethodCreationFactory.getServerLevel(player);
            if (level != null) {
                MethodCreationFactory.playSound(player, SoundEvents.f_11887_, 0.3f, 1.2f);
            }
        }
    }

    /**
     * Main hand only: before enchanting, matching items elsewhere are restored, so only the held
     * item stays boosted. The held stack itself is spared by the comparison in
     * restoreEnchantmentsNotInMainHand.
     */
    private void handleMainHandOnlyEnchantment(Player player) {
        ItemStack mainHand = player.m_21205_();
        
        if (!mainHand.m_41619_() && getEnchantmentItemFilter().test(mainHand.m_41720_()) && shouldEnhanceItem(mainHand)) {
            restoreEnchantmentsNotInMainHand(player, mainHand);
            // AbilityEnchantHandler.shouldBlockEnchantments can refuse a specific item after the
            // restore step has already run.
            if (!AbilityEnchantHandler.shouldBlockEnchantments(player, mainHand)) {
                applyEnchantmentsToItem(player, mainHand);
            }
        }
    }
    
    /**
     * Walks every inventory slot and then the offhand. Each accepted item is enchanted only once,
     * because applyEnchantmentsToItem checks the marker.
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
     * Same rules as applySpecificEnchantments but uses getEnchantmentsToApply(). An empty map
     * still stores the originals and sets the marker, and no sound plays.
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
     * Restores familiar-marked, filter-accepted items in the offhand and in every inventory slot
     * that do not match the main-hand stack under ItemStack.m_41728_.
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
     * Reduces damage to players whose active effects grant resistance, globally or in the current
     * state. The highest level among the effects wins, at 20% per level capped at 100%: level 1
     * turns 10 into 8, level 3 turns 10 into 4, and level 5 or more turns it into 0.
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
        // Identifies a hit by player, currentTime, the damage source's m_19385_ string and the
        // source entity's UUID (or "null"). If the id is already in the set, this hit was already
        // reduced.
        String damageEventId = playerId + "_" + currentTime + "_" + damageSource + "_" + entityId;
        
        if (PROCESSED_DAMAGE_EVENTS.contains(damageEventId)) {
            return;
        }
        
        PROCESSED_DAMAGE_EVENTS.add(damageEventId);
        // Prunes ids older than 5 ticks on every call. Player UUID text uses hyphens, so splitting
        // on underscores puts currentTime at index 1; entries that cannot be parsed are dropped.
        // The id just added has age 0 and stays.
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
        
        int highestResistanceLevel = 0;
        
        for (String activeEffectName : activeEffectNames) {
            MobEffectFactory cachedEffect = EFFECT_REGISTRY_CACHE.get(activeEffectName);
            if (cachedEffect == null) continue;
            
            boolean hasGlobalRes = cachedEffect.hasResistanceBoost();
            int currentState = cachedEffect.getCurrentState(player);
            boolean hasStateRes = cachedEffect.hasEffectInState(currentState, "resistance");
            
            if (!hasGlobalRes && !hasStateRes) continue;
            
            // -1 means the effect is still cached and listed but no longer among the player's
            // active effects, so it is skipped.
            int globalAmplifier = getEffectAmplifierFast(player, cachedEffect);
            if (globalAmplifier < 0) continue;
            
            AmplifierCache cache = new AmplifierCache(cachedEffect, globalAmplifier, currentState);
            
            // The level is the amplifier plus one, so amplifier 0 still gives level 1, which is
            // 20%.
            int resistanceLevel = cache.resistance + 1;
            highestResistanceLevel = Math.max(highestResistanceLevel, resistanceLevel);
        }
        
        if (highestResistanceLevel > 0) {
            float reductionPercent = Math.min(1.0f, (highestResistanceLevel * 0.20f));
            float originalDamage = event.getAmount();
            float reducedDamage = originalDamage * (1.0f - reductionPercent);
            event.setAmount(reducedDamage);
        }
    }

    /**
     * Attacker-side handler: when a player damages a living entity, each active effect's life
     * steal and other on-hit features run.
     */
    @net.minecraftforge.eventbus.api.SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.NORMAL)
    public static void onPlayerDealsHurt(net.minecraftforge.event.entity.living.LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof Player player)) return;
        if (!(event.getEntity() instanceof LivingEntity target)) return;
        
        Set<String> activeEffectNames = ACTIVE_COMBO_EFFECTS.get(player.m_142081_());
        if (activeEffectNames == null || activeEffectNames.isEmpty()) return;
        
        float actualDamage = event.getAmount();
        // Zero or negative damage triggers nothing.
        if (actualDamage <= 0) return;
        ServerLevel level = MethodCreationFactory.getServerLevel(player);
        if (level == null) return;
        
        UUID playerId = player.m_142081_();
        long currentTime = player.f_19853_.m_46467_();
        
        // 3-tick gate per attacking player, shared by all effects: after a hit at time 100, hits
        // at 101 and 102 trigger nothing and a hit at 103 does.
        Long lastTime = LAST_ON_HIT_EFFECTS_TIME.get(playerId);
        if (lastTime != null && (currentTime - lastTime) < 3) {
            return;
        }
        
        // The time is stamped before the loop, so the gate holds even when no effect ends up
        // applying anything.
        LAST_ON_HIT_EFFECTS_TIME.put(playerId, currentTime);
        
        for (String activeEffectName : activeEffectNames) {
            MobEffectFactory cachedEffect = EFFECT_REGISTRY_CACHE.get(activeEffectName);
            if (cachedEffect == null) continue;
            
            int globalAmplifier = getEffectAmplifierFast(player, cachedEffect);
            if (globalAmplifier < 0) continue;
            
            int currentState = cachedEffect.getCurrentState(player);
            
            AmplifierCache cache = new AmplifierCache(cachedEffect, globalAmplifier, currentState);
            
            // Life steal is attempted for every effect; it checks its own switch and cooldown.
            processLifeStealEffects(player, target, level, cachedEffect, cache, actualDamage);
            
            if (cachedEffect.hasAnyOnHitEffect()) {
                processNonLifeStealOnHitEffects(player, target, level, cachedEffect, cache);
            }
        }
    }

    /**
     * Defender-side thorns: when a player is hurt by a source entity that is a LivingEntity, each
     * active effect with a thorns feature strikes back. Effects stack, so two effects with thorns
     * each deal their damage.
     */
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
            
            if (cachedEffect.hasThorns() || cachedEffect.hasEffectInState(currentState, "thorns")) {
                // 2 damage per level, so amplifier 1 deals 4.
                float thornsDamage = 2.0f * (cache.thorns + 1);
                livingAttacker.m_6469_(DamageSource.m_19335_(player), thornsDamage);
                level.m_8767_(ParticleTypes.f_123797_,
                    livingAttacker.m_20185_(), livingAttacker.m_20186_() + livingAttacker.m_20192_()/2.0F,
                    livingAttacker.m_20189_(), 3, 0.2, 0.2, 0.2, 0.05);
            }
            if (cachedEffect.hasFireThorns() || cachedEffect.hasEffectInState(currentState, "fireThorns")) {
                float thornsDamage = 2.0f * (cache.fireThorns + 1);
                livingAttacker.m_6469_(DamageSource.m_19335_(player), thornsDamage);
                
                // 60 ticks plus 20 per level, divided by 20: amplifier 0 gives 3 and amplifier 2
                // gives 5.
                int fireDuration = 60 + (cache.fireThorns * 20);
                livingAttacker.m_20254_(fireDuration / 20);
                level.m_8767_(ParticleTypes.f_123744_,
                    livingAttacker.m_20185_(), livingAttacker.m_20186_() + livingAttacker.m_20192_()/2.0F,
                    livingAttacker.m_20189_(), 5, 0.2, 0.2, 0.2, 0.05);
            }
            
            if (cachedEffect.hasPoisonThorns() || cachedEffect.hasEffectInState(currentState, "poisonThorns")) {
                float thornsDamage = 2.0f * (cache.poisonThorns + 1);
                livingAttacker.m_6469_(DamageSource.m_19335_(player), thornsDamage);
                
                int poisonDuration = cachedEffect.getPoisonThornsDuration(cache.poisonThorns);
                livingAttacker.m_7292_(new MobEffectInstance(MobEffects.f_19614_, poisonDuration, cache.poisonThorns, false, true));
                level.m_8767_(ParticleTypes.f_123811_,
                    livingAttacker.m_20185_(), livingAttacker.m_20186_() + livingAttacker.m_20192_()/2.0F,
                    livingAttacker.m_20189_(), 5, 0.2, 0.2, 0.2, 0.05);
            }
            
            if (cachedEffect.hasWitherThorns() || cachedEffect.hasEffectInState(currentState, "witherThorns")) {
                float thornsDamage = 2.0f * (cache.witherThorns + 1);
                livingAttacker.m_6469_(DamageSource.m_19335_(player), thornsDamage);
                
                int witherDuration = cachedEffect.getWitherThornsDuration(cache.witherThorns);
                livingAttacker.m_7292_(new MobEffectInstance(MobEffects.f_19615_, witherDuration, cache.witherThorns, false, true));
                level.m_8767_(ParticleTypes.f_123762_,
                    livingAttacker.m_20185_(), livingAttacker.m_20186_() + livingAttacker.m_20192_()/2.0F,
                    livingAttacker.m_20189_(), 5, 0.2, 0.2, 0.2, 0.05);
            }
            
            if (cachedEffect.hasFreezingThorns() || cachedEffect.hasEffectInState(currentState, "freezingThorns")) {
                float thornsDamage = 2.0f * (cache.freezingThorns + 1);
                livingAttacker.m_6469_(DamageSource.m_19335_(player), thornsDamage);
                
                // Same freeze formula and cap as the freezing aura.
                int freezeTicks = 140 + (cache.freezingThorns * 40);
                livingAttacker.m_146917_(Math.min(livingAttacker.m_146888_() + freezeTicks, livingAttacker.m_146891_() + 100));
                level.m_8767_(ParticleTypes.f_175821_,
                    livingAttacker.m_20185_(), livingAttacker.m_20186_() + livingAttacker.m_20192_()/2.0F,
                    livingAttacker.m_20189_(), 8, 0.3, 0.3, 0.3, 0.02);
            }
        }
    }

    /**
     * On the attack event, cancels fire damage when an active effect grants fire resistance,
     * stopping at the first effect that blocks.
     */
    @net.minecraftforge.eventbus.api.SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST)
    public static void onPlayerFireAttack(net.minecraftforge.event.entity.living.LivingAttackEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        
        net.minecraft.world.damagesource.DamageSource damageSource = event.getSource();
        
        // isFireDamage is broader than m_19384_ alone: it also matches four specific DamageSource
        // constants and any source whose m_19385_ string contains "lava" or "magma".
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
            
            // Level 0 blocks only m_19384_ sources other than f_19308_ and f_19309_; level 1 and
            // above block everything isFireDamage matches. If this effect does not block, the loop
            // tries the next effect.
            boolean shouldBlock = (fireAmplifier >= 1 && isFireDamage) || (fireAmplifier == 0 && damageSource.m_19384_() && damageSource != DamageSource.f_19308_ && damageSource != DamageSource.f_19309_);
            
            if (shouldBlock) {
                event.setCanceled(true);
                player.m_20095_();
                
                ServerLevel level = MethodCreationFactory.getServerLevel(player);
                if (level != null) {
                    level.m_8767_(ParticleTypes.f_123744_, player.m_20185_(), player.m_20186_() + 1.0,
                        player.m_20189_(), 2 + fireAmplifier, 0.2, 0.2, 0.2, 0.05);
                    MethodCreationFactory.playSound(player, SoundEvents.f_11937_, 0.2F, 1.2F);
                }
                return;
            }
        }
    }
    
    /**
     * Same blocking rule as onPlayerFireAttack, applied again on the hurt event; it shows
     * particles but plays no sound.
     */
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

    /**
     * Reduces fall damage by 25% per level, capped at 100%. Amplifier 0 turns 8 into 6, and
     * amplifier 3 or more turns it into 0.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerFallDamage(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Identity comparison: only DamageSource.f_19315_ is handled.
        if (event.getSource() != DamageSource.f_19315_) return;
        
        UUID playerId = player.m_142081_();
        long currentTime = player.f_19853_.m_46467_();
        
        // Ignore repeated fall damage within 2 ticks
        Long lastTime = LAST_FALL_DAMAGE_TIME.get(playerId);
        // Fall damage within 2 ticks of the last handled one is not reduced. The timestamp is
        // written before any effect is checked, so this applies even when no effect reduced the
        // earlier hit.
        if (lastTime != null && currentTime - lastTime < 2) {
            return;
        }
        
        LAST_FALL_DAMAGE_TIME.put(playerId, currentTime);
        
        Set<String> activeEffectNames = ACTIVE_COMBO_EFFECTS.get(player.m_142081_());
        if (activeEffectNames == null || activeEffectNames.isEmpty()) return;
        
        for (String activeEffectName : activeEffectNames) {
            MobEffectFactory cachedEffect = EFFECT_REGISTRY_CACHE.get(activeEffectName);
            if (cachedEffect == null) continue;
            
            boolean enabledGlobally = cachedEffect.hasFeatherFalling();
            int currentState = cachedEffect.getCurrentState(player);
            boolean enabledByState = cachedEffect.hasEffectInState(currentState, "featherFalling");
            
            if (!enabledGlobally && !enabledByState) {
                continue;
            }
            
            int globalAmplifier = getEffectAmplifierFast(player, cachedEffect);
            if (globalAmplifier < 0) continue;
            
            int featherAmplifier;
            if (enabledGlobally) {
                featherAmplifier = cachedEffect.getFeatherFallingAmplifier(globalAmplifier);
            } else {
                featherAmplifier = cachedEffect.getAmplifierInState(currentState, 10, globalAmplifier);
            }
            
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
            
            // Stops after the first matching effect, so reductions from several effects do not
            // multiply.
            break;
        }
    }
    
    /**
     * Cancels damage from DamageSource.f_19319_ while the player has poison, for effects with
     * poison resistance at level 1 or more. At level 0 only processPoisonResistanceEffect acts, by
     * shortening the poison.
     */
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
            boolean isPoisonDamage = (damageSource == DamageSource.f_19319_ && player.m_21023_(MobEffects.f_19614_));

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
    
    /**
     * Cancels damage from DamageSource.f_146701_ at cold resistance level 1 or more. At level 0
     * only processColdResistanceEffect acts, by clearing freeze ticks.
     */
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
     * Finds the effect's amplifier by identity among the player's active effects, returning -1 if
     * it is absent. Cost grows with the number of active effects.
     */
    private static int getEffectAmplifierFast(Player player, MobEffectFactory targetEffect) {
        for (MobEffectInstance effectInstance : player.m_21220_()) {
            if (effectInstance.m_19544_() == targetEffect) {
                return effectInstance.m_19564_();
            }
        }
        return -1;
    }

    /**
     * Gamma rises by 4 per level from 8, capped at 20: amplifier 0 gives 8, 2 gives 16, and 3 or
     * more gives 20.
     */
    public static float calculateGammaValue(int amplifier) {
        return Math.min(8.0f + (amplifier * 4.0f), 20.0f);
    }
    
    /**
     * Reads the map filled by m_6385_ and by state transitions. ClientHandler does not use it; it
     * scans the local player's effects itself.
     */
    public static boolean hasAnyNightVisionEffect(UUID playerId) {
        return ACTIVE_NIGHT_VISION_EFFECTS.containsKey(playerId);
    }

    public static String getActiveNightVisionEffect(UUID playerId) {
        return ACTIVE_NIGHT_VISION_EFFECTS.get(playerId);
    }

    /**
     * Client-only handler that raises gamma while rendering. The client tick decides whether night
     * vision is active and at what level, render start swaps in the boosted gamma, and render end
     * puts the saved value back, so the option holds the boosted value only during a frame.
     */
    @Mod.EventBusSubscriber(modid = "familiarsreimaginedapi", value = Dist.CLIENT)
    public static class ClientHandler {
        /**
         * Set by onClientTick and read by onRenderTickStart.
         */
        private static boolean effectActive = false;
        /**
         * True between a render start that changed gamma and the matching end. It stops the
         * boosted value from being saved as the original.
         */
        private static boolean gammaModified = false;
        /**
         * The player's own gamma, captured at render start and restored at render end or on reset.
         */
        private static float savedGamma = 1.0f;
        /**
         * Level from the last client tick, fed to calculateGammaValue.
         */
        private static int currentAmplifier = 0;

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END) return;
            
            Minecraft mc = Minecraft.m_91087_();
            // No local player: any boosted gamma is restored and the tracking is cleared.
            if (mc.f_91074_ == null) {
                resetGammaIfNeeded(mc);
                return;
            }

            boolean hasNightVision = false;
            int maxAmplifier = 0;

            // Scans the local player's effects for any MobEffectFactory with night vision,
            // globally or in its current state.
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
                    // Stops at the first matching effect, so maxAmplifier is that effect's level.
                    break;
                }
            }

            // Acts only on a change. Switching off restores gamma at once; switching on waits for
            // the next render start.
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

            // The END handler normally clears gammaModified, so each frame re-reads the player's
            // gamma and re-applies the boosted value, which also picks up level changes.
            if (!gammaModified) {
                savedGamma = (float) mc.f_91066_.f_92071_;
                mc.f_91066_.f_92071_ = calculateGammaValue(currentAmplifier);
                gammaModified = true;
            }
        }
        
        /**
         * LOWEST priority runs after other handlers of the same render event, so the restore comes
         * last.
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
        
        /**
         * Only when m_5776_() is true: clears the active flag and gamma so night vision from the
         * previous world does not carry over.
         */
        @SubscribeEvent
        public static void onWorldLoad(WorldEvent.Load event) {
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
        
        /**
         * Restores gamma only if a frame left it boosted, then clears the active flag and the
         * level.
         */
        private static void resetGammaIfNeeded(Minecraft mc) {
            if (gammaModified) {
                mc.f_91066_.f_92071_ = savedGamma;
                gammaModified = false;
            }
            effectActive = false;
            currentAmplifier = 0;
        }
    }

    /**
     * Break-speed factor of 1 + 0.05 per level: amplifier 0 gives 1.0 and 4 gives 1.2.
     */
    protected float getHasteMultiplier(int amplifier) {
        return 1.0f + (amplifier * 0.05f);
    }
    
    /**
     * Scales break speed by the first active effect that has haste, globally or in its current
     * state.
     */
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
            
            // With both global and state haste, the higher level wins.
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
            // Multiplies whatever speed earlier handlers set, then stops the loop, so further
            // haste effects are not applied.
            event.setNewSpeed(event.getNewSpeed() * multiplier);
            float newSpeed = event.getNewSpeed();

            break;
        }
    }
    
    /**
     * Knockback resistance at level 1 or more cancels knockback outright. At level 0 the strength
     * is reduced instead, and the loop keeps going, so each further level-0 effect reduces the
     * already reduced strength again.
     */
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
            
            // Reached only below level 1. Amplifier 0 gives 0.5, so a strength of 0.4 becomes 0.2.
            float reductionPercent = 0.5f * (knockbackAmplifier + 1);
            float newStrength = event.getStrength() * (1.0f - reductionPercent);
            event.setStrength(newStrength);
        }
    }
    
    /**
     * Rebuilds the per-player name set and the instance cache from the effects present at login,
     * since logout clears the set. States themselves are not restored here.
     */
    @SubscribeEvent
    public static void onPlayerLogin(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        for (MobEffectInstance effectInstance : player.m_21220_()) {
            if (effectInstance.m_19544_() instanceof MobEffectFactory effect) {
                String registryName = effect.getEffectRegistryName();
                ACTIVE_COMBO_EFFECTS.computeIfAbsent(player.m_142081_(), k -> ConcurrentHashMap.newKeySet()).add(registryName);
                EFFECT_REGISTRY_CACHE.put(registryName, effect);
            }
        }
    }

    /**
     * Drops per-player tracking so the static maps do not keep logged-out players.
     * EFFECT_REGISTRY_CACHE holds instances shared by all players and stays.
     */
    @SubscribeEvent
    public static void onPlayerLogout(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        UUID playerId = event.getEntity().m_142081_();
        STEP_HEIGHT_PLAYERS.remove(playerId);
        ACTIVE_NIGHT_VISION_EFFECTS.remove(playerId);
        ACTIVE_COMBO_EFFECTS.remove(playerId);
        LAST_FALL_DAMAGE_TIME.remove(playerId);
        LAST_RESISTANCE_DAMAGE_TIME.remove(playerId);
        LAST_LIFE_STEAL_TRIGGER.remove(playerId);
        
        // State and expiry entries are removed for every effect name, so anything not saved with
        // serializeEffectStatesForPlayer beforehand is lost.
        for (Map<UUID, ?> stateMap : EFFECT_SPECIFIC_STATES.values()) {
            stateMap.remove(playerId);
        }
        
        for (Map<UUID, ?> expiryMap : EFFECT_SPECIFIC_EXPIRY_TIMES.values()) {
            expiryMap.remove(playerId);
        }
        
        if (event.getEntity() instanceof Player player) {
            // Step height goes back to 0.6 on the server-side player object.
            player.f_19793_ = 0.6f;
        }
    }

    /**
     * Builds a tag with two compounds keyed by effect name: CurrentStates holds each int state and
     * ExpiryTimes each long expiry, for effects that have an entry for this player. Expiry values
     * are absolute and are compared later with the value read into currentTime when loading.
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
     * Restores what serializeEffectStatesForPlayer saved. Because m_6385_ uses putIfAbsent, a
     * state restored here before the effect is applied survives that application.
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
                
                // An expiry still in the future is kept: a saved 5000 with currentTime 4800 keeps
                // 5000, while currentTime 5200 resets the state.
                if (savedExpiryTime > currentTime) {
                    EFFECT_SPECIFIC_EXPIRY_TIMES.computeIfAbsent(effectId, k -> new ConcurrentHashMap<>())
                                               .put(playerId, savedExpiryTime);
                } else {
                    // Expired while offline: fall back to the effect's default state
                    MobEffectFactory effect = EFFECT_REGISTRY_CACHE.get(effectId);
                    // The reset needs the instance for its default state. If the effect name is
                    // not yet in EFFECT_REGISTRY_CACHE, the loaded state stays in place with no
                    // expiry.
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
