package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.job.ColonyActor;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobPriority;
import dev.obriro.colony.job.ColonyJobType;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.network.ColonyNetwork;
import dev.obriro.registry.ModParticles;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.phys.Vec3;

/*
 * Colonists clear the containers on the colony's land: structure chests
 * that still hold their loot table, and other players' chests that the
 * colony may take (Finders Keepers). The contents go into the worker's
 * inventory and from there into colony storage.
 */
public final class ColonyStructureLoot {

    public static final ResourceLocation JOB =
            ResourceLocation.fromNamespaceAndPath("core_colony", "structure_loot");
    private static final long SCAN_TICKS = 600L;
    private static final int TAKE_TICKS = 10;
    /** How far below the core containers are still considered. */
    private static final int MAX_DEPTH = 24;
    /** One in-game day before a chest left for later gets another look. */
    private static final long RETRY_TICKS = 24000L;

    private final Set<BlockPos> claimed = new LinkedHashSet<>();
    private final Map<BlockPos, Long> waiting = new HashMap<>();
    private long lastScan = Long.MIN_VALUE;
    /** Horizontal distance from the core within which players get the chest marks. */
    public static final double SHOW_RANGE = 160.0;
    private boolean shown;   // whether the last sent mark list was non-empty

    public static boolean isJob(ColonyJob job) {
        return job != null && JOB.equals(job.targetId());
    }

    /** Whether the position is on the colony's list of containers to clear. */
    public boolean claimed(BlockPos pos) {
        return claimed.contains(pos);
    }

    /** Whether the position is a claimed container that no player owns. */
    public boolean claimedLoot(ServerLevel level, BlockPos pos) {
        return claimed.contains(pos) && ChestOwnership.ownerId(level, pos) == null;
    }

    /** A player-owned container the colony may take: the owner is not spared
     *  and the container does not belong to this colony. */
    private static boolean playersToTake(CoreBlockEntity core, ServerLevel level, BlockEntity blockEntity) {
        UUID owner = ChestOwnership.owner(blockEntity) == null ? null : ChestOwnership.owner(blockEntity).player();
        return owner != null && !spared(core, level, owner) && !ChestOwnership.colonys(level, core, blockEntity.getBlockPos());
    }

    /** Friends of the colony keep their chests. */
    public static boolean spared(CoreBlockEntity core, ServerLevel level, UUID owner) {
        // A friend either of this colony's standing or by the server-wide advancement.
        return core.standing().isFriend(core, owner) || ColonyAdvancements.friend(level.getServer(), owner);
    }

    public int size() {
        return claimed.size();
    }

    public void plan(CoreBlockEntity core) {
        if (core.phase().number() < 3 || !(core.getLevel() instanceof ServerLevel level)) {
            return;
        }
        long now = level.getGameTime();
        // Rescan the claimed chunks for containers to clear every SCAN_TICKS.
        if (lastScan == Long.MIN_VALUE || now - lastScan >= SCAN_TICKS) {
            lastScan = now;
            // Only loaded chunks are scanned.
            for (ChunkPos chunk : core.claims().chunks()) {
                if (!level.hasChunk(chunk.x, chunk.z)) {
                    continue;
                }
                for (BlockEntity blockEntity : level.getChunk(chunk.x, chunk.z).getBlockEntities().values()) {
                    // Skip containers far below the core and the colony's own storage.
                    if (blockEntity.getBlockPos().getY() < core.getBlockPos().getY() - MAX_DEPTH
                            || core.isColonyStorage(blockEntity.getBlockPos())) {
                        continue;
                    }
                    boolean loot = blockEntity instanceof RandomizableContainerBlockEntity container
                            && container.getLootTable() != null;   // never opened
                    // A player's container is claimed only while it holds something. An unrolled
                    // loot chest is claimed even though it reads as empty until its table is
                    // rolled.
                    boolean players = !loot && playersToTake(core, level, blockEntity)
                            && !((Container) blockEntity).isEmpty();
                    // Set.add returns false for a position already claimed, so the core is marked
                    // changed only for new claims. The position is stored immutable so the set key
                    // cannot change.
                    if ((loot || players) && claimed.add(blockEntity.getBlockPos().immutable())) {
                        core.setChanged();
                    }
                }
            }
        }
        // Drop claims for containers that are gone, emptied, or no longer takeable.
        if (claimed.removeIf(pos -> level.hasChunkAt(pos) && (
                !(level.getBlockEntity(pos) instanceof Container container)
                || !(container instanceof RandomizableContainerBlockEntity loot
                        && loot.getLootTable() != null) && container.isEmpty()
                || ChestOwnership.ownerId(level, pos) != null && !playersToTake(core, level, level.getBlockEntity(pos))))) {
            core.setChanged();
        }
        showClaimed(core, level);
        // Only one structure-loot job is open at a time. Nothing is handed out while a
        // non-terminal one exists.
        if (claimed.isEmpty() || core.colonyJobs().stream().anyMatch(job -> isJob(job) && !job.state().isTerminal())) {
            return;
        }
        handOut(core, level, now);
    }

