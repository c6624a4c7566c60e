// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public Connection f_9742_;

    /** Host-side: the player's connection; ServerPlayer sets its f_8906_ to one of these. */
    public ServerGamePacketListenerImpl(ServerPlayer player) {
        f_9742_ = new Connection(player);
    }

    public Connection m_6198_() {
        return f_9742_;
    }
}
