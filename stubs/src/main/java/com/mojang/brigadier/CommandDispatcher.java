// Stands in for the host's CommandDispatcher.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Parses a command line down the tree of nodes (a node is tried only when the source meets its
// requirement) and runs the command of the last node reached.
public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        // Returns whatever node the root holds under that name, which may not be the one just
        // built; Brigadier's register returns the built node.
        return (LiteralCommandNode<S>) root.getChild(build.getName());
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(StringReader input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        ImmutableStringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            if (parse.getContext().hasNodes()) {
                throw CommandSyntaxException.error("Incorrect argument for command", reader);
            }
            throw CommandSyntaxException.error("Unknown command", reader);
        }
        // Runs the single reached command once; Brigadier's execute also follows redirects and
        // forks and reports results to a consumer, none of which happens here.
        Command<S> command = parse.getContext().getCommand();
        if (command == null) {
            throw CommandSyntaxException.error("Unknown or incomplete command", reader);
        }
        return command.run(parse.getContext());
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        return parseNodes(root, command, source, new LinkedHashMap<>(), new ArrayList<>());
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, S source,
            Map<String, ParsedArgument<S, ?>> arguments, List<CommandNode<S>> path) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int cursor = original.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader reader = new StringReader(original);
            Map<String, ParsedArgument<S, ?>> childArguments = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, childArguments);
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw CommandSyntaxException.error("Expected whitespace to end one argument, but found trailing data", reader);
                }
            } catch (CommandSyntaxException ex) {
                errors.put(child, ex);
                reader.setCursor(cursor);
                continue;
            }
            List<CommandNode<S>> childPath = new ArrayList<>(path);
            childPath.add(child);
            // Always needs two characters ahead and never follows a child's redirect, unlike
            // Brigadier, which continues after one separator for redirect nodes.
            if (reader.canRead(2)) {
                reader.skip();
                ParseResults<S> parse = parseNodes(child, reader, source, childArguments, childPath);
                // A fully read parse is returned at once, ending the search over later siblings.
                if (!parse.getReader().canRead()) {
                    return parse;
                }
                potentials.add(parse);
            } else {
                CommandContext<S> context = new CommandContext<>(source, original.getString(), childArguments,
                        child.getCommand(), childPath);
                ParseResults<S> parse = new ParseResults<>(context, reader, Map.of());
                if (!reader.canRead()) {
                    return parse;
                }
                potentials.add(parse);
            }
        }
        // Takes the first partial result in node order; Brigadier sorts its candidates, putting
        // fully read ones and then ones without errors first.
        if (!potentials.isEmpty()) {
            return potentials.get(0);
        }
        CommandContext<S> context = new CommandContext<>(source, original.getString(), arguments,
                node == root ? null : node.getCommand(), path);
        return new ParseResults<>(context, original, errors);
    }
}
