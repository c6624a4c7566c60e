// Stand-in for Brigadier (platform and data, area A): written from how this mod calls it.
package com.mojang.brigadier.context;


public class CommandContext<S> {
    protected CommandContext() {
    }

    public S getSource() {
        return null;
    }
}
