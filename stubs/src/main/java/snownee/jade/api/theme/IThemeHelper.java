// Stands in for the host's IThemeHelper.
package snownee.jade.api.theme;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public interface IThemeHelper {
    /** The plain theme: titles are white. */
    IThemeHelper DEFAULT = title -> (title instanceof Component component ? component.copy()
            : Component.literal(String.valueOf(title))).withStyle(ChatFormatting.WHITE);

    static IThemeHelper get() {
        return DEFAULT;
    }

    /** The styled title line of an object. */
    Component title(Object title);
}
