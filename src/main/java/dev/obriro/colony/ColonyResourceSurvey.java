/*
 * Builds an index from item to block positions where that item can be gathered inside a colony's
 * claimed chunks, scanning a fixed number of block columns on each tick call. Chunks are visited
 * nearest-first by chunk distance from the core. Each column is read downward from its surface to
 * a few blocks below ground, and blocks whose drops map to items are recorded. A finished pass
 * replaces the published index in one swap, while queries read the in-progress map until the first
 * pass completes. A change in the claims revision restarts the pass from the nearest chunk.
 */
package dev.obriro.colony;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** Core-owned tile survey and searchable item-source index. */
public final class ColonyResourceSurvey {
	/**
	 * Each tick scans 32 columns, so a loaded 256-column chunk takes 8 tick calls; each item keeps
	 * at most 256 positions.
	 */
	private static final int COLUMNS_PER_TICK = 32, DEPTH_BELOW_GROUND = 6, MAX_PER_ITEM = 256;
	/**
	 * Drop items per block type, shared by every survey instance and filled on the first sighting
	 * of a block, so later states and positions of that block reuse that first result.
	 */
	private static final Map<Block, Set<Item>> DROPS = new HashMap<>();
	/**
	 * known holds the last completed pass; next collects the pass in progress and replaces known
	 * when the final chunk is finished.
	 */
	private Map<Item, List<BlockPos>> known = new HashMap<>(), next = new HashMap<>();
	private List<ChunkPos> order = List.of();
	/**
	 * column runs 0 to 255 inside the current chunk, with the low 4 bits as the x offset and the
	 * high 4 bits as the z offset; claimsRevision starts at -1 so the first tick always builds the
	 * chunk order.
	 */
	private int claimsRevision = -1, chunkIndex, column;
	private boolean completed;

	public void tick(ServerLevel level, BlockPos core, ColonyClaims claims) {
		if (claims.revision() != claimsRevision) {
			claimsRevision = claims.revision();
			ChunkPos center = new ChunkPos(core);
			var chunks = new ArrayList<>(claims.chunks());
			// Orders chunks by Manhattan distance in chunks; for a core in chunk (0,0), chunk
			// (1,-1) has key 2 and comes after (1,0) with key 1.
			chunks.sort(Comparator
				.comparingInt((ChunkPos chunk) -> Math.abs(chunk.x - center.x) + Math.abs(chunk.z - center.z)));
			order = List.copyOf(chunks);
			chunkIndex = column = 0;
			next = new HashMap<>();
		}
		// With no claimed chunks nothing is scanned and both maps keep their contents.
		if (order.isEmpty()) return;
		for (int budget = COLUMNS_PER_TICK; budget > 0; budget--) {
			ChunkPos chunk = order.get(chunkIndex);
			// An unloaded chunk is skipped by setting column to 255, so the increment below moves
			// straight to the next chunk; the skip still uses one unit of budget.
			if (level.hasChunk(chunk.x, chunk.z)) scanColumn(level, chunk.getMinBlockX() + (column & 15),
				chunk.getMinBlockZ() + (column >> 4), next);
			else column = 255;
			if (++column >= 256) {
				column = 0;
				if (++chunkIndex >= order.size()) {
					chunkIndex = 0;
					// Swapping in next as a whole means a completed index is never seen
					// half-filled.
					known = next;
					next = new HashMap<>();
					completed = true;
				}
			}
		}
	}

	/** Returns the live in-progress pass until the first pass has completed. */
	public List<BlockPos> sources(Item item) { return (completed ? known : next).getOrDefault(item, List.of()); }

	public boolean completedPass() { return completed; }

	/** True as soon as any discovered survey entry satisfies the predicate. */
	public boolean any(Predicate<Item> items) {
		for (var entry : (completed ? known : next).entrySet())
			if (!entry.getValue().isEmpty() && items.test(entry.getKey())) return true;
		return false;
	}

	/** The item whose known source is nearest the anchor among items satisfying the predicate. */
	public Item nearestItem(Predicate<Item> items, BlockPos from) {
		// Distances are squared; with the strict comparison the first position met wins a tie, and
		// null is returned when no accepted item has any position.
		Item best = null;
		double distance = Double.MAX_VALUE;
		for (var entry : (completed ? known : next).entrySet())
			if (items.test(entry.getKey()))
				for (BlockPos pos : entry.getValue())
					if (pos.distSqr(from) < distance) {
						distance = pos.distSqr(from);
						best = entry.getKey();
					}
		return best;
	}

	/** Immediately surveys a loaded chunk into the current index. */
	public void scanChunk(ServerLevel level, ChunkPos chunk) {
		if (!level.hasChunk(chunk.x, chunk.z)) return;
		// Writes into whichever map queries currently read, so results appear before the next pass
		// swap.
		var target = completed ? known : next;
		for (int index = 0; index < 256; index++) scanColumn(level, chunk.getMinBlockX() + (index & 15),
			chunk.getMinBlockZ() + (index >> 4), target);
	}

	/** Returns the nearest discovered source the supplied predicate accepts. */
	public BlockPos nearest(Item item, BlockPos from, Predicate<BlockPos> usable, int checks) {
		// Treats every source as present, so each candidate tried counts toward checks.
		return nearest(item, from, pos -> true, usable, checks);
	}

