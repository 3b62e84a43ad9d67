// Stands in for the host's ParsedArgument.
package com.mojang.brigadier.context;

/**
 * Brigadier keeps the span as a StringRange read through getRange(), and this stub gives getStart
 * and getEnd instead.
 */
public class ParsedArgument<S, T> {
    private final int start;
    private final int end;
    private final T result;

    public ParsedArgument(int start, int end, T result) {
        this.start = start;
        this.end = end;
        this.result = result;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public T getResult() {
        return result;
    }
}
