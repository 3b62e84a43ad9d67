// Stands in for the host's LootTable.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

// A table of pools read from its JSON: each pool rolls `rolls` times and each roll picks one entry by weight.
// Only what the tables here use is read: item entries (`name`, `weight`) and a `set_count` function's `count`.
// Numbers are a plain number or {"min", "max"} (uniform); conditions and other functions are not read.
public class LootTable {
    private final List<Pool> pools;

    public LootTable() {
        this(List.of());
    }

    private LootTable(List<Pool> pools) {
        this.pools = pools;
    }

    public static LootTable fromJson(JsonObject json) {
        List<Pool> pools = new ArrayList<>();
        if (json.has("pools")) {
            for (JsonElement p : json.getAsJsonArray("pools")) {
                JsonObject pool = p.getAsJsonObject();
                List<Entry> entries = new ArrayList<>();
                for (JsonElement e : pool.getAsJsonArray("entries")) {
                    JsonObject entry = e.getAsJsonObject();
                    JsonElement count = null;
                    if (entry.has("functions")) {
                        for (JsonElement f : entry.getAsJsonArray("functions")) {
                            JsonObject function = f.getAsJsonObject();
                            String name = function.get("function").getAsString();
                            if (name.equals("minecraft:set_count") || name.equals("set_count")) count = function.get("count");
                        }
                    }
                    entries.add(new Entry(ResourceLocation.parse(entry.get("name").getAsString()),
                            entry.has("weight") ? entry.get("weight").getAsInt() : 1, count));
                }
                pools.add(new Pool(pool.get("rolls"), entries));
            }
        }
        return new LootTable(List.copyOf(pools));
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        RandomSource random = params.getLevel().getRandom();
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        for (Pool pool : pools) {
            int totalWeight = pool.entries.stream().mapToInt(Entry::weight).sum();
            if (totalWeight <= 0) continue;
            for (int roll = number(pool.rolls, random); roll > 0; roll--) {
                int pick = random.nextInt(totalWeight);
                for (Entry entry : pool.entries) {
                    pick -= entry.weight;
                    if (pick < 0) {
                        int count = entry.count == null ? 1 : number(entry.count, random);
                        BuiltInRegistries.ITEM.getOptional(entry.item)
                                .map(item -> new ItemStack(item, count))
                                .filter(stack -> !stack.isEmpty())
                                .ifPresent(out::add);
                        break;
                    }
                }
            }
        }
        return out;
    }

    // A plain number, or {"min", "max"} rolled uniformly, both ends included.
    private static int number(JsonElement json, RandomSource random) {
        if (json.isJsonPrimitive()) return (int) json.getAsFloat();
        JsonObject range = json.getAsJsonObject();
        return random.nextIntBetweenInclusive((int) range.get("min").getAsFloat(), (int) range.get("max").getAsFloat());
    }

    private record Pool(JsonElement rolls, List<Entry> entries) {
    }

    private record Entry(ResourceLocation item, int weight, JsonElement count) {
    }
}
