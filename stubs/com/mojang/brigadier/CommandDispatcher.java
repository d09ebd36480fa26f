// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses and runs a line, suggests completions.
// Arguments are separated by single spaces; a node whose requirement fails is absent for that source.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", true, null, null, null, s -> true);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        // Registering a name a second time replaces the old node here, whereas Brigadier merges
        // the new children and command into the existing node.
        root.children.removeIf(c -> c.name.equals(node.name));
        root.children.add(node);
        return node;
    }

    /** Parses and runs one command line (without the leading slash). */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> args = new HashMap<>();
        StringReader reader = new StringReader(input);
        CommandNode<S> node = walk(reader, source, args);
        if (node == null || reader.canRead()) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error: " + input);
        }
        if (node.command == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.command.run(new CommandContext<>(source, args));
    }

    /** The completions for a partly typed line (without the leading slash). */
    public Suggestions getCompletionSuggestions(String input, S source) {
        int lastSpace = input.lastIndexOf(' ');
        String done = lastSpace < 0 ? "" : input.substring(0, lastSpace);
        String partial = input.substring(lastSpace + 1);
        Map<String, Object> args = new HashMap<>();
        CommandNode<S> node = root;
        if (!done.isEmpty()) {
            StringReader reader = new StringReader(done);
            node = walk(reader, source, args);
            if (node == null || reader.canRead()) return new Suggestions(List.of());
        }
        SuggestionsBuilder builder = new SuggestionsBuilder(partial);
        for (CommandNode<S> child : node.children) {
            if (!child.canUse(source)) continue;
            if (child.literal) {
                // Literals are matched case-sensitively here, whereas Brigadier compares them in
                // lower case when it suggests.
                if (child.name.startsWith(partial)) builder.suggest(child.name, null);
            } else if (child.suggestions != null) {
                try {
                    builder = mergeInto(builder, child.suggestions.getSuggestions(new CommandContext<>(source, args), new SuggestionsBuilder(partial)).join());
                } catch (CommandSyntaxException ignored) {
                }
            }
        }
        return builder.build();
    }

    private SuggestionsBuilder mergeInto(SuggestionsBuilder builder, Suggestions more) {
        for (Suggestions.Suggestion s : more.getList()) builder.suggest(s.text(), s.tooltip());
        return builder;
    }

    private CommandNode<S> walk(StringReader reader, S source, Map<String, Object> args) {
        CommandNode<S> node = root;
        boolean first = true;
        while (reader.canRead()) {
            if (!first) {
                if (reader.peek() != ' ') return null;
                reader.setCursor(reader.getCursor() + 1);
            }
            first = false;
            CommandNode<S> next = null;
            int start = reader.getCursor();
            List<CommandNode<S>> candidates = new ArrayList<>(node.children);
            candidates.sort((a, b) -> Boolean.compare(b.literal, a.literal)); // literals first
            // The first child that parses wins and is never revisited, whereas Brigadier tries
            // every fitting child and keeps the best of those parses.
            for (CommandNode<S> child : candidates) {
                if (!child.canUse(source)) continue;
                reader.setCursor(start);
                if (child.literal) {
                    String rest = reader.getRemaining();
                    if (rest.equals(child.name) || rest.startsWith(child.name + " ")) {
                        reader.setCursor(start + child.name.length());
                        next = child;
                        break;
                    }
                } else {
                    try {
                        args.put(child.name, child.type.parse(reader));
                        if (!reader.canRead() || reader.peek() == ' ') {
                            next = child;
                            break;
                        }
                    } catch (CommandSyntaxException ignored) {
                    }
                }
            }
            if (next == null) {
                reader.setCursor(start);
                return null;
            }
            node = next;
        }
        return node;
    }
}
