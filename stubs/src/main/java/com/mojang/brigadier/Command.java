// Stand-in for Brigadier (platform and data, area A): written from how this mod calls it.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface Command<S> {

    int run(CommandContext<S> p0) throws CommandSyntaxException;
}
