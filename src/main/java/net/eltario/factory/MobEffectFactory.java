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

/**
 * The annotation makes Forge register this class's static event handlers on the event bus. Every
 * map and set below is static, so all subclasses share one copy of this tracking state.
 */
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
    /**
     * A chance in the range 0 to 1, so 0.8 is 80%.
     */
    private static final float BASE_TICK_ACCELERATION_CHANCE = 0.8F; // 80% chance
    /**
     * This caps how many targets one acceleration pass may pick, within
     * BASE_TICK_ACCELERATION_RADIUS.
     */
    private static final int BASE_TICK_ACCELERATION_MAX_TARGETS = 3; // max targets
    // Attack-based effects base amounts
    private static final float BASE_ON_HIT_CHANCE = 0.25F; // 25% chance
    /**
     * 60 ticks is 3 seconds at 20 ticks per second.
     */
    private static final int BASE_ON_HIT_DURATION = 60; // 3 seconds
    private static final float BASE_KNOCKBACK_STRENGTH = 1.0F;
    /**
     * A fraction, so 0.1 is 10%.
     */
    private static final float BASE_LIFE_STEAL_PERCENT = 0.1F; // 10%
    private static final float BASE_EXPLOSIVE_RADIUS = 2.0F;
    private static final float BASE_EXPLOSIVE_DAMAGE = 3.0F;
    // Thorns effects base values
    private static final float BASE_THORNS_DAMAGE = 2.0F; // 1 heart base damage
    /**
     * 60 ticks is 3 seconds at 20 ticks per second.
     */
    private static final int BASE_THORNS_EFFECT_DURATION = 60; // 3 seconds base duration
    // Aura effects base values
    private static final double BASE_AURA_RADIUS = 5.0; // 5 block radius
    /**
     * 100 ticks is 5 seconds at 20 ticks per second.
     */
    private static final int BASE_AURA_DURATION = 100; // 5 seconds base duration
    /**
     * 20 ticks is once per second. This matches the aura entries in EFFECT_INTERVALS.
     */
    private static final int AURA_TICK_INTERVAL = 20; // Apply aura effect every 1 second
    // Gamma override effect values
    private static final float BASE_GAMMA_VALUE = 8.0F; // Default gamma value
    /**
     * Gamma rises by 4.0 per amplifier level from a base of 8.0. Amplifier 0 gives 8.0, 1 gives
     * 12.0 and 2 gives 16.0. Amplifier 3 reaches exactly MAX_GAMMA_VALUE (20.0).
     */
    private static final float GAMMA_AMPLIFIER_SCALING = 4.0F; // How much to increase gamma per amplifier level
    /**
     * Anything above amplifier 3 would exceed this value under the scaling above.
     */
    private static final float MAX_GAMMA_VALUE = 20.0F; // Maximum gamma value (prevents excessive brightness)
    // Slow Fall effect values
    private static final double SLOW_FALL_MAX_SPEED = -0.1; // Maximum falling speed (blocks per tick)
    // Descent speed values
    public static final double DESCENT_ACCELERATION = 0.15;
    /**
     * Negative because downward vertical velocity is negative. At 0.15 added per tick, the speed
     * goes from 0 to -1.2 in 8 ticks.
     */
    public static final double MAX_DESCENT_SPEED = -1.2;
    // Step height effect values
    private static final float DEFAULT_STEP_HEIGHT = 0.6F; // Default step height
    /**
     * Counted in ticks. Particles appear on every third tick, about 6.7 times per second.
     */
    private static final int PARTICLE_TICK_FREQUENCY = 3; // Spawn lower leg particles every 3 ticks
    /**
     * Every sixth tick is about 3.3 times per second.
     */
    private static final int TRAIL_TICK_FREQUENCY = 6; // Spawn trail particles every 6 ticks
    // Effect performance tick intervals
    private static final Map<String, Integer> EFFECT_INTERVALS = 
        Collections.unmodifiableMap(new HashMap<String, Integer>() {{
            // Already existing effects with optimization
            put("regeneration", 50);    // Regeneration every 2.5 seconds
            // Keys in this map are plain strings. A lookup spelled even slightly differently finds
            // no entry, and that effect gets no interval from here. Values are in ticks, so 20
            // ticks is 1 second at the standard 20 ticks per second.
            put("saturation", 20);      // Saturation every 1 second
            put("waterBreathing", 20);  // Water breathing check every 1 second
            put("enchantments", 20);    // Enchantment processing every 1 second
            
            // New performance optimizations
            put("tickAcceleration", 20);  // Tick acceleration every 1 second
            // 10 ticks is 0.5 seconds. Smaller values run the check more often and cost more per
            // tick.
            put("poisonResistance", 10);  // Poison resistance check every 0.5 seconds
            // 5 ticks makes this the most frequent entry in the map: four runs per second.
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
     * The cooldown is counted in ticks: 5 ticks is 0.25 seconds at 20 ticks per second.
     */
    private static final int LIFE_STEAL_COOLDOWN_TICKS = 5; // 5 ticks (0.25 seconds) cooldown
    
    /** Track damage events to prevent double processing */
    private static final Set<String> PROCESSED_DAMAGE_EVENTS = ConcurrentHashMap.newKeySet();
    
    /** Track which entities have received on-hit effects recently to prevent spam */
    private static final ConcurrentHashMap<UUID, Long> LAST_ON_HIT_EFFECTS_TIME = new ConcurrentHashMap<>();
    
    /** Attribute modifier UUIDs for consistent modifier management */
    private static final UUID HEALTH_MODIFIER_UUID = UUID.fromString("5D6F0BA2-341C-4C1C-B5A1-A1FE2C3D4E5F");
    /**
     * Each modifier UUID is fixed, so the same modifier can be found again on an entity and
     * replaced or removed rather than stacked. Attribute modifiers are saved with the entity, so
     * changing one of these values leaves modifiers on existing entities that no longer match.
     * Each UUID must also differ from all the others.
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
        // All display data goes to the superclass. This class adds no per-instance state.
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
     * Every capability defaults to off. A subclass turns one on by overriding its method to return
     * true.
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
     * By default each per-effect amplifier passes the global amplifier through unchanged.
     * Overriding one lets a single effect scale differently from the rest.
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
     * The amplifier is ignored and 0 is always returned, so this effect has one level whatever the
     * global amplifier is.
     */
    protected int getWaterBreathingAmplifier(int globalAmplifier) { return 0; } // Always single level
    protected int getSaturationAmplifier(int globalAmplifier) { return globalAmplifier; }

    protected int getTickAccelerationAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getPoisonResistanceAmplifier(int globalAmplifier) { return globalAmplifier; }
    protected int getColdResistanceAmplifier(int globalAmplifier) { return globalAmplifier; }

    protected int getSwimSpeedAmplifier(int globalAmplifier) { return globalAmplifier; }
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
     * Same formula as the poison aura. Keep all aura radii in step unless one is meant to scale
     * differently.
     */
    protected double getWitherAuraRadius(int amplifier) { return BASE_AURA_RADIUS * (1.0 + amplifier * 0.5); }
    protected double getSlownessAuraRadius(int amplifier) { return BASE_AURA_RADIUS * (1.0 + amplifier * 0.5); }
    protected double getWeaknessAuraRadius(int amplifier) { return BASE_AURA_RADIUS * (1.0 + amplifier * 0.5); }
    protected double getBlindnessAuraRadius(int amplifier) { return BASE_AURA_RADIUS * (1.0 + amplifier * 0.5); }
    protected double getLevitationAuraRadius(int amplifier) { return BASE_AURA_RADIUS * (1.0 + amplifier * 0.5); }
}
