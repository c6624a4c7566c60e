// Stand-in for Brigadier (platform and data, area A): written from how this mod calls it.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import standin.CommandNode;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Command<S> command;
    private Predicate<S> requirement = source -> true;

    protected ArgumentBuilder() {
    }

    protected abstract T getThis();

    /** Host-side: the tree node this builder describes, with its children built. */
    public abstract CommandNode<S> build();

    protected Command<S> getCommand() {
        return command;
    }

    protected Predicate<S> getRequirement() {
        return requirement;
    }

    protected <N extends CommandNode<S>> N withChildren(N node) {
        for (ArgumentBuilder<S, ?> child : children) {
            node.addChild(child.build());
        }
        return node;
    }

    public T executes(Command<S> p0) {
        command = p0;
        return getThis();
    }

    public T requires(Predicate<S> p0) {
        requirement = p0;
        return getThis();
    }

    public T then(ArgumentBuilder<S, ?> p0) {
        children.add(p0);
        return getThis();
    }
}
