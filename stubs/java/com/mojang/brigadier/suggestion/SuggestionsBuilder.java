// Stand-in for Mojang Brigadier: a plain placeholder written from how this project calls it, not the original.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String remaining;
    private final List<String> suggestions = new ArrayList<>();

    // Suggests for the text typed so far in the argument being completed.
    public SuggestionsBuilder(String remaining) {
        this.remaining = remaining;
    }

    // Keeps only text that goes on from what has been typed, ignoring case.
    public SuggestionsBuilder suggest(String text) {
        // Brigadier drops only exact matches and has no prefix filter.
        if (!text.equals(remaining) && text.regionMatches(true, 0, remaining, 0, remaining.length())) suggestions.add(text);
        return this;
    }

    public Suggestions build() {
        return new Suggestions(suggestions);
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
