// Stands in for the host's AdvancementHolder.
package net.minecraft.advancements;

import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

// An advancement by its id: its parent and the criteria that must all be met.
public record AdvancementHolder(ResourceLocation id, Optional<ResourceLocation> parent, Set<String> criteria) {
    @Override
    public String toString() {
        return id.toString();
    }
}
