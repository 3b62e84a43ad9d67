// Stands in for the host's Registry.
package net.minecraft.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;

// A registry is a map from ResourceLocation to value, kept in registration order.
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.registerValue(id, value);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, ResourceLocation.parse(id), value);
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> id, T value) {
        return register(registry, id.location(), value);
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return registry.registerValue(id, value);
    }

    /**
     * Nothing here ever freezes the registry, so values can be added at any time, unlike the game,
     * where registering into a frozen registry throws an IllegalStateException.
     */
    public Holder.Reference<T> registerValue(ResourceLocation id, T value) {
        if (byLocation.containsKey(id)) {
            throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + key.location());
        }
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byLocation.put(id, holder);
        byValue.put(value, holder);
        byId.add(holder);
        return holder;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public T get(ResourceLocation id) {
        Holder.Reference<T> holder = id == null ? null : byLocation.get(id);
        if (holder == null && defaultKey != null) {
            holder = byLocation.get(defaultKey);
        }
        return holder == null ? null : holder.value();
    }

    public T get(ResourceKey<T> id) {
        return id == null ? null : get(id.location());
    }

    public Optional<T> getOptional(ResourceLocation id) {
        Holder.Reference<T> holder = id == null ? null : byLocation.get(id);
        return holder == null ? Optional.empty() : Optional.of(holder.value());
    }

    public Optional<T> getOptional(ResourceKey<T> id) {
        return id == null ? Optional.empty() : getOptional(id.location());
    }

    public T getOrThrow(ResourceKey<T> id) {
        return getOptional(id).orElseThrow(() -> new IllegalStateException("Missing key in " + key.location() + ": " + id));
    }

    public ResourceLocation getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        if (holder == null) {
            return defaultKey;
        }
        return holder.key().location();
    }

    public Optional<ResourceKey<T>> getResourceKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? Optional.empty() : Optional.of(holder.key());
    }

    public int getId(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? -1 : byId.indexOf(holder);
    }

    public T byId(int id) {
        // An id out of range gives null even when a default key is set, unlike the game's
        // defaulted registries, which return the default value there.
        return id >= 0 && id < byId.size() ? byId.get(id).value() : null;
    }

    public boolean containsKey(ResourceLocation id) {
        return byLocation.containsKey(id);
    }

    public boolean containsKey(ResourceKey<T> id) {
        return byLocation.containsKey(id.location());
    }

    public Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(byLocation.keySet());
    }

    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> out = new LinkedHashMap<>();
        for (Holder.Reference<T> holder : byId) {
            out.put(holder.key(), holder.value());
        }
        return out.entrySet();
    }

    public int size() {
        return byId.size();
    }

    public Stream<T> stream() {
        return byId.stream().map(Holder.Reference::value);
    }

    @Override
    public Iterator<T> iterator() {
        return byId.stream().map(Holder.Reference::value).iterator();
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> id) {
        return Optional.ofNullable(byLocation.get(id.location()));
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return Optional.ofNullable(byLocation.get(id));
    }

    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> id) {
        return getHolder(id).orElseThrow(() -> new IllegalStateException("Missing key in " + key.location() + ": " + id));
    }

    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    public Stream<Holder.Reference<T>> holders() {
        return byId.stream();
    }

    // Binds a tag to the given values (what a data load of the tag files does).
    public void bindTag(TagKey<T> tag, List<T> values) {
        HolderSet.Named<T> set = tags.computeIfAbsent(tag, HolderSet.Named::new);
        for (Holder<T> old : set.contents()) {
            ((Holder.Reference<T>) old).unbindTag(tag);
        }
        List<Holder<T>> holders = new ArrayList<>();
        for (T value : values) {
            Holder.Reference<T> holder = byValue.get(value);
            if (holder != null) {
                holder.bindTag(tag);
                holders.add(holder);
            }
        }
        set.bind(holders);
    }

    // Reads data/<namespace>/tags/<registry path>/<tag>.json ({"values": ["ns:id", "#ns:other_tag", ...]})
    // and binds every tag found; unknown ids and unknown nested tags are skipped.
    public void loadTags(ResourceManager manager) {
        String directory = "tags/" + key.location().getPath();
        Map<ResourceLocation, List<String>> raw = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Resource> entry
                : manager.listResources(directory, id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = entry.getKey().getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(entry.getKey().getNamespace(),
                    path.substring(directory.length() + 1, path.length() - ".json".length()));
            try (java.io.Reader reader = entry.getValue().openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                List<String> values = raw.computeIfAbsent(id, k -> new ArrayList<>());
                if (json.has("replace") && json.get("replace").getAsBoolean()) {
                    values.clear();
                }
                for (JsonElement value : json.getAsJsonArray("values")) {
                    // An object entry's "required" flag is ignored, and collectTag later drops any
                    // id or nested tag it cannot resolve, unlike the game, where a missing
                    // required entry makes the whole tag fail to load.
                    values.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
                }
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        for (ResourceLocation id : raw.keySet()) {
            Set<T> values = new java.util.LinkedHashSet<>();
            collectTag(id, raw, values, new java.util.HashSet<>());
            bindTag(TagKey.create(key, id), new ArrayList<>(values));
        }
    }

    private void collectTag(ResourceLocation id, Map<ResourceLocation, List<String>> raw, Set<T> out,
            Set<ResourceLocation> seen) {
        if (!seen.add(id) || !raw.containsKey(id)) {
            return;
        }
        for (String value : raw.get(id)) {
            if (value.startsWith("#")) {
                ResourceLocation nested = ResourceLocation.tryParse(value.substring(1));
                if (nested != null) {
                    collectTag(nested, raw, out, seen);
                }
            } else {
                ResourceLocation element = ResourceLocation.tryParse(value);
                Holder.Reference<T> holder = element == null ? null : byLocation.get(element);
                if (holder != null) {
                    out.add(holder.value());
                }
            }
        }
    }

    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        return Optional.ofNullable(tags.get(tag));
    }

    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        HolderSet.Named<T> set = tags.get(tag);
        return set == null ? List.of() : set.contents();
    }

    public Stream<TagKey<T>> getTagNames() {
        return tags.keySet().stream();
    }

    public HolderLookup.RegistryLookup<T> asLookup() {
        Registry<T> self = this;
        return new HolderLookup.RegistryLookup<T>() {
            @Override
            public ResourceKey<? extends Registry<? extends T>> key() {
                return self.key;
            }

            @Override
            public Stream<Holder.Reference<T>> listElements() {
                return self.holders();
            }

            @Override
            public Optional<Holder.Reference<T>> get(ResourceKey<T> id) {
                return self.getHolder(id);
            }

            @Override
            public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
                return self.getTag(tag);
            }
        };
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + ", " + byId.stream().map(h -> h.key().location().toString()).collect(Collectors.joining(", ")) + "]";
    }
}
