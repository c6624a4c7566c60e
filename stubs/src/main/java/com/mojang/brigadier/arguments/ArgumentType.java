// Stand-in for Brigadier (platform and data, area A): written from how this mod calls it.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import standin.CommandReader;

public interface ArgumentType<T> {

    /** Host-side: reads the argument at the reader's cursor. */
    T parse(CommandReader reader) throws CommandSyntaxException;
}
