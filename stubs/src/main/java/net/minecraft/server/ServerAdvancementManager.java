// Stands in for the host's ServerAdvancementManager.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

// The advancements the data packs define, read from data/<namespace>/advancement/<path>.json.
public class ServerAdvancementManager {
    private static final String DIRECTORY = "advancement";

    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    public void reload(ResourceManager manager) {
        advancements.clear();
        Map<ResourceLocation, Resource> found = manager.listResources(DIRECTORY, id -> id.getPath().endsWith(".json"));
        for (Map.Entry<ResourceLocation, Resource> entry : found.entrySet()) {
            String path = entry.getKey().getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(entry.getKey().getNamespace(),
                    path.substring(DIRECTORY.length() + 1, path.length() - ".json".length()));
            try (Reader reader = entry.getValue().openAsReader()) {
                // Only the parent and the criterion names are read, whereas the game decodes the
                // whole advancement and logs and skips a file it cannot parse instead of failing
                // the reload.
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                Optional<ResourceLocation> parent = json.has("parent")
                        ? Optional.ofNullable(ResourceLocation.tryParse(json.get("parent").getAsString()))
                        : Optional.empty();
                Set<String> criteria = json.has("criteria")
                        ? Set.copyOf(json.getAsJsonObject("criteria").keySet()) : Set.of();
                add(new AdvancementHolder(id, parent, criteria));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public void add(AdvancementHolder holder) {
        advancements.put(holder.id(), holder);
    }

    public AdvancementHolder get(ResourceLocation id) {
        return advancements.get(id);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return advancements.values();
    }
}
