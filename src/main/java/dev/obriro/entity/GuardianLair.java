package dev.obriro.entity;

import dev.obriro.block.entity.CoreBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** The level II Guardian's lair under its Core. */
final class GuardianLair {

    private GuardianLair() {
    }

    /** Whether the cell is already dug open: air or anything a body walks through. */
    static boolean dug(BlockState state) {
        return state.isAir() || state.canBeReplaced();
    }

    /** Whether the lair's rules let the Guardian dig this cell: open already, or dry, breakable ground that
     *  is none of the colony's blocks, holds no block entity and is not kept off by the Core's tendrils. */
    static boolean diggable(ServerLevel level, CoreBlockEntity core, BlockPos cell, BlockState state) {
        if (!state.getFluidState().isEmpty()) return false;
        if (dug(state)) return true;
        if (state.hasBlockEntity() || state.getDestroySpeed(level, cell) < 0.0F) return false;
        if ("core_colony".equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace())) return false;
        return !core.tendrilsKeepOff(cell);
    }
}
