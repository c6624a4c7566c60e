package net.eltario.familiarsreimaginedapi.familiars.util.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets the linked names be read by reflection; both arrays default to empty,
 * meaning no links.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface LinkedAbilities {
    /**
     * The list of abilities being linked to this ability. Linked abilities will be toggled off and on if this ability has a switch.
     */
    String[] value() default {};

    /**
     * Just like linked abilities except these abilities will ALWAYS be primed for ALL slots. They will also
     * be toggled off and on if this ability has a switch
     */
    String[] primed() default {};
}
