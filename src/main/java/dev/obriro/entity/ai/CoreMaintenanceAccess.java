package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.CoreWayfinder;
import dev.obriro.colony.SharedStorage;
import dev.obriro.colony.UnitBlockPlacing;
import dev.obriro.colony.UnitMind;
import dev.obriro.entity.CoreWorkerEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Access routes for maintenance work inside and around the Core's shell. */
public final class CoreMaintenanceAccess {
    /** How far across a cell counts as overhead, so a stair is raised toward it rather than walked to. */
    private static final int OVERHEAD = 3;

    private CoreMaintenanceAccess() {
    }

    /** Moves the worker toward the cell, building access where needed; true when it needs stone for that. */
    public static boolean move(CoreWorkerEntity worker, CoreBlockEntity core, BlockPos cell) {
        if (!(worker.level() instanceof ServerLevel level)) return false;
        BlockPos feet = CoreMovement.feet(worker);
        int across = Math.max(Math.abs(cell.getX() - feet.getX()), Math.abs(cell.getZ() - feet.getZ()));
        // Not overhead: an ordinary walk reaches it.
        if (cell.getY() <= feet.getY() + 1 || across > OVERHEAD) {
            CoreMovement.moveToWorkPosition(worker, cell);
            return false;
        }
        // Still climbing onto the last step.
        if (!worker.onGround() || !worker.getNavigation().isDone()) return false;
        if (SharedStorage.count(worker.inventory(), Items.COBBLESTONE) == 0) {
            UnitMind.blocked(worker, "Needs cobblestone to raise a step toward " + cell.toShortString());
            return true;
        }
        // A step of stone beside the worker, on the side nearest the cell, with room above it.
        List<BlockPos> steps = new ArrayList<>();
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos step = feet.relative(side);
            if (step.getX() == cell.getX() && step.getZ() == cell.getZ()) continue;
            BlockState state = level.getBlockState(step);
            if (!state.canBeReplaced() || !level.getFluidState(step).isEmpty()
                    || !open(level, step.above()) || !open(level, step.above(2)) || !open(level, feet.above(2))) continue;
            steps.add(step);
        }
        if (steps.isEmpty()) {
            UnitMind.blocked(worker, "No room to raise a step toward " + cell.toShortString());
            return false;
        }
        steps.sort(Comparator.comparingDouble(step -> step.distSqr(cell)));
        BlockPos step = steps.get(0);
        UnitBlockPlacing.lookAt(worker, Vec3.atCenterOf(step));
        if (!level.setBlock(step, Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_ALL)) return false;
        SharedStorage.take(worker.inventory(), Items.COBBLESTONE, 1);
        UnitBlockPlacing.placed(worker, step);
        // The step is a temporary way: taken down later, its stone owed back.
        core.temporaryWays().record(core, step, Blocks.COBBLESTONE, worker.getUUID(), true, cell, false);
        UnitMind.think(worker, "Raising a step toward " + cell.toShortString(), cell);
        UnitMind.worked(worker);
        worker.getNavigation().moveTo(step.getX() + 0.5, step.getY() + 1, step.getZ() + 0.5, 1.0);
        return false;
    }

    /** Gets a worker below the Core out of the shell; true while it is doing so. */
    public static boolean escape(CoreWorkerEntity worker, CoreBlockEntity core) {
        BlockPos centre = core.getBlockPos();
        if (worker.getY() >= centre.getY() - 0.25 || CoreWayfinder.outsideSite(core, worker.blockPosition())) {
            return false;
        }
        // Out through the doorway nearest the worker, on the Core's level just past the wall.
        BlockPos exit = null;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos door = centre.relative(side, 10);
            if (exit == null || worker.distanceToSqr(Vec3.atCenterOf(door)) < worker.distanceToSqr(Vec3.atCenterOf(exit))) {
                exit = door;
            }
        }
        UnitMind.think(worker, "Climbing out from under the Core", exit);
        BlockPos feet = CoreMovement.feet(worker);
        // Straight under a wall it cannot walk up: a stair is raised toward the Core's level.
        BlockPos up = new BlockPos(feet.getX(), centre.getY() + 1, feet.getZ());
        if (feet.getY() < centre.getY() - 1 && worker.getNavigation().isDone() && worker.onGround()
                && move(worker, core, up)) {
            // No stone to climb with: walking toward the exit is all there is.
            CoreMovement.moveToWorkPosition(worker, exit);
            return true;
        }
        if (worker.getNavigation().isDone()) CoreMovement.moveToWorkPosition(worker, exit);
        return true;
    }

    private static boolean open(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty() && level.getFluidState(pos).isEmpty();
    }
}
