// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;
import standin.Host;

public class ServerLifecycleHooks {
    protected ServerLifecycleHooks() {
    }

    /** The running server, or null when none runs. */
    public static MinecraftServer getCurrentServer() {
        return Host.server;
    }
}
