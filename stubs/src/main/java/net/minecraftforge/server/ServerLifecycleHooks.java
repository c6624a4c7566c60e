// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    protected ServerLifecycleHooks() {
    }

    public static MinecraftServer getCurrentServer() {
        return null;
    }
}
