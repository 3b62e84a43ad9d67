/*
 * Creates and registers the mod's blocks, block items, standalone items, the gas mask armor
 * material and the creative tab through one RegisterEvent, storing each instance in a public
 * static field that other code reads later. The fields stay null until the matching registry
 * callback has run. The item callback wraps the block fields, so blocks must be registered before
 * items. Core saplings are built from ColonyCoreSaplings.KINDS into two index-aligned lists.
 * tabStacks assembles the creative tab's contents, and the two greyInfestedGround methods build
 * and recognise the dead variant of the infested ground item.
 */
package dev.obriro.registry;

import dev.obriro.ObriRoMod;
import dev.obriro.block.CoreBlock;
import dev.obriro.block.CoreCobblestoneBlock;
import dev.obriro.block.CoreCrafterBlock;
import dev.obriro.block.CoreMeshBlock;
import dev.obriro.block.CoreSaplingBlock;
import dev.obriro.block.CoreShellBlock;
import dev.obriro.block.DrainedLogBlock;
import dev.obriro.block.InfectedCarcassBlock;
import dev.obriro.block.InfestedChestBlock;
import dev.obriro.block.InfestedGroundBlock;
import dev.obriro.block.LargeSapWebBlock;
import dev.obriro.block.LightPodBlock;
import dev.obriro.block.MessageCapsuleBlock;
import dev.obriro.block.SapWebBlock;
import dev.obriro.block.SilkLidBlock;
import dev.obriro.block.SubCoreEggBlock;
import dev.obriro.colony.ColonyCoreSaplings;
import dev.obriro.colony.ColonyFossilCore;
import dev.obriro.item.ColonyLensItem;
import dev.obriro.item.ColonyPartItem;
import dev.obriro.item.CoreDetectorItem;
import dev.obriro.item.DeadSubCoreEggItem;
import dev.obriro.item.FieldGuideItem;
import dev.obriro.item.GasMaskItem;
import dev.obriro.item.HerbicideItem;
import dev.obriro.item.WashableItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Block + BlockItem registration. */
public final class ModBlocks {

    /**
     * Block fields are assigned inside the BLOCK registry callback and read null before it.
     */
    public static Block CORE;
    public static Block CORE_SHELL;
    public static Block CORE_MESH;
    public static Block CORE_COBBLESTONE;

    public static Block CORE_CRAFTER;
    public static Block INFESTED_GROUND;
    /**
     * Item fields are assigned inside the ITEM registry callback. Each BlockItem wraps the block
     * field of the same name.
     */
    public static Item INFESTED_GROUND_ITEM;
    public static Block INFESTED_GROUND_STAIRS;
    public static Item INFESTED_GROUND_STAIRS_ITEM;
    /** Light level of living [#INFESTED_GROUND] and its stairs. */
    public static final int INFESTED_GROUND_LIGHT = 3;
    public static Block OBSERVATORY_BLOCK;
    public static Block INFESTED_CHEST;
    /**
     * One sapling block per ColonyCoreSaplings kind, kept in KINDS order so index i here matches
     * KINDS.get(i) and CORE_SAPLING_ITEMS.get(i).
     */
    public static final java.util.List<Block> CORE_SAPLINGS =
            new java.util.ArrayList<>();

    public static Block CORE_COBBLESTONE_STAIRS;
    public static Block GLOW_POD;
    /** Constant light level reported by [#GLOW_POD]'s lightLevel lambda. */
    public static final int GLOW_POD_LIGHT = 12;
    public static Block LIGHT_POD;
    public static Item LIGHT_POD_ITEM;
    public static Block SUB_CORE_EGG;
    public static Item SUB_CORE_EGG_ITEM;
    public static Block INFECTED_CARCASS;
    public static Item INFECTED_CARCASS_ITEM;
    public static Block SAP_WEB;
    public static Block LARGE_SAP_WEB;
    public static Item SAP_WEB_ITEM;
    public static Item LARGE_SAP_WEB_ITEM;
    public static Block SILK_LID;
    /** {@code core_colony:drained_log} block + item. */
    public static Block DRAINED_LOG;
    public static Item DRAINED_LOG_ITEM;

