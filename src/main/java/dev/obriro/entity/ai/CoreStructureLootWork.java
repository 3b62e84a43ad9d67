/*
 * Steps a worker through a structure-chest loot job. With no claim and an empty inventory, it
 * claims the next matching job; if none is claimed and the core says the worker should wait at the
 * core, it walks there. Each successful perform resets the idle count. After 1600 ticks without
 * one, the chest is handed back with leaveForLater before the job is abandoned.
 */
package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyStructureLoot;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.UnitMind;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.entity.CoreWorkerEntity;

/** Runs a worker's structure chest jobs. {@link ColonyStructureLoot} owns the work. */
public final class CoreStructureLootWork {
   private int idle;

   public boolean tick(CoreWorkerEntity worker, CoreBlockEntity core) {
      ColonyJob job = core.claimedJob(worker).orElse(null);
      // A new job is claimed only with an empty inventory. A worker still carrying items and
      // holding no claim gets no loot job, and tick returns false.
      if (job == null && worker.inventory().isEmpty()) {
         job = core.claimNextJob(worker, ColonyStructureLoot::isJob).orElse(null);
      }
      if (job == null && worker.inventory().isEmpty() && core.awaitsAtCore(worker, ColonyStructureLoot::isJob)) {
         UnitMind.think(worker, "Walking to the Core for a chest's order", core.getBlockPos());
         CoreMovement.moveToWorkPosition(worker, core.getBlockPos());
         return true;
      }
      if (!ColonyStructureLoot.isJob(job)) {
         idle = 0;
         return false;
      }
      core.renewJobClaim(worker, job.id());
      if (core.structureLoot().perform(core, worker, job)) idle = 0;
      else CoreMovement.moveToWorkPosition(worker, job.destination());
      if (++idle > 1600) {
         core.structureLoot().leaveForLater(core, job.destination());
         core.abandonJob(worker, job.id(), "Could not get to the structure's chest; left for later");
         idle = 0;
      }
      return true;
   }
}
