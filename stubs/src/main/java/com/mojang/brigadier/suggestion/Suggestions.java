// Stand-in for Brigadier (platform and data, area A): written from how this mod calls it.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<String> list;

    /** Host-side: made by SuggestionsBuilder.buildFuture. */
    public Suggestions(List<String> list) {
        this.list = List.copyOf(list);
    }

    /** Host-side: the suggested texts, in the order suggested. */
    public List<String> getList() {
        return list;
    }
}
