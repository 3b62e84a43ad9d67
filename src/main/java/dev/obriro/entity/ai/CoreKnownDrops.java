/*
 * Works out which items a living entity could drop by reading its loot table JSON from the
 * server's resources, and checks whether a core still has an open request for any of them. Table
 * reading recurses through nested tables and collects item and tag entries, but skips anything
 * guarded by a killed-by-player condition. Parsed sets are cached per resource manager and table;
 * a sheep's wool is added on each call.
 */
package dev.obriro.entity.ai;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.obriro.block.entity.CoreBlockEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/** Determines the possible item drops for an entity using its loot table. */
public final class CoreKnownDrops {
    /**
     * Keyed weakly by resource manager, so each manager instance gets its own table cache, and an
     * entry can go once its manager is otherwise unreferenced.
     */
    private static final Map<ResourceManager, Map<ResourceLocation, Set<Item>>> CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    private CoreKnownDrops() {}

    /**
     * An entity whose loot table can't be read yields an empty set, so the answer is false.
     */
    public static boolean hasUnfulfilledDrop(ServerLevel level, CoreBlockEntity core, LivingEntity target) {
        return knownDrops(level, target).stream().anyMatch(core::hasUnfulfilledRequestFor);
    }

    private static Set<Item> knownDrops(ServerLevel level, LivingEntity target) {
        ResourceManager resources = level.getServer().getResourceManager();
        Map<ResourceLocation, Set<Item>> perManager = CACHE.computeIfAbsent(resources, ignored -> new HashMap<>());
        // Cached sets are unmodifiable (Set.copyOf or Set.of), so a mutable copy is needed before
        // wool is added. Only the top-level table id is cached; nested tables are read inside that
        // first load.
        Set<Item> result = new HashSet<>(perManager.computeIfAbsent(target.getLootTable().location(),
                table -> loadLootTable(resources, table, new HashSet<>())));
        // Wool comes from the sheep's live colour and only while it is unsheared, not from the
        // table.
        if (target instanceof Sheep sheep && !sheep.isSheared()) result.add(woolFor(sheep.getColor()));
        return result;
    }

    private static Set<Item> loadLootTable(ResourceManager resources, ResourceLocation table,
                                           Set<ResourceLocation> visiting) {
        // A table already on the recursion path is a cycle and adds nothing; removing the id on
        // exit lets one table referenced from two separate branches be read both times.
        if (!visiting.add(table)) return Set.of();
        // For example minecraft:entities/cow becomes minecraft:loot_table/entities/cow.json.
        ResourceLocation file = table.withPath(path -> "loot_table/" + path + ".json");
        Optional<Resource> resource = resources.getResource(file);
        if (resource.isEmpty()) {
            visiting.remove(table);
            return Set.of();
        }
        Set<Item> result = new HashSet<>();
        // Read or parse failures are swallowed; items gathered before the failure stay in the
        // result.
        try (BufferedReader reader = resource.get().openAsReader()) {
            collectEntries(resources, JsonParser.parseReader(reader), result, visiting);
        } catch (IOException | RuntimeException ignored) {
            // Broken or missing data should only be treated as contributing no items.
        }
        visiting.remove(table);
        return Set.copyOf(result);
    }

    /**
     * Walks every array element and object member depth-first, so item, tag and loot_table
     * references count wherever they sit. An object with a killed_by_player condition is skipped
     * along with everything inside it.
     */
    private static void collectEntries(ResourceManager resources, JsonElement element, Set<Item> result,
                                       Set<ResourceLocation> visiting) {
        if (element == null || element.isJsonNull()) return;
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(child -> collectEntries(resources, child, result, visiting));
            return;
        }
        if (!element.isJsonObject()) return;
        JsonObject object = element.getAsJsonObject();
        if (requiresPlayerKill(object)) return;

        String type = stringValue(object, "type");
        String name = stringValue(object, "name");
        if (name != null && ("minecraft:item".equals(type) || "item".equals(type))) {
            ResourceLocation itemId = ResourceLocation.tryParse(name);
            // An unparsable name or an unregistered item is ignored.
            if (itemId != null) BuiltInRegistries.ITEM.getOptional(itemId).ifPresent(result::add);
        } else if (name != null && ("minecraft:tag".equals(type) || "tag".equals(type))) {
            ResourceLocation tagId = ResourceLocation.tryParse(name);
            if (tagId != null) {
                BuiltInRegistries.ITEM.getTag(TagKey.create(Registries.ITEM, tagId))
                        .ifPresent(values -> values.stream().map(Holder::value).forEach(result::add));
            }
        } else if (name != null && ("minecraft:loot_table".equals(type) || "loot_table".equals(type))) {
            ResourceLocation nested = ResourceLocation.tryParse(name);
            // Sharing the visiting set lets the cycle check stop loops such as A to B to A.
            if (nested != null) result.addAll(loadLootTable(resources, nested, visiting));
        }
        for (var child : object.entrySet()) collectEntries(resources, child.getValue(), result, visiting);
    }

    /**
     * Non-string values and absent keys both give null.
     */
    private static String stringValue(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString() : null;
    }

    private static boolean requiresPlayerKill(JsonObject object) {
        JsonElement conditions = object.get("conditions");
        // Only direct elements of the object's own conditions array are checked, so a
        // killed_by_player test nested inside another condition is not seen.
        if (conditions == null || !conditions.isJsonArray()) return false;
        for (JsonElement condition : conditions.getAsJsonArray()) {
            if (!condition.isJsonObject()) continue;
            String type = stringValue(condition.getAsJsonObject(), "condition");
            if ("minecraft:killed_by_player".equals(type) || "killed_by_player".equals(type)) return true;
        }
        return false;
    }

    private static Item woolFor(DyeColor color) {
        return switch (color) {
            case WHITE -> Items.WHITE_WOOL;
            case ORANGE -> Items.ORANGE_WOOL;
            case MAGENTA -> Items.MAGENTA_WOOL;
            case LIGHT_BLUE -> Items.LIGHT_BLUE_WOOL;
            case YELLOW -> Items.YELLOW_WOOL;
            case LIME -> Items.LIME_WOOL;
            case PINK -> Items.PINK_WOOL;
            case GRAY -> Items.GRAY_WOOL;
            case LIGHT_GRAY -> Items.LIGHT_GRAY_WOOL;
            case CYAN -> Items.CYAN_WOOL;
            case PURPLE -> Items.PURPLE_WOOL;
            case BLUE -> Items.BLUE_WOOL;
            case BROWN -> Items.BROWN_WOOL;
            case GREEN -> Items.GREEN_WOOL;
            case RED -> Items.RED_WOOL;
            case BLACK -> Items.BLACK_WOOL;
        };
    }
}
