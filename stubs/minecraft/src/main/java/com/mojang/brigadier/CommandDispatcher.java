// Stand-in for Brigadier's CommandDispatcher: the command tree, and running a typed line against it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    public static final String UNKNOWN = "Unknown or incomplete command";

    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() { return root; }

    /**
     * Parses the line (no leading slash) word by word against the nodes the source may use,
     * literals before arguments, and runs the command of the last node.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') throw unknown(reader);
                reader.skip();
            }
            int start = reader.getCursor();
            CommandNode<S> next = null;
            CommandSyntaxException argumentError = null;
            // The first usable child that parses wins; Brigadier parses every candidate and keeps
            // the best result.
            for (boolean literals : new boolean[] {true, false}) {
                for (CommandNode<S> child : node.getChildren()) {
                    if (next != null || child.isLiteral() != literals || !child.canUse(source)) continue;
                    reader.setCursor(start);
                    try {
                        Object value = literals ? reader.readUnquotedString() : child.getType().parse(reader);
                        boolean wordEnds = !reader.canRead() || reader.peek() == ' ';
                        if (!wordEnds || literals && !child.getName().equals(value)) continue;
                        if (!literals) arguments.put(child.getName(), value);
                        next = child;
                    } catch (CommandSyntaxException e) {
                        argumentError = e;
                    }
                }
            }
            if (next == null) {
                reader.setCursor(start);
                reader.readUnquotedString();
                throw argumentError != null ? argumentError : unknown(reader);
            }
            node = next;
        }
        if (node.getCommand() == null) throw unknown(reader);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private static CommandSyntaxException unknown(StringReader reader) {
        // One combined message for every failure, whereas Brigadier throws distinct built-in
        // exceptions, such as unknown command or incorrect argument, each with its own text.
        return new CommandSyntaxException(UNKNOWN + ", see below for error\n"
                + reader.getString().substring(0, reader.getCursor()) + "<--[HERE]");
    }
}
