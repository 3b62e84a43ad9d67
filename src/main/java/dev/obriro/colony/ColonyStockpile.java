package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.job.ColonyActor;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobPriority;
import dev.obriro.colony.job.ColonyJobType;
import dev.obriro.entity.CoreWorkerEntity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * The stockpile for death: a set of units saved up front from the Core's biomass.
 *
 * <p>Saving is a job: once the Core has hatched and has enough biomass beyond what is kept for a
 * sub-core, a job is offered; a worker at the Core performs it, which spends the biomass and
 * marks the stockpile saved until it is used.
 */
public final class ColonyStockpile {

    /** Target id that marks the stockpile job. */
    public static final ResourceLocation JOB = ResourceLocation.fromNamespaceAndPath("core_colony", "stockpile_for_death");

    /** Player-facing list of the units the stockpile covers. */
    public static final String SET = "Brute Guard, Scout Guard, 2 " + ColonyNames.plural("Gardener");

    private static final double REACH_SQR = 25.0; // 5 blocks, squared

    private boolean saved;

    public boolean saved() {
        return saved;
    }

    public static boolean isJob(ColonyJob job) {
        return job != null && JOB.equals(job.targetId());
    }

    /** Player-facing stockpile status. */
    public String status() {
        return saved ? "saved (" + SET + ")" : "not saved";
    }

    // --- planning (server tick): while the stockpile is unsaved and affordable, offer the job ---

    public void plan(CoreBlockEntity core) {
        if (!(core.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // At most one live stockpile job is expected; only the first unfinished one found is
        // considered.
        ColonyJob open = core.colonyJobs().stream().filter(job -> isJob(job) && !job.state().isTerminal())
                .findFirst().orElse(null);
        // Biomass is counted in tenths. The stockpile cost plus the sub-core reserve must both be
        // covered before a job is offered.
        boolean wanted = core.hatched() && !saved && core.biomass().tenths()
                >= ColonyBiomass.stockpileCost() + core.biomassKeptForSubCore();
        if (!wanted) {
            if (open != null && open.claim() == null) { // a claimed job is left to its worker
                core.cancelJob(open, saved ? "The stockpile is saved"
                        : "Not enough biomass for the stockpile");
            }
            return;
        }
        // A job is already open, so another is not added.
        if (open != null) {
            return;
        }
        // The job type is MINE, but the stockpile job is recognised only by its target id, never
        // by its type.
        ColonyJob job = ColonyJob.builder(UUID.randomUUID(), new ColonyActor(core.coreId(), ColonyActor.Type.CORE),
                        ColonyJobType.MINE, 1)
                .targetId(JOB)
                .destination(core.getBlockPos())
                .priority(ColonyJobPriority.DEVELOPMENT)
                .description("Stockpile for death (" + SET + ", " + ColonyBiomass.whole(ColonyBiomass.stockpileCost()) + " biomass)")
                .createdAtTick(level.getGameTime())
                .build();
        core.addStockpileJob(job);
    }

    // --- performing: a worker at the Core spends the biomass and saves the stockpile ---

    public boolean perform(CoreBlockEntity core, CoreWorkerEntity worker, ColonyJob job) {
        if (!isJob(job) || !core.ownsUnit(worker) || !worker.isAlive()) {
            return false;
        }
        // The worker must stand within 5 blocks of the Core's center; until then it is refused
        // without cancelling the job.
        if (worker.distanceToSqr(Vec3.atCenterOf(core.getBlockPos())) > REACH_SQR) {
            return false;
        }
        // The flag is set only when the spend succeeds, so a stockpile that is already saved is
        // never paid for twice.
        if (!saved && core.spendBiomassBeyondSubCore(ColonyBiomass.stockpileCost())) {
            saved = true;
            core.advanceJob(worker, job.id(), 1, core.getBlockPos());
            core.setChanged();
            ObriRoMod.LOGGER.info("Core at {}: stockpile for death saved ({}) for {} biomass",
                    core.getBlockPos().toShortString(), SET, ColonyBiomass.whole(ColonyBiomass.stockpileCost()));
            return true;
        }
        // The job is cancelled but the call still returns true, because it has been dealt with
        // either way.
        core.cancelJob(job, saved ? "The stockpile is saved" : "Not enough biomass for the stockpile");
        return true;
    }

    // --- lifecycle ---

    /** Marks the stockpile as spent. */
    public void used() {
        saved = false;
    }

    /** Test-only. */
    public void setSavedForTest(boolean value) {
        saved = value;
    }

    // --- persistence ---

    public void save(CompoundTag tag) {
        // Only true is written; an absent key loads as false, which is the unsaved state.
        if (saved) {
            tag.putBoolean("stockpileForDeath", true);
        }
    }

    public void load(CompoundTag tag) {
        saved = tag.getBoolean("stockpileForDeath");
    }
}
