// Stand-in for Brigadier's CommandDispatcher: not the real Brigadier. It keeps a tree of literal and
// argument nodes, parses a command line against it (skipping nodes whose requires() refuses the source)
// and runs the command of the node the line ends on.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new LiteralCommandNode<>("", null, source -> true);

    /** A literal registered again under the same name replaces the earlier one. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        Command<S> command = find(root, reader, source, arguments);
        return command.run(new CommandContext<>(source, arguments));
    }

    private Command<S> find(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() != null) {
                return node.getCommand();
            }
            throw unknown(reader);
        }
        if (node != root) {
            if (reader.peek() != ' ') {
                throw unknown(reader);
            }
            reader.skip();
        }
        int start = reader.getCursor();
        CommandSyntaxException error = null;
        // Literals are tried before arguments; the first child that parses the rest of the line wins.
        for (CommandNode<S> child : node.getChildrenLiteralsFirst()) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> attempt = new LinkedHashMap<>(arguments);
            try {
                // Unlike Brigadier, which tries only the literal matching the next word, this stub
                // falls back to argument children when a literal's subtree fails.
                if (!child.parse(reader, attempt)) {
                    continue;
                }
                Command<S> command = find(child, reader, source, attempt);
                arguments.putAll(attempt);
                return command;
            } catch (CommandSyntaxException exception) {
                if (error == null) {
                    error = exception;
                }
            }
        }
        reader.setCursor(start);
        throw error != null ? error : unknown(reader);
    }

    private static CommandSyntaxException unknown(StringReader reader) {
        String line = reader.getString();
        int end = line.indexOf(' ', reader.getCursor());
        return new CommandSyntaxException("Unknown or incomplete command: "
                + (end < 0 ? line : line.substring(0, end)) + "<--[HERE]");
    }
}
