package net.eltario.factory;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.common.Mod;
import net.eltario.familiarsreimaginedapi.effect.BaseEmptyEffect;

/**
 * A customizable MobEffect factory with toggleable bonuses, on-hit effects,
 * resistances, thorns and auras.
 *
 * Each feature has configurable amplifier scaling and duration settings, and
 * effects can carry a per-player state with an optional expiry time.
 */
@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi")
public abstract class MobEffectFactory extends BaseEmptyEffect {

    /**
     * State and expiry are kept per effect registry name, then per player UUID. Each effect
     * subclass therefore tracks its own state independently for each player. The maps are shared
     * by every instance, so concurrent maps are used for the inner levels.
     */
    private static final Map<String, Map<UUID, Integer>> EFFECT_SPECIFIC_STATES;
    /**
     * Expiry values are absolute tick readings, not remaining durations. An entry exists only
     * while a timed state is pending.
     */
    private static final Map<String, Map<UUID, Long>> EFFECT_SPECIFIC_EXPIRY_TIMES;

    /**
     * The radius grows by 50% per amplifier level. For example, amplifier 0 gives 5.0 and
     * amplifier 2 gives 10.0.
     */
    protected double getFireAuraRadius(int amplifier) { return 5.0 * (1.0 + amplifier * 0.5); }
    protected double getFreezingAuraRadius(int amplifier) { return 5.0 * (1.0 + amplifier * 0.5); }

    /**
     * Aura durations are fixed at 100 ticks for every amplifier unless a subclass overrides them.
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
     * This holds one resolved amplifier per feature for a given state and global amplifier, so
     * that per-tick work can avoid calling every has/get pair again.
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
         * Each field is filled through getAmplifierInState. Subclasses that override that method
         * therefore also control what is cached here.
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
            // Freezing thorns uses index 51, not the next number after 43. Keep this in sync with
            // the switch in getAmplifierInState.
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
     * The chance rises by 0.25 per level and is capped at 1.0. Amplifier 3 and above always
     * triggers.
     */
    protected float getOnHitChance(int amplifier) { return Math.min(0.25f * (amplifier + 1), 1.0f); }
    /**
     * For example, amplifier 0 lasts 60 ticks and amplifier 2 lasts 180.
     */
    protected int getOnHitDuration(int amplifier) { return 60 * (amplifier + 1); }
    protected float getKnockbackStrength(int amplifier) { return 1.0f * (amplifier + 1); }
    /**
     * Life steal rises by 10% per level and is capped at 50%, which is reached at amplifier 4.
     */
    protected float getLifeStealPercent(int amplifier) { return Math.min(0.1f * (amplifier + 1), 0.5f); }
    protected float getExplosiveRadius(int amplifier) { return 2.0f * (amplifier + 1); }
    protected float getExplosiveDamage(int amplifier) { return 3.0f * (amplifier + 1); }

    protected int getFireOnHitDuration(int amplifier) { return getOnHitDuration(amplifier); }
    protected int getWitherOnHitDuration(int amplifier) { return getOnHitDuration(amplifier); }
    protected int getSlownessOnHitDuration(int amplifier) { return getOnHitDuration(amplifier); }
    protected int getPoisonOnHitDuration(int amplifier) { return getOnHitDuration(amplifier); }
    protected int getWeaknessOnHitDuration(int amplifier) { return getOnHitDuration(amplifier); }
    protected int getBlindnessOnHitDuration(int amplifier) { return getOnHitDuration(amplifier); }
    protected int getFreezeOnHitDuration(int amplifier) { return getOnHitDuration(amplifier); }
    /**
     * This adds 20 ticks per level starting from 60. For example, amplifier 2 gives 100.
     */
    protected int getPoisonThornsDuration(int amplifier) { return 60 + (amplifier * 20); }
    protected int getWitherThornsDuration(int amplifier) { return 60 + (amplifier * 20); }

