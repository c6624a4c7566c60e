// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    protected IntegratedServer() {
    }
}
