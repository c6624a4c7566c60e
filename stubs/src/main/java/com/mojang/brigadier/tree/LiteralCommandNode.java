// Stand-in for Brigadier (platform and data, area A): written from how this mod calls it.
package com.mojang.brigadier.tree;


public class LiteralCommandNode<S> {
    protected LiteralCommandNode() {
    }
}
