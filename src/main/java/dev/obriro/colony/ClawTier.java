package dev.obriro.colony;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.Tags;

import org.jetbrains.annotations.Nullable;

/**
 * The claws that break blocks, one tier per colony phase up to four: plain blocks (1),
 * pickaxe blocks (2), ores and iron-tool blocks (3), diamond-tool blocks (4).
 * Unbreakable blocks, obsidian and crying obsidian need no tier and are never broken.
 *
 * {@link #forBlock} is the breaker's entry: the phase's claws if they can break the block.
 */
public enum ClawTier {
    /**
     * Dig speeds rise 2, 4, 6, 8 with the tier.
     */
    ONE(2f),
    TWO(4f),
    THREE(6f),
    FOUR(8f);

    private final float speed;

    ClawTier(float speed) {
        this.speed = speed;
    }

    public static ClawTier of(@Nullable ColonyPhase phase) {
        int n = phase == null ? 1 : phase.number();
        // A null phase counts as phase 1, and phases 4 and above all map to FOUR.
        return n >= 4 ? FOUR : n == 3 ? THREE : n == 2 ? TWO : ONE;
    }

    /** Vanilla needs-tool categories, plus obsidian (unbreakable regardless of pick). */
    public static @Nullable ClawTier needed(BlockState state) {
        // A negative destroy time marks unbreakable blocks such as bedrock.
        if (state.getBlock().defaultDestroyTime() < 0f || state.is(Blocks.OBSIDIAN)
                || state.is(Blocks.CRYING_OBSIDIAN)) return null;
        // The diamond check comes first, so a diamond-tool ore needs FOUR rather than THREE.
        if (state.is(BlockTags.NEEDS_DIAMOND_TOOL)) return FOUR;
        if (state.is(Tags.Blocks.ORES) || state.is(BlockTags.NEEDS_IRON_TOOL)) return THREE;
        if (state.is(BlockTags.MINEABLE_WITH_PICKAXE)) return TWO;
        return ONE;
    }

    public boolean breaks(BlockState state) {
        ClawTier needed = needed(state);
        // The comparison uses declaration order, so reordering the constants changes which tier
        // breaks what.
        return needed != null && needed.ordinal() <= ordinal();
    }

    public static @Nullable ClawTier forBlock(ColonyPhase phase, BlockState state) {
        ClawTier claws = of(phase);
        return claws.breaks(state) ? claws : null;
    }

    /** The tier's dig speed for tool-mineable blocks, otherwise 1. */
    public float speed(BlockState state) {
        // THREE digs stone at 6, but a block with no mineable tag at 1.
        return state.is(BlockTags.MINEABLE_WITH_PICKAXE) || state.is(BlockTags.MINEABLE_WITH_AXE)
                || state.is(BlockTags.MINEABLE_WITH_SHOVEL) || state.is(BlockTags.MINEABLE_WITH_HOE)
                ? speed : 1f;
    }

    public int number() {
        // Runs 1 to 4, matching the tier numbers in the class comment.
        return ordinal() + 1;
    }
}
