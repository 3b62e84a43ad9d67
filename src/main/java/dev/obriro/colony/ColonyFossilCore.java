/*
 * Holds the fixed identifiers for the Fossil Core relic: one id shared by the template, structure
 * and structure set, a separate loot table under chests, and the translation keys for its book.
 * book() builds a written book of PAGES pages through CoreDetectorItem.writtenBook, passing
 * literal title and author text alongside their keys.
 */
package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.item.CoreDetectorItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.storage.loot.LootTable;

/** The Fossil Core relic: template id, structure wiring, the Records book, loot-table id. */
public final class ColonyFossilCore {
    public static final ResourceLocation ID = ObriRoMod.id("fossil_core");

    public static final ResourceLocation TEMPLATE = ID;

    public static final ResourceKey<Structure> STRUCTURE =
            ResourceKey.create(Registries.STRUCTURE, ID);
    public static final ResourceKey<StructureSet> STRUCTURE_SET =
            ResourceKey.create(Registries.STRUCTURE_SET, ID);

    public static final ResourceKey<LootTable> LOOT =
            ResourceKey.create(Registries.LOOT_TABLE,
                    ObriRoMod.id("chests/fossil_core"));

    /**
     * Passed with PAGE_KEY to writtenBook as the number of page keys the book uses.
     */
    public static final int PAGES = 7;
    public static final String PAGE_KEY = "book.core_colony.records_of_the_deep.page";
    public static final String TITLE_KEY = "book.core_colony.records_of_the_deep.title";
    public static final String AUTHOR_KEY = "book.core_colony.records_of_the_deep.author";

    private ColonyFossilCore() {
    }

    public static ItemStack book() {
        return CoreDetectorItem.writtenBook(PAGE_KEY, PAGES, TITLE_KEY,
                "Records of the Deep", AUTHOR_KEY, "the last keeper");
    }
}
