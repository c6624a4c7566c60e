// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.network;

import net.minecraft.server.level.ServerPlayer;

/** The server's end of a player's connection; the host has no network, only the player it leads to. */
public class Connection {
    private final ServerPlayer player;

    /** Host-side: made by ServerGamePacketListenerImpl for its player. */
    public Connection(ServerPlayer player) {
        this.player = player;
    }

    /** Host-side: the player at the other end. */
    public ServerPlayer getPlayer() {
        return player;
    }
}
