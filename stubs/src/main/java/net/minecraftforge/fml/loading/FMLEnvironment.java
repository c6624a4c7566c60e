// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    protected FMLEnvironment() {
    }

    /** The host runs a client with an integrated server. */
    public static Dist dist = Dist.CLIENT;
}