    /** Constant light level reported by [#INFECTED_CARCASS]'s lightLevel lambda. */
    public static final int INFECTED_CARCASS_LIGHT = 5;
    /**
     * Index-aligned with CORE_SAPLINGS: item i places sapling block i.
     */
    public static final java.util.List<Item> CORE_SAPLING_ITEMS =
            new java.util.ArrayList<>();
    public static Item CORE_ITEM;
    public static Item CORE_SHELL_ITEM;
    public static Item CORE_MESH_ITEM;
    public static Item CORE_COBBLESTONE_ITEM;
    public static Item CORE_CRAFTER_ITEM;
    public static Item OBSERVATORY_BLOCK_ITEM;
    public static Item INFESTED_CHEST_ITEM;
    public static Item GLOW_POD_ITEM;
    public static Item CORE_COBBLESTONE_STAIRS_ITEM;

    public static Item COLONY_LENS;

    public static Item CORE_DETECTOR;
    public static Item FIELD_GUIDE;
    public static Item DEAD_SUB_CORE_EGG;

    /** Gas mask helmet, filled variant. */
    public static Item GAS_MASK;
    /** Gas mask helmet, empty variant. */
    public static Item EMPTY_GAS_MASK;

    /** Filter crafting part. */
    public static Item GAS_MASK_FILTER;

    /** Used filter; washing turns it into [#WET_USED_GAS_MASK_FILTER]. */
    public static Item USED_GAS_MASK_FILTER;

    /** Washed used filter. */
    public static Item WET_USED_GAS_MASK_FILTER;

    public static Block MESSAGE_CAPSULE;
    public static Item MESSAGE_CAPSULE_ITEM;
    /** The Herbicide Sprayer bottle, shown by the thrown HerbicideEntity. */
    public static Item HERBICIDE;
    /**
     * Assigned in the creative tab callback. Its contents come from tabStacks.
     */
    public static CreativeModeTab ITEM_GROUP;
    private ModBlocks() {}