    /** Sends the unowned claimed containers to nearby players; an empty list is
     *  sent once to clear a previously shown mark. */
    private void showClaimed(CoreBlockEntity core, ServerLevel level) {
        // LinkedHashSet keeps insertion order, so the first 128 claims are sent.
        List<BlockPos> loot = claimed.stream()
                .filter(pos -> claimedLoot(level, pos))
                .limit(128).toList();   // keeps the packet bounded
        // After one empty list is sent, shown is false and later empty lists are skipped.
        if (loot.isEmpty() && !shown) {
            return;
        }
        shown = !loot.isEmpty();
        var payload = new ColonyNetwork.ClaimedChests(core.getBlockPos(), loot);
        BlockPos c = core.getBlockPos();
        for (ServerPlayer player : level.players()) {
            // Horizontal distance to the core block's centre. A player at x = 160.5, z = 0.5 with
            // the core at 0, 0 is exactly 160 away and still gets the marks.
            if (Math.hypot(player.getX() - c.getX() - 0.5, player.getZ() - c.getZ() - 0.5) <= SHOW_RANGE) {
                ColonyNetwork.send(player, payload);
            }
        }
    }

    /** Locked-chest sound and particles for a refused access. */
    public static void refused(ServerLevel level, BlockPos pos) {
        level.playSound(null, pos, SoundEvents.CHEST_LOCKED, SoundSource.BLOCKS, 0.8F, 0.6F);
        level.sendParticles(ModParticles.MIASMA_SEED, pos.getX() + 0.5, pos.getY() + 0.9,
                pos.getZ() + 0.5, 6, 0.3, 0.1, 0.3, 0.01);
    }

    private void handOut(CoreBlockEntity core, ServerLevel level, long now) {
        // Positions left for later become available again once their wait is over.
        waiting.values().removeIf(until -> until <= now);
        // Picks the nearest loaded claim by squared distance to the core, skipping waiting ones.
        // If every claim waits or is unloaded, no job is made.
        BlockPos next = claimed.stream()
                .filter(pos -> level.hasChunkAt(pos)
                        && !waiting.containsKey(pos))
                .min(Comparator.comparingDouble(pos -> pos.distSqr(core.getBlockPos())))
                .orElse(null);
        if (next == null) {
            return;
        }
        core.addStructureLootJob(ColonyJob.builder(UUID.randomUUID(),
                        new ColonyActor(core.coreId(), ColonyActor.Type.CORE), ColonyJobType.MINE, 1)
                .targetId(JOB)
                // Names the chest itself as the job's item.
                .itemId(BuiltInRegistries.ITEM.getKey(Items.CHEST))
                .destination(next).priority(ColonyJobPriority.DEVELOPMENT)
                .description(ChestOwnership.ownerId(level, next) != null
                        ? "Empty a player's chest on the colony's land into colony storage (Finders Keepers)"
                        : "Take the loot of a structure's chest into colony storage")
                .createdAtTick(now).build());
    }

