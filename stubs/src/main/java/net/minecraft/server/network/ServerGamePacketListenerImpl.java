// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.server.network;

import net.minecraft.network.Connection;

public class ServerGamePacketListenerImpl {
    protected ServerGamePacketListenerImpl() {
    }

    public Connection f_9742_;

    public Connection m_6198_() {
        return null;
    }
}
