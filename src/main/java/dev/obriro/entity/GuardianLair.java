package dev.obriro.entity;

import dev.obriro.block.entity.CoreBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** The level II Guardian's lair under its Core. */
final class GuardianLair {

    private GuardianLair() {
    }

    /** Whether the cell is already dug open. */
    static boolean dug(BlockState state) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the lair's rules let the Guardian dig this cell. */
    static boolean diggable(ServerLevel level, CoreBlockEntity core, BlockPos cell, BlockState state) {
        throw new UnsupportedOperationException("not written yet");
    }
}
