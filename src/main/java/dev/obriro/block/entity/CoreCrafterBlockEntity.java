package dev.obriro.block.entity;

import dev.obriro.colony.ColonyCoreSaplings;
import dev.obriro.colony.ColonyInfestedChests;
import dev.obriro.colony.ColonyReinforcements;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The Grafting Root's state: outputs it grew from biomass, inputs held for growing, rebuild
 * materials hauled to it, and the memory of a dead Core.
 */
public class CoreCrafterBlockEntity extends BlockEntity {

    /** Id of the dead Core whose memory is kept; null when none is kept. */
    @Nullable
    private UUID deadCoreId;

    /** The dead Core's full save. */
    @Nullable
    private CompoundTag deadCoreMemory;

    /** Outputs grown and waiting to be taken. */
    private final List<ItemStack> outputs = new ArrayList<>();

    /** Inputs held for growing. */
    private final List<ItemStack> inputs = new ArrayList<>();

    /** Rebuild materials hauled here. */
    private final List<ItemStack> rez = new ArrayList<>();

    public CoreCrafterBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CORE_CRAFTER, pos, state);
    }

    private static int count(List<ItemStack> held, Item item) {
        int count = 0;
        for (ItemStack stack : held) {
            if (stack.is(item)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /** Takes up to count of the item out of a list; empty when there is none. */
    private ItemStack take(List<ItemStack> held, Item item, int count) {
        int taken = 0;
        for (Iterator<ItemStack> it = held.iterator(); it.hasNext() && taken < count; ) {
            ItemStack stack = it.next();
            if (!stack.is(item)) {
                continue;
            }
            int part = Math.min(count - taken, stack.getCount());
            stack.shrink(part);
            taken += part;
            if (stack.isEmpty()) {
                it.remove();
            }
        }
        if (taken == 0) {
            return ItemStack.EMPTY;
        }
        setChanged();
        return new ItemStack(item, taken);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("outputs", save(outputs, registries));
        tag.put("inputs", save(inputs, registries));
        tag.put("rez", save(rez, registries));
        if (deadCoreId != null && deadCoreMemory != null) {
            tag.putUUID("deadCore", deadCoreId);
            tag.put("deadCoreMemory", deadCoreMemory);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        load(outputs, tag.getList("outputs", Tag.TAG_COMPOUND), registries);
        load(inputs, tag.getList("inputs", Tag.TAG_COMPOUND), registries);
        load(rez, tag.getList("rez", Tag.TAG_COMPOUND), registries);
        deadCoreId = tag.hasUUID("deadCore") ? tag.getUUID("deadCore") : null;
        deadCoreMemory = deadCoreId == null ? null : tag.getCompound("deadCoreMemory");
    }

    private static ListTag save(List<ItemStack> held, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (ItemStack stack : held) {
            if (!stack.isEmpty()) {
                list.add(stack.save(registries));
            }
        }
        return list;
    }

    private static void load(List<ItemStack> held, ListTag list, HolderLookup.Provider registries) {
        held.clear();
        for (Tag entry : list) {
            ItemStack stack = ItemStack.parseOptional(registries, (CompoundTag) entry);
            if (!stack.isEmpty()) {
                held.add(stack);
            }
        }
    }

    /** Count of a finished output waiting in the crafter. */
    public int outputHeld(Item item) {
        return count(outputs, item);
    }

    /** Count of an input held for growing. */
    public int inputHeld(Item item) {
        return count(inputs, item);
    }

    /** Removes one grown product; empty when there is none. */
    public ItemStack takeGrown(Item item) {
        return take(outputs, item, 1);
    }

    /** Outputs on offer, as copies. */
    public List<ItemStack> availableOutputs() {
        return outputs.stream().filter(stack -> !stack.isEmpty()).map(ItemStack::copy).toList();
    }

    /** Hands up to count of the output to a unit. */
    public ItemStack takeOutput(Mob taker, Item item, int count) {
        return take(outputs, item, count);
    }

    /** Rebuild materials of this item hauled to the crafter. */
    public int rezHeld(Item item) {
        return count(rez, item);
    }

    /** Takes what a unit hauled here, as an input to grow from or as rebuild materials; false for an empty stack. */
    public boolean haulIn(ItemStack stack, boolean input) {
        if (stack.isEmpty()) {
            return false;
        }
        (input ? inputs : rez).add(stack.copy());
        setChanged();
        return true;
    }

    /** Grows an Infested Chest from a held chest, and a Core sapling the grove wants, for the Core's biomass. */
    public void grow(CoreBlockEntity core) {
        if (inputHeld(Items.CHEST) > 0 && core.spendBiomassBeyondSubCore(ColonyInfestedChests.COST_TENTHS)) {
            take(inputs, Items.CHEST, 1);
            outputs.add(new ItemStack(ModBlocks.INFESTED_CHEST_ITEM));
            setChanged();
        }
        for (Item sapling : ModBlocks.CORE_SAPLING_ITEMS) {
            if (ColonyCoreSaplings.wanted(core, this, sapling) > core.countStored(sapling) + outputHeld(sapling)
                    && core.spendBiomassBeyondSubCore(ColonyCoreSaplings.COST_TENTHS)) {
                outputs.add(new ItemStack(sapling));
                setChanged();
                dev.obriro.ObriRoMod.LOGGER.info("Core at {}: its Grafting Root grew a {} for its grove ({} biomass)",
                        core.getBlockPos().toShortString(), net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(sapling),
                        dev.obriro.colony.ColonyBiomass.whole(ColonyCoreSaplings.COST_TENTHS));
            }
        }
    }

    /** Consumes every cost at once; false if any is short. */
    public boolean useRez(List<ColonyReinforcements.Cost> costs) {
        // Checked in full first, so a short cost takes nothing.
        for (ColonyReinforcements.Cost cost : costs) {
            if (rezHeld(cost.item()) < cost.count()) {
                return false;
            }
        }
        for (ColonyReinforcements.Cost cost : costs) {
            take(rez, cost.item(), cost.count());
        }
        return true;
    }

    /** Keeps (or replaces) the dead Core's memory. */
    public void keepDeadCore(UUID coreId, CompoundTag memory) {
        deadCoreId = coreId;
        deadCoreMemory = memory;
        setChanged();
    }

    /** The kept memory of the Core with that id, or null. */
    @Nullable
    public CompoundTag deadCore(UUID coreId) {
        return coreId.equals(deadCoreId) ? deadCoreMemory : null;
    }

    /** Drops the kept memory after a rebuild. */
    public void forgetDeadCore() {
        deadCoreId = null;
        deadCoreMemory = null;
        setChanged();
    }

    /** Reads the biomass (tenths) out of a Core's save. */
    public static long biomassTenths(CompoundTag coreMemory) {
        return coreMemory.getLong(CoreBlockEntity.BIOMASS_KEY);
    }
}
