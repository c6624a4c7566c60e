// Stand-in for Mixin (platform and data, area A): written from how this mod calls it.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface At {

    String value() default "";
}