	public BlockPos nearest(Item item, BlockPos from, Predicate<BlockPos> present,
			Predicate<BlockPos> usable, int checks) {
		// Sorts a copy nearest-first, leaving the stored list in its insertion order.
		var candidates = new ArrayList<>(sources(item));
		candidates.sort(Comparator.comparingDouble(pos -> pos.distSqr(from)));
		int checked = 0;
		// Only candidates passing present count against checks; with checks 2, absent candidates
		// are skipped at no cost, and after two present but unusable ones the search gives up with
		// null.
		for (int index = 0; index < candidates.size() && checked < checks; index++) {
			if (!present.test(candidates.get(index))) continue;
			checked++;
			if (usable.test(candidates.get(index))) return candidates.get(index);
		}
		return null;
	}

	private static void scanColumn(ServerLevel level, int x, int z, Map<Item, List<BlockPos>> into) {
		// Heightmap values give the first free y above the column, hence the minus one to reach
		// the topmost block.
		int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
		int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
		// Goes DEPTH_BELOW_GROUND below the lower of the surface and ground tops, never under the
		// world floor; top 70 and ground 64 give bottom 58, so canopies above and a thin layer
		// under the ground are both read.
		int bottom = Math.max(level.getMinBuildHeight(), Math.min(top, ground) - DEPTH_BELOW_GROUND);
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, top, z);
		for (int y = top; y >= bottom; y--) {
			cursor.setY(y);
			BlockState state = level.getBlockState(cursor);
			// Keeps a block only if it is a tracked type and either a log or touching air on some
			// side; flowing water is skipped so only source blocks count as water.
			if (state.isAir() || !interesting(state)
				|| !(state.is(BlockTags.LOGS) || exposed(level, cursor))
				|| state.is(Blocks.WATER) && !state.getFluidState().isSource()) continue;
			BlockPos pos = cursor.immutable();
			for (Item item : DROPS.computeIfAbsent(state.getBlock(), block -> drops(level, state, pos))) {
				var list = into.computeIfAbsent(item, ignored -> new ArrayList<>());
				if (list.size() < MAX_PER_ITEM && !list.contains(pos)) list.add(pos);
			}
		}
	}

	private static boolean interesting(BlockState state) {
		return state.is(BlockTags.LOGS) || state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(Blocks.OBSIDIAN)
			|| state.is(BlockTags.COAL_ORES) || state.is(BlockTags.IRON_ORES) || state.is(BlockTags.COPPER_ORES)
			|| state.is(BlockTags.GOLD_ORES) || state.is(BlockTags.REDSTONE_ORES) || state.is(BlockTags.LAPIS_ORES)
			|| state.is(BlockTags.DIAMOND_ORES) || state.is(BlockTags.EMERALD_ORES) || state.is(Blocks.RAW_IRON_BLOCK)
			|| state.is(Blocks.RAW_COPPER_BLOCK) || state.is(Blocks.RAW_GOLD_BLOCK) || state.is(Blocks.GRAVEL)
			|| state.is(Blocks.SAND) || state.is(Blocks.DIRT) || state.is(Blocks.GRASS_BLOCK)
			|| state.is(BlockTags.LEAVES) || state.is(Blocks.SHORT_GRASS) || state.is(Blocks.FERN)
			|| state.is(Blocks.WATER) || state.is(Blocks.DEAD_BUSH) || state.is(BlockTags.SMALL_FLOWERS)
			|| state.is(Blocks.SUGAR_CANE) || state.is(Blocks.PUMPKIN) || state.is(Blocks.MELON)
			|| state.is(Blocks.BROWN_MUSHROOM) || state.is(Blocks.RED_MUSHROOM);
	}

	private static boolean exposed(ServerLevel level, BlockPos pos) {
		// Checks all six neighbours; any air neighbour, including the one above, counts as
		// exposed.
		for (Direction direction : Direction.values()) if (level.getBlockState(pos.relative(direction)).isAir()) return true;
		return false;
	}

	/**
	 * Maps a block to the items gathering it should yield: fixed items for some vegetation and
	 * water, loot-table drops with no tool or entity for the rest, plus extras such as flint for
	 * gravel and dirt for grass blocks.
	 */
	private static Set<Item> drops(ServerLevel level, BlockState state, BlockPos pos) {
		if (state.is(BlockTags.LEAVES)) {
			Item sapling = dev.obriro.colony.ColonyGrove.saplingOf(state);
			// A null sapling gives leaves no item at all.
			return sapling == null ? Set.of() : Set.of(sapling);
		}
		if (state.is(Blocks.SHORT_GRASS)) return Set.of(Items.SHORT_GRASS);
		if (state.is(Blocks.FERN)) return Set.of(Items.FERN);
		if (state.is(Blocks.DEAD_BUSH)) return Set.of(Items.STICK);
		if (state.is(Blocks.WATER)) return Set.of(Items.WATER_BUCKET);
		Set<Item> items = new HashSet<>();
		for (var drop : Block.getDrops(state, level, pos, null, null, ItemStack.EMPTY)) if (!drop.isEmpty()) items.add(drop.getItem());
		if (state.is(Blocks.GRAVEL)) items.add(Items.FLINT);
		if (state.is(Blocks.GRASS_BLOCK)) items.add(Items.DIRT);
		if (state.is(Blocks.RAW_IRON_BLOCK)) items.add(Items.RAW_IRON);
		if (state.is(Blocks.RAW_COPPER_BLOCK)) items.add(Items.RAW_COPPER);
		if (state.is(Blocks.RAW_GOLD_BLOCK)) items.add(Items.RAW_GOLD);
		return Set.copyOf(items);
	}
}
