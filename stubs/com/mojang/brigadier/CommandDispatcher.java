// Stand-in for Brigadier's CommandDispatcher (com.mojang.brigadier): only what CoolCatLib calls.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/** Holds a command tree and runs command lines against it. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Parses {@code input} (without a leading slash) down the tree and runs the command it reaches. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = parse(root, reader, arguments);
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return command.run(new CommandContext<>(source, input, arguments));
    }

    /** Depth first: the first branch that consumes the whole line and ends on a node with a command wins. */
    private Command<S> parse(CommandNode<S> node, StringReader reader, Map<String, Object> arguments) {
        if (!reader.canRead()) return node.getCommand();
        int start = reader.getCursor();
        for (CommandNode<S> child : node.getChildren()) {
            Map<String, Object> parsed = new HashMap<>(arguments);
            try {
                child.parse(reader, parsed);
            } catch (CommandSyntaxException e) {
                reader.setCursor(start);
                continue;
            }
            if (reader.canRead() && reader.peek() != ' ') {
                reader.setCursor(start);
                continue;
            }
            if (reader.canRead()) reader.skip();
            Command<S> command = parse(child, reader, parsed);
            if (command != null) {
                arguments.putAll(parsed);
                return command;
            }
            reader.setCursor(start);
        }
        return null;
    }
}
