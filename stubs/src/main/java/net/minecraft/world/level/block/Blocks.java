// Stands in for the host's Blocks.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

// The game's own blocks that the mod names, each registered under minecraft:<name>.
public final class Blocks {
    /**
     * Many blocks here use a plainer class than the game's, so their special shapes, state
     * properties and random-tick behaviour are absent, and state ids follow this file's order
     * rather than the game's.
     */
    public static final Block AIR = register("air", new AirBlock(BlockBehaviour.Properties.of().replaceable().noCollission().noLootTable().air()));
    public static final Block VOID_AIR = register("void_air", new AirBlock(BlockBehaviour.Properties.of().replaceable().noCollission().noLootTable().air()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6F).sound(SoundType.STONE).requiresCorrectToolForDrops()));
    public static final Block BEDROCK = register("bedrock", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(-1.0F, 3600000.0F).noLootTable()));
    /**
     * This is a plain Block, whereas the game's grass block has its own class that spreads onto
     * dirt and turns to dirt when covered.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.GRASS).randomTicks().strength(0.6F).sound(SoundType.GRASS)));
    public static final Block DIRT = register("dirt", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block ROOTED_DIRT = register("rooted_dirt", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.ROOTED_DIRT)));
    /**
     * This is a plain full block, whereas the game's dirt path has its own class with a shape
     * fifteen sixteenths tall.
     */
    public static final Block DIRT_PATH = register("dirt_path", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.DIRT).strength(0.65F).sound(SoundType.GRASS)));
    /**
     * This is a plain block, whereas the game's farmland has a moisture property and turns back to
     * dirt when trampled.
     */
    public static final Block FARMLAND = register("farmland", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.DIRT).randomTicks().strength(0.6F).sound(SoundType.GRAVEL)));
    public static final Block CLAY = register("clay", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.CLAY).strength(0.6F).sound(SoundType.GRAVEL)));
    public static final Block MOSS_BLOCK = register("moss_block", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GREEN).strength(0.1F).sound(SoundType.MOSS).pushReaction(PushReaction.DESTROY)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(2F, 6F).sound(SoundType.STONE).requiresCorrectToolForDrops()));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(2F, 6F).sound(SoundType.STONE).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE = register("deepslate", new RotatedPillarBlock(BlockBehaviour.Properties.of().mapColor(MapColor.DEEPSLATE).strength(3F, 6F).sound(SoundType.DEEPSLATE).requiresCorrectToolForDrops()));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.DEEPSLATE).strength(3.5F, 6F).sound(SoundType.DEEPSLATE).requiresCorrectToolForDrops()));
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.DEEPSLATE).strength(3.5F, 6F).sound(SoundType.POLISHED_DEEPSLATE).requiresCorrectToolForDrops()));
    public static final Block NETHERRACK = register("netherrack", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.NETHER).strength(0.4F, 0.4F).sound(SoundType.NETHERRACK).requiresCorrectToolForDrops()));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.NETHER).strength(0.5F, 0.5F).sound(SoundType.STONE).requiresCorrectToolForDrops().lightLevel(state -> 3)));
    public static final Block OBSIDIAN = register("obsidian", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(50F, 1200F).sound(SoundType.STONE).requiresCorrectToolForDrops()));
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(50F, 1200F).sound(SoundType.STONE).requiresCorrectToolForDrops().lightLevel(state -> 10)));
    public static final Block SANDSTONE = register("sandstone", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.SAND).strength(0.8F, 0.8F).sound(SoundType.STONE).requiresCorrectToolForDrops()));
    public static final Block RED_SANDSTONE = register("red_sandstone", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE).strength(0.8F, 0.8F).sound(SoundType.STONE).requiresCorrectToolForDrops()));
    public static final Block SAND = register("sand", new FallingBlock(BlockBehaviour.Properties.of().mapColor(MapColor.SAND).strength(0.5F).sound(SoundType.SAND)));
    public static final Block RED_SAND = register("red_sand", new FallingBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE).strength(0.5F).sound(SoundType.SAND)));
    /**
     * Mining this gives no experience, whereas the game's coal ore drops up to two experience
     * points.
     */
    public static final Block COAL_ORE = register("coal_ore", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(3.0F, 3.0F).sound(SoundType.STONE).requiresCorrectToolForDrops()));
    public static final Block IRON_ORE = register("iron_ore", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(3.0F, 3.0F).sound(SoundType.STONE).requiresCorrectToolForDrops()));
    public static final Block GRAVEL = register("gravel", new FallingBlock(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(0.6F).sound(SoundType.GRAVEL)));
    /**
     * This is a plain block with no block entity, whereas the game's suspicious sand holds loot
     * for brushing.
     */
    public static final Block SUSPICIOUS_SAND = register("suspicious_sand", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.SAND).strength(0.25F).sound(SoundType.SUSPICIOUS_SAND).pushReaction(PushReaction.DESTROY)));
    public static final Block SUSPICIOUS_GRAVEL = register("suspicious_gravel", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(0.25F).sound(SoundType.SUSPICIOUS_GRAVEL).pushReaction(PushReaction.DESTROY)));
    public static final Block DRIPSTONE_BLOCK = register("dripstone_block", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BROWN).strength(1.5F, 1F).sound(SoundType.DRIPSTONE_BLOCK).requiresCorrectToolForDrops()));
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BROWN).noOcclusion().sound(SoundType.POINTED_DRIPSTONE).randomTicks().strength(1.5F, 3.0F).pushReaction(PushReaction.DESTROY)));
    public static final Block AMETHYST_BLOCK = register("amethyst_block", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(1.5F, 1.5F).sound(SoundType.AMETHYST).requiresCorrectToolForDrops()));
    /**
     * This is a plain block, whereas the game's budding amethyst grows buds on random ticks.
     */
    public static final Block BUDDING_AMETHYST = register("budding_amethyst", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(1.5F, 1.5F).sound(SoundType.AMETHYST).randomTicks().requiresCorrectToolForDrops().pushReaction(PushReaction.DESTROY)));
    public static final Block AMETHYST_CLUSTER = register("amethyst_cluster", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).noOcclusion().sound(SoundType.AMETHYST_CLUSTER).strength(1.5F).lightLevel(state -> 5).pushReaction(PushReaction.DESTROY)));
    public static final Block LARGE_AMETHYST_BUD = register("large_amethyst_bud", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).noOcclusion().sound(SoundType.AMETHYST_CLUSTER).strength(1.5F).lightLevel(state -> 4).pushReaction(PushReaction.DESTROY)));
    public static final Block MEDIUM_AMETHYST_BUD = register("medium_amethyst_bud", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).noOcclusion().sound(SoundType.AMETHYST_CLUSTER).strength(1.5F).lightLevel(state -> 2).pushReaction(PushReaction.DESTROY)));
    public static final Block SMALL_AMETHYST_BUD = register("small_amethyst_bud", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).noOcclusion().sound(SoundType.AMETHYST_CLUSTER).strength(1.5F).lightLevel(state -> 1).pushReaction(PushReaction.DESTROY)));
    public static final Block COAL_BLOCK = register("coal_block", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(5F, 6F).sound(SoundType.STONE).requiresCorrectToolForDrops()));
    public static final Block IRON_BLOCK = register("iron_block", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(5F, 6F).sound(SoundType.METAL).requiresCorrectToolForDrops()));
    public static final Block DIAMOND_BLOCK = register("diamond_block", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.DIAMOND).strength(5F, 6F).sound(SoundType.METAL).requiresCorrectToolForDrops()));
    public static final Block RAW_IRON_BLOCK = register("raw_iron_block", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.RAW_IRON).strength(5F, 6F).sound(SoundType.STONE).requiresCorrectToolForDrops()));
    public static final Block RAW_COPPER_BLOCK = register("raw_copper_block", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE).strength(5F, 6F).sound(SoundType.STONE).requiresCorrectToolForDrops()));
    public static final Block RAW_GOLD_BLOCK = register("raw_gold_block", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_YELLOW).strength(5F, 6F).sound(SoundType.STONE).requiresCorrectToolForDrops()));
    public static final Block CHISELED_QUARTZ_BLOCK = register("chiseled_quartz_block", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.QUARTZ).strength(0.8F, 0.8F).sound(SoundType.STONE).requiresCorrectToolForDrops()));
    public static final Block QUARTZ_PILLAR = register("quartz_pillar", new RotatedPillarBlock(BlockBehaviour.Properties.of().mapColor(MapColor.QUARTZ).strength(0.8F, 0.8F).sound(SoundType.STONE).requiresCorrectToolForDrops()));
    /**
     * This slab, like the one below, has a single full-cube state, whereas the game's slab has
     * bottom, top and double types and can hold water.
     */
    public static final Block SMOOTH_QUARTZ_SLAB = register("smooth_quartz_slab", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.QUARTZ).strength(2F, 6F).sound(SoundType.STONE).requiresCorrectToolForDrops()));
    public static final Block POLISHED_BLACKSTONE_BRICK_SLAB = register("polished_blackstone_brick_slab", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(2F, 6F).sound(SoundType.STONE).requiresCorrectToolForDrops()));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.SNOW).requiresCorrectToolForDrops().strength(0.2F).sound(SoundType.SNOW)));
    /**
     * This has no layer count, whereas the game's snow stacks from one to eight layers.
     */
    public static final Block SNOW = register("snow", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.SNOW).replaceable().noOcclusion().strength(0.1F).requiresCorrectToolForDrops().sound(SoundType.SNOW).pushReaction(PushReaction.DESTROY)));
    public static final Block SCULK = register("sculk", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(0.2F).sound(SoundType.SCULK)));
    public static final Block SCULK_VEIN = register("sculk_vein", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).noCollission().strength(0.2F).sound(SoundType.SCULK_VEIN).pushReaction(PushReaction.DESTROY)));
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block SPRUCE_LOG = register("spruce_log", new RotatedPillarBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block BIRCH_LOG = register("birch_log", new RotatedPillarBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block JUNGLE_LOG = register("jungle_log", new RotatedPillarBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block ACACIA_LOG = register("acacia_log", new RotatedPillarBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block CHERRY_LOG = register("cherry_log", new RotatedPillarBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    /**
     * These stairs are built on the oak log state, whereas the game builds oak stairs on oak
     * planks, which this class only registers later, in its static block.
     */
    public static final Block OAK_STAIRS = register("oak_stairs", new StairBlock(Blocks.OAK_LOG.defaultBlockState(), BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block OAK_LEAVES = register("oak_leaves", leaves(SoundType.GRASS));
    public static final Block SPRUCE_LEAVES = register("spruce_leaves", leaves(SoundType.GRASS));
    public static final Block BIRCH_LEAVES = register("birch_leaves", leaves(SoundType.GRASS));
    public static final Block JUNGLE_LEAVES = register("jungle_leaves", leaves(SoundType.GRASS));
    public static final Block ACACIA_LEAVES = register("acacia_leaves", leaves(SoundType.GRASS));
    public static final Block CHERRY_LEAVES = register("cherry_leaves", leaves(SoundType.CHERRY_LEAVES));
    public static final Block AZALEA = register("azalea", new BushBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).instabreak().sound(SoundType.AZALEA).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block FLOWERING_AZALEA = register("flowering_azalea", new BushBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).instabreak().sound(SoundType.AZALEA).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block OAK_SAPLING = register("oak_sapling", new SaplingBlock(TreeGrower.OAK, BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().randomTicks().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block SPRUCE_SAPLING = register("spruce_sapling", new SaplingBlock(TreeGrower.SPRUCE, BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().randomTicks().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block BIRCH_SAPLING = register("birch_sapling", new SaplingBlock(TreeGrower.BIRCH, BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().randomTicks().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block JUNGLE_SAPLING = register("jungle_sapling", new SaplingBlock(TreeGrower.JUNGLE, BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().randomTicks().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block ACACIA_SAPLING = register("acacia_sapling", new SaplingBlock(TreeGrower.ACACIA, BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().randomTicks().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block CHERRY_SAPLING = register("cherry_sapling", new SaplingBlock(TreeGrower.CHERRY, BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().randomTicks().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    /**
     * The game uses its tall-grass class, with a random position offset, for short grass and fern,
     * and its own dead-bush class, where these use the plain bush from plant.
     */
    public static final Block SHORT_GRASS = register("short_grass", plant(SoundType.GRASS));
    public static final Block FERN = register("fern", plant(SoundType.GRASS));
    public static final Block DEAD_BUSH = register("dead_bush", plant(SoundType.GRASS));
    public static final Block BROWN_MUSHROOM = register("brown_mushroom", new BushBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BROWN).noCollission().randomTicks().instabreak().sound(SoundType.GRASS).lightLevel(state -> 1).pushReaction(PushReaction.DESTROY)));
    public static final Block RED_MUSHROOM = register("red_mushroom", new BushBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_RED).noCollission().randomTicks().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block WHEAT = register("wheat", new CropBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().randomTicks().instabreak().sound(SoundType.CROP).pushReaction(PushReaction.DESTROY)));
    public static final Block SUGAR_CANE = register("sugar_cane", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().randomTicks().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    /**
     * This is a plain block, whereas the game's vine has a property for each side it clings to.
     */
    public static final Block VINE = register("vine", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).replaceable().noCollission().randomTicks().strength(0.2F).sound(SoundType.VINE).ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block BIG_DRIPLEAF = register("big_dripleaf", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).strength(0.1F).sound(SoundType.BIG_DRIPLEAF).pushReaction(PushReaction.DESTROY)));
    public static final Block BIG_DRIPLEAF_STEM = register("big_dripleaf_stem", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().strength(0.1F).sound(SoundType.BIG_DRIPLEAF).pushReaction(PushReaction.DESTROY)));
    public static final Block SMALL_DRIPLEAF = register("small_dripleaf", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().instabreak().sound(SoundType.SMALL_DRIPLEAF).pushReaction(PushReaction.DESTROY)));
    public static final Block SPORE_BLOSSOM = register("spore_blossom", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).instabreak().noCollission().sound(SoundType.SPORE_BLOSSOM).pushReaction(PushReaction.DESTROY)));
    /**
     * This is a plain block, whereas the game's cobweb slows entities inside it.
     */
    public static final Block COBWEB = register("cobweb", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).noCollission().requiresCorrectToolForDrops().strength(4.0F).pushReaction(PushReaction.DESTROY)));
    public static final Block MELON = register("melon", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_GREEN).strength(1.0F).sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY)));
    public static final Block PUMPKIN = register("pumpkin", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE).strength(1.0F).sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY)));
    public static final Block TORCH = register("torch", new TorchBlock(BlockBehaviour.Properties.of().noCollission().instabreak().lightLevel(state -> 14).sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY)));
    public static final Block WALL_TORCH = register("wall_torch", new WallTorchBlock(BlockBehaviour.Properties.of().noCollission().instabreak().lightLevel(state -> 14).sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY)));
    public static final Block SOUL_TORCH = register("soul_torch", new TorchBlock(BlockBehaviour.Properties.of().noCollission().instabreak().lightLevel(state -> 10).sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY)));
    public static final Block SOUL_WALL_TORCH = register("soul_wall_torch", new WallTorchBlock(BlockBehaviour.Properties.of().noCollission().instabreak().lightLevel(state -> 10).sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY)));
    public static final Block LANTERN = register("lantern", new LanternBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).requiresCorrectToolForDrops().strength(3.5F).sound(SoundType.LANTERN).lightLevel(state -> 15).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block SOUL_LANTERN = register("soul_lantern", new LanternBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).requiresCorrectToolForDrops().strength(3.5F).sound(SoundType.LANTERN).lightLevel(state -> 10).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block FIRE = register("fire", new FireBlock(BlockBehaviour.Properties.of().mapColor(MapColor.FIRE).replaceable().noCollission().instabreak().lightLevel(state -> 15).sound(SoundType.WOOL).noLootTable().pushReaction(PushReaction.DESTROY)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, BlockBehaviour.Properties.of().mapColor(MapColor.WATER).replaceable().noCollission().strength(100.0F).noLootTable().pushReaction(PushReaction.DESTROY)));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, BlockBehaviour.Properties.of().mapColor(MapColor.FIRE).replaceable().noCollission().randomTicks().strength(100.0F).lightLevel(state -> 15).noLootTable().pushReaction(PushReaction.DESTROY)));
    public static final Block CHEST = register("chest", new ChestBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD).ignitedByLava(), () -> BlockEntityType.CHEST));
    public static final Block CRAFTING_TABLE = register("crafting_table", new CraftingTableBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD).ignitedByLava()));
    /**
     * This uses the crafting-table class, whereas the game's smithing table has its own class and
     * menu.
     */
    public static final Block SMITHING_TABLE = register("smithing_table", new CraftingTableBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD)));
    public static final Block RED_BED = register("red_bed", new BedBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_RED).sound(SoundType.WOOD).strength(0.2F).noOcclusion().ignitedByLava().pushReaction(PushReaction.DESTROY)));

    private Blocks() {
    }

    // The rest of every wood family (logs or stems, stripped ones, wood or hyphae, planks), without fields.
    static {
        // Crimson and warped stems and planks get wood sound and lava ignition here, though the
        // game's nether woods do not burn, and every wood gets the same map colour instead of its
        // own.
        for (String wood : java.util.List.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove",
                "cherry", "crimson", "warped")) {
            boolean nether = wood.equals("crimson") || wood.equals("warped");
            String log = wood + (nether ? "_stem" : "_log");
            String whole = wood + (nether ? "_hyphae" : "_wood");
            for (String name : java.util.List.of(log, "stripped_" + log, whole, "stripped_" + whole)) {
                if (!BuiltInRegistries.BLOCK.containsKey(ResourceLocation.withDefaultNamespace(name))) {
                    register(name, new RotatedPillarBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD)
                            .strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
                }
            }
            register(wood + "_planks", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD)
                    .strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava()));
        }
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }

    /**
     * The game's leaves also never suffocate, block sight or conduct redstone, and let only some
     * mobs spawn on them; none of that is set here.
     */
    private static Block leaves(SoundType sound) {
        return new LeavesBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).strength(0.2F).randomTicks()
                .sound(sound).noOcclusion().ignitedByLava().pushReaction(PushReaction.DESTROY));
    }

    private static Block plant(SoundType sound) {
        return new BushBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).replaceable().noCollission()
                .instabreak().sound(sound).ignitedByLava().pushReaction(PushReaction.DESTROY));
    }
}
