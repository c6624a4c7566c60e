// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.fml.common;

import net.minecraftforge.api.distmarker.Dist;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Mod {

    String value() default "";

    @Retention(RetentionPolicy.RUNTIME)
    public @interface EventBusSubscriber {

        Mod.EventBusSubscriber.Bus bus() default Mod.EventBusSubscriber.Bus.FORGE;

        String modid() default "";

        Dist value() default Dist.CLIENT;

        public enum Bus {
            FORGE, MOD;
        }
    }
}
