package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.registry.ModBlocks;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** The building of the first shell sphere around the core, outer shell before inner. */
public final class ColonyInitialSphere {
    /** Construction stages; COMPLETE is the last. */
    public enum Stage {
        OUTER_SHELL,
        INNER_SHELL,
        COMPLETE
    }

    private Stage stage = Stage.OUTER_SHELL;

    /** The current construction stage. */
    public Stage stage() {
        return stage;
    }

    /** Wall cells grown per step. */
    private static final int CELLS_PER_STEP = 4;

    /**
     * One growth step of the dome from INCUBATION on: the Core grows the missing wall cells of the
     * current stage, the outer layer first, then the inner one, and remembers them as its shell (so
     * the maintenance mends later holes). Solid ground standing in a wall cell closes it as it is; a
     * cell with a body in it waits. Once complete the stage stays complete.
     */
    public Stage grow(CoreBlockEntity core, ServerLevel level) {
        if (stage == Stage.COMPLETE || core.phase().number() < ColonyPhase.INCUBATION.number()) return stage;
        BlockPos centre = core.getBlockPos();
        int grown = 0;
        boolean outerDone = true, innerDone = true, waiting = false;
        for (BlockPos cell : ColonyDome.wallCells(centre)) {
            if (!level.hasChunkAt(cell)) {
                waiting = true;
                if (ColonyDome.outerWall(centre, cell)) outerDone = false;
                continue;
            }
            if (closed(level, cell)) continue;
            boolean outer = ColonyDome.outerWall(centre, cell);
            if (outer) outerDone = false;
            else innerDone = false;
            // Inner cells wait for the outer shell.
            if (grown < CELLS_PER_STEP && (outer || stage == Stage.INNER_SHELL)
                    && level.getEntitiesOfClass(LivingEntity.class, new AABB(cell), LivingEntity::isAlive).isEmpty()) {
                ColonyDome.put(level, cell, ModBlocks.CORE_SHELL.defaultBlockState());
                core.maintenance().rememberShell(cell);
                grown++;
            }
        }
        Stage was = stage;
        if (!waiting) stage = !outerDone ? Stage.OUTER_SHELL : innerDone ? Stage.COMPLETE : Stage.INNER_SHELL;
        else if (outerDone && stage == Stage.OUTER_SHELL) stage = Stage.INNER_SHELL;
        if (grown > 0 || was != stage) core.setChanged();
        return stage;
    }

    /** The stage, and how many wall cells are closed of how many. */
    public String progress(CoreBlockEntity core, ServerLevel level) {
        List<BlockPos> wall = ColonyDome.wallCells(core.getBlockPos());
        int closed = 0;
        for (BlockPos cell : wall) if (level.hasChunkAt(cell) && closed(level, cell)) closed++;
        return stage.name().toLowerCase(Locale.ROOT).replace('_', ' ') + ", " + closed + "/" + wall.size()
                + " wall cells closed";
    }

    /** Whether a wall cell is closed: dome material, or solid ground that stands in it. */
    private static boolean closed(ServerLevel level, BlockPos cell) {
        BlockState state = level.getBlockState(cell);
        return state.is(ModBlocks.CORE_SHELL) || state.is(ModBlocks.CORE_MESH) || state.is(ModBlocks.GLOW_POD)
                || !state.isAir() && !state.canBeReplaced() && state.getFluidState().isEmpty();
    }

    /** Whether a shell job at this position must wait until the outer shell is done. */
    public boolean waitsForOuterShell(CoreBlockEntity core, BlockPos pos) {
        return stage == Stage.OUTER_SHELL && !ColonyDome.outerWall(core.getBlockPos(), pos);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("stage", stage.name());
        return tag;
    }

    public void load(CompoundTag tag) {
        try {
            stage = tag.contains("stage") ? Stage.valueOf(tag.getString("stage")) : Stage.OUTER_SHELL;
        } catch (IllegalArgumentException unknown) {
            stage = Stage.OUTER_SHELL;
        }
    }

    /**
     * Whether a spot can be worked from these eyes, on top of the plain reach check: nothing solid
     * stands between the eyes and the spot.
     */
    public static boolean treadInReachFrom(CoreWorkerEntity worker, Vec3 eyes, BlockPos spot) {
        Vec3 target = Vec3.atCenterOf(spot);
        BlockHitResult hit = worker.level().clip(new ClipContext(eyes, target,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, worker));
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(spot);
    }

    /** Leaves that grew naturally (they may be broken when in the way). */
    public static boolean naturalLeaves(BlockState state) {
        return state.is(BlockTags.LEAVES) && state.hasProperty(LeavesBlock.PERSISTENT)
                && !state.getValue(LeavesBlock.PERSISTENT);
    }
}
