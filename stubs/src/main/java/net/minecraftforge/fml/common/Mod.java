// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.fml.common;

import net.minecraftforge.api.distmarker.Dist;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {

    /** The mod id. */
    String value();

    /** Its class's static @SubscribeEvent methods go on the bus, on the dists named. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface EventBusSubscriber {

        Mod.EventBusSubscriber.Bus bus() default Mod.EventBusSubscriber.Bus.FORGE;

        /** The mod whose bus it is; "" means the mod the class was found in. */
        String modid() default "";

        Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

        public enum Bus {
            FORGE, MOD;
        }
    }
}
