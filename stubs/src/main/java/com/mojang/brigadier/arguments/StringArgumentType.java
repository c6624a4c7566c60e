// Stand-in for Brigadier (platform and data, area A): written from how this mod calls it.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public class StringArgumentType implements ArgumentType<String> {
    protected StringArgumentType() {
    }

    public static String getString(CommandContext<?> p0, String p1) {
        return null;
    }

    public static StringArgumentType string() {
        return null;
    }
}
