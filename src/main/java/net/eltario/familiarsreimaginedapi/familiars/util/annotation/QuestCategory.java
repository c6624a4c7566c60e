package net.eltario.familiarsreimaginedapi.familiars.util.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * No target is declared, so any element may carry this; runtime retention keeps it readable by
 * reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface QuestCategory {

    /**
     * The program method that needs to be used per a category.
     */
    String value(); // The category

    /**
     * The color value that the title of this category is.
     */
    int titleColor() default 0xFFFFFF;

    /**
     * Set to true if the quest's completion is checked manually rather than by an automated
     * items/equipment check.
     */
    boolean ManualCompletionCheckItemQuest() default false;

    /**
     * This is set to true if the quest does not have any interaction with the EntityFamiliar class
     */
    boolean standalone() default false;

}
