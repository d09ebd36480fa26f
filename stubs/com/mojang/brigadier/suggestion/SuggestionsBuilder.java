// Stand-in for Brigadier's SuggestionsBuilder: collects suggestions for the typed remainder.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.Message;

public class SuggestionsBuilder {
    private final String remaining;
    private final List<Suggestions.Suggestion> result = new ArrayList<>();

    /**
     * Brigadier's builder takes the whole input and a start offset; here only the remainder, so
     * suggestions carry no range.
     */
    public SuggestionsBuilder(String remaining) {
        this.remaining = remaining;
    }

    public String getRemaining() {
        return remaining;
    }

    public SuggestionsBuilder suggest(String text, Message tooltip) {
        if (!text.equals(remaining)) result.add(new Suggestions.Suggestion(text, tooltip));
        return this;
    }

    public Suggestions build() {
        return new Suggestions(result);
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
