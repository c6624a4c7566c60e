// Stand-in for Brigadier (platform and data, area A): written from how this mod calls it.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    protected ArgumentBuilder() {
    }

    public T executes(Command<S> p0) {
        return null;
    }

    public T requires(Predicate<S> p0) {
        return null;
    }

    public T then(ArgumentBuilder<S, ?> p0) {
        return null;
    }
}
