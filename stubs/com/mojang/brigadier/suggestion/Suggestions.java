// Stand-in for Brigadier's Suggestions: the suggested texts with their tooltips.
package com.mojang.brigadier.suggestion;

import java.util.List;

import com.mojang.brigadier.Message;

public class Suggestions {
    public record Suggestion(String text, Message tooltip) {}

    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) {
        this.list = list;
    }

    public List<Suggestion> getList() {
        return list;
    }
}
