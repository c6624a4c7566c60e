// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.server.level;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import java.util.UUID;

public class ServerPlayer extends Player {
    protected ServerPlayer() {
    }

    public ServerGamePacketListenerImpl f_8906_;

    public ServerLevel m_183503_() {
        return null;
    }

    public void m_9146_(MutableComponent p0, ChatType p1, UUID p2) {
    }
}
