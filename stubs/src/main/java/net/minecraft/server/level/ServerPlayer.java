// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import standin.Host;
import java.util.UUID;

/** The player as the server knows it. */
public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl f_8906_;

    /** Host-side: the player of the profile in the server's level (the launcher then adds it with m_7967_). */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel m_183503_() {
        return (ServerLevel) f_19853_;
    }

    /** The host's world has cheats on: its owner has permission level 4, anyone else none. */
    @Override
    public boolean m_20310_(int p0) {
        return m_20194_().m_7779_(m_36316_()) && p0 <= 4;
    }

    /** A message in the player's chat. */
    public void m_9146_(MutableComponent message, ChatType type, UUID sender) {
        Host.say("chat", message.getString());
    }
}
