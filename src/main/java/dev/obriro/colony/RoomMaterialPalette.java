/*
 * Maps each palette variant to the block states a room's parts are built from. Foundation, floor
 * and storage are the same for every variant, while pillar, capital and lintel change with it.
 */
package dev.obriro.colony;

import dev.obriro.registry.ModBlocks;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public enum RoomMaterialPalette {
    CORE,
    QUARTZ_ACCENTED;

    public BlockState foundation() {
        return ModBlocks.INFESTED_GROUND.defaultBlockState();
    }

    public BlockState floor() {
        return Blocks.POLISHED_DEEPSLATE.defaultBlockState();
    }

    public BlockState pillar() {
        // The switch has no default, so adding a variant stops compiling until every accent method
        // covers it.
        return switch (this) {
            case CORE -> ModBlocks.CORE_SHELL.defaultBlockState();
            case QUARTZ_ACCENTED -> Blocks.QUARTZ_PILLAR.defaultBlockState();
        };
    }

    public BlockState capital() {
        return switch (this) {
            case CORE -> Blocks.CRYING_OBSIDIAN.defaultBlockState();
            case QUARTZ_ACCENTED -> Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState();
        };
    }

    public BlockState lintel() {
        return switch (this) {
            case CORE -> Blocks.POLISHED_BLACKSTONE_BRICK_SLAB.defaultBlockState();
            case QUARTZ_ACCENTED -> Blocks.SMOOTH_QUARTZ_SLAB.defaultBlockState();
        };
    }

    public BlockState storage() {
        return Blocks.CHEST.defaultBlockState();
    }
}
