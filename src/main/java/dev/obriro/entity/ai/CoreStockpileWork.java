/*
 * Runs a worker's already-claimed stockpile job at the core; unlike the other work classes here,
 * it never claims a job itself. Each tick it renews the claim and calls perform. While perform
 * fails, it asks for clearance, walks toward the core block, and counts idle ticks, abandoning the
 * job after 1200.
 */
package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyStockpile;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.CoreTraffic;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.entity.CoreWorkerEntity;

import java.util.UUID;

public final class CoreStockpileWork {
   private UUID active;
   private int idle;

   public boolean tick(CoreWorkerEntity worker, CoreBlockEntity core) {
      ColonyJob job = core.claimedJob(worker).orElse(null);
      if (!ColonyStockpile.isJob(job)) {
         active = null;
         idle = 0;
         return false;
      }
      if (!job.id().equals(active)) {
         active = job.id();
         idle = 0;
      }
      core.renewJobClaim(worker, job.id());
      // A successful perform clears the active id, so the next tick treats any claimed job as a
      // new one with a fresh idle count.
      if (core.stockpile().perform(core, worker, job)) {
         active = null;
         idle = 0;
         return true;
      }
      CoreTraffic.requestClearance(worker, core.getBlockPos());
      CoreMovement.moveToWorkPosition(worker, core.getBlockPos());
      if (++idle > 1200) {
         core.abandonJob(worker, job.id(), "Could not reach the Core for the stockpile");
         active = null;
         idle = 0;
      }
      return true;
   }
}