    public boolean perform(CoreBlockEntity core, CoreWorkerEntity worker, ColonyJob job) {
        if (!(core.getLevel() instanceof ServerLevel level) || job == null) {
            return false;
        }
        BlockPos pos = job.destination();
        if (!claimed.contains(pos) || !(level.getBlockEntity(pos) instanceof Container container)) {
            // The container is gone, or the plan dropped its claim (emptied or no longer takeable):
            // nothing left to take.
            finish(core, worker, job, pos);
            return true;
        }
        // The worker must be at the chest before taking anything.
        if (worker.getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) > 20.25D) {
            return false;
        }
        worker.getNavigation().stop();
        worker.getMoveControl().setWantedPosition(worker.getX(), worker.getY(), worker.getZ(), 0.0D);
        worker.getLookControl().setLookAt(Vec3.atCenterOf(pos));
        core.showContainerUse(pos);
        // Rolling clears the loot table. The next call falls through to taking stacks.
        if (container instanceof RandomizableContainerBlockEntity loot
                && loot.getLootTable() != null) {
            // Roll the loot table first; the contents are taken on later ticks.
            loot.unpackLootTable(null);
            level.playSound(null, pos, SoundEvents.CHEST_OPEN, SoundSource.BLOCKS, 0.5F, 1.0F);
            worker.swing(InteractionHand.MAIN_HAND);
            return true;
        }
        // One stack every TAKE_TICKS ticks.
        if (worker.tickCount % TAKE_TICKS != 0) {
            return true;
        }
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }
            // A full inventory leaves the rest in the chest.
            if (!SharedStorage.canInsert(worker.inventory(), stack)) {
                core.advanceJob(worker, job.id(), 1, pos);
                return true;
            }
            // The whole stack is removed, matching the whole-stack canInsert check above.
            SharedStorage.insert(worker.inventory(), container.removeItem(slot, stack.getCount()));
            container.setChanged();
            worker.swing(InteractionHand.MAIN_HAND);
            UUID owner = ChestOwnership.ownerId(level, pos);
            // This is checked after each removal. It fires only on the removal that leaves the
            // container empty.
            if (owner != null && container.isEmpty()) {
                // An emptied player chest: award the owner now if online, otherwise record it.
                if (level.getServer().getPlayerList().getPlayer(owner) instanceof ServerPlayer online) {
                    ColonyAdvancements.award(online, "finders_keepers");
                } else {
                    core.standing().owe(core, owner);
                }
            }
            return true;
        }
        // Emptied: close the chest and end the job.
        level.playSound(null, pos, SoundEvents.CHEST_CLOSE, SoundSource.BLOCKS, 0.5F, 1.0F);
        finish(core, worker, job, pos);
        return true;
    }

    /** Keeps the position out of job hand-out for RETRY_TICKS. */
    public void leaveForLater(CoreBlockEntity core, BlockPos pos) {
        if (core.getLevel() != null) {
            // The wait ends one day after the current game time. It is not written by save.
            waiting.put(pos.immutable(), core.getLevel().getGameTime() + RETRY_TICKS);
        }
    }

    private void finish(CoreBlockEntity core, CoreWorkerEntity worker, ColonyJob job, BlockPos pos) {
        claimed.remove(pos);
        core.advanceJob(worker, job.id(), 1, pos);
        core.setChanged();
        // The next container is queued at once, without waiting for the next plan.
        if (!claimed.isEmpty() && core.getLevel() instanceof ServerLevel level) {
            handOut(core, level, level.getGameTime());   // queue the next container
        }
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Only claims are written. Wait times and the last scan time are not.
        tag.put("claimed", new LongArrayTag(claimed.stream().mapToLong(BlockPos::asLong).toArray()));
        return tag;
    }

    public void load(CompoundTag tag) {
        claimed.clear();
        for (long value : tag.getLongArray("claimed")) {
            claimed.add(BlockPos.of(value));
        }
    }
}
