package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.job.ColonyActor;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobPriority;
import dev.obriro.colony.job.ColonyJobType;
import dev.obriro.entity.CoreWorkerEntity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/** Gift blocks and ores that players place for the colony: one job at a time has a worker
 *  take each one, and the giver gains standing for what it yields. */
public final class ColonyGiftBlocks {
    /**
     * Marks gift jobs through the job's targetId.
     */
    public static final ResourceLocation JOB =
            ResourceLocation.fromNamespaceAndPath("core_colony", "gift_block");

    /**
     * Each of these blocks yields PER_BLOCK of the mapped item. Ores are not listed and use their
     * own drops.
     */
    private static final Map<Block, Item> CONTENTS = Map.of(
            Blocks.RAW_IRON_BLOCK, Items.RAW_IRON,
            Blocks.IRON_BLOCK, Items.IRON_INGOT,
            Blocks.COAL_BLOCK, Items.COAL,
            Blocks.DIAMOND_BLOCK, Items.DIAMOND);

    /** Items a gift block yields. */
    public static final int PER_BLOCK = 9;

    /** Horizontal reach and height around the core within which a claimed gift block counts. */
    public static final int GIFT_REACH = 16;
    public static final int GIFT_HEIGHT = 8;

    /** A player-placed block waiting for a worker to take it. */
    public record Entry(BlockPos pos, Block block, UUID giver) {}

    /**
     * Insertion order makes plan() offer the oldest gift first. Putting an existing position again
     * keeps its place.
     */
    private final Map<BlockPos, Entry> gifts = new LinkedHashMap<>();

    public static boolean isJob(ColonyJob job) {
        return job != null && JOB.equals(job.targetId());
    }

    /** Blocks that yield a fixed pile of items. */
    public static boolean giftBlock(BlockState state) {
        return CONTENTS.containsKey(state.getBlock());
    }

    /** Ores a player placed, mined back with their normal drops. */
    public static boolean placedOre(BlockState state) {
        return state.is(Tags.Blocks.ORES);
    }

    /** Any block this class tracks. */
    public static boolean takes(BlockState state) {
        return giftBlock(state) || placedOre(state);
    }

    public Optional<Entry> entry(BlockPos pos) {
        return Optional.ofNullable(gifts.get(pos));
    }

    public int size() {
        return gifts.size();
    }

    /** Inside the dome around the core or one of its four doorways. */
    public static boolean inDomeOrDoorway(BlockPos core, BlockPos pos) {
        int dx = pos.getX() - core.getX();
        int dy = pos.getY() - core.getY();
        int dz = pos.getZ() - core.getZ();
        if (dy < 0 || dy > 8) return false;
        // Squared distance under 56, about 7.5 blocks. A block 7 straight up is inside (49), and 8
        // up is not (64).
        boolean dome = dx * dx + dy * dy + dz * dz < 14 * 4;
        // Doorways run 7 to 10 blocks out along either axis, at most 1 block off the centre line
        // and up to 2 high.
        boolean doorway = dy <= 2 && (Math.abs(dx) <= 1 && Math.abs(dz) >= 7 && Math.abs(dz) <= 10
                || Math.abs(dz) <= 1 && Math.abs(dx) >= 7 && Math.abs(dx) <= 10);
        return dome || doorway;
    }

    /** In the dome or a doorway, or within the gift reach of the core on claimed land. */
    public static boolean nearTheDome(CoreBlockEntity core, BlockPos pos) {
        BlockPos home = core.getBlockPos();
        int dx = pos.getX() - home.getX();
        int dy = pos.getY() - home.getY();
        int dz = pos.getZ() - home.getZ();
        if (inDomeOrDoorway(home, pos)) return true;
        // Outside the dome, a gift needs a horizontal radius of 16 and at most 8 blocks up or
        // down, on claimed land.
        return dx * dx + dz * dz <= GIFT_REACH * GIFT_REACH
                && Math.abs(dy) <= GIFT_HEIGHT
                && core.claims().claimed(pos);
    }

