/*
 * Drives one worker through a room-salvage job each tick. It resumes the worker's claimed job or
 * claims the next one that ColonyRoomSalvage::isJob accepts, then either performs the salvage step
 * or first unloads the worker's cargo at core storage. The active job id and an idle tick count
 * are per-instance state. The count resets when the job changes or perform succeeds, and after
 * 1600 ticks without either the job is abandoned. tick returns false only when no salvage job is
 * held, so the caller can try other work.
 */
package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyRoomSalvage;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.CoreTraffic;
import dev.obriro.colony.SharedStorage;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.entity.CoreWorkerEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Thin executor for the work-package offered by {@link dev.obriro.colony.ColonyRoomSalvage}. */
public final class CoreRoomSalvageWork {
   /**
    * When the core hands back a different job id, the idle count is reset so one job's stall time
    * doesn't carry into the next.
    */
   private UUID active;
   private int idle;

   public boolean tick(CoreWorkerEntity worker, CoreBlockEntity core) {
      ColonyJob job = core.claimedJob(worker).orElse(null);
      if (job == null) job = core.claimNextJob(worker, ColonyRoomSalvage::isJob).orElse(null);
      if (!ColonyRoomSalvage.isJob(job)) {
         active = null;
         idle = 0;
         return false;
      }
      if (!job.id().equals(active)) {
         active = job.id();
         idle = 0;
      }
      core.renewJobClaim(worker, job.id());
      ColonyRoomSalvage.Entry entry = core.roomSalvage().entry(job.destination()).orElse(null);
      // With no salvage entry for the job's destination the job is given up, but tick still
      // returns true, so this tick is spent.
      if (entry == null) {
         core.abandonJob(worker, job.id(), "Retired placement already reconciled");
         return true;
      }
      // room checks whether one item of the entry's material fits in the inventory. content checks
      // whether the block at the entry's position is a non-empty container. hasChunkAt is tested
      // first so an unloaded chunk is never read.
      boolean room = SharedStorage.canInsert(worker.inventory(), new ItemStack(entry.material()));
      boolean content = worker.level().hasChunkAt(entry.pos())
            && worker.level().getBlockEntity(entry.pos()) instanceof Container container
            && !container.isEmpty();
      // Salvage goes ahead when the inventory is empty, keepsOnly accepts it, or it has room while
      // the target container is already empty. Otherwise cargo is deposited first; for example, a
      // full inventory next to a non-empty chest takes the deposit branch.
      if (worker.inventory().isEmpty() || core.keepsOnly(worker.inventory()) || room && !content) {
         if (core.roomSalvage().perform(core, worker, job)) {
            idle = 0;
         } else {
            CoreTraffic.requestClearance(worker, entry.pos());
            CoreMovement.moveToWorkPosition(worker, entry.approach());
         }
      } else {
         BlockPos preferred = core.storageDestination(worker.inventory());
         // Deposits only within 3 blocks of the storage block's centre, since 9 is 3 squared;
         // farther away the worker walks there.
         if (worker.distanceToSqr(Vec3.atCenterOf(preferred)) <= 9.0D) core.depositFromUnit(worker, worker.inventory());
         else CoreMovement.moveToWorkPosition(worker, preferred);
      }
      // Deposit ticks count too, so a worker that keeps depositing without a successful perform
      // also times out after 1600 ticks.
      if (++idle > 1600) {
         core.abandonJob(worker, job.id(), "Salvage blocked; real blocks, contents and cargo retained");
         active = null;
         idle = 0;
      }
      return true;
   }
}