    public boolean hasEnchantmentsInAnyState() {
        // States 0 through 10 are scanned, so enchantments assigned to a state above 10 are not
        // detected by this check.
        for (int state = 0; state <= 10; state++) {
            if (hasEffectInState(state, "enchantments")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Subclasses may override this. The default state is what expiry reverts to and what unknown
     * players report.
     */
    public int getDefaultState() { return 0; }
    /**
     * By default no feature is tied to any specific state. Subclasses override this to make
     * state-dependent features count.
     */
    public boolean hasEffectInState(int state, String effectType) { return false; }
    /**
     * This maps a numeric feature index to its amplifier. The index is looked up without regard to
     * the state, so by default every state resolves like the global configuration. Any index
     * without a case, or any disabled feature, yields 0.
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

            // Enchantments pass the global amplifier through unchanged instead of having a scaling
            // hook of their own.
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
            // Index 51 is freezing thorns and 52 is freezing aura. These numbers must match the
            // indices used in AmplifierCache.
            case 51 -> hasFreezingThorns() ? getFreezingThornsAmplifier(globalAmplifier) : 0;
            case 52 -> hasFreezingAura() ? getFreezingAuraAmplifier(globalAmplifier) : 0;

            default -> 0;
        };
    }

    public final void setState(Player player, int newState, long durationTicks) {
        UUID playerId = player.m_142081_();
        String effectId = getEffectRegistryName();
        int oldState = getCurrentState(player);

        // When the state is unchanged, only the expiry is refreshed or cleared. Attribute
        // modifiers are left alone, but onStateChanged still fires with equal old and new values,
        // so overrides must tolerate oldState == newState.
        if (oldState == newState) {
            // A positive duration sets the expiry to the current tick value plus durationTicks.
            // For example, a reading of 1000 with a duration of 200 expires at 1200. Zero or a
            // negative duration removes any pending expiry, which makes the state last until it is
            // changed again.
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

        // The new state is written before the attribute update and the callback below run. This
        // lets both of them see the new value through getCurrentState.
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

        // Modifiers are only moved when the player currently has this effect. Without an active
        // instance, only the stored state changes, and the amplifier passed on is taken from that
        // instance.
        MobEffectInstance effectInstance = player.m_21124_(this);
        if (effectInstance != null) {
            updateAttributeModifiersForStateTransition(player, oldState, newState, effectInstance.m_19564_());
        }

        onStateChanged(player, oldState, newState);
    }

    public final int getCurrentState(Player player) {
        String effectId = getEffectRegistryName();
        // The empty map built here is only a fallback for the lookup and is never stored, so
        // reading a player's state never creates an entry for this effect. A player with no
        // recorded state reports getDefaultState().
        return EFFECT_SPECIFIC_STATES.getOrDefault(effectId, new ConcurrentHashMap<>())
                .getOrDefault(player.m_142081_(), getDefaultState());
    }

    /**
     * This is a hook for subclasses and does nothing by default. It is called after the state maps
     * are updated, including when the state is unchanged.
     */
    public void onStateChanged(Player player, int oldState, int newState) {
    }

    /**
     * This does nothing unless a positive-duration setState scheduled an expiry for this player
     * and effect.
     */
    public void checkAndHandleStateExpiry(Player player, int amplifier) {
        UUID playerId = player.m_142081_();
        String effectId = getEffectRegistryName();

        Map<UUID, Long> expiryMap = EFFECT_SPECIFIC_EXPIRY_TIMES.get(effectId);
        if (expiryMap == null) return;

        Long expiryTime = expiryMap.get(playerId);
        if (expiryTime != null) {
            long currentTime = player.f_19853_.m_46467_();
            // The comparison is >= so a state expires on the exact tick it was scheduled for.
            // Reaching the default state with a leftover entry does nothing here, and that entry
            // stays until the next setState call.
            if (currentTime >= expiryTime) {
                int currentState = getCurrentState(player);
                int defaultState = getDefaultState();

                if (currentState != defaultState) {
                    // The entry is removed before setState. setState with a duration of 0 would
                    // also clear it, so this only makes the removal independent of that call.
                    expiryMap.remove(playerId);
                    // Reverting through setState, rather than writing the map directly, lets
                    // attribute modifiers and onStateChanged follow the expiry in the same way as
                    // a manual change.
                    setState(player, defaultState, 0);
                }
            }
        }
    }

    /**
     * This is true when any continuously applied feature is enabled globally or in any scanned
     * state. Features that act only on a hit, as thorns, or through attributes are not listed
     * here.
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

    private boolean needsStateTickProcessing() {
        // This uses the same 0–10 range as hasEnchantmentsInAnyState. Per-state features on higher
        // states do not turn on tick processing.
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

}