    /** Records a gift block placed near the dome or an ore placed on claimed land. */
    public void placed(CoreBlockEntity core, BlockPos pos, BlockState state, Player who) {
        // Spectators are ignored.
        if (who.isSpectator()) return;
        boolean gift = giftBlock(state) && nearTheDome(core, pos);
        // Placed ores need only claimed land, not nearness to the dome.
        boolean find = placedOre(state) && core.claims().claimed(pos);
        if (!gift && !find) return;
        // The position is made immutable because it becomes a map key.
        gifts.put(pos.immutable(), new Entry(pos.immutable(), state.getBlock(), who.getUUID()));
        core.setChanged();
    }

    /** Forgets gifts whose block is gone, cancels their jobs, and queues a job for the next gift. */
    public void plan(CoreBlockEntity core) {
        if (gifts.isEmpty() || !(core.getLevel() instanceof ServerLevel level)) return;
        // An entry is dropped only when its chunk is loaded and the block differs. Gifts in
        // unloaded chunks are kept.
        gifts.values().removeIf(entry -> level.hasChunkAt(entry.pos())
                && !level.getBlockState(entry.pos()).is(entry.block()));
        for (ColonyJob job : core.colonyJobs()) {
            // Open gift jobs whose destination is no longer tracked are cancelled.
            if (!isJob(job) || job.state().isTerminal() || gifts.containsKey(job.destination())) continue;
            core.cancelJob(job, "The gift block is gone");
        }
        if (gifts.isEmpty()) return;
        // Only one gift job is open at a time.
        if (core.colonyJobs().stream().anyMatch(job -> isJob(job) && !job.state().isTerminal())) return;
        // The oldest remaining gift.
        Entry next = gifts.values().iterator().next();
        core.addGiftJob(ColonyJob.builder(UUID.randomUUID(), new ColonyActor(core.coreId(), ColonyActor.Type.CORE),
                        ColonyJobType.MINE, 1)
                .targetId(JOB)
                .itemId(BuiltInRegistries.ITEM.getKey(gives(level, next)))
                .destination(next.pos())
                .priority(ColonyJobPriority.CRITICAL)
                .description(CONTENTS.containsKey(next.block())
                        ? "Take the gift a player placed by the dome" : "Mine the ore a player placed")
                .createdAtTick(level.getGameTime())
                .build());
    }

    /** The item a gift yields: the fixed pile item, or the block's first drop. */
    private static Item gives(ServerLevel level, Entry entry) {
        Item packed = CONTENTS.get(entry.block());
        if (packed != null) return packed;
        // Drops with no entity and no tool. Only the first drop's item is used, and the block's
        // own item is the fallback when there are none.
        List<ItemStack> drops = Block.getDrops(entry.block().defaultBlockState(), level,
                entry.pos(), null, null, ItemStack.EMPTY);
        return drops.isEmpty() ? entry.block().asItem() : drops.get(0).getItem();
    }

    public boolean canTake(CoreWorkerEntity worker, ColonyJob job) {
        // The chunk must be loaded, the block still in place, and the worker able to break it.
        Entry entry = job == null ? null : gifts.get(job.destination());
        return entry != null && worker.level().hasChunkAt(entry.pos())
                && worker.level().getBlockState(entry.pos()).is(entry.block())
                && UnitTools.breaks(worker, worker.level().getBlockState(entry.pos()));
    }

