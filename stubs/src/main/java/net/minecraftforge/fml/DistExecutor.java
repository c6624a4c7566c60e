// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.fml;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import java.util.function.Supplier;

public class DistExecutor {
    protected DistExecutor() {
    }

    /** Runs the supplied task when the game runs as that dist (the host is always the client). */
    public static void unsafeRunWhenOn(Dist p0, Supplier<Runnable> p1) {
        if (FMLEnvironment.dist == p0) {
            p1.get().run();
        }
    }
}
