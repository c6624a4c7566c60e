// Stand-in for Brigadier (platform and data, area A): written from how this mod calls it.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import standin.CommandReader;

public class FloatArgumentType implements ArgumentType<Float> {
    private final float minimum;
    private final float maximum;

    private FloatArgumentType(float minimum, float maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static FloatArgumentType floatArg(float p0, float p1) {
        return new FloatArgumentType(p0, p1);
    }

    public static float getFloat(CommandContext<?> p0, String p1) {
        return p0.getArgument(p1, Float.class);
    }

    @Override
    public Float parse(CommandReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Also accepts '+', so "+2" parses to 2 here, whereas Brigadier's reader stops at '+' and
        // fails with "Expected float".
        String text = reader.readWhile(c -> c >= '0' && c <= '9' || c == '.' || c == '-' || c == '+');
        if (text.isEmpty()) {
            throw reader.error("Expected float");
        }
        float value;
        try {
            value = Float.parseFloat(text);
        } catch (NumberFormatException e) {
            reader.setCursor(start);
            throw reader.error("Invalid float '" + text + "'");
        }
        if (value < minimum || value > maximum) {
            reader.setCursor(start);
            throw reader.error(value < minimum ? "Float must not be less than " + minimum + ", found " + value
                    : "Float must not be more than " + maximum + ", found " + value);
        }
        return value;
    }
}
