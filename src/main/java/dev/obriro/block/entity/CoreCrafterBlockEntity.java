package dev.obriro.block.entity;

import dev.obriro.colony.ColonyReinforcements;
import dev.obriro.registry.ModBlockEntities;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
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

    public CoreCrafterBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CORE_CRAFTER, pos, state);
    }

    /** Count of a finished output waiting in the crafter. */
    public int outputHeld(Item item) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Count of an input held for growing. */
    public int inputHeld(Item item) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Removes one grown product; empty when there is none. */
    public ItemStack takeGrown(Item item) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Outputs on offer, as copies. */
    public List<ItemStack> availableOutputs() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Hands up to count of the output to a unit. */
    public ItemStack takeOutput(Mob taker, Item item, int count) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Rebuild materials of this item hauled to the crafter. */
    public int rezHeld(Item item) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Consumes every cost at once; false if any is short. */
    public boolean useRez(List<ColonyReinforcements.Cost> costs) {
        throw new UnsupportedOperationException("not written yet");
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
        throw new UnsupportedOperationException("not written yet");
    }
}
