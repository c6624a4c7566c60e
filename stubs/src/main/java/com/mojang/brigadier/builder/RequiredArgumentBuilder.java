// Stand-in for Brigadier (platform and data, area A): written from how this mod calls it.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.suggestion.SuggestionProvider;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    protected RequiredArgumentBuilder() {
    }

    public RequiredArgumentBuilder<S, T> suggests(SuggestionProvider<S> p0) {
        return null;
    }
}
