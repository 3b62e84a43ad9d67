package dev.obriro.colony;

import dev.obriro.config.ColonyConfig;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Learned spore spots: positions and the block found there, each with the time it was learned.
 *  The oldest spot is dropped once the configured maximum is reached; spots are forgotten after
 *  the configured age or when the block there no longer matches. */
public final class ColonySporeSpots {
    /**
     * Holds the block seen at the spot and the game time it was learned or relearned.
     */
    record Spot(Block block, long learnedAt) {}

    /**
     * Insertion order matters: removeFirst always drops the spot learned longest ago.
     */
    private final Long2ObjectLinkedOpenHashMap<Spot> spots = new Long2ObjectLinkedOpenHashMap<>();

    /** Set once any Core has learned or loaded a spot. */
    private static volatile boolean anyLearned;

    static boolean anyLearned() {
        return anyLearned;
    }

    public boolean isEmpty() {
        return spots.isEmpty();
    }

    public int size() {
        return spots.size();
    }

    Block blockAt(long pos) {
        Spot spot = spots.get(pos);
        return spot == null ? null : spot.block();
    }

    public boolean knows(BlockPos pos) {
        return spots.containsKey(pos.asLong());
    }

    boolean learn(BlockPos pos, Block block, long now) {
        int max = ColonyConfig.get(ColonyConfig.SPORE_LEARNED_MAX);
        // A maximum of zero or less turns learning off entirely.
        if (max <= 0) return false;
        // Removing before putting moves a relearned spot to the newest end and resets its time.
        // Only a position not already known returns true.
        boolean fresh = spots.remove(pos.asLong()) == null;
        while (spots.size() >= max) spots.removeFirst();
        spots.put(pos.asLong(), new Spot(block, now));
        anyLearned = true;
        return fresh;
    }

    /** Drops spots past the configured age and, in loaded chunks, spots whose block has changed.
     *  Returns whether anything was forgotten. */
    public boolean tick(ServerLevel level) {
        if (spots.isEmpty()) return false;
        long now = level.getGameTime();
        long forget = ColonyConfig.ticks(ColonyConfig.SPORE_LEARNED_FORGET_SECONDS);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        return spots.long2ObjectEntrySet().removeIf(e -> {
            // The age check runs first, so spots in unloaded chunks still expire.
            if (now - e.getValue().learnedAt() >= forget) return true;
            cursor.set(e.getLongKey());
            // A spot in an unloaded chunk is kept, because its block cannot be checked there.
            return level.isLoaded(cursor) && !level.getBlockState(cursor).is(e.getValue().block());
        });
    }

    public void save(CompoundTag tag) {
        if (spots.isEmpty()) return;
        ListTag list = new ListTag();
        spots.long2ObjectEntrySet().forEach(e -> {
            CompoundTag one = new CompoundTag();
            one.putLong("pos", e.getLongKey());
            one.putString("block", BuiltInRegistries.BLOCK.getKey(e.getValue().block()).toString());
            one.putLong("at", e.getValue().learnedAt());
            list.add(one);
        });
        tag.put("sporeSpots", list);
    }

    public void load(CompoundTag tag) {
        spots.clear();
        // Type 10 is the compound tag; entries of any other type are not returned.
        for (Tag entry : tag.getList("sporeSpots", 10)) {
            CompoundTag one = (CompoundTag) entry;
            ResourceLocation id = ResourceLocation.tryParse(one.getString("block"));
            Block block = id == null ? Blocks.AIR : BuiltInRegistries.BLOCK.get(id);
            // Unparseable ids and blocks not in the registry come back as air and are skipped.
            if (block != Blocks.AIR) {
                spots.put(one.getLong("pos"), new Spot(block, one.getLong("at")));
            }
        }
        // This flag is shared by all Cores and nothing here ever clears it.
        if (!spots.isEmpty()) anyLearned = true;
    }
}
