/*
 * Describes one block the room builder plans: its position, target state, the part of the room it
 * forms and how it is required. isSatisfiedBy decides whether a block already in the world can
 * stand in for the plan. renewed gives the planned state that may replace an accepted substitute
 * in place.
 */
package dev.obriro.colony;

import dev.obriro.registry.ModBlocks;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public record RoomPlacement(BlockPos pos, BlockState state, Role role, Policy policy) {
    public RoomPlacement {
        pos = Objects.requireNonNull(pos, "pos").immutable();
        state = Objects.requireNonNull(state, "state");
        role = Objects.requireNonNull(role, "role");
        policy = Objects.requireNonNull(policy, "policy");
    }

    public boolean isSatisfiedBy(BlockState existing) {
        // Soil accepts any dirt-tagged block or farmland, and the planned state is not compared at
        // all.
        if (role == Role.SOIL) {
            return existing.is(BlockTags.DIRT) || existing.is(Blocks.FARMLAND);
        }
        // Only the block is compared, not its properties, so stairs facing another way still
        // satisfy the placement.
        return existing.is(state.getBlock()) || renewed(existing) != null;
    }

    @Nullable
    public BlockState renewed(BlockState existing) {
        // Core cobblestone where infested ground is planned counts as satisfied;
        // the returned state is the planned block that can replace it in place.
        if (state.is(ModBlocks.INFESTED_GROUND) && existing.is(ModBlocks.CORE_COBBLESTONE)) {
            return state.getBlock().defaultBlockState();
        }
        if (state.is(ModBlocks.INFESTED_GROUND_STAIRS) && existing.is(ModBlocks.CORE_COBBLESTONE_STAIRS)) {
            // The existing stairs' properties, such as facing and half, are copied so the swap
            // keeps their shape.
            return state.getBlock().withPropertiesOf(existing);
        }
        return null;
    }

    public enum Role {
        SUPPORT,
        FLOOR,
        ROAD,
        PILLAR,
        CAPITAL,
        LINTEL,
        STORAGE,
        LIGHT,
        SOIL,
        EDGE,
        WALL,
        GATE,
        STEP,
        VEIN
    }

    public enum Policy {
        REQUIRED,
        TERRAIN_SUPPORT,
        GROUND
    }
}
