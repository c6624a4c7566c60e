package net.eltario.familiarsreimaginedapi.familiars.ability;

import java.lang.reflect.Method;

import net.eltario.familiarsreimaginedapi.familiars.util.annotation.AbilityCategory;
import net.eltario.familiarsreimaginedapi.familiars.util.annotation.AbilityFormat;

/**
 * Stores metadata for an ability, combining data from both @AbilityCategory and @AbilityFormat annotations.
 */
public class AbilityMetadata {
    /**
     * Fields are final and set once in a constructor, so an instance never changes after it is
     * built.
     */
    private final String abilityId;
    private final AbilityCategory categoryAnnotation; // Nullable if only GUI format
    private final AbilityFormat formatAnnotation; // Nullable if only ability category
    private final Method abilityMethod; // Reference to the actual method
    
    // Effective values after combining annotations (or defaults if one is missing)
    private final String categoryValue;
    private final boolean ticking;
    private final String potionEffect;
    private final int amplifier;
    private final int cooldown;
    private final String targetString;
    private final int targetInt;
    private final int color;
    private final boolean stringFirst;

    /**
     * Each annotation may be null independently; a missing one is replaced by the defaults below,
     * so the effective getters never depend on which annotations were present.
     */
    public AbilityMetadata(String abilityId, AbilityCategory categoryAnnotation, AbilityFormat formatAnnotation, Method abilityMethod) {
        this.abilityId = abilityId;
        this.categoryAnnotation = categoryAnnotation;
        this.formatAnnotation = formatAnnotation;
        this.abilityMethod = abilityMethod;

        // Determine effective category value
        if (categoryAnnotation != null) {
            this.categoryValue = categoryAnnotation.value();
            this.ticking = categoryAnnotation.ticking();
            this.potionEffect = categoryAnnotation.potionEffect();
            this.amplifier = categoryAnnotation.amplifier();
            this.cooldown = categoryAnnotation.cooldown();
        } else {
            // With no category annotation the ability acts as a non-ticking "potion" ability
            // granting resistance at amplifier 0 with no cooldown.
            this.categoryValue = "potion"; // Default category
            this.ticking = false;
            this.potionEffect = "minecraft:resistance";
            this.amplifier = 0;
            this.cooldown = 0;
        }

        // Determine effective format values
        if (formatAnnotation != null) {
            this.targetString = formatAnnotation.targetString();
            this.targetInt = formatAnnotation.targetInt();
            this.color = formatAnnotation.color();
            this.stringFirst = formatAnnotation.stringFirst();
        } else {
            // With no format annotation, targetInt -1 and white (0xFFFFFF) are used; callers
            // cannot tell these defaults apart from annotated values that happen to match.
            this.targetString = "empty"; // Default
            this.targetInt = -1;
            this.color = 0xFFFFFF;
            this.stringFirst = false;
        }
    }

    /**
     * Creates an AbilityMetadata instance from already resolved values.
     * Such an instance has no annotations and no Method.
     */
    public static AbilityMetadata createSyncedInstance(String abilityId, String categoryValue, boolean ticking,
                                                      String potionEffect, int amplifier, int cooldown,
                                                      String targetString, int targetInt, int color, boolean stringFirst) {

        // Synced instances always return null from the annotation and Method getters, so callers
        // that reflect on the method must check for null first.
        return new AbilityMetadata(abilityId, categoryValue, ticking, potionEffect, amplifier, cooldown,
                                  targetString, targetInt, color, stringFirst);
    }

    /**
     * Private constructor for synced instances that bypasses Method requirement.
     */
    private AbilityMetadata(String abilityId, String categoryValue, boolean ticking,
                           String potionEffect, int amplifier, int cooldown,
                           String targetString, int targetInt, int color, boolean stringFirst) {
        // Every resolved value is stored as given, with no defaulting, so nulls passed in here
        // reach the getters unchanged.
        this.abilityId = abilityId;
        this.categoryAnnotation = null; // Not available in synced instances
        this.formatAnnotation = null;   // Not available in synced instances
        this.abilityMethod = null;      // Not available in synced instances

        // Store the resolved values directly
        this.categoryValue = categoryValue;
        this.ticking = ticking;
        this.potionEffect = potionEffect;
        this.amplifier = amplifier;
        this.cooldown = cooldown;
        this.targetString = targetString;
        this.targetInt = targetInt;
        this.color = color;
        this.stringFirst = stringFirst;
    }

    // --- Getters ---

    public String getAbilityId() {
        return abilityId;
    }

    /**
     * Returns null when the ability had no category annotation and for every synced instance.
     */
    public AbilityCategory getCategoryAnnotation() {
        return categoryAnnotation;
    }

    public AbilityFormat getFormatAnnotation() {
        return formatAnnotation;
    }

    /**
     * Returns null for synced instances, which are built without a Method.
     */
    public Method getAbilityMethod() {
        return abilityMethod;
    }

    // Getters for combined/effective values
    public boolean isTicking() {
        return ticking;
    }

    public String getPotionEffect() {
        return potionEffect;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public int getCooldown() {
        return cooldown;
    }

    public String getTargetString() {
        return targetString;
    }

    public int getTargetInt() {
        return targetInt;
    }

    public int getColor() {
        return color;
    }

    public boolean isStringFirst() {
        return stringFirst;
    }
}
