// Stands in for the host's ResourceManager.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Set<String> getNamespaces();

    Optional<Resource> getResource(ResourceLocation location);

    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);

    default Resource getResourceOrThrow(ResourceLocation location) throws java.io.FileNotFoundException {
        return getResource(location).orElseThrow(() -> new java.io.FileNotFoundException(location.toString()));
    }
}
