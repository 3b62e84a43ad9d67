/*
 * Keeps a queue of blocks left at a room's old site after relocation and removes them one at a
 * time through MINE jobs owned by the core. record fills the queue from a relocation result. plan
 * then issues a single job for the highest remaining block, but only when no unfinished salvage
 * job exists. On each worker attempt, perform first empties a container one slot per call, then
 * breaks the block and gives the worker the recorded material. finish drops the entry, advances
 * the job, and plans and claims the next one, so salvage runs as a chain. The queue is saved to
 * NBT and loaded back.
 */
package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.job.ColonyActor;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobPriority;
import dev.obriro.colony.job.ColonyJobType;
import dev.obriro.entity.CoreWorkerEntity;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Core-owned physical demolition of the blocks left behind by relocated rooms. Each entry is removed
 * by a worker only while the block still matches the recorded state.
 */
public final class ColonyRoomSalvage {
  /**
   * Salvage jobs are recognised by this id in their targetId, which is what isJob checks.
   */
  public static final net.minecraft.resources.ResourceLocation JOB =
    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("core_colony", "retired_room_salvage");

  /** A retired block state, the item it refunds, and the position from which it is approached. */
  public record Entry(BlockPos pos, net.minecraft.world.level.block.state.BlockState expected,
                      net.minecraft.world.item.Item material, BlockPos approach) {}

  /**
   * Keyed by block position, so each cell has at most one pending entry.
   */
  private final java.util.Map<BlockPos, Entry> remaining = new java.util.LinkedHashMap<>();

  public boolean contains(BlockPos pos) {
    return remaining.containsKey(pos);
  }

  public int remaining() {
    return remaining.size();
  }

  public java.util.Optional<Entry> entry(BlockPos pos) {
    return java.util.Optional.ofNullable(remaining.get(pos));
  }

  public static boolean isJob(ColonyJob job) {
    return job != null && JOB.equals(job.targetId());
  }

  public void record(ColonyStructurePlanner.RelocationResult result) {
    // Results where no relocation happened add nothing.
    if (!result.relocated()) {
      return;
    }
    java.util.Set<BlockPos> reused = new java.util.HashSet<>();
    result.replacement().ifPresent(blueprint ->
      blueprint.placements().forEach(placement -> reused.add(placement.pos())));
    // Only placements that have a known room material and are not reused by the replacement are salvaged.
    for (RoomPlacement placement : result.reclaimablePlacements()) {
      if (reused.contains(placement.pos())
        || dev.obriro.block.entity.CoreBlockEntity.roomMaterial(placement)
          == net.minecraft.world.item.Items.AIR) {
        continue;
      }
      // The approach cell is one block above the old center's height, at the same x and z. For
      // example, a placement at (10, 64, 5) with the center at y 64 gives (10, 65, 5).
      BlockPos approach = placement.pos().atY(result.oldBlueprint().center().getY() + 1);
      remaining.putIfAbsent(placement.pos(), new Entry(placement.pos(), placement.state(),
        dev.obriro.block.entity.CoreBlockEntity.roomMaterial(placement), approach));
    }
  }

  public void plan(CoreBlockEntity core) {
    // Planning needs a revealed core on a server level.
    if (!core.phase().revealed() || !(core.getLevel() instanceof ServerLevel level)) {
      return;
    }
    // At most one non-terminal salvage job exists at a time; finish plans the next one after each
    // removal.
    if (core.colonyJobs().stream().anyMatch(job -> isJob(job) && !job.state().isTerminal())) {
      return;
    }
    // Picks the highest block first and breaks ties by packed position, so demolition runs
    // top-down in a fixed order; a roof goes before the walls under it.
    Entry next = remaining.values().stream()
      .sorted(Comparator.comparingInt((Entry e) -> e.pos().getY()).reversed()
        .thenComparing(e -> e.pos().asLong())).findFirst().orElse(null);
    if (next == null) {
      return;
    }
    core.addSalvageJob(ColonyJob.builder(java.util.UUID.randomUUID(),
        new ColonyActor(core.coreId(), ColonyActor.Type.CORE), ColonyJobType.MINE, 1)
      .targetId(JOB).itemId(BuiltInRegistries.ITEM.getKey(next.material())).destination(next.pos())
      .priority(ColonyJobPriority.CRITICAL).description("Physically evacuate and reclaim the retired room")
      .createdAtTick(level.getGameTime()).build());
  }

