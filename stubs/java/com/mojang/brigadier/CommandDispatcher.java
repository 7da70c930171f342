// Stand-in for Mojang Brigadier: a plain placeholder written from how this project calls it, not the original.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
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

    private static final class ParseState<S> {
        Command<S> command;
        Map<String, Object> arguments;
        CommandSyntaxException error;
    }
}
