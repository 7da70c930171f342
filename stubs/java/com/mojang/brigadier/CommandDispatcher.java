// Stand-in for Mojang Brigadier: a plain placeholder written from how this project calls it, not the original.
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
    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true, null);

    public CommandNode<S> getRoot() {
        return root;
    }

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    // Runs a command line (without the leading slash) for the source.
    public int execute(String input, S source) throws CommandSyntaxException {
        ParseState<S> state = new ParseState<>();
        if (!parse(root, new StringReader(input), source, new HashMap<>(), state)) {
            throw state.error != null ? state.error : new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return state.command.run(new CommandContext<>(source, state.arguments));
    }

    // Tries each usable child in turn and backs out of branches that do not take the whole line.
    private boolean parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments, ParseState<S> state) {
        if (!reader.canRead()) {
            if (node.getCommand() == null) return false;
            state.command = node.getCommand();
            state.arguments = arguments;
            return true;
        }
        if (node != root) {
            if (reader.peek() != ' ') return false;
            reader.skip();
        }
        int start = reader.getCursor();
        // Brigadier tries only a literal that matches the word; this stub falls back to the
        // arguments when that literal's branch fails.
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> childArguments = new HashMap<>(arguments);
            try {
                if (child.parse(reader, childArguments) && parse(child, reader, source, childArguments, state)) return true;
            } catch (CommandSyntaxException e) {
                if (state.error == null) state.error = e;
            }
        }
        return false;
    }

    // Completes the last word of a partial command line (without the leading slash), possibly empty
    // after a space: the usable literals that start with it and what the arguments' providers suggest.
    public Suggestions getCompletionSuggestions(String input, S source) {
        // Brigadier takes parse results and returns a future; this stub takes the raw line and
        // answers at once.
        int last = input.lastIndexOf(' ') + 1;
        List<String> offered = new ArrayList<>();
        complete(root, new StringReader(input), last, source, new HashMap<>(), offered);
        return new Suggestions(offered);
    }

    // Follows the typed words through the usable children, as parse does, up to the last word.
    private void complete(CommandNode<S> node, StringReader reader, int last, S source, Map<String, Object> arguments, List<String> offered) {
        if (node != root) {
            if (!reader.canRead() || reader.peek() != ' ') return;
            reader.skip();
        }
        int start = reader.getCursor();
        String word = reader.getRemaining();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> childArguments = new HashMap<>(arguments);
            try {
                if (start < last) {
                    if (child.parse(reader, childArguments)) complete(child, reader, last, source, childArguments, offered);
                } else if (child.isLiteral()) {
                    if (child.getName().startsWith(word)) offered.add(child.getName());
                } else if (child.getSuggestions() != null) {
                    offered.addAll(child.getSuggestions().getSuggestions(new CommandContext<>(source, arguments), new SuggestionsBuilder(word)).join().getList());
                }
            } catch (CommandSyntaxException ignored) {
                // A branch the typed words do not fit offers nothing.
            }
        }
    }

    private static final class ParseState<S> {
        Command<S> command;
        Map<String, Object> arguments;
        CommandSyntaxException error;
    }
}
