/*
 * Holds the colony's handcrafting recipes in one static registry keyed by id in insertion order.
 * The static block fills it with vanilla recipes, and registerModRecipes adds the mod's own
 * recipes later. Lookups go through forJob, which reads a CRAFT job's target id, or forOutput,
 * which matches by output item. missingIngredient checks a container against each ingredient's
 * required count. craft performs a recipe on a copy of the container and writes back only when
 * every ingredient was taken and the output fits.
 */
package dev.obriro.colony;

import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobType;
import dev.obriro.registry.ModBlocks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.Tiers;

/**
 * The colony's handcrafting recipes: what it can produce when a CRAFT job targets a recipe id.
 * Each recipe carries the minimum phase it needs and whether it needs a crafting table.
 */
public record ColonyCraftRecipe(ResourceLocation id, Item output, int outputCount,
                                boolean needsTable, int minimumPhase, List<Ingredient> ingredients) {

    /**
     * An ingredient accepts any stack its predicate passes, so one entry can cover many items;
     * count is how many of them a single craft needs.
     */
    public record Ingredient(Predicate<ItemStack> matches, Item fallback, int count) {
        /**
         * Sums the stack sizes of every matching slot, so items split across slots add up: 3 oak
         * planks in one slot and 2 birch planks in another give 5 for a planks ingredient.
         */
        public int countIn(Container cargo) {
            int total = 0;
            for (int i = 0; i < cargo.getContainerSize(); i++) {
                if (matches.test(cargo.getItem(i))) {
                    total += cargo.getItem(i).getCount();
                }
            }
            return total;
        }
    }

    /**
     * Insertion order decides what all() lists and which recipe forOutput finds first; adding the
     * same name twice replaces the earlier entry.
     */
    private static final Map<ResourceLocation, ColonyCraftRecipe> RECIPES = new LinkedHashMap<>();
    private static final Set<Item> VANILLA_PLANKS = new LinkedHashSet<>();

    static {
        // Nether woods use stem and hyphae where the others use log and wood. For crimson, the
        // accepted inputs are crimson_stem, stripped_crimson_stem, crimson_hyphae and
        // stripped_crimson_hyphae. Each wood's recipe turns one of its inputs into 4 planks, at
        // phase 2, without a table.
        List<String> woods = List.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak",
                "mangrove", "cherry", "crimson", "warped");
        for (String wood : woods) {
            Item planks = item(wood + "_planks");
            VANILLA_PLANKS.add(planks);
            boolean nether = wood.equals("crimson") || wood.equals("warped");
            String sideways = nether ? "stem" : "log";
            String rotated = nether ? "hyphae" : "wood";
            Set<Item> allowed = Set.of(
                    item(wood + "_" + sideways), item("stripped_" + wood + "_" + sideways),
                    item(wood + "_" + rotated), item("stripped_" + wood + "_" + rotated));
            add(wood + "_planks", planks, 4, false, 2,
                    new Ingredient(stack -> allowed.contains(stack.getItem()), item(wood + "_" + sideways), 1));
        }
        // Bamboo planks count as planks for plank ingredients but get no recipe of their own here.
        VANILLA_PLANKS.add(Items.BAMBOO_PLANKS);
        // The planks ingredient matches any item in VANILLA_PLANKS or in the planks item tag, so
        // mixed wood types satisfy one count.
        add("sticks", Items.STICK, 4, false, 2, planks(2));
        add("crafting_table", Items.CRAFTING_TABLE, 1, false, 2, planks(4));
        add("chest", Items.CHEST, 1, true, 2, planks(8));
        add("furnace", Items.FURNACE, 1, true, 2, exact(Items.COBBLESTONE, 8));
        add("wooden_pickaxe", Items.WOODEN_PICKAXE, 1, true, 2, planks(3), exact(Items.STICK, 2));
        add("wooden_axe", Items.WOODEN_AXE, 1, true, 2, planks(3), exact(Items.STICK, 2));
        add("stone_axe", Items.STONE_AXE, 1, true, 2, exact(Items.COBBLESTONE, 3), exact(Items.STICK, 2));
        add("stone_pickaxe", Items.STONE_PICKAXE, 1, true, 2, exact(Items.COBBLESTONE, 3), exact(Items.STICK, 2));
        add("iron_axe", Items.IRON_AXE, 1, true, 3, exact(Items.IRON_INGOT, 3), exact(Items.STICK, 2));
        add("iron_pickaxe", Items.IRON_PICKAXE, 1, true, 3, exact(Items.IRON_INGOT, 3), exact(Items.STICK, 2));
        add("diamond_pickaxe", Items.DIAMOND_PICKAXE, 1, true, 3, exact(Items.DIAMOND, 3), exact(Items.STICK, 2));
        add("wooden_sword", Items.WOODEN_SWORD, 1, true, 2, planks(2), exact(Items.STICK, 1));
        add("stone_sword", Items.STONE_SWORD, 1, true, 2, exact(Items.COBBLESTONE, 2), exact(Items.STICK, 1));
        add("iron_sword", Items.IRON_SWORD, 1, true, 3, exact(Items.IRON_INGOT, 2), exact(Items.STICK, 1));
        add("flint_and_steel", Items.FLINT_AND_STEEL, 1, false, 4, exact(Items.IRON_INGOT, 1), exact(Items.FLINT, 1));
        // Any log in the logs tag works, and coal and charcoal are interchangeable as the fuel.
        add("campfire", Items.CAMPFIRE, 1, true, 4, exact(Items.STICK, 3),
                new Ingredient(s -> s.is(ItemTags.LOGS), Items.OAK_LOG, 3),
                new Ingredient(s -> s.is(Items.COAL) || s.is(Items.CHARCOAL), Items.COAL, 1));
        add("torches", Items.TORCH, 4, false, 3, exact(Items.STICK, 1),
                new Ingredient(s -> s.is(Items.COAL) || s.is(Items.CHARCOAL), Items.COAL, 1));
        add("stone_hoe", Items.STONE_HOE, 1, true, 2, exact(Items.COBBLESTONE, 2), exact(Items.STICK, 2));
        add("bucket", Items.BUCKET, 1, true, 3, exact(Items.IRON_INGOT, 3));
        add("bread", Items.BREAD, 1, true, 4, exact(Items.WHEAT, 3));
        add("blast_furnace", Items.BLAST_FURNACE, 1, true, 4, exact(Items.IRON_INGOT, 5),
                exact(Items.FURNACE, 1), exact(Items.SMOOTH_STONE, 3));
        add("smoker", Items.SMOKER, 1, true, 4, exact(Items.FURNACE, 1),
                new Ingredient(s -> s.is(ItemTags.LOGS), Items.OAK_LOG, 4));
        add("white_bed", Items.WHITE_BED, 1, true, 4, exact(Items.WHITE_WOOL, 3), planks(3));
    }

    private static Item item(String path) {
        // Looks the item up in the game's item registry under the minecraft namespace.
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("minecraft", path));
    }

    private static Ingredient exact(Item item, int count) {
        return new Ingredient(stack -> stack.is(item), item, count);
    }

    private static Ingredient planks(int count) {
        return new Ingredient(stack -> VANILLA_PLANKS.contains(stack.getItem()) || stack.is(ItemTags.PLANKS),
                Items.OAK_PLANKS, count);
    }

    private static void add(String name, Item output, int outputCount, boolean needsTable,
                            int minimumPhase, Ingredient... ingredients) {
        // Every id becomes core_colony:produce_<name>, for example core_colony:produce_torches.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("core_colony", "produce_" + name);
        RECIPES.put(id, new ColonyCraftRecipe(id, output, outputCount, needsTable, minimumPhase, List.of(ingredients)));
    }

    public static List<ColonyCraftRecipe> all() {
        return List.copyOf(RECIPES.values());
    }

    /** Netherite 5, diamond 4, iron 3, stone 2, any other tier 1, not a tiered item 0. */
    public static int toolTier(Item item) {
        // Matches only the vanilla tiers by identity; wooden, golden or any other tier falls
        // through to 1.
        if (item instanceof TieredItem tiered) {
            Tier tier = tiered.getTier();
            return tier == Tiers.NETHERITE ? 5
                    : tier == Tiers.DIAMOND ? 4
                    : tier == Tiers.IRON ? 3
                    : tier == Tiers.STONE ? 2 : 1;
        }
        return 0;
    }

    public static Set<Item> planks() {
        return Collections.unmodifiableSet(VANILLA_PLANKS);
    }

    /** Recipes for the mod's own blocks; called once those blocks are registered. */
    public static void registerModRecipes() {
        // Reads the ModBlocks item fields at call time, so this must run after those items exist;
        // calling it again just overwrites the same two ids.
        add("core_mesh", ModBlocks.CORE_MESH_ITEM, 1, false, 4,
                exact(ModBlocks.CORE_SHELL_ITEM, 1));
        add("observatory_block", ModBlocks.OBSERVATORY_BLOCK_ITEM, 1, true, 4,
                exact(Items.COBBLESTONE, 8), exact(Items.ENDER_PEARL, 1));
    }

    /** The recipe for an item, if the colony knows one, otherwise null. */
    public static ColonyCraftRecipe forOutput(Item item) {
        // Compares items by identity and returns the first match in insertion order.
        return RECIPES.values().stream().filter(recipe -> recipe.output == item).findFirst().orElse(null);
    }

    /** The recipe a CRAFT job targets; the handcraft_torches id maps to the torch recipe. */
    public static ColonyCraftRecipe forJob(ColonyJob job) {
        if (job == null || job.type() != ColonyJobType.CRAFT) {
            return null;
        }
        // handcraft_torches is not a key in RECIPES, so it is redirected to the torch recipe. Any
        // other id that has no recipe yields null.
        if (ResourceLocation.fromNamespaceAndPath("core_colony", "handcraft_torches").equals(job.targetId())) {
            return forOutput(Items.TORCH);
        }
        return RECIPES.get(job.targetId());
    }

    /** The first ingredient still missing from a container, or null if everything is there. */
    public Ingredient missingIngredient(Container cargo) {
        // Each ingredient is counted against the whole container on its own, and the first one
        // below its count is returned in list order.
        return ingredients.stream().filter(ingredient -> ingredient.countIn(cargo) < ingredient.count)
                .findFirst().orElse(null);
    }

    /** Consumes the ingredients and produces the output. False — nothing touched — if short or full. */
    public boolean craft(Container cargo) {
        // Works on a copy of every stack, so shrinking never touches the real container. A
        // shortfall or a full container therefore returns false with cargo unchanged.
        SimpleContainer next = new SimpleContainer(cargo.getContainerSize());
        for (int i = 0; i < cargo.getContainerSize(); i++) {
            next.setItem(i, cargo.getItem(i).copy());
        }
        for (Ingredient ingredient : ingredients) {
            int remaining = ingredient.count;
            // Takes from slots in order until the count is met. Needing 3 cobblestone with 2 in
            // slot 0 and 5 in slot 1 empties slot 0 and leaves 4 in slot 1.
            for (int i = 0; i < next.getContainerSize() && remaining > 0; i++) {
                ItemStack stack = next.getItem(i);
                if (ingredient.matches.test(stack)) {
                    int used = Math.min(remaining, stack.getCount());
                    stack.shrink(used);
                    remaining -= used;
                }
            }
            // Returning here skips the write-back, so earlier ingredients consumed on the copy are
            // discarded.
            if (remaining > 0) {
                return false;
            }
        }
        ItemStack made = new ItemStack(output, outputCount);
        // The fit check runs after consumption, so slots just emptied by the ingredients can take
        // the output.
        if (!SharedStorage.canInsert(next, made)) {
            return false;
        }
        SharedStorage.insert(next, made);
        // Copies every slot of the finished copy back, then marks the container changed so the
        // update is saved.
        for (int i = 0; i < cargo.getContainerSize(); i++) {
            cargo.setItem(i, next.getItem(i));
        }
        cargo.setChanged();
        return true;
    }
}
