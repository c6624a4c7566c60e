// Stand-in for Mixin (platform and data, area A): written from how this mod calls it.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Inject {

    At at() default @At("HEAD");

    String method() default "";

    /**
     * Mixin's default: true.
     */
    boolean remap() default false;

    int require() default 0;
}
