// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.server.players;

import net.minecraft.server.level.ServerPlayer;
import java.util.List;
import java.util.UUID;

public class PlayerList {
    protected PlayerList() {
    }

    public ServerPlayer m_11259_(UUID p0) {
        return null;
    }

    public List<ServerPlayer> m_11314_() {
        return null;
    }
}
