// Stands in for the host's ArgumentCommandNode.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Map;
import java.util.function.Predicate;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.name = name;
        this.type = type;
    }

    public ArgumentType<T> getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUsageText() {
        return "<" + name + ">";
    }

    @Override
    public void parse(StringReader reader, Map<String, ParsedArgument<S, ?>> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        T result = type.parse(reader);
        // Only the parsed argument is stored in the map; Brigadier also records this node and its
        // range on the context builder.
        arguments.put(name, new ParsedArgument<>(start, reader.getCursor(), result));
    }

    @Override
    protected String getSortedKey() {
        return name;
    }

    @Override
    public String toString() {
        return "<argument " + name + ":" + type + ">";
    }
}
