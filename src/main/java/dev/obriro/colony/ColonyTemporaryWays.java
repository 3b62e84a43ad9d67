package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.job.ColonyJob;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * A core's ledger of temporary ways: blocks units place to get somewhere, what they owe back
 * for them, and the jobs that take them down again.
 */
public final class ColonyTemporaryWays {
    /** Whether the job is a temporary-way job. */
    public static boolean isJob(ColonyJob job) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Remembers a way block a unit placed. */
    public void record(CoreBlockEntity core, BlockPos pos, Block block, UUID by, boolean owedBack, BlockPos anchor,
                       boolean keep) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A way block was dug out or taken down: its record goes. */
    public void forget(CoreBlockEntity core, BlockPos pos) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether this is a recorded way block. */
    public boolean contains(BlockPos pos) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the recorded block still stands. */
    public boolean standing(ServerLevel level, BlockPos pos) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether what this way block drops is owed back. */
    public boolean owedBack(BlockPos pos) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The unit now owes this many of the item. */
    public void owe(Mob unit, Item item, int count) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** How many of the item the unit still owes. */
    public int owed(Mob unit, Item item) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Lowers the unit's debt of the item. */
    public void repay(Mob unit, Item item, int count) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Squares the unit's debts with what it carries. */
    public void settle(Mob unit, Container carried) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether way jobs are waiting. */
    public boolean ordersWaiting(CoreBlockEntity core) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** One step of a way job; true when it made progress. */
    public <T extends Mob & CoreLaborer> boolean perform(CoreBlockEntity core, T unit, ColonyJob job) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** One status line. */
    public String status(CoreBlockEntity core) {
        throw new UnsupportedOperationException("not written yet");
    }
}
