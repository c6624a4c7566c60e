// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.commands;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import standin.Host;

public class CommandSourceStack {
    private final ServerPlayer player;
    private final MinecraftServer server;
    private final int permissionLevel;
    private final boolean clientSide;

    /** Host-side: a player's source; clientSide for the client command dispatcher. */
    public CommandSourceStack(ServerPlayer player, MinecraftServer server, int permissionLevel, boolean clientSide) {
        this.player = player;
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.clientSide = clientSide;
    }

    /** Host-side: whether this source runs client commands. */
    public boolean isClientSide() {
        return clientSide;
    }

    public boolean m_6761_(int p0) {
        return permissionLevel >= p0;
    }

    /** Failure feedback: shown in chat, marked so the player sees the command failed. */
    public void m_81352_(TextComponent p0) {
        Host.say("chat", "Command failed: " + p0.getString());
    }

    /** Success feedback: shown in chat. */
    public void m_81354_(MutableComponent p0, boolean p1) {
        // The flag is ignored here.
        Host.say("chat", p0.getString());
    }

    /** The entity that ran the command: the player, or null for the server. */
    public Entity m_81373_() {
        return player;
    }

    /**
     * Gives null when no player ran the command; Minecraft throws a CommandSyntaxException.
     */
    public ServerPlayer m_81375_() {
        return player;
    }

    public MinecraftServer m_81377_() {
        return server;
    }
}
