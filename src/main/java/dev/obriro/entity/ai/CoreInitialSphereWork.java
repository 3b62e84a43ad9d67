package dev.obriro.entity.ai;

import dev.obriro.colony.ColonyInitialSphere;
import dev.obriro.colony.ColonyMaintenance;
import dev.obriro.colony.CoreHarvestReach;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.CoreTraffic;
import dev.obriro.entity.CoreWorkerEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Work on the Core's initial sphere (the first shell). */
public final class CoreInitialSphereWork {
    /** The footing a worker walks to for a shell cell, kept while it stays standable and free. */
    private record Cover(BlockPos cell, BlockPos footing) {}

    private static final Map<CoreWorkerEntity, Cover> COVERS = new WeakHashMap<>();

    private CoreInitialSphereWork() {
    }

    /** Walks the worker to footing from which it can cover the cell; false when it has none. */
    public static boolean walkToCoverFooting(CoreWorkerEntity worker, BlockPos cell) {
        // Already in reach: the maintenance places the block from here.
        if (ColonyMaintenance.canWorkAt(worker, cell)
                && ColonyInitialSphere.treadInReachFrom(worker, worker.getEyePosition(), cell)) {
            COVERS.remove(worker);
            return true;
        }
        Cover kept = COVERS.get(worker);
        if (kept != null && kept.cell().equals(cell) && covers(worker, kept.footing(), cell)
                && CoreHarvestReach.moveToFooting(worker, kept.footing())) {
            return true;
        }
        COVERS.remove(worker);
        List<BlockPos> choices = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(cell.offset(-3, -4, -3), cell.offset(3, 1, 3))) {
            if (covers(worker, pos, cell)) choices.add(pos.immutable());
        }
        choices.sort(Comparator.comparingDouble(pos -> worker.distanceToSqr(Vec3.atBottomCenterOf(pos))));
        for (int i = 0; i < Math.min(8, choices.size()); i++) {
            if (CoreHarvestReach.moveToFooting(worker, choices.get(i))) {
                COVERS.put(worker, new Cover(cell.immutable(), choices.get(i)));
                return true;
            }
        }
        return false;
    }

    /**
     * A footing the worker can cover the cell from: standable and free, off the cell, within the
     * three blocks the maintenance works at, with nothing solid between the eyes and the cell.
     */
    private static boolean covers(CoreWorkerEntity worker, BlockPos footing, BlockPos cell) {
        Vec3 feet = Vec3.atBottomCenterOf(footing);
        if (feet.distanceToSqr(Vec3.atCenterOf(cell)) > 9.0) return false;
        if (footing.getX() == cell.getX() && footing.getZ() == cell.getZ()
                && cell.getY() >= footing.getY() - 1 && cell.getY() <= footing.getY() + 1) return false;
        return CoreMovement.canStandForWork(worker, footing) && CoreTraffic.available(worker, footing)
                && ColonyInitialSphere.treadInReachFrom(worker, feet.add(0.0, worker.getEyeHeight(), 0.0), cell);
    }
}
