package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.job.ColonyActor;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobPriority;
import dev.obriro.colony.job.ColonyJobType;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A core's ledger of temporary ways: blocks units place to get somewhere, what they owe back
 * for them, and the jobs that take them down again.
 */
public final class ColonyTemporaryWays {
    /** Way jobs are known by this target id. */
    public static final ResourceLocation JOB = ResourceLocation.fromNamespaceAndPath("core_colony", "temporary_way");
    /** A way not kept is taken down at the latest this long after it was placed (5 minutes). */
    private static final long STAND_TICKS = 20L * 60 * 5;

    /** A way block: what it is, who placed it, whether its drops are owed back, what it served, when. */
    private record Way(Block block, UUID by, boolean owedBack, BlockPos anchor, boolean keep, long placedAt) {
    }

    /** The ways in the order they were placed. */
    private final Map<BlockPos, Way> ways = new LinkedHashMap<>();
    /** What each unit owes back, by item. */
    private final Map<UUID, Map<Item, Integer>> debts = new HashMap<>();

    /** Whether the job is a temporary-way job. */
    public static boolean isJob(ColonyJob job) {
        return job != null && JOB.equals(job.targetId());
    }

    /** Remembers a way block a unit placed. */
    public void record(CoreBlockEntity core, BlockPos pos, Block block, UUID by, boolean owedBack, BlockPos anchor,
                       boolean keep) {
        long now = core.getLevel() == null ? 0L : core.getLevel().getGameTime();
        ways.put(pos.immutable(), new Way(block, by, owedBack, anchor.immutable(), keep, now));
        core.setChanged();
    }

    /** A way block was dug out or taken down: its record goes. */
    public void forget(CoreBlockEntity core, BlockPos pos) {
        if (ways.remove(pos) != null) core.setChanged();
    }

    /** Whether this is a recorded way block. */
    public boolean contains(BlockPos pos) {
        return ways.containsKey(pos);
    }

    /** Whether the recorded block still stands. */
    public boolean standing(ServerLevel level, BlockPos pos) {
        Way way = ways.get(pos);
        return way != null && level.hasChunkAt(pos) && level.getBlockState(pos).is(way.block());
    }

    /** Whether what this way block drops is owed back. */
    public boolean owedBack(BlockPos pos) {
        Way way = ways.get(pos);
        return way != null && way.owedBack();
    }

    /** The unit now owes this many of the item. */
    public void owe(Mob unit, Item item, int count) {
        if (count <= 0) return;
        debts.computeIfAbsent(unit.getUUID(), id -> new HashMap<>()).merge(item, count, Integer::sum);
    }

    /** How many of the item the unit still owes. */
    public int owed(Mob unit, Item item) {
        return debts.getOrDefault(unit.getUUID(), Map.of()).getOrDefault(item, 0);
    }

    /** Lowers the unit's debt of the item. */
    public void repay(Mob unit, Item item, int count) {
        Map<Item, Integer> owes = debts.get(unit.getUUID());
        if (owes == null || count <= 0) return;
        int left = owes.getOrDefault(item, 0) - count;
        if (left > 0) owes.put(item, left);
        else owes.remove(item);
        if (owes.isEmpty()) debts.remove(unit.getUUID());
    }

    /** Squares the unit's debts with what it carries: no debt is larger than what is carried of it. */
    public void settle(Mob unit, Container carried) {
        Map<Item, Integer> owes = debts.get(unit.getUUID());
        if (owes == null) return;
        owes.replaceAll((item, count) -> Math.min(count, SharedStorage.count(carried, item)));
        owes.values().removeIf(count -> count <= 0);
        if (owes.isEmpty()) debts.remove(unit.getUUID());
    }

    /** Whether way jobs are waiting. */
    public boolean ordersWaiting(CoreBlockEntity core) {
        return core.colonyJobs().stream().anyMatch(job -> isJob(job) && !job.state().isTerminal());
    }

    /**
     * The next way to take down, as a job for the Core's queue, or null: one live way job at a
     * time, the highest way first, once its anchor is served (no longer open) or it stood too long.
     */
    public @Nullable ColonyJob nextJob(CoreBlockEntity core) {
        if (!(core.getLevel() instanceof ServerLevel level) || ordersWaiting(core)) return null;
        long now = level.getGameTime();
        BlockPos next = null;
        for (Map.Entry<BlockPos, Way> entry : ways.entrySet()) {
            Way way = entry.getValue();
            if (way.keep() || !level.hasChunkAt(entry.getKey())) continue;
            boolean served = !level.getBlockState(way.anchor()).isAir() || now - way.placedAt() > STAND_TICKS;
            if (served && (next == null || entry.getKey().getY() > next.getY())) next = entry.getKey();
        }
        if (next == null) return null;
        return ColonyJob.builder(UUID.randomUUID(), new ColonyActor(core.coreId(), ColonyActor.Type.CORE),
                        ColonyJobType.MINE, 1)
                .targetId(JOB).itemId(BuiltInRegistries.ITEM.getKey(ways.get(next).block().asItem()))
                .destination(next).priority(ColonyJobPriority.CONVENIENCE)
                .description("Take down a temporary way").createdAtTick(now).build();
    }

