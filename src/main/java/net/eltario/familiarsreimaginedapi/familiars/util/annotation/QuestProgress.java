package net.eltario.familiarsreimaginedapi.familiars.util.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Progress values are read by reflection at runtime; targetInt defaults to -1 rather than 0, so a
 * zero target stays distinct from an unset one.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface QuestProgress {

    // Quest View UI parameters:

    /**
     * The current integer value of the quest.
     * For example, if the quest is to kill 5 entities, this value is the number of entities killed so far.
     */
    int currentInt() default 0;  // The current value of the quest progress

    /**
     * The target integer value for the quest.
     * For example, if the quest is to kill 5 entities, this value is 5.
     */
    int targetInt() default -1;     // The target value to complete the quest

    /**
     * Empty by default, so a quest without a goal description shows no text.
     */
    String targetString() default "";  // Description for the quest goal

    // Display format parameters

    boolean IntxInt_String() default false;  // For when its numbers before the item name like 7/25 Poppy

    /**
     * This and the flag above choose the display layout; both default to false.
     */
    boolean String_IntxInt () default false;  //Countdown Timer: 04:51
}
