// Stand-in for Brigadier (platform and data, area A): written from how this mod calls it.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import standin.CommandReader;

public class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    public static String getString(CommandContext<?> p0, String p1) {
        return p0.getArgument(p1, String.class);
    }

    /** One word, or a quoted phrase. */
    public static StringArgumentType string() {
        return new StringArgumentType();
    }

    @Override
    public String parse(CommandReader reader) throws CommandSyntaxException {
        return reader.readString();
    }
}
