// Stand-in for Brigadier (platform and data, area A): written from how this mod calls it.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import standin.CommandNode;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;
    private SuggestionProvider<S> suggestions;

    /** Host-side: made by Commands.m_82129_. */
    public RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    @Override
    protected RequiredArgumentBuilder<S, T> getThis() {
        return this;
    }

    public RequiredArgumentBuilder<S, T> suggests(SuggestionProvider<S> p0) {
        suggestions = p0;
        return this;
    }

    /**
     * No redirect or fork reaches the node, unlike Brigadier's build, which also passes those.
     */
    @Override
    public CommandNode<S> build() {
        return withChildren(new CommandNode<>(name, type, getRequirement(), getCommand(), suggestions));
    }
}
