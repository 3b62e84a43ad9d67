/*
 * Runs temporary-way jobs. tick resolves a claimed or newly claimed job, or walks the worker to
 * the core when it should wait there for one, and then hands the job to work. work is generic over
 * any Mob that is also a CoreLaborer, so other unit types can share the same claim renewal and the
 * 1200-tick idle timeout held in this instance.
 */
package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyTemporaryWays;
import dev.obriro.colony.CoreLaborer;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.UnitMind;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.entity.CoreWorkerEntity;

import net.minecraft.world.entity.Mob;

public final class CoreTemporaryWayWork {
   private int idle;

   public boolean tick(CoreWorkerEntity worker, CoreBlockEntity core) {
      ColonyJob job = core.claimedJob(worker).orElse(null);
      if (job == null) job = core.claimNextJob(worker, ColonyTemporaryWays::isJob).orElse(null);
      if (job == null && core.awaitsAtCore(worker, ColonyTemporaryWays::isJob)) {
         UnitMind.think(worker, "Walking to the Core for an order it can do", core.getBlockPos());
         CoreMovement.moveToWorkPosition(worker, core.getBlockPos());
         return true;
      }
      // Returns false when no temporary-way job is held, so the caller can pick other work; idle
      // is cleared so a later job starts from zero.
      if (!ColonyTemporaryWays.isJob(job)) {
         idle = 0;
         return false;
      }
      work(worker, core, job);
      return true;
   }

   public <T extends Mob & CoreLaborer> void work(
      T unit, CoreBlockEntity core, ColonyJob job
   ) {
      core.renewJobClaim(unit, job.id());
      // A successful perform resets idle. Otherwise the unit moves toward the job's destination
      // and the tick counts toward the 1200 limit.
      if (core.temporaryWays().perform(core, unit, job)) idle = 0;
      else CoreMovement.moveToWorkPosition(unit, job.destination());
      if (++idle > 1200) {
         core.abandonJob(unit, job.id(), "Could not get to the temporary step; left for later");
         idle = 0;
      }
   }
}
