package net.eltario.familiarsreimaginedapi.familiars.util.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * No target is declared, so any element may carry this; runtime retention keeps it readable by
 * reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface AbilityFormat {
    // Some examples are:
    // "Heal #" where "#" is the int value and "Heal " are strings
    // "# Additional Shadows" where "#" is the int value and " Additional Shadows" are strings
    // But they could also just be a Fill In specific for the context like
    // "This much damage"

    // default "" for targetString
    String targetString() default "";

    // default -1 for targetInt
    int targetInt() default -1;

    // int color code for the text color
    int color() default 0xFFFFFF; // default is white

    // determines if the string is first or the int is first
    boolean stringFirst() default false; // default is int first
}
