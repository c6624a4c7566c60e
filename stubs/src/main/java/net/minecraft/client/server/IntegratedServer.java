// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;
import java.nio.file.Path;

public class IntegratedServer extends MinecraftServer {
    /** Host-side: the single-player server the launcher starts, with its world folder. */
    public IntegratedServer(Path worldDir) {
        super(worldDir);
    }
}
