// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses a command line against it and runs it.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType("Unknown or incomplete command, see below for error");
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT =
            new SimpleCommandExceptionType("Incorrect argument for command");
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR =
            new SimpleCommandExceptionType("Expected whitespace to end one argument, but found trailing data");

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Parses the whole input for this source and runs the command it reaches. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Match<S> match = new Match<>();
        if (!parse(root, new StringReader(input), source, new HashMap<>(), match)) {
            throw match.error != null ? match.error : UNKNOWN_COMMAND.createWithContext(new StringReader(input));
        }
        return match.command.run(new CommandContext<>(source, input, match.arguments, match.command));
    }

    private static final class Match<S> {
        Command<S> command;
        Map<String, Object> arguments;
        CommandSyntaxException error;

        void fail(CommandSyntaxException exception) {
            // The error that reached furthest into the input wins, and execute throws it.
            // Brigadier instead rethrows a parse error only when it is the sole one, and otherwise
            // reports an unknown command or argument.
            if (error == null || exception.getCursor() > error.getCursor()) {
                error = exception;
            }
        }
    }

    // A word that names a literal child selects only that literal; otherwise every argument child is tried.
    private List<CommandNode<S>> relevantNodes(CommandNode<S> node, StringReader reader) {
        String text = reader.getRemaining();
        int space = text.indexOf(ARGUMENT_SEPARATOR_CHAR);
        String word = space < 0 ? text : text.substring(0, space);
        List<CommandNode<S>> result = new ArrayList<>();
        CommandNode<S> literal = node.getChild(word);
        if (literal instanceof LiteralCommandNode) {
            result.add(literal);
            return result;
        }
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof ArgumentCommandNode) {
                result.add(child);
            }
        }
        return result;
    }

    private boolean parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments,
                          Match<S> match) {
        if (!reader.canRead()) {
            if (node != root && node.getCommand() != null) {
                match.command = node.getCommand();
                match.arguments = arguments;
                return true;
            }
            match.fail(UNKNOWN_COMMAND.createWithContext(reader));
            return false;
        }
        int start = reader.getCursor();
        boolean tried = false;
        for (CommandNode<S> child : relevantNodes(node, reader)) {
            if (!child.canUse(source)) {
                continue;
            }
            tried = true;
            Map<String, Object> next = new HashMap<>(arguments);
            try {
                Object value = child.parse(reader);
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw EXPECTED_SEPARATOR.createWithContext(reader);
                }
                if (child instanceof ArgumentCommandNode) {
                    next.put(child.getName(), value);
                }
            } catch (CommandSyntaxException exception) {
                match.fail(exception);
                reader.setCursor(start);
                continue;
            }
            // A lone trailing space is skipped and the child is then parsed with nothing left, so
            // a command line ending in one space still runs. Brigadier steps past a separator only
            // when more text follows, and it rejects that line.
            if (reader.canRead()) {
                reader.skip();
            }
            if (parse(child, reader, source, next, match)) {
                return true;
            }
            reader.setCursor(start);
        }
        if (!tried) {
            match.fail(node == root ? UNKNOWN_COMMAND.createWithContext(reader) : UNKNOWN_ARGUMENT.createWithContext(reader));
        }
        return false;
    }

    /** Every runnable path below the node that the source may use, e.g. "dnv combat <vehicle> status". */
    public String[] getAllUsage(CommandNode<S> node, S source, boolean restricted) {
        List<String> result = new ArrayList<>();
        collectUsage(node, source, result, "", restricted);
        return result.toArray(new String[0]);
    }

    private void collectUsage(CommandNode<S> node, S source, List<String> result, String prefix, boolean restricted) {
        if (restricted && !node.canUse(source)) {
            return;
        }
        // The node passed in adds no entry for its own command here, whereas Brigadier lists it as
        // an empty string.
        if (node.getCommand() != null && !prefix.isEmpty()) {
            result.add(prefix);
        }
        for (CommandNode<S> child : node.getChildren()) {
            collectUsage(child, source, result, prefix.isEmpty() ? child.getUsageText()
                    : prefix + ARGUMENT_SEPARATOR_CHAR + child.getUsageText(), restricted);
        }
    }
}
