// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.api.distmarker;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface OnlyIn {

    /**
     * Forge's OnlyIn has no default value; this stub defaults to CLIENT.
     */
    Dist value() default Dist.CLIENT;
}
