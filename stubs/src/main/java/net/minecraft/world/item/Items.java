// Stands in for the host's Items.
package net.minecraft.world.item;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Many entries use plainer item classes than the game's Items do; only the food values,
 * durabilities and stack limits written here are set.
 */
public class Items {
    /**
     * The game registers air as an AirItem, not as a plain BlockItem.
     */
    public static final Item AIR = register("air", new BlockItem(Blocks.AIR, new Item.Properties()));
    public static final Item CHARCOAL = register("charcoal", new Item(new Item.Properties()));
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item COPPER_INGOT = register("copper_ingot", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item FLINT = register("flint", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item(new Item.Properties()));
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(new Item.Properties()));
    public static final Item NETHERITE_SCRAP = register("netherite_scrap", new Item(new Item.Properties()));
    public static final Item QUARTZ = register("quartz", new Item(new Item.Properties()));
    public static final Item RAW_COPPER = register("raw_copper", new Item(new Item.Properties()));
    public static final Item RAW_GOLD = register("raw_gold", new Item(new Item.Properties()));
    public static final Item RAW_IRON = register("raw_iron", new Item(new Item.Properties()));
    public static final Item SLIME_BALL = register("slime_ball", new Item(new Item.Properties()));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item WHEAT = register("wheat", new Item(new Item.Properties()));
    public static final Item ACACIA_LOG = register("acacia_log", new BlockItem(Blocks.ACACIA_LOG, new Item.Properties()));
    public static final Item ACACIA_SAPLING = register("acacia_sapling", new BlockItem(Blocks.ACACIA_SAPLING, new Item.Properties()));
    /**
     * Planks, wool, furnace, blast furnace, campfire, emerald and gold blocks, smoker and smooth
     * stone are plain Items here, while in the game they are BlockItems for their blocks.
     */
    public static final Item BAMBOO_PLANKS = register("bamboo_planks", new Item(new Item.Properties()));
    public static final Item BIRCH_LOG = register("birch_log", new BlockItem(Blocks.BIRCH_LOG, new Item.Properties()));
    public static final Item BIRCH_SAPLING = register("birch_sapling", new BlockItem(Blocks.BIRCH_SAPLING, new Item.Properties()));
    public static final Item BLACK_WOOL = register("black_wool", new Item(new Item.Properties()));
    public static final Item BLUE_WOOL = register("blue_wool", new Item(new Item.Properties()));
    public static final Item BROWN_WOOL = register("brown_wool", new Item(new Item.Properties()));
    public static final Item CYAN_WOOL = register("cyan_wool", new Item(new Item.Properties()));
    public static final Item GRAY_WOOL = register("gray_wool", new Item(new Item.Properties()));
    public static final Item GREEN_WOOL = register("green_wool", new Item(new Item.Properties()));
    public static final Item LIGHT_BLUE_WOOL = register("light_blue_wool", new Item(new Item.Properties()));
    public static final Item LIGHT_GRAY_WOOL = register("light_gray_wool", new Item(new Item.Properties()));
    public static final Item LIME_WOOL = register("lime_wool", new Item(new Item.Properties()));
    public static final Item MAGENTA_WOOL = register("magenta_wool", new Item(new Item.Properties()));
    public static final Item ORANGE_WOOL = register("orange_wool", new Item(new Item.Properties()));
    public static final Item PINK_WOOL = register("pink_wool", new Item(new Item.Properties()));
    public static final Item PURPLE_WOOL = register("purple_wool", new Item(new Item.Properties()));
    public static final Item RED_WOOL = register("red_wool", new Item(new Item.Properties()));
    public static final Item WHITE_WOOL = register("white_wool", new Item(new Item.Properties()));
    public static final Item YELLOW_WOOL = register("yellow_wool", new Item(new Item.Properties()));
    public static final Item BLAST_FURNACE = register("blast_furnace", new Item(new Item.Properties()));
    public static final Item CAMPFIRE = register("campfire", new Item(new Item.Properties()));
    public static final Item CHERRY_LOG = register("cherry_log", new BlockItem(Blocks.CHERRY_LOG, new Item.Properties()));
    public static final Item CHERRY_SAPLING = register("cherry_sapling", new BlockItem(Blocks.CHERRY_SAPLING, new Item.Properties()));
    public static final Item CHEST = register("chest", new BlockItem(Blocks.CHEST, new Item.Properties()));
    public static final Item COBBLED_DEEPSLATE = register("cobbled_deepslate", new BlockItem(Blocks.COBBLED_DEEPSLATE, new Item.Properties()));
    public static final Item COBBLESTONE = register("cobblestone", new BlockItem(Blocks.COBBLESTONE, new Item.Properties()));
    public static final Item CRAFTING_TABLE = register("crafting_table", new BlockItem(Blocks.CRAFTING_TABLE, new Item.Properties()));
    public static final Item DIAMOND_BLOCK = register("diamond_block", new BlockItem(Blocks.DIAMOND_BLOCK, new Item.Properties()));
    public static final Item DIRT = register("dirt", new BlockItem(Blocks.DIRT, new Item.Properties()));
    public static final Item GRAVEL = register("gravel", new BlockItem(Blocks.GRAVEL, new Item.Properties()));
    public static final Item SAND = register("sand", new BlockItem(Blocks.SAND, new Item.Properties()));
    public static final Item STONE = register("stone", new BlockItem(Blocks.STONE, new Item.Properties()));
    public static final Item EMERALD_BLOCK = register("emerald_block", new Item(new Item.Properties()));
    public static final Item FERN = register("fern", new BlockItem(Blocks.FERN, new Item.Properties()));
    public static final Item FURNACE = register("furnace", new Item(new Item.Properties()));
    public static final Item GOLD_BLOCK = register("gold_block", new Item(new Item.Properties()));
    public static final Item IRON_BLOCK = register("iron_block", new BlockItem(Blocks.IRON_BLOCK, new Item.Properties()));
    public static final Item JUNGLE_LOG = register("jungle_log", new BlockItem(Blocks.JUNGLE_LOG, new Item.Properties()));
    public static final Item JUNGLE_SAPLING = register("jungle_sapling", new BlockItem(Blocks.JUNGLE_SAPLING, new Item.Properties()));
    public static final Item LANTERN = register("lantern", new BlockItem(Blocks.LANTERN, new Item.Properties()));
    public static final Item OAK_LOG = register("oak_log", new BlockItem(Blocks.OAK_LOG, new Item.Properties()));
    public static final Item OAK_PLANKS = register("oak_planks", new Item(new Item.Properties()));
    public static final Item OAK_SAPLING = register("oak_sapling", new BlockItem(Blocks.OAK_SAPLING, new Item.Properties()));
    public static final Item OBSIDIAN = register("obsidian", new BlockItem(Blocks.OBSIDIAN, new Item.Properties()));
    public static final Item SHORT_GRASS = register("short_grass", new BlockItem(Blocks.SHORT_GRASS, new Item.Properties()));
    public static final Item SMOKER = register("smoker", new Item(new Item.Properties()));
    public static final Item SMOOTH_STONE = register("smooth_stone", new Item(new Item.Properties()));
    public static final Item SPRUCE_LOG = register("spruce_log", new BlockItem(Blocks.SPRUCE_LOG, new Item.Properties()));
    public static final Item SPRUCE_SAPLING = register("spruce_sapling", new BlockItem(Blocks.SPRUCE_SAPLING, new Item.Properties()));
    public static final Item TORCH = register("torch", new BlockItem(Blocks.TORCH, new Item.Properties()));
    public static final Item WHEAT_SEEDS = register("wheat_seeds", new BlockItem(Blocks.WHEAT, new Item.Properties()));
    public static final Item REDSTONE = register("redstone", new Item(new Item.Properties()));
    /**
     * In the game this is a BedItem bound to the white bed block; here it is a plain Item.
     */
    public static final Item WHITE_BED = register("white_bed", new Item(new Item.Properties().stacksTo(1)));
    public static final Item BREAD = register("bread", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.6F).build())));
    /**
     * Rotten flesh and the raw meats below carry no food properties here, though in the game all
     * of them can be eaten.
     */
    public static final Item ROTTEN_FLESH = register("rotten_flesh", new Item(new Item.Properties()));
    public static final Item BONE = register("bone", new Item(new Item.Properties()));
    public static final Item BONE_MEAL = register("bone_meal", new Item(new Item.Properties()));
    public static final Item BEEF = register("beef", new Item(new Item.Properties()));
    public static final Item PORKCHOP = register("porkchop", new Item(new Item.Properties()));
    public static final Item CHICKEN = register("chicken", new Item(new Item.Properties()));
    public static final Item MUTTON = register("mutton", new Item(new Item.Properties()));
    public static final Item COOKED_BEEF = register("cooked_beef", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.8F).build())));
    /**
     * Carrot and potato keep the game's food values, but in the game they are also block items
     * that plant their crops.
     */
    public static final Item CARROT = register("carrot", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.6F).build())));
    public static final Item POTATO = register("potato", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(1).saturationModifier(0.3F).build())));
    public static final Item BEETROOT = register("beetroot", new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(1).saturationModifier(0.6F).build())));
    /**
     * The game builds these tools as PickaxeItem, AxeItem, SwordItem and HoeItem with attack
     * attributes; here they are bare DiggerItem or TieredItem.
     */
    public static final Item WOODEN_PICKAXE = register("wooden_pickaxe", new DiggerItem(Tiers.WOOD, mineable("pickaxe"), new Item.Properties()));
    public static final Item WOODEN_AXE = register("wooden_axe", new DiggerItem(Tiers.WOOD, mineable("axe"), new Item.Properties()));
    public static final Item WOODEN_SWORD = register("wooden_sword", new TieredItem(Tiers.WOOD, new Item.Properties()));
    public static final Item STONE_PICKAXE = register("stone_pickaxe", new DiggerItem(Tiers.STONE, mineable("pickaxe"), new Item.Properties()));
    public static final Item STONE_AXE = register("stone_axe", new DiggerItem(Tiers.STONE, mineable("axe"), new Item.Properties()));
    public static final Item STONE_SWORD = register("stone_sword", new TieredItem(Tiers.STONE, new Item.Properties()));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new DiggerItem(Tiers.IRON, mineable("pickaxe"), new Item.Properties()));
    public static final Item IRON_AXE = register("iron_axe", new DiggerItem(Tiers.IRON, mineable("axe"), new Item.Properties()));
    public static final Item IRON_SWORD = register("iron_sword", new TieredItem(Tiers.IRON, new Item.Properties()));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new DiggerItem(Tiers.DIAMOND, mineable("pickaxe"), new Item.Properties()));
    public static final Item DIAMOND_AXE = register("diamond_axe", new DiggerItem(Tiers.DIAMOND, mineable("axe"), new Item.Properties()));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new TieredItem(Tiers.DIAMOND, new Item.Properties()));
    public static final Item STONE_HOE = register("stone_hoe", new DiggerItem(Tiers.STONE, mineable("hoe"), new Item.Properties()));
    /**
     * Arrow, shield, flint and steel, ender pearl, bucket, water bucket and written book are plain
     * Items here, unlike the game's own class for each of them.
     */
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()));
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().durability(384)));
    public static final Item SHIELD = register("shield", new Item(new Item.Properties().durability(336)));
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new Item(new Item.Properties().durability(64)));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16)));
    public static final Item BUCKET = register("bucket", new Item(new Item.Properties().stacksTo(16)));
    /**
     * The game also gives the milk and water buckets an empty bucket as their crafting remainder;
     * this stub sets none.
     */
    public static final Item MILK_BUCKET = register("milk_bucket", new MilkBucketItem(new Item.Properties().stacksTo(1)));
    public static final Item WATER_BUCKET = register("water_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item WRITTEN_BOOK = register("written_book", new Item(new Item.Properties().stacksTo(16)));

    // Every other host block that has an item in the host gets its plain block item.
    private static final Set<String> NO_ITEM = Set.of("void_air", "cave_air", "water", "lava", "wall_torch",
            "soul_wall_torch", "redstone_wall_torch", "wheat", "carrots", "potatoes", "beetroots", "redstone_wire",
            "fire", "soul_fire", "big_dripleaf_stem", "bubble_column", "piston_head", "moving_piston");

    static {
        for (Block block : BuiltInRegistries.BLOCK.stream().toList()) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            if (id.getNamespace().equals("minecraft") && !NO_ITEM.contains(id.getPath())
                    && !BuiltInRegistries.ITEM.containsKey(id) && Item.byBlock(block) == AIR) {
                register(id.getPath(), new BlockItem(block, new Item.Properties()));
            }
        }
    }

    // The wood items of every kind of tree (planks, logs, woods and their stripped forms) that have no field above.
    static {
        for (String wood : new String[]{"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry",
                "crimson", "warped"}) {
            boolean nether = wood.equals("crimson") || wood.equals("warped");
            String log = nether ? "_stem" : "_log";
            String block = nether ? "_hyphae" : "_wood";
            for (String name : new String[]{wood + "_planks", wood + log, "stripped_" + wood + log, wood + block,
                    "stripped_" + wood + block}) {
                if (!BuiltInRegistries.ITEM.containsKey(ResourceLocation.withDefaultNamespace(name))) {
                    // This gives a plain Item, where the game's wood items are BlockItems for the
                    // matching block.
                    register(name, new Item(new Item.Properties()));
                }
            }
        }
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, "minecraft:" + name, item);
    }

    private static TagKey<Block> mineable(String tool) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("mineable/" + tool));
    }
}
