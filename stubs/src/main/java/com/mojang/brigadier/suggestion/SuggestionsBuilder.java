// Stand-in for Brigadier (platform and data, area A): written from how this mod calls it.
package com.mojang.brigadier.suggestion;

import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    protected SuggestionsBuilder() {
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return null;
    }

    public SuggestionsBuilder suggest(String p0) {
        return null;
    }
}
