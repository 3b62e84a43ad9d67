// Stands in for the host's StringSplitter.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** Breaks text into lines no wider than a width, at spaces where it can. */
public class StringSplitter {
    private final WidthProvider widthProvider;

    public StringSplitter(WidthProvider widthProvider) {
        this.widthProvider = widthProvider;
    }

    public float stringWidth(String text) {
        return widthProvider.width(text);
    }

    /** The plain text, broken at newlines and then at the last space that fits; each line takes the style. */
    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        List<FormattedText> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (stringWidth(rest) > maxWidth) {
                int cut = rest.length();
                while (cut > 1 && stringWidth(rest.substring(0, cut)) > maxWidth) cut--;
                int space = rest.lastIndexOf(' ', cut);
                if (space > 0) cut = space;
                lines.add(FormattedText.of(rest.substring(0, cut), style));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(FormattedText.of(rest, style));
        }
        return lines;
    }

    @FunctionalInterface
    public interface WidthProvider {
        float width(String text);
    }
}