    /** Breaks the gift block, stores what it yields and credits the giver. */
    public boolean perform(CoreBlockEntity core, CoreWorkerEntity worker, ColonyJob job) {
        Entry entry = job == null ? null : gifts.get(job.destination());
        // Fails unless the worker is owned, alive, has no target, and holds this exact job.
        if (entry == null || !isJob(job) || !core.ownsUnit(worker) || worker.getTarget() != null
                || !worker.isAlive()
                || !(core.getLevel() instanceof ServerLevel level)
                || !level.hasChunkAt(entry.pos())
                || core.claimedJob(worker).filter(held -> held.id().equals(job.id())).isEmpty()) return false;
        BlockState state = level.getBlockState(entry.pos());
        // If the block is already gone, the job is finished with nothing credited.
        if (!state.is(entry.block())) {
            finish(core, worker, job, entry.pos());
            return true;
        }
        // 20.25 is 4.5 squared, measured from the worker's eyes to the block centre.
        if (worker.getEyePosition().distanceToSqr(Vec3.atCenterOf(entry.pos())) > 20.25
                || !CoreMovement.canStandForWork(worker, CoreMovement.feet(worker))) return false; // the walk first
        Item give = gives(level, entry);
        // A full PER_BLOCK stack of the yielded item must fit, placed ores included.
        if (!UnitTools.breaks(worker, state)
                || !SharedStorage.canInsert(worker.inventory(), new ItemStack(give, PER_BLOCK))
                // Nothing living may stand on the block.
                || !level.getEntitiesOfClass(LivingEntity.class,
                new AABB(entry.pos()).expandTowards(0, 1, 0),
                LivingEntity::isAlive).isEmpty()) return false;
        // Each call advances the breaking. Returning true keeps the job going.
        if (!UnitBlockBreaking.ready(worker, entry.pos())) return true; // still breaking
        List<ItemStack> drops = CONTENTS.containsKey(entry.block())
                ? List.of(new ItemStack(give, PER_BLOCK))
                : Block.getDrops(state, level, entry.pos(), null, worker, ItemStack.EMPTY);
        // The block drops nothing itself; the drops collected above go to the worker. If the block
        // cannot be destroyed, the gift stays.
        if (!level.destroyBlock(entry.pos(), false, worker)) return false;
        for (ItemStack drop : drops) {
            if (drop.isEmpty()) continue;
            ItemStack left = SharedStorage.insert(worker.inventory(), drop.copy());
            // The giver is credited only for what fit. Overflow is dropped in the world without
            // credit.
            ColonyStanding.gave(worker, entry.giver(), drop.getItem(), drop.getCount() - left.getCount());
            if (!left.isEmpty()) worker.spawnAtLocation(left);
        }
        finish(core, worker, job, entry.pos());
        return true;
    }

    private void finish(CoreBlockEntity core, CoreWorkerEntity worker, ColonyJob job, BlockPos pos) {
        gifts.remove(pos);
        // Advances the job by its single unit.
        core.advanceJob(worker, job.id(), 1, pos);
        core.setChanged();
    }

    public CompoundTag save() {
        CompoundTag root = new CompoundTag();
        ListTag list = new ListTag();
        for (Entry entry : gifts.values()) {
            CompoundTag tag = new CompoundTag();
            tag.putLong("pos", entry.pos().asLong());
            tag.putString("block", BuiltInRegistries.BLOCK.getKey(entry.block()).toString());
            tag.putUUID("giver", entry.giver());
            list.add(tag);
        }
        root.put("entries", list);
        return root;
    }

    public void load(CompoundTag root) {
        gifts.clear();
        // 10 is the NBT compound tag type.
        for (Tag raw : root.getList("entries", 10)) {
            CompoundTag tag = (CompoundTag) raw;
            ResourceLocation blockId = ResourceLocation.tryParse(tag.getString("block"));
            // Entries with an unknown block id or no giver are skipped.
            if (blockId == null || !BuiltInRegistries.BLOCK.containsKey(blockId) || !tag.hasUUID("giver")) continue;
            // Forget blocks that are no longer tracked.
            Block block = BuiltInRegistries.BLOCK.get(blockId);
            if (!takes(block.defaultBlockState())) continue;
            BlockPos pos = BlockPos.of(tag.getLong("pos"));
            gifts.put(pos, new Entry(pos, block, tag.getUUID("giver")));
        }
    }
}
