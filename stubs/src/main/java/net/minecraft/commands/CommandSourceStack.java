// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.commands;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    protected CommandSourceStack() {
    }

    public boolean m_6761_(int p0) {
        return false;
    }

    public void m_81352_(TextComponent p0) {
    }

    public void m_81354_(MutableComponent p0, boolean p1) {
    }

    public ServerPlayer m_81375_() {
        return null;
    }

    public MinecraftServer m_81377_() {
        return null;
    }
}
