// Stands in for the host's ComponentUtils.
package net.minecraft.network.chat;

import java.util.Collection;
import java.util.function.Function;

public final class ComponentUtils {
    private ComponentUtils() {
    }

    public static MutableComponent wrapInSquareBrackets(Component inner) {
        // Brackets are literal text here; the game builds them through the chat.square_brackets
        // translation.
        return Component.literal("[").append(inner).append("]");
    }

    public static <T> MutableComponent formatList(Collection<? extends T> items, Function<T, Component> toText) {
        MutableComponent out = Component.empty();
        boolean first = true;
        for (T item : items) {
            if (!first) {
                out.append(", ");
            }
            out.append(toText.apply(item));
            first = false;
        }
        return out;
    }
}