    /**
     * Queues four callbacks, one per registry. Each one runs when the event reaches that registry.
     * Within a callback, the order of statements matters wherever a later entry reads an earlier
     * field.
     */
    public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {

            // Light comes from CoreBlock.LIGHT indexed by the block state's STAGE value. For stage
            // 2 that is LIGHT[2], so the array must cover every STAGE value or the lambda throws
            // when the light is read.
            CORE = block(helper, "core", new CoreBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.DEEPSLATE)
                            .strength(6.0F, 12.0F)
                            .requiresCorrectToolForDrops()
                            .lightLevel(s -> CoreBlock.LIGHT[s.getValue(CoreBlock.STAGE)])));

            CORE_SHELL = block(helper, "core_shell", new CoreShellBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.OBSIDIAN)));

            // Half of obsidian's default destroy time, for example 50 becomes 25. The mesh takes
            // everything else from obsidian.
            CORE_MESH = block(helper, "core_mesh", new CoreMeshBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.OBSIDIAN)
                            .noOcclusion()
                            .destroyTime(Blocks.OBSIDIAN.defaultDestroyTime() / 2.0F)));

            CORE_COBBLESTONE = block(helper, "core_cobblestone", new CoreCobblestoneBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.COBBLED_DEEPSLATE)));

            CORE_CRAFTER = block(helper, "core_crafter", new CoreCrafterBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.SMITHING_TABLE)
                            .strength(5.0F, 12.0F)
                            .requiresCorrectToolForDrops()));
            // Living ground glows at INFESTED_GROUND_LIGHT. A state with DEAD true gives 0.
            INFESTED_GROUND = block(helper, "infested_ground", new InfestedGroundBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.SCULK)
                            .noLootTable()
                            // Lava can set infested ground alight.
                            .ignitedByLava()
                            .lightLevel(s -> s.getValue(InfestedGroundBlock.DEAD) ? 0 : INFESTED_GROUND_LIGHT)));

            OBSERVATORY_BLOCK = block(helper, "observatory_block",
                    new Block(BlockBehaviour.Properties.ofFullCopy(Blocks.COBBLESTONE)));
            INFESTED_CHEST = block(helper, "infested_chest",
                    new InfestedChestBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.CHEST)
                            .mapColor(MapColor.COLOR_PURPLE)));
            // The light lambda ignores the state, so every glow pod state reports GLOW_POD_LIGHT.
            GLOW_POD = block(helper, "glow_pod", new Block(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.OBSIDIAN)
                            .noLootTable()
                            .destroyTime(Blocks.OBSIDIAN.defaultDestroyTime() / 2.0F)
                            .sound(SoundType.FROGLIGHT)
                            .mapColor(MapColor.COLOR_MAGENTA)
                            .lightLevel(s -> GLOW_POD_LIGHT)));
            // Same light level as glow_pod.
            LIGHT_POD = block(helper, "light_pod", new LightPodBlock(
                    BlockBehaviour.Properties.of()
                            .noLootTable()
                            .strength(0.2F)
                            .noCollission()
                            .noOcclusion()
                            .sound(SoundType.FROGLIGHT)
                            .mapColor(MapColor.COLOR_LIGHT_GREEN)
                            .pushReaction(PushReaction.DESTROY)
                            .lightLevel(s -> GLOW_POD_LIGHT)));
            // Reads CORE_COBBLESTONE, which was assigned above in this same callback, so this line
            // must stay after it. The stairs copy the cobblestone's full properties.
            CORE_COBBLESTONE_STAIRS = block(helper, "core_cobblestone_stairs",
                    new StairBlock(ModBlocks.CORE_COBBLESTONE.defaultBlockState(),
                            BlockBehaviour.Properties.ofFullCopy(CORE_COBBLESTONE)));

            // Ground stairs copy the source block's properties.
            INFESTED_GROUND_STAIRS = block(helper, "infested_ground_stairs",
                    new StairBlock(ModBlocks.INFESTED_GROUND.defaultBlockState(),
                            BlockBehaviour.Properties.ofFullCopy(INFESTED_GROUND)
                                    .noLootTable()
                                    // Always the living ground's light level.
                                    .lightLevel(s -> INFESTED_GROUND_LIGHT)));

            // Light is SubCoreEggBlock.LIGHT indexed by the CRACK value, so the array must have an
            // entry for every crack stage.
            SUB_CORE_EGG = block(helper, "sub_core_egg", new SubCoreEggBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.DEEPSLATE)
                            .strength(6.0F, 12.0F)
                            .noLootTable()
                            .noOcclusion()
                            .mapColor(MapColor.COLOR_BLACK)
                            .lightLevel(s -> SubCoreEggBlock.LIGHT[s.getValue(SubCoreEggBlock.CRACK)])));

            // Obsidian-based, but with stone's explosion resistance. PushReaction.BLOCK stops
            // pistons from moving it.
            INFECTED_CARCASS = block(helper, "infected_carcass", new InfectedCarcassBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.OBSIDIAN)
                            .explosionResistance(Blocks.STONE.getExplosionResistance())
                            .noLootTable()
                            .pushReaction(PushReaction.BLOCK)
                            .sound(SoundType.MUD)
                            .mapColor(MapColor.COLOR_PURPLE)
                            .lightLevel(s -> INFECTED_CARCASS_LIGHT)));
            // Built with false as its second argument. LARGE_SAP_WEB uses a separate block class
            // instead.
            SAP_WEB = block(helper, "sap_web", new SapWebBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.COBWEB)
                            .noLootTable()
                            .mapColor(MapColor.COLOR_GREEN),
                    false));
            LARGE_SAP_WEB = block(helper, "large_sap_web", new LargeSapWebBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.COBWEB)
                            .noLootTable()
                            .noOcclusion()
                            .mapColor(MapColor.NONE)));
            // The map color is picked per state from the GROUND property's map field, so the color
            // follows whatever ground the lid sits on.
            SILK_LID = block(helper, "silk_lid", new SilkLidBlock(
                    BlockBehaviour.Properties.of()
                            .strength(0.6F)
                            .noLootTable()
                            .sound(SoundType.GRASS)
                            .mapColor((Function<BlockState, MapColor>) state -> state.getValue(SilkLidBlock.GROUND).map)));

            DRAINED_LOG = block(helper, "drained_log", new DrainedLogBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_LOG)
                            .mapColor(MapColor.TERRACOTTA_LIGHT_GRAY)));

            MESSAGE_CAPSULE = block(helper, "message_capsule", new MessageCapsuleBlock(
                    BlockBehaviour.Properties.of()
                            .strength(3.0F, 6.0F)
                            .requiresCorrectToolForDrops()
                            .noOcclusion()
                            .sound(SoundType.NETHERITE_BLOCK)
                            // Black on the map, like the sub-core egg, with a faint light level of 3.
                            .mapColor(MapColor.COLOR_BLACK)
                            .lightLevel(s -> 3)));

            // Cleared first so that a repeated callback rebuilds the list rather than appending a
            // second set of saplings.
            CORE_SAPLINGS.clear();
            for (ColonyCoreSaplings.Kind kind : ColonyCoreSaplings.KINDS) {
                // The id is "core_" plus the kind name plus "_sapling". The item loop rebuilds the
                // same string, so block and item share an id.
                CORE_SAPLINGS.add(block(helper, "core_" + kind.name() + "_sapling", new CoreSaplingBlock(
                        kind.tree(),
                        BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_SAPLING))));
            }
        });

        event.register(Registries.ITEM, helper -> {
            CORE_ITEM = blockItem(helper, "core", CORE);
            CORE_SHELL_ITEM = blockItem(helper, "core_shell", CORE_SHELL);
            CORE_MESH_ITEM = blockItem(helper, "core_mesh", CORE_MESH);
            CORE_COBBLESTONE_ITEM = blockItem(helper, "core_cobblestone", CORE_COBBLESTONE);
            CORE_CRAFTER_ITEM = blockItem(helper, "core_crafter", CORE_CRAFTER);
            OBSERVATORY_BLOCK_ITEM = blockItem(helper, "observatory_block", OBSERVATORY_BLOCK);
            INFESTED_CHEST_ITEM = blockItem(helper, "infested_chest", INFESTED_CHEST);
            GLOW_POD_ITEM = blockItem(helper, "glow_pod", GLOW_POD);
            LIGHT_POD_ITEM = blockItem(helper, "light_pod", LIGHT_POD);
            CORE_COBBLESTONE_STAIRS_ITEM = blockItem(helper, "core_cobblestone_stairs",
                    CORE_COBBLESTONE_STAIRS);
            INFESTED_GROUND_ITEM = blockItem(helper, "infested_ground", INFESTED_GROUND);
            INFESTED_GROUND_STAIRS_ITEM = blockItem(helper, "infested_ground_stairs",
                    INFESTED_GROUND_STAIRS);
            SUB_CORE_EGG_ITEM = blockItem(helper, "sub_core_egg", SUB_CORE_EGG);
            INFECTED_CARCASS_ITEM = blockItem(helper, "infected_carcass", INFECTED_CARCASS);
            SAP_WEB_ITEM = blockItem(helper, "sap_web", SAP_WEB);
            LARGE_SAP_WEB_ITEM = blockItem(helper, "large_sap_web", LARGE_SAP_WEB);
            DRAINED_LOG_ITEM = blockItem(helper, "drained_log", DRAINED_LOG);
            // Cleared for the same reason as CORE_SAPLINGS. Index i pairs KINDS.get(i) with
            // CORE_SAPLINGS.get(i), which holds only because both lists were filled in KINDS
            // order.
            CORE_SAPLING_ITEMS.clear();
            for (int i = 0; i < CORE_SAPLINGS.size(); i++) {
                CORE_SAPLING_ITEMS.add(blockItem(helper,
                        "core_" + ColonyCoreSaplings.KINDS.get(i).name() + "_sapling",
                        CORE_SAPLINGS.get(i)));
            }

            COLONY_LENS = new ColonyLensItem(new Item.Properties().stacksTo(1));
            helper.register(ObriRoMod.id("colony_lens"), COLONY_LENS);

            CORE_DETECTOR = new CoreDetectorItem(new Item.Properties().stacksTo(1));
            helper.register(ObriRoMod.id("core_detector"), CORE_DETECTOR);

            FIELD_GUIDE = new FieldGuideItem(new Item.Properties().stacksTo(1));
            helper.register(ObriRoMod.id("field_guide"), FIELD_GUIDE);
            DEAD_SUB_CORE_EGG = new DeadSubCoreEggItem(new Item.Properties().stacksTo(16));
            helper.register(ObriRoMod.id("dead_sub_core_egg"), DEAD_SUB_CORE_EGG);

            // One class serves both masks. The boolean gives true for the filled variant and false
            // for the empty one.
            GAS_MASK = new GasMaskItem(true, new Item.Properties().stacksTo(1));
            helper.register(ObriRoMod.id("gas_mask"), GAS_MASK);
            EMPTY_GAS_MASK = new GasMaskItem(false, new Item.Properties().stacksTo(1));
            helper.register(ObriRoMod.id("empty_gas_mask"), EMPTY_GAS_MASK);

            GAS_MASK_FILTER = part(helper, "gas_mask_filter");
            // The wet filter is registered on a later line and is still null here, so a supplier
            // is passed that reads the field when called, not now.
            USED_GAS_MASK_FILTER = new WashableItem(
                    () -> WET_USED_GAS_MASK_FILTER,
                    new Item.Properties());
            helper.register(ObriRoMod.id("used_gas_mask_filter"), USED_GAS_MASK_FILTER);
            WET_USED_GAS_MASK_FILTER = part(helper, "wet_used_gas_mask_filter");

            MESSAGE_CAPSULE_ITEM = blockItem(helper, "message_capsule", MESSAGE_CAPSULE);
            HERBICIDE = new HerbicideItem(new Item.Properties().stacksTo(16));
            helper.register(ObriRoMod.id("herbicide"), HERBICIDE);
        });
        // Registered under the same "gas_mask" path as the item. This is a different registry, so
        // the two ids do not clash.
        event.register(Registries.ARMOR_MATERIAL, helper ->
                helper.register(ObriRoMod.id("gas_mask"), GasMaskItem.material()));

        event.register(Registries.CREATIVE_MODE_TAB, helper -> {
            // The icon supplier and displayItems read the fields when the tab is displayed, not
            // here. The contents therefore reflect every registered item and are rebuilt by
            // tabStacks each time.
            ITEM_GROUP = CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.core_colony"))
                    .icon(() -> new ItemStack(CORE_ITEM))
                    .displayItems((params, output) -> tabStacks().forEach(output::accept))
                    .build();
            helper.register(ObriRoMod.id("main"), ITEM_GROUP);
        });
    }

    /** The creative tab's contents, assembled in group order. */
    public static List<ItemStack> tabStacks() {
        // Order here is the order in the tab. For example, the grey ground sits directly after the
        // living infested ground and before its stairs.
        ArrayList<ItemStack> stacks = new ArrayList<>();
        for (Item item : new Item[]{
                CORE_ITEM, CORE_SHELL_ITEM, CORE_MESH_ITEM,
                GLOW_POD_ITEM, LIGHT_POD_ITEM, INFESTED_GROUND_ITEM}) {
            stacks.add(new ItemStack(item));
        }
        stacks.add(greyInfestedGround());
        for (Item item : new Item[]{
                INFESTED_GROUND_STAIRS_ITEM, CORE_CRAFTER_ITEM, INFESTED_CHEST_ITEM, SUB_CORE_EGG_ITEM}) {
            stacks.add(new ItemStack(item));
        }
        // One stack per core sapling, in KINDS order.
        CORE_SAPLING_ITEMS.forEach(item -> stacks.add(new ItemStack(item)));
        stacks.add(new ItemStack(DRAINED_LOG_ITEM));
        stacks.add(new ItemStack(SAP_WEB_ITEM));
        stacks.add(new ItemStack(LARGE_SAP_WEB_ITEM));
        stacks.add(new ItemStack(COLONY_LENS));
        stacks.add(new ItemStack(CORE_DETECTOR));
        // Adds a prepared stack from CoreDetectorItem.book rather than a plain item. The same
        // happens with ColonyFossilCore.book below.
        stacks.add(CoreDetectorItem.book());
        stacks.add(new ItemStack(FIELD_GUIDE));
        stacks.add(new ItemStack(MESSAGE_CAPSULE_ITEM));
        stacks.add(ColonyFossilCore.book());
        stacks.add(new ItemStack(DEAD_SUB_CORE_EGG));
        for (Item item : new Item[]{GAS_MASK, EMPTY_GAS_MASK, GAS_MASK_FILTER, USED_GAS_MASK_FILTER, WET_USED_GAS_MASK_FILTER}) {
            stacks.add(new ItemStack(item));
        }
        // Adds one spawn egg stack for each egg ModEntities.spawnEggs returns, in that order.
        ModEntities.spawnEggs().forEach(egg -> stacks.add(new ItemStack(egg)));
        stacks.add(new ItemStack(CORE_COBBLESTONE_ITEM));
        stacks.add(new ItemStack(CORE_COBBLESTONE_STAIRS_ITEM));
        return stacks;
    }

    /**
     * Builds an infested ground stack whose BLOCK_STATE component sets DEAD to true. A BlockItem
     * applies that component when placing, so the placed block is the dead, unlit variant. The
     * item name is overridden so it is labelled separately from living ground.
     */
    public static ItemStack greyInfestedGround() {
        ItemStack stack = new ItemStack(INFESTED_GROUND_ITEM);
        stack.set(DataComponents.BLOCK_STATE,
                BlockItemStateProperties.EMPTY.with(InfestedGroundBlock.DEAD, true));
        stack.set(DataComponents.ITEM_NAME,
                Component.translatable("block.core_colony.infested_ground_dead"));
        return stack;
    }

    /**
     * True only for an infested ground item whose BLOCK_STATE component exists and holds DEAD set
     * to true. A plain ground stack has no component and gives false, and a component without DEAD
     * yields null, which also gives false.
     */
    public static boolean greyInfestedGround(ItemStack stack) {
        BlockItemStateProperties properties = stack.get(DataComponents.BLOCK_STATE);
        return stack.is(INFESTED_GROUND_ITEM)
                && properties != null
                && Boolean.TRUE.equals(properties.get(InfestedGroundBlock.DEAD));
    }

    /**
     * Registers the block under the mod's id for the name and returns the same instance, so the
     * caller can store it in its field in one expression.
     */
    private static Block block(RegisterEvent.RegisterHelper<Block> helper, String name, Block block) {
        helper.register(ObriRoMod.id(name), block);
        return block;
    }

    /**
     * Makes a generic ColonyPartItem with default properties and registers it under the given
     * name.
     */
    private static Item part(RegisterEvent.RegisterHelper<Item> helper, String name) {
        Item item = new ColonyPartItem(new Item.Properties());
        helper.register(ObriRoMod.id(name), item);
        return item;
    }

    /**
     * Wraps the block in a plain BlockItem with default properties. The block must already be
     * non-null, which holds only once the BLOCK callback has run.
     */
    private static Item blockItem(RegisterEvent.RegisterHelper<Item> helper, String name, Block block) {
        Item item = new BlockItem(block, new Item.Properties());
        helper.register(ObriRoMod.id(name), item);
        return item;
    }
}
