// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.commands;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

public class Commands {
    protected Commands() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String p0) {
        return new LiteralArgumentBuilder<>(p0);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String p0, ArgumentType<T> p1) {
        return new RequiredArgumentBuilder<>(p0, p1);
    }
}
