// Stands in for the host's WrittenBookContent.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;

public record WrittenBookContent(Filterable<String> title, String author, int generation,
        List<Filterable<Component>> pages, boolean resolved) {
    public static final int TITLE_MAX_LENGTH = 32;

    public WrittenBookContent {
        pages = List.copyOf(pages);
    }
}
