package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.UnitMind;
import dev.obriro.entity.CoreWorkerEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Worker sleep: going to the bedroom bed in its half's turn and staying there while the turn lasts. */
public final class CoreWorkerSleep {

	private CoreWorkerSleep() {
	}

	/** Keeps a sleeping Worker in its bed while its turn lasts and no target is set; otherwise wakes it. */
	public static boolean stayAsleep(CoreWorkerEntity worker, ServerLevel level) {
		CoreBlockEntity core = worker.obriRo$getCore(level).orElse(null);
		BlockPos bed = core == null ? null : core.bedroom().bedFor(core, worker);
		// A recompute can move the Worker to another bed, which the position check catches and
		// answers by waking it.
		if (bed == null || !bed.equals(worker.getSleepingPos().orElse(null))
				|| worker.getTarget() != null) {
			worker.stopSleeping();
			return false;
		}
		// This runs on every call so a leftover path cannot walk the sleeper off the bed.
		worker.getNavigation().stop();
		double x = bed.getX() + 0.5;
		double z = bed.getZ() + 0.5;
		// Put a Worker that has drifted off the bed back onto it
		if (Math.abs(worker.getX() - x) > 0.3 || Math.abs(worker.getZ() - z) > 0.3
				|| worker.getY() < bed.getY() || worker.getY() > bed.getY() + 1) {
			// This height lies inside the Y range checked above, so the next call does not move
			// the Worker again.
			worker.setPos(x, bed.getY() + 0.6875, z);
		}
		UnitMind.think(worker, "Asleep in the bedroom (the " + core.bedroom().half(core, worker) + " half's turn in bed)",
				bed);
		return true;
	}

	/** Bedtime for a Worker with a bed in its turn that has no target and no recent attacker. */
	public static boolean bedtime(CoreWorkerEntity worker, CoreBlockEntity core) {
		// A recent attacker keeps the Worker awake even in its turn.
		return worker.getTarget() == null && worker.getLastHurtByMob() == null
				&& core.bedroom().bedFor(core, worker) != null;
	}

	/** Walks the Worker to its bed and lies it down once near, unless the bed is occupied. */
	public static void goToBed(CoreWorkerEntity worker, CoreBlockEntity core) {
		BlockPos bed = core.bedroom().bedFor(core, worker);
		if (bed == null) {
			return;
		}
		BlockState state = worker.level().getBlockState(bed);
		Vec3 foot = Vec3.atBottomCenterOf(bed);
		// Within 3 blocks horizontally and 2 vertically of the bed it stops walking. Farther away
		// it keeps moving.
		if (Math.abs(worker.getX() - foot.x) <= 3.0 && Math.abs(worker.getY() - foot.y) <= 2.0
				&& Math.abs(worker.getZ() - foot.z) <= 3.0) {
			worker.getNavigation().stop();
			if (state.getValue(BedBlock.OCCUPIED)) {
				UnitMind.think(worker, "Waiting by its bed: someone is in it", bed);
			} else {
				worker.startSleeping(bed);
				UnitMind.think(worker, "Lying down in its bed", bed);
			}
			return;
		}
		UnitMind.think(worker, "Going to bed in the bedroom (the "
				+ core.bedroom().half(core, worker) + " half's turn)", bed);
		CoreMovement.moveToWorkPosition(worker, bed);
	}
}
