// Stand-in for Brigadier's command tree node: a literal or an argument, its children, requirement and command.
package com.mojang.brigadier.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

public class CommandNode<S> {
    public final String name;
    public final boolean literal;
    public final ArgumentType<?> type;
    public final SuggestionProvider<S> suggestions;
    public final Command<S> command;
    public final Predicate<S> requirement;
    /**
     * Children sit in a plain list here, so names may repeat, whereas Brigadier keys children by
     * name.
     */
    public final List<CommandNode<S>> children = new ArrayList<>();

    public CommandNode(String name, boolean literal, ArgumentType<?> type, SuggestionProvider<S> suggestions,
                       Command<S> command, Predicate<S> requirement) {
        this.name = name;
        this.literal = literal;
        this.type = type;
        this.suggestions = suggestions;
        this.command = command;
        this.requirement = requirement;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }
}
