// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class NetworkRegistry {
    protected NetworkRegistry() {
    }

    /** Client and server run in one process with the same version, so the version checks always pass. */
    public static SimpleChannel newSimpleChannel(ResourceLocation p0, Supplier<String> p1, Predicate<String> p2, Predicate<String> p3) {
        return new SimpleChannel(p0);
    }
}
