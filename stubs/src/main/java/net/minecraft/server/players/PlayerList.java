// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.server.players;

import net.minecraft.server.level.ServerPlayer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    /** Host-side: made by MinecraftServer. */
    public PlayerList() {
    }

    /** The logged-in player with the UUID, or null. */
    public ServerPlayer m_11259_(UUID p0) {
        for (ServerPlayer player : players) {
            if (player.m_142081_().equals(p0)) {
                return player;
            }
        }
        return null;
    }

    public List<ServerPlayer> m_11314_() {
        // A read-only view here; Minecraft hands out its live, modifiable list.
        return Collections.unmodifiableList(players);
    }

    /** Host-side: the player logs in. */
    public void add(ServerPlayer player) {
        players.add(player);
    }

    /** Host-side: the player logs out. */
    public void remove(ServerPlayer player) {
        players.remove(player);
    }
}
