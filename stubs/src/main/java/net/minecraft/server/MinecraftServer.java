// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.server;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;
import java.nio.file.Path;

public class MinecraftServer {
    protected MinecraftServer() {
    }

    public void execute(Runnable p0) {
    }

    public ServerLevel m_129783_() {
        return null;
    }

    public boolean m_129792_() {
        return false;
    }

    public Path m_129843_(LevelResource p0) {
        return null;
    }

    public PlayerList m_6846_() {
        return null;
    }

    public void m_6937_(Runnable p0) {
    }
}
