// Stand-in for Brigadier (platform and data, area A): written from how this mod calls it.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final List<String> suggestions = new ArrayList<>();

    /** Host-side: an empty builder to hand a suggestion provider. */
    public SuggestionsBuilder() {
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(new Suggestions(suggestions));
    }

    public SuggestionsBuilder suggest(String p0) {
        suggestions.add(p0);
        return this;
    }
}
