// Stand-in for Brigadier (platform and data, area A): written from how this mod calls it.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import standin.CommandReader;

public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static int getInteger(CommandContext<?> p0, String p1) {
        return p0.getArgument(p1, Integer.class);
    }

    public static IntegerArgumentType integer(int p0, int p1) {
        return new IntegerArgumentType(p0, p1);
    }

    @Override
    public Integer parse(CommandReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Also accepts '+', so "+2" parses to 2 here, whereas Brigadier's reader stops at '+' and
        // fails with "Expected integer".
        String text = reader.readWhile(c -> c >= '0' && c <= '9' || c == '.' || c == '-' || c == '+');
        if (text.isEmpty()) {
            throw reader.error("Expected integer");
        }
        int value;
        try {
            value = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            reader.setCursor(start);
            throw reader.error("Invalid integer '" + text + "'");
        }
        if (value < minimum || value > maximum) {
            reader.setCursor(start);
            throw reader.error(value < minimum ? "Integer must not be less than " + minimum + ", found " + value
                    : "Integer must not be more than " + maximum + ", found " + value);
        }
        return value;
    }
}
