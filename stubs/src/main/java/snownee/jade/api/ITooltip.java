// Stands in for the host's ITooltip.
package snownee.jade.api;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** The overlay's lines; a line may carry a tag that names it. */
public interface ITooltip {
    void add(Component line);

    void add(Component line, ResourceLocation tag);

    void replace(ResourceLocation tag, Component line);

    boolean remove(ResourceLocation tag);

    List<Component> lines();

    default int size() {
        return lines().size();
    }

    default boolean isEmpty() {
        return lines().isEmpty();
    }
}
