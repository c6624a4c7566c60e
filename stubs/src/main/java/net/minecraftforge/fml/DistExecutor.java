// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.fml;

import net.minecraftforge.api.distmarker.Dist;
import java.util.function.Supplier;

public class DistExecutor {
    protected DistExecutor() {
    }

    public static void unsafeRunWhenOn(Dist p0, Supplier<Runnable> p1) {
    }
}
