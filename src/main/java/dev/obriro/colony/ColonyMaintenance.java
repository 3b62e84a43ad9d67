package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.job.ColonyActor;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobPriority;
import dev.obriro.colony.job.ColonyJobType;
import dev.obriro.entity.CoreWorkerEntity;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Basic Maintenance: the Core's maintenance jobs, the shell it remembers, and the campfire jobs it withdraws.
 */
public final class ColonyMaintenance {
    public static final ResourceLocation SHELL = id("maintenance_shell");
    public static final ResourceLocation MESH = id("maintenance_mesh");
    public static final ResourceLocation REBUILD = id("maintenance_campfire_rebuild");
    public static final ResourceLocation RELIGHT = id("maintenance_campfire_relight");
    public static final ResourceLocation COOK = id("maintenance_campfire_cook");
    public static final ResourceLocation COLLECT = id("maintenance_campfire_collect");
    public static final ResourceLocation TORCH = id("maintenance_torch");
    public static final ResourceLocation LANTERN = id("maintenance_lantern");

    private final Set<BlockPos> shell = new HashSet<>();
    /** Light spots that hold their light (memory only). */
    private final Set<BlockPos> lit = new HashSet<>();
    private boolean migrateShell;

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("core_colony", path);
    }

    public static boolean isJob(ColonyJob job) {
        return job != null && job.targetId() != null && Set.of(SHELL, MESH, REBUILD, RELIGHT, COOK, COLLECT, TORCH, LANTERN)
                .contains(job.targetId());
    }

    public static boolean isShellJob(ColonyJob job) {
        return job != null && (SHELL.equals(job.targetId()) || MESH.equals(job.targetId()));
    }

    public static boolean isLightingJob(ColonyJob job) {
        return job != null && (TORCH.equals(job.targetId()) || LANTERN.equals(job.targetId()));
    }

    /** Whether another body stands at the worker's site. */
    public static boolean occupiedAtSite(CoreWorkerEntity worker, BlockPos site) {
        // The site's cell and the one above it, where a body would stand in the way.
        return !worker.level().getEntitiesOfClass(LivingEntity.class, new AABB(site).expandTowards(0, 1, 0),
                body -> body != worker && body.isAlive()).isEmpty();
    }

    /** Plans lighting jobs of this kind (TORCH or LANTERN) for the spots not lit yet. */
    public void planLighting(CoreBlockEntity core, ResourceLocation kind, Map<BlockPos, BlockState> spots) {
        if (!(core.getLevel() instanceof ServerLevel level)) return;
        Item light = TORCH.equals(kind) ? Items.TORCH : Items.LANTERN;
        for (Map.Entry<BlockPos, BlockState> spot : spots.entrySet()) {
            BlockPos pos = spot.getKey();
            if (!level.hasChunkAt(pos)) continue;
            // A spot holding its light is settled; one that lost it is planned again.
            if (level.getBlockState(pos).is(spot.getValue().getBlock())) {
                lit.add(pos.immutable());
                continue;
            }
            lit.remove(pos);
            if (!level.getBlockState(pos).isAir()) continue;
            addJob(core, level, kind, light, pos, "Light the colony: " + BuiltInRegistries.ITEM.getKey(light).getPath());
        }
    }

    /** One maintenance job of that kind to place the item at pos, unless one is open there already. */
    private static void addJob(CoreBlockEntity core, ServerLevel level, ResourceLocation kind, Item item, BlockPos pos, String what) {
        boolean open = core.colonyJobs().stream().anyMatch(job -> !job.state().isTerminal()
                && kind.equals(job.targetId()) && pos.equals(job.destination()));
        if (open) return;
        core.addMaintenanceJob(ColonyJob.builder(UUID.randomUUID(), new ColonyActor(core.coreId(), ColonyActor.Type.CORE),
                        ColonyJobType.BUILD, 1)
                .targetId(kind)
                .itemId(BuiltInRegistries.ITEM.getKey(item))
                .destination(pos)
                .priority(ColonyJobPriority.DEVELOPMENT)
                .description(what + " at " + pos.toShortString())
                .createdAtTick(level.getGameTime())
                .build());
    }

    /** Whether the light at this spot is settled (nothing left to do there). */
    public boolean lightingSettled(BlockPos spot) {
        return lit.contains(spot);
    }

    /** One step of a lighting job; true when it made progress. */
    public boolean perform(CoreBlockEntity core, CoreWorkerEntity worker, ColonyJob job) {
        if (!isJob(job) || job.destination() == null || job.itemId() == null
                || !(worker.level() instanceof ServerLevel level)) return false;
        BlockPos spot = job.destination();
        Item item = BuiltInRegistries.ITEM.get(job.itemId());
        BlockState wanted = isLightingJob(job) ? ColonyLighting.desiredState(core.getBlockPos(), job.targetId(), spot)
                : Block.byItem(item).defaultBlockState();
        if (wanted == null || wanted.isAir()) return false;
        // Already in place: the job is done.
        if (level.getBlockState(spot).is(wanted.getBlock())) {
            if (isLightingJob(job)) lit.add(spot.immutable());
            core.advanceJob(worker, job.id(), 1, spot);
            return true;
        }
        // Placing needs the spot free, the worker within reach of it and the item at hand.
        boolean offhand = worker.getOffhandItem().is(item);
        if (!level.getBlockState(spot).canBeReplaced() || !wanted.canSurvive(level, spot)
                || worker.getEyePosition().distanceToSqr(Vec3.atCenterOf(spot)) > 4.5 * 4.5
                || !offhand && SharedStorage.count(worker.inventory(), item) == 0) return false;
        if (offhand) {
            worker.getOffhandItem().shrink(1);
        } else {
            SharedStorage.take(worker.inventory(), item, 1);
        }
        level.setBlock(spot, wanted, 3);
        worker.swing(InteractionHand.MAIN_HAND);
        ColonyLighting.showPlacing(worker, spot, wanted);
        if (isShellJob(job)) rememberShell(spot);
        if (isLightingJob(job)) lit.add(spot.immutable());
        core.advanceJob(worker, job.id(), 1, spot);
        return true;
    }

    public void rememberShell(BlockPos pos) {
        // Stored immutable, so a mutable position passed in cannot later change a key inside the
        // set.
        shell.add(pos.immutable());
    }

    /** True for remembered shell blocks, or for loaded air when the Core still migrates its shell. */
    public boolean remembersShell(Level level, BlockPos pos) {
        if (shell.contains(pos)) return true;
        // During migration, air counts as shell only in loaded chunks; an unloaded position is
        // never remembered this way.
        return migrateShell && level.hasChunkAt(pos) && level.getBlockState(pos).isAir();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Sorted, so the same shell always saves as the same array whatever the set's iteration
        // order.
        tag.putLongArray("shell", shell.stream().mapToLong(BlockPos::asLong).sorted().toArray());
        tag.putBoolean("migrateShell", migrateShell);
        return tag;
    }

    public void load(CompoundTag tag) {
        // Cleared first, so loading twice never merges two saves.
        shell.clear();
        // Without saved maintenance data the Core treats air in its shell as remembered.
        migrateShell = tag == null || tag.getBoolean("migrateShell");
        if (tag != null) for (long value : tag.getLongArray("shell")) shell.add(BlockPos.of(value));
    }

    /** Withdraws the campfire jobs and plans the mending of remembered shell blocks now gone, on a server level. */
    public void plan(CoreBlockEntity core) {
        // On a client level nothing is withdrawn.
        if (!(core.getLevel() instanceof ServerLevel server)) return;
        withdrawCampfire(core, server);
        for (BlockPos pos : shell) {
            if (server.hasChunkAt(pos) && server.getBlockState(pos).isAir()) {
                addJob(core, server, SHELL, dev.obriro.registry.ModBlocks.CORE_SHELL_ITEM, pos, "Mend the shell");
            }
        }
    }

    private static void withdrawCampfire(CoreBlockEntity core, ServerLevel level) {
        for (ColonyJob job : core.colonyJobs()) {
            // Terminal jobs are skipped so none is cancelled twice. Shell and mesh jobs are never
            // withdrawn here.
            if (job.state().isTerminal() || job.targetId() == null
                    || !Set.of(REBUILD, RELIGHT, COOK, COLLECT).contains(job.targetId())) continue;
            core.cancelJob(job, "No campfire any more: the Grafting Root stands in its place");
        }
    }

    /**
     * Whether a worker can work at {@code anchor} right now: alive, without a target, within three blocks of it
     * and standing where work is possible.
     */
    public static boolean canWorkAt(CoreWorkerEntity worker, BlockPos anchor) {
        // 9.0 is three blocks squared.
        return worker.isAlive() && worker.getTarget() == null && worker.level().hasChunkAt(anchor)
                && worker.distanceToSqr(Vec3.atCenterOf(anchor)) <= 9.0
                && CoreMovement.canStandForWork(worker, worker.blockPosition());
    }
}
