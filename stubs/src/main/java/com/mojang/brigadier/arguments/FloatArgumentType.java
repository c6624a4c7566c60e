// Stand-in for Brigadier (platform and data, area A): written from how this mod calls it.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public class FloatArgumentType implements ArgumentType<Float> {
    protected FloatArgumentType() {
    }

    public static FloatArgumentType floatArg(float p0, float p1) {
        return null;
    }

    public static float getFloat(CommandContext<?> p0, String p1) {
        return 0.0F;
    }
}
