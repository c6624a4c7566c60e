package net.eltario.familiarsreimaginedapi.familiars.util.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Only methods can carry this, and runtime retention lets it be read by reflection when abilities
 * are looked up.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AbilityCategory {

    /**
     * The program method that needs to be used per a category.
     */
    String value();

    /**
     * If the ability is ticked.
     */
    boolean ticking() default false;

    /**
     * If ticking is true. This determines the related potion effect for this ability
     */
    String potionEffect() default "";

    /**
     * If ticking is true. This determines the amplifier of the potion effect
     */
    int amplifier() default 0;

    /**
     * If ticking is true. This determines the cooldown of the ability, could be anything set
     * via cycling or just a flat value representing the cooldown interval for the ability
     */
    int cooldown() default 0;

    /**
     * This is set to true if the ability does not have any interaction with the EntityFamiliar class
     */
    boolean standalone() default false;
}
