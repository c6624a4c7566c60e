/*
 * Groups repeated FamiliarsDefinition annotations so that several definitions can be placed on one
 * method or type and read at runtime.
 */
package net.eltario.familiarsreimaginedapi.familiars.util.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface FamiliarsDefinitionContainer
{
    FamiliarsDefinition[] value();
}
