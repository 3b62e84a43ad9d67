// Stands in for the host's MutableComponent.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

// A text part: either literal text or a translation key with its arguments, plus a style and siblings.
public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String literal, String key, String fallback, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public boolean isTranslatable() {
        return key != null;
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public String ownText() {
        if (key == null) {
            return literal;
        }
        Language language = Language.getInstance();
        if (language.has(key)) {
            return format(language.getOrDefault(key));
        }
        if (fallback != null) {
            return format(fallback);
        }
        // Without a translation or fallback, the arguments are listed after the key here, e.g. key
        // a.b with arguments 1 and x gives a.b[1, x]; the game shows the key alone.
        if (args.length == 0) {
            return key;
        }
        StringBuilder out = new StringBuilder(key).append('[');
        for (int i = 0; i < args.length; i++) {
            out.append(i == 0 ? "" : ", ").append(argText(args[i]));
        }
        return out.append(']').toString();
    }

    private static String argText(Object arg) {
        return arg instanceof Component c ? c.getString() : String.valueOf(arg);
    }

    // Replaces %s, %n$s and %% in the pattern with the arguments.
    private String format(String pattern) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                i++;
                continue;
            }
            char d = pattern.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i += 2;
            } else if (d == 's') {
                // A missing argument gives empty text here, so "%s and %s" with the single
                // argument a gives "a and "; the game instead shows the whole pattern unformatted.
                out.append(next < args.length ? argText(args[next]) : "");
                next++;
                i += 2;
            } else {
                int j = i + 1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) {
                    j++;
                }
                if (j > i + 1 && j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
                    int index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                    out.append(index >= 0 && index < args.length ? argText(args[index]) : "");
                    i = j + 2;
                } else {
                    // Other sequences such as %d stay literal here while the rest is still
                    // formatted; the game shows such a pattern wholly unformatted.
                    out.append(c);
                    i++;
                }
            }
        }
        return out.toString();
    }

    @Override
    public MutableComponent plainCopy() {
        return new MutableComponent(literal, key, fallback, args);
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        return setStyle(change.apply(style));
    }

    public MutableComponent withStyle(Style other) {
        return setStyle(other.applyTo(style));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        return setStyle(style.applyFormats(formats));
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return setStyle(style.applyFormat(format));
    }

    public MutableComponent withColor(int rgb) {
        return setStyle(style.withColor(rgb));
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof MutableComponent m && Objects.equals(literal, m.literal)
                && Objects.equals(key, m.key) && Objects.equals(fallback, m.fallback) && Arrays.equals(args, m.args)
                && style.equals(m.style) && siblings.equals(m.siblings));
    }

    @Override
    public int hashCode() {
        return Objects.hash(literal, key, fallback, Arrays.hashCode(args), style, siblings);
    }

    @Override
    public String toString() {
        String contents = key == null ? "literal{" + literal + "}"
                : "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
        return contents + (style.isEmpty() ? "" : "[style=" + style + "]")
                + (siblings.isEmpty() ? "" : "[siblings=" + siblings + "]");
    }
}