    /** One step of a way job; true when it made progress. */
    public <T extends Mob & CoreLaborer> boolean perform(CoreBlockEntity core, T unit, ColonyJob job) {
        if (!isJob(job) || job.destination() == null || !(unit.level() instanceof ServerLevel level)
                || !level.hasChunkAt(job.destination())) return false;
        BlockPos pos = job.destination();
        Way way = ways.get(pos);
        BlockState state = level.getBlockState(pos);
        if (way == null || !state.is(way.block())) {
            // Gone already: nothing left to take down.
            forget(core, pos);
            core.advanceJob(unit, job.id(), 1, pos);
            return true;
        }
        // 20.25 is 4.5 squared: the block must be within reach of the unit's eyes.
        if (unit.getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) > 20.25
                || !CoreMovement.canStandForWork(unit, CoreMovement.feet(unit))
                || CoreMovement.feet(unit).equals(pos.above())
                || !level.getEntitiesOfClass(LivingEntity.class, new AABB(pos.above()),
                        other -> other != unit && other.isAlive()).isEmpty()) {
            return false;
        }
        ItemStack tool = UnitTools.forBlock(unit, state);
        if (!UnitBlockBreaking.ready(unit, pos, tool)) return true;
        List<ItemStack> drops = Block.getDrops(state, level, pos, null, unit, tool);
        if (!level.destroyBlock(pos, false, unit)) return false;
        for (ItemStack drop : drops) {
            int count = drop.getCount();
            ItemStack left = SharedStorage.insert(unit.inventory(), drop);
            if (way.owedBack()) owe(unit, drop.getItem(), count - left.getCount());
            if (!left.isEmpty()) Block.popResource(level, pos, left);
        }
        UnitTools.wear(unit, tool);
        forget(core, pos);
        core.advanceJob(unit, job.id(), 1, pos);
        return true;
    }

    /** One status line. */
    public String status(CoreBlockEntity core) {
        int owed = 0;
        for (Map<Item, Integer> owes : debts.values()) for (int count : owes.values()) owed += count;
        long kept = ways.values().stream().filter(Way::keep).count();
        return ways.size() + " way block" + (ways.size() == 1 ? "" : "s") + " (" + kept + " kept), "
                + owed + " owed back by " + debts.size() + " unit" + (debts.size() == 1 ? "" : "s")
                + (ordersWaiting(core) ? ", taking one down" : "");
    }

    public CompoundTag save() {
        CompoundTag data = new CompoundTag();
        ListTag list = new ListTag();
        for (Map.Entry<BlockPos, Way> entry : ways.entrySet()) {
            Way way = entry.getValue();
            CompoundTag tag = new CompoundTag();
            tag.putLong("pos", entry.getKey().asLong());
            tag.putString("block", BuiltInRegistries.BLOCK.getKey(way.block()).toString());
            tag.putUUID("by", way.by());
            tag.putBoolean("owedBack", way.owedBack());
            tag.putLong("anchor", way.anchor().asLong());
            tag.putBoolean("keep", way.keep());
            tag.putLong("placedAt", way.placedAt());
            list.add(tag);
        }
        data.put("ways", list);
        ListTag owing = new ListTag();
        for (Map.Entry<UUID, Map<Item, Integer>> unit : debts.entrySet()) {
            for (Map.Entry<Item, Integer> debt : unit.getValue().entrySet()) {
                CompoundTag tag = new CompoundTag();
                tag.putUUID("unit", unit.getKey());
                tag.putString("item", BuiltInRegistries.ITEM.getKey(debt.getKey()).toString());
                tag.putInt("count", debt.getValue());
                owing.add(tag);
            }
        }
        data.put("debts", owing);
        return data;
    }

    public void load(CompoundTag data) {
        ways.clear();
        debts.clear();
        for (Tag value : data.getList("ways", Tag.TAG_COMPOUND)) {
            CompoundTag tag = (CompoundTag) value;
            ResourceLocation id = ResourceLocation.tryParse(tag.getString("block"));
            if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) continue;
            ways.put(BlockPos.of(tag.getLong("pos")), new Way(BuiltInRegistries.BLOCK.get(id), tag.getUUID("by"),
                    tag.getBoolean("owedBack"), BlockPos.of(tag.getLong("anchor")), tag.getBoolean("keep"),
                    tag.getLong("placedAt")));
        }
        for (Tag value : data.getList("debts", Tag.TAG_COMPOUND)) {
            CompoundTag tag = (CompoundTag) value;
            ResourceLocation id = ResourceLocation.tryParse(tag.getString("item"));
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) continue;
            debts.computeIfAbsent(tag.getUUID("unit"), unit -> new HashMap<>())
                    .put(BuiltInRegistries.ITEM.get(id), tag.getInt("count"));
        }
    }
}
