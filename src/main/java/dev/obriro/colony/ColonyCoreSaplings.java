package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.block.entity.CoreCrafterBlockEntity;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobType;
import dev.obriro.registry.ModBlocks;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.grower.TreeGrower;

import org.jetbrains.annotations.Nullable;

/**
 * <b>Core saplings</b>: the colony's crafted replants, one per vanilla sapling kind, and how
 * many of them the grove still wants crafted.
 */
public final class ColonyCoreSaplings {
    private ColonyCoreSaplings() {
    }

    /**
     * The six plantable kinds, in the order of {@link ModBlocks#CORE_SAPLING_ITEMS} (the list
     * index joins a kind to its core sapling).
     */
    public record Kind(String name, Item sapling, TreeGrower tree) {
    }

    /**
     * Order matters: coreSaplingOf maps a kind to CORE_SAPLING_ITEMS by list index.
     */
    public static final List<Kind> KINDS = List.of(
        new Kind("oak", Items.OAK_SAPLING, TreeGrower.OAK),
        new Kind("birch", Items.BIRCH_SAPLING, TreeGrower.BIRCH),
        new Kind("spruce", Items.SPRUCE_SAPLING, TreeGrower.SPRUCE),
        new Kind("jungle", Items.JUNGLE_SAPLING, TreeGrower.JUNGLE),
        new Kind("acacia", Items.ACACIA_SAPLING, TreeGrower.ACACIA),
        new Kind("cherry", Items.CHERRY_SAPLING, TreeGrower.CHERRY));

    /** Cost of one core sapling, in tenths of biomass. */
    public static final long COST_TENTHS = 500L;

    /** The core sapling item matching this vanilla {@code sapling}, or null if none. */
    @Nullable
    public static Item coreSaplingOf(Item sapling) {
        // Reference comparison is enough, since each item is a single registered instance.
        for (int i = 0; i < KINDS.size(); i++) {
            if (KINDS.get(i).sapling() == sapling) {
                return ModBlocks.CORE_SAPLING_ITEMS.get(i);
            }
        }
        return null;
    }

    /** Whether {@code item} is any of the six core saplings. */
    public static boolean isCoreSapling(Item item) {
        return ModBlocks.CORE_SAPLING_ITEMS.contains(item);
    }

    /**
     * The stock of {@code output} the crafter should aim for (0 = none): one more than is held
     * now, while the growing grove's kind matches and its planting outruns every core sapling
     * carried, hauled, stored or waiting in the crafter's output.
     *
     * @param root the crafter, for its leftover output count
     */
    public static int wanted(CoreBlockEntity core, CoreCrafterBlockEntity root, Item output) {
        // Zero unless the grove is growing and this output is the core sapling for the grove's
        // kind; a kind outside KINDS maps to null and never matches.
        if (!ColonyGrove.growing(core) || coreSaplingOf(core.grove().kind()) != output) {
            return 0;
        }
        int deficit = core.grove().look().toPlant();
        // Every core sapling kind counts against the deficit, not just output.
        int available = core.grove().carried() + onTheirWayToStorage(core);
        // every core sapling in storage or waiting in the crafter's output
        for (Item item : ModBlocks.CORE_SAPLING_ITEMS) {
            available += core.countStored(item) + root.outputHeld(item);
        }
        if (available >= deficit) {
            return 0; // enough on hand or on the way
        }
        // Aims one above current stock, so the crafter makes one at a time. E.g. deficit 4, 1
        // carried, 2 stored, 0 in output: 3 < 4, so the aim is 2 + 0 + 1 = 3.
        return core.countStored(output) + root.outputHeld(output) + 1;
    }

    /** Core saplings in live haul jobs still carrying them from a crafter's output. */
    private static int onTheirWayToStorage(CoreBlockEntity core) {
        int count = 0;
        for (ColonyJob job : core.colonyJobs()) {
            // Counts only live HAUL jobs whose target path is crafter_output and whose item is a
            // core sapling.
            if (!job.state().isTerminal()
                && job.type() == ColonyJobType.HAUL
                && job.itemId() != null && job.targetId() != null
                && "crafter_output".equals(job.targetId().getPath())
                && isCoreSapling(BuiltInRegistries.ITEM.get(job.itemId()))) {
                count += job.inTransitCount();
            }
        }
        return count;
    }
}
