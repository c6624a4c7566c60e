// Stand-in for Brigadier (platform and data, area A): written from how this mod calls it.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import standin.CommandNode;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    /** Host-side: built by LiteralArgumentBuilder. */
    public LiteralCommandNode(String literal, Predicate<S> requirement, Command<S> command) {
        super(literal, null, requirement, command, null);
    }
}
