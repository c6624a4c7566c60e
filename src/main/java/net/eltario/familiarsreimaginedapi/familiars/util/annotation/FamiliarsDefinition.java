package net.eltario.familiarsreimaginedapi.familiars.util.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Repeatable, so one method or type may declare several definitions; the compiler then wraps them
 * in FamiliarsDefinitionContainer.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
@Repeatable(FamiliarsDefinitionContainer.class)
public @interface FamiliarsDefinition
{
        // An empty ID is the default, so a definition that names no familiar carries an empty
        // string.
        String familiarID() default "";           // The familiar this definition applies to
        boolean questUnlocksFamiliar () default false;      // Determines if this familiar requires a quest to unlock
        int questUnlocksSlot() default 0;                  // The number of quests needed to unlock this specific ability
        int abilitySlot() default 0;                       //Determines what specific slot 1-4 for the ability you are unlocking
        int xpLevelCost() default 0;                       // Set the xp level cost to unlock the ability slot
        // These three flags default independently; the slot flag alone starts true.
        boolean disabledByDefault() default false;
        boolean unlockedByDefault() default false;
        boolean slotUnlockedByDefault() default true;
}