  /**
   * Returns false when the worker cannot act now, and true when it made progress, finished the
   * entry, or is still mid-break.
   */
  public boolean perform(CoreBlockEntity core, CoreWorkerEntity worker, ColonyJob job) {
    Entry entry = job == null ? null : remaining.get(job.destination());
    // The job must be a salvage job that the worker has claimed, for a queued position in a loaded
    // chunk. The worker must be alive, owned by this core, in the same level and without a combat
    // target.
    if (entry == null || !isJob(job) || !core.ownsUnit(worker) || worker.level() != core.getLevel()
      || worker.getTarget() != null || !worker.isAlive() || !(core.getLevel() instanceof ServerLevel level)
      || !level.hasChunkAt(entry.pos()) || core.claimedJob(worker).filter(j -> j.id().equals(job.id())).isEmpty()) {
      return false;
    }
    // 20.25 is 4.5 squared, so the worker's eyes must be within 4.5 blocks of the block's center.
    if (worker.getEyePosition().distanceToSqr(Vec3.atCenterOf(entry.pos())) > 20.25
      || !CoreMovement.canStandForWork(worker, CoreMovement.feet(worker))) {
      return false;
    }
    BlockState state = level.getBlockState(entry.pos());
    if (!matches(entry, state) || core.isPlannedRoomPosition(entry.pos())) {
      // The old state is gone or the position belongs to a planned room; leave the block as it is.
      finish(core, worker, job, entry.pos());
      return true;
    }
    BlockEntity blockEntity = level.getBlockEntity(entry.pos());
    // Moves one non-empty slot per call and returns true. If the worker cannot carry that stack,
    // it returns false and leaves the block standing.
    if (blockEntity instanceof net.minecraft.world.Container container && !container.isEmpty()) {
      for (int slot = 0; slot < container.getContainerSize(); slot++) {
        ItemStack stack = container.getItem(slot);
        if (stack.isEmpty()) {
          continue;
        }
        if (!SharedStorage.canInsert(worker.inventory(), stack)) {
          return false;
        }
        ItemStack removed = container.removeItem(slot, stack.getCount());
        SharedStorage.insert(worker.inventory(), removed);
        container.setChanged();
        UnitContainerUse.used(worker, core, entry.pos());
        return true;
      }
      return false;
    }
    boolean bed = state.getBlock() instanceof net.minecraft.world.level.block.BedBlock;
    // Block entities that are neither containers nor beds are left in place.
    if (blockEntity != null && !(blockEntity instanceof net.minecraft.world.Container) && !bed) {
      return false;
    }
    ItemStack refund = new ItemStack(entry.material());
    // Also refuses while any living entity stands in the block's cell or the cell above it.
    if (!SharedStorage.canInsert(worker.inventory(), refund) || !UnitTools.breaks(worker, state)
      || !level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
        new net.minecraft.world.phys.AABB(entry.pos()).expandTowards(0, 1, 0),
        net.minecraft.world.entity.LivingEntity::isAlive).isEmpty()) {
      return false;
    }
    // Returning true while the break is still in progress keeps the job alive for the next call.
    if (!UnitBlockBreaking.ready(worker, entry.pos())) {
      return true;
    }
    BlockPos head = bed ? ColonyStructurePlanner.bedHead(entry.pos(), state) : null;
    // The head half is cleared first with drops suppressed, and only when it is the same bed
    // block, so breaking the foot does not drop an item beside the refund.
    if (head != null && level.getBlockState(head).is(state.getBlock())) {
      level.levelEvent(net.minecraft.world.level.block.LevelEvent.PARTICLES_DESTROY_BLOCK,
        head, net.minecraft.world.level.block.Block.getId(level.getBlockState(head)));
      level.setBlock(head, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(),
        net.minecraft.world.level.block.Block.UPDATE_ALL
          | net.minecraft.world.level.block.Block.UPDATE_SUPPRESS_DROPS);
    }
    // Skips the break if the cell is already air. destroyBlock runs without drops because the
    // refund below stands in for them.
    if (!level.getBlockState(entry.pos()).isAir() && !level.destroyBlock(entry.pos(), false, worker)) {
      return false;
    }
    SharedStorage.insert(worker.inventory(), refund);
    // The road network also drops any segment at this cell.
    core.roadNetwork().removeSegment(entry.pos());
    finish(core, worker, job, entry.pos());
    return true;
  }

  public static boolean matches(Entry entry, BlockState state) {
    // A dirt entry also accepts farmland and grass blocks, so a dirt cell that was tilled or grown
    // over is still salvaged.
    return entry.expected().is(net.minecraft.world.level.block.Blocks.DIRT)
      ? state.is(net.minecraft.world.level.block.Blocks.DIRT)
        || state.is(net.minecraft.world.level.block.Blocks.FARMLAND)
        || state.is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK)
      : state.is(entry.expected().getBlock());
  }

  private void finish(CoreBlockEntity core, CoreWorkerEntity worker, ColonyJob job, BlockPos pos) {
    // Removes the entry before advancing the job. If more remain, a new job is planned and the
    // same worker claims it straight away.
    remaining.remove(pos);
    core.advanceJob(worker, job.id(), 1, pos);
    SharedStorage.invalidate(core);
    core.setChanged();
    if (!remaining.isEmpty()) {
      plan(core);
      core.claimNextJob(worker, ColonyRoomSalvage::isJob);
    }
  }

  /**
   * Writes the remaining entries in the map's insertion order, each with its position, approach
   * cell, expected block state and material id.
   */
  public CompoundTag save() {
    CompoundTag data = new CompoundTag();
    ListTag entries = new ListTag();
    for (Entry entry : remaining.values()) {
      CompoundTag tag = new CompoundTag();
      tag.putLong("pos", entry.pos().asLong());
      tag.putLong("approach", entry.approach().asLong());
      tag.put("state", net.minecraft.nbt.NbtUtils.writeBlockState(entry.expected()));
      tag.putString("material", BuiltInRegistries.ITEM.getKey(entry.material()).toString());
      entries.add(tag);
    }
    data.put("entries", entries);
    return data;
  }

  public void load(CompoundTag data) {
    // Clears the queue first, so loading replaces rather than merges. Entries whose material id is
    // unparseable or unregistered are dropped.
    remaining.clear();
    for (Tag value : data.getList("entries", Tag.TAG_COMPOUND)) {
      CompoundTag tag = (CompoundTag) value;
      net.minecraft.resources.ResourceLocation id =
        net.minecraft.resources.ResourceLocation.tryParse(tag.getString("material"));
      if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
        continue;
      }
      BlockPos pos = BlockPos.of(tag.getLong("pos"));
      remaining.put(pos, new Entry(pos,
        net.minecraft.nbt.NbtUtils.readBlockState(
          net.minecraft.core.registries.BuiltInRegistries.BLOCK.asLookup(), tag.getCompound("state")),
        BuiltInRegistries.ITEM.get(id), BlockPos.of(tag.getLong("approach"))));
    }
  }
}
