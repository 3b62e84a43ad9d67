/*
 * Runs one worker's gift-block job on each call and returns whether such a job is occupying the
 * worker. It keeps an already claimed job or claims the next one the gift-block list lets this
 * worker take, renews the claim, then performs the job or moves the worker toward the block. Calls
 * without success are counted per job, and the job is abandoned once the count passes its limit.
 */
package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyGiftBlocks;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.CoreTraffic;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.entity.CoreWorkerEntity;

import java.util.UUID;

/**
 * Drives a worker through its gift-block job, moving it to the block until the job is performed
 * and abandoning the job if it cannot be taken in time.
 */
public final class CoreGiftBlockWork {
    /**
     * Job that the idle counter belongs to; a new job id resets the count.
     */
    private UUID active;
    private int idle;

    public boolean tick(CoreWorkerEntity worker, CoreBlockEntity core) {
        ColonyJob job = core.claimedJob(worker).orElse(null);
        if (job == null && core.giftBlocks().size() > 0) {
            job = core.claimNextJob(worker, held -> ColonyGiftBlocks.isJob(held)
                    && core.giftBlocks().canTake(worker, held)).orElse(null);
        }
        if (!ColonyGiftBlocks.isJob(job)) {
            active = null;
            idle = 0;
            return false;
        }
        if (!job.id().equals(active)) {
            active = job.id();
            idle = 0;
        }
        core.renewJobClaim(worker, job.id());
        ColonyGiftBlocks.Entry entry = core.giftBlocks().entry(job.destination()).orElse(null);
        if (entry == null) {
            // Still returns true so the worker spends this call on the cancelled job rather than
            // on other work.
            core.cancelJob(job, "The gift block is gone");
            return true;
        }
        if (!core.giftBlocks().perform(core, worker, job)) {
            CoreTraffic.requestClearance(worker, entry.pos());
            CoreMovement.moveToWorkPosition(worker, entry.pos());
        } else {
            idle = 0;
        }
        // 120 * 20 = 2400 calls, two minutes at one call per tick.
        if (++idle > 120 * 20) {
            core.abandonJob(worker, job.id(), "Could not take the gift block");
            active = null;
            idle = 0;
        }
        return true;
    }
}
