package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyCoreSaplings;
import dev.obriro.colony.ColonyRoomProject;
import dev.obriro.colony.ColonyRoomTending;
import dev.obriro.colony.ColonyRoomType;
import dev.obriro.colony.ColonyStructurePlanner;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.SharedStorage;
import dev.obriro.colony.UnitBlockBreaking;
import dev.obriro.colony.UnitBlockPlacing;
import dev.obriro.colony.UnitMind;
import dev.obriro.colony.UnitTools;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.entity.CoreWorkerEntity;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Carries out a tending job on a standing farm or tree farm: tilling and sowing
 * the farm's cells, or clearing and planting the tree farm's sapling spots.
 *
 * <p>What a beat needs (a hoe, seeds, a sapling) is fetched first, from a loose
 * sapling lying in the room or from the colony's storage; then the worker walks
 * to the cell and works it, one beat per cell.
 */
public final class CoreRoomTendWork {
	/**
	 * Minimum ticks between two finished actions.
	 */
	private static final int ACTION_TICKS = 6;
	/**
	 * Reach of 4.5 blocks from the eye to the cell centre, squared to compare against
	 * distanceToSqr.
	 */
	private static final double REACH_SQUARED = 4.5 * 4.5;
	private static final int GIVE_UP_TICKS = 1200;

	private enum Kind {
		/** Clear a sapling spot of whatever stands on it, or of a block of the colony's own way. */
		CLEAR_LEAVES,
		PLANT,
		TILL,
		SOW
	}

	private record Task(BlockPos pos, Kind kind) {
	}

	private UUID activeJob;
	/** The cell being worked right now. */
	private BlockPos task;
	private int idleTicks;
	private long nextAction;

	/**
	 * Whether this worker could actually do something for {@code job} right now.
	 */
	public static boolean startable(CoreWorkerEntity worker, CoreBlockEntity core, ColonyJob job) {
		if (!ColonyRoomTending.isJob(job) || !(worker.level() instanceof ServerLevel)) {
			return false;
		}
		ColonyRoomProject room = ColonyRoomTending.roomOf(core, job);
		if (room == null || !CoreBlockEntity.roomStands(room)) {
			return false;
		}
		ColonyRoomTending.Look look = core.tending().look(room.type());
		if (room.type() == ColonyRoomType.TREE_FARM) {
			// Leafy spots can be cleared with no saplings, but empty spots need a sapling carried,
			// stored or lying loose.
			return look.leafy() > 0
					|| look.empty() > 0
							&& (carriesSapling(worker)
									|| ColonyRoomTending.stored(core, ColonyRoomTending.plantable()) > 0
									|| !ColonyRoomTending.looseSaplings((ServerLevel) worker.level(), room).isEmpty());
		}
		// && binds tighter than ||. Either untilled cells plus a hoe, or unsown cells plus seeds,
		// make the job startable.
		return look.untilled() > 0
						&& (ColonyRoomTending.carriesHoe(worker)
								|| core.bestStoredTool(ItemTags.HOES) != Items.AIR)
				|| look.unsown() > 0
						&& (SharedStorage.count(worker.inventory(), Items.WHEAT_SEEDS) > 0
								|| core.countStored(Items.WHEAT_SEEDS) > 0);
	}

	/** The cell being worked right now, or {@code null}. */
	public BlockPos heading() {
		return task;
	}

	/**
	 * Work {@code worker}'s carried job one beat. Returns whether a job was being
	 * carried out (so the caller does nothing else this tick).
	 */
	public boolean tick(CoreWorkerEntity worker, CoreBlockEntity core) {
		if (!(worker.level() instanceof ServerLevel level)) {
			return false;
		}
		ColonyJob job = core.claimedJob(worker).orElse(null);
		if (job == null) {
			// Only claims a job this worker could start right away.
			job = core.claimNextJob(worker, candidate -> startable(worker, core, candidate)).orElse(null);
		}
		if (!ColonyRoomTending.isJob(job)) {
			reset();
			return false;
		}
		// A different job clears the state left from the previous one.
		if (!job.id().equals(activeJob)) {
			reset();
			activeJob = job.id();
		}
		ColonyRoomProject room = ColonyRoomTending.roomOf(core, job);
		if (room == null || !CoreBlockEntity.roomStands(room)) {
			core.releaseJob(worker, job.id(), "The plot it was to tend is not standing");
			reset();
			return false;
		}
		// Renewed every tick while the job is worked, so the claim does not lapse.
		core.renewJobClaim(worker, job.id());
		var label = room.type() == ColonyRoomType.TREE_FARM ? "Tending the tree farm" : "Tending the farm";

		Task next = nextTask(level, worker, core, room);
		if (next == null) {
			// Nothing left here the worker can do right now: cancel the job.
			core.cancelTendJob(job, "Nothing more to tend there for now");
			reset();
			return false;
		}
		task = next.pos();
		// Counts every beat spent on this job, walking and fetching included. Only a finished
		// action or an item taken from storage resets it, so 1200 beats without either (a minute
		// at 20 ticks a second) hands the job back.
		if (++idleTicks > GIVE_UP_TICKS) {
			core.releaseJob(worker, job.id(), "No tending done in a minute; let another Worker try");
			reset();
			return false;
		}

		// Fetch whatever this beat needs first.
		Item need = switch (next.kind()) {
			case CLEAR_LEAVES -> null; // nothing to bring
			case PLANT -> carriesSapling(worker) ? null : Items.OAK_SAPLING;
			case TILL -> ColonyRoomTending.carriesHoe(worker) ? null : Items.STONE_HOE;
			case SOW -> SharedStorage.count(worker.inventory(), Items.WHEAT_SEEDS) > 0 ? null : Items.WHEAT_SEEDS;
		};
		if (need != null) {
			fetch(level, worker, core, room, next.kind(), label);
			return true;
		}
		Vec3 eye = worker.getEyePosition();
		boolean far = eye.distanceToSqr(Vec3.atCenterOf(next.pos())) > REACH_SQUARED;
		if (far || !CoreMovement.canStandForWork(worker, CoreMovement.feet(worker))) {
			UnitMind.think(worker, label + ": walking to " + what(next.kind()), next.pos());
			CoreMovement.moveToWorkPosition(worker,
					next.kind() == Kind.PLANT || next.kind() == Kind.CLEAR_LEAVES ? next.pos() : next.pos().above());
			return true;
		}
		worker.getNavigation().stop();
		worker.getLookControl().setLookAt(Vec3.atCenterOf(next.pos()));
		UnitMind.think(worker, label + ": " + what(next.kind()), next.pos());
		// The worker already faces the cell while the cooldown runs out.
		if (level.getGameTime() < nextAction) {
			return true;
		}
		boolean done = switch (next.kind()) {
			case CLEAR_LEAVES -> breakByHand(level, worker, core, next.pos());
			case PLANT -> plant(level, worker, next.pos());
			case TILL -> till(level, worker, next.pos());
			case SOW -> sow(level, worker, next.pos());
		};
		if (done) {
			nextAction = level.getGameTime() + ACTION_TICKS;
			idleTicks = 0;
			UnitMind.worked(worker);
			// Clearing a spot does not count as job progress; planting, tilling and sowing advance
			// the job by one each.
			if (next.kind() != Kind.CLEAR_LEAVES) {
				core.advanceJob(worker, job.id(), 1, next.pos());
			}
			task = null;
		}
		return true;
	}

	private void reset() {
		activeJob = null;
		task = null;
		idleTicks = 0;
	}

	private static String what(Kind kind) {
		return switch (kind) {
			case CLEAR_LEAVES -> "clearing a sapling spot (leaves, a torch or a block of its own way)";
			case PLANT -> "planting a sapling";
			case TILL -> "tilling the soil with a hoe";
			case SOW -> "sowing wheat seeds";
		};
	}

	/** The nearest cell this worker can act on one beat here; on a farm, tilling
	 * comes before sowing. */
	private static Task nextTask(ServerLevel level, CoreWorkerEntity worker, CoreBlockEntity core,
			ColonyRoomProject room) {
		BlockPos from = worker.blockPosition();
		Task best = null;
		if (room.type() == ColonyRoomType.TREE_FARM) {
			boolean saplings = carriesSapling(worker)
					|| ColonyRoomTending.stored(core, ColonyRoomTending.plantable()) > 0
					|| !ColonyRoomTending.looseSaplings(level, room).isEmpty();
			for (BlockPos spot : ColonyStructurePlanner.treeFarmSpots(room.center())) {
				// Unloaded chunks are skipped so they are not loaded, and only spots over
				// dirt-tagged ground are considered.
				if (!level.hasChunkAt(spot) || !level.getBlockState(spot.below()).is(BlockTags.DIRT)) {
					continue;
				}
				BlockState column = level.getBlockState(spot);
				// A spot needing clearing always gets cleared. Planting happens only with a
				// sapling at hand, on air or a replaceable block holding no fluid, and with no
				// tree standing over it.
				Kind kind = ColonyRoomTending.clearedForPlanting(column)
						|| ColonyRoomTending.wayOnSpot(core, level, spot)
								? Kind.CLEAR_LEAVES
								: saplings
								&& (column.isAir() || column.canBeReplaced() && column.getFluidState().isEmpty())
								&& !ColonyRoomTending.treeStandsOver(level, spot)
								? Kind.PLANT
										: null;
				if (kind == null) {
					continue;
				}
				// On a tree farm the nearest spot wins whatever its kind, unlike the farm below.
				if (best == null || spot.distSqr(from) < best.pos().distSqr(from)) {
					best = new Task(spot, kind);
				}
			}
			return best;
		}
		boolean hoe = ColonyRoomTending.carriesHoe(worker) || core.bestStoredTool(ItemTags.HOES) != Items.AIR;
		boolean seeds = SharedStorage.count(worker.inventory(), Items.WHEAT_SEEDS) > 0
				|| core.countStored(Items.WHEAT_SEEDS) > 0;
		for (BlockPos cell : ColonyStructurePlanner.farmCells(room.center())) {
			if (!level.hasChunkAt(cell)) {
				continue;
			}
			BlockState ground = level.getBlockState(cell);
			BlockState above = level.getBlockState(cell.above());
			Kind kind = null;
			if (ground.is(Blocks.FARMLAND) && above.isAir() && seeds) {
				kind = Kind.SOW;
			} else if (hoe
					&& ground.is(BlockTags.DIRT)
					&& (above.isAir() || above.canBeReplaced() && above.getFluidState().isEmpty())) {
				kind = Kind.TILL;
			}
			if (kind == null) {
				continue;
			}
			// A TILL anywhere beats a SOW anywhere, then the nearest cell wins within its kind.
			boolean better = best == null
					|| kind == Kind.TILL && best.kind() == Kind.SOW
					|| kind == best.kind() && cell.distSqr(from) < best.pos().distSqr(from);
			if (better) {
				best = new Task(cell, kind);
			}
		}
		return best;
	}

	/** Gets the worker what this beat needs: a loose sapling in the room, or the
	 * item from storage. Does nothing if none can be had. */
	private void fetch(ServerLevel level, CoreWorkerEntity worker, CoreBlockEntity core, ColonyRoomProject room,
			Kind kind, String label) {
		// A loose sapling lying in the room is picked up before taking one out of the store.
		if (kind == Kind.PLANT) {
			ItemEntity loose = ColonyRoomTending.looseSaplings(level, room).stream()
					.min(Comparator.comparingDouble(worker::distanceToSqr))
					.orElse(null);
			if (loose != null) {
				UnitMind.think(worker, label + ": picking up a sapling its leaves dropped", loose.blockPosition());
				// Only walks toward the sapling; the beat ends here without resetting the give-up
				// count.
				worker.getNavigation().moveTo(loose, 1.1);
				return;
			}
		}
		List<Item> wanted = switch (kind) {
			case PLANT -> ColonyRoomTending.plantable();
			case SOW -> List.of(Items.WHEAT_SEEDS);
			// A hoe is chosen separately below, and clearing never fetches, because it needs
			// nothing.
			case TILL, CLEAR_LEAVES -> List.of();
		};
		BlockPos source = null;
		Item item = null;
		if (kind == Kind.TILL) {
			// The hoe is a tool: the best one stored is taken.
			item = core.bestStoredTool(ItemTags.HOES);
			if (item != Items.AIR) {
				source = core.storageSource(item).orElse(null);
			}
		} else {
			// The first item in list order that has a storage source is taken.
			for (Item candidate : wanted) {
				Optional<BlockPos> at = core.storageSource(candidate);
				if (at.isPresent()) {
					item = candidate;
					source = at.get();
					break;
				}
			}
		}
		if (source == null || item == null) {
			return;
		}
		UnitMind.think(worker,
				label + ": fetching " + BuiltInRegistries.ITEM.getKey(item).getPath()
						+ " from storage",
				source);
		// Out of reach, the worker walks to the storage and takes the item on a later tick.
		if (!core.storageInReach(worker, source)) {
			worker.moveToWorkPosition(source);
			return;
		}
		// Asks for as many items as cells still need them, clamped to 1..64. A sapling is wanted
		// per empty spot; seeds are wanted for unsown and untilled cells, since tilled cells will
		// need sowing next. For example, 3 unsown and 70 untilled ask for 64, and none asks for 1.
		// A hoe is taken whole, with no count.
		ItemStack taken = kind == Kind.TILL
				? core.takeBestStoredTool(worker, ItemTags.HOES)
				: core.takeStoredNear(
						worker,
						item,
						Math.max(
								1,
								Math.min(
										64,
										kind == Kind.PLANT
												? core.tending().look(room.type()).empty()
												: core.tending().look(room.type()).unsown()
														+ core.tending().look(room.type()).untilled())));
		if (taken.isEmpty()) {
			return;
		}
		ItemStack left = SharedStorage.insert(worker.inventory(), taken);
		if (!left.isEmpty()) {
			// What does not fit is dropped at the worker rather than lost.
			worker.spawnAtLocation(left);
		}
		idleTicks = 0;
	}

	private static boolean carriesSapling(CoreWorkerEntity worker) {
		for (int slot = 0; slot < worker.inventory().getContainerSize(); slot++) {
			if (ColonyRoomTending.plantable(worker.inventory().getItem(slot))) {
				return true;
			}
		}
		return false;
	}

	/** Breaks whatever keeps the spot from being planted, or the block of the
	 * colony's own way on it, putting the drops into the worker's inventory.
	 *
	 * <p>A way block is left alone while another living entity stands on it.
	 */
	private static boolean breakByHand(ServerLevel level, CoreWorkerEntity worker, CoreBlockEntity core, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		boolean way = ColonyRoomTending.wayOnSpot(core, level, pos);
		// Nothing left to clear counts as done, so the beat moves on.
		if (!ColonyRoomTending.clearedForPlanting(state) && !way) {
			return true;
		}
		if (way && !level.getEntitiesOfClass(LivingEntity.class, new AABB(pos.above()),
				other -> other != worker && other.isAlive()).isEmpty()) {
			// Something stands on the way block; wait until it has moved on.
			return false;
		}
		// Read before the block is broken, because the way record is forgotten once the block is
		// gone.
		boolean owed = way && core.temporaryWays().owedBack(pos);
		ItemStack tool = UnitTools.forBlock(worker, state);
		if (!UnitBlockBreaking.ready(worker, pos, tool)) {
			return false;
		}
		// Drops are worked out before the block is destroyed without dropping, so they go to the
		// worker rather than onto the ground.
		List<ItemStack> drops = Block.getDrops(state, level, pos, null, worker, tool);
		if (!level.destroyBlock(pos, false, worker)) {
			return false;
		}
		for (ItemStack drop : drops) {
			ItemStack left = SharedStorage.insert(worker.inventory(), drop);
			// What a way block gave up is owed back.
			if (owed) {
				// Only the part that went into the inventory is owed, that is the drop's count
				// minus what was left over. Anything popped onto the ground is not counted.
				core.temporaryWays().owe(worker, drop.getItem(), drop.getCount() - left.getCount());
			}
			if (!left.isEmpty()) {
				Block.popResource(level, pos, left);
			}
		}
		if (way) {
			core.temporaryWays().forget(core, pos);
		}
		UnitTools.wear(worker, tool);
		return true;
	}

	private static boolean plant(ServerLevel level, CoreWorkerEntity worker, BlockPos spot) {
		// Two passes: a core sapling is planted before any other plantable one.
		int slot = -1;
		// Each loop stops at the first matching slot.
		for (int i = 0; i < worker.inventory().getContainerSize() && slot < 0; i++) {
			if (ColonyCoreSaplings.isCoreSapling(worker.inventory().getItem(i).getItem())) {
				slot = i;
			}
		}
		for (int i = 0; i < worker.inventory().getContainerSize() && slot < 0; i++) {
			if (ColonyRoomTending.plantable(worker.inventory().getItem(i))) {
				slot = i;
			}
		}
		if (slot < 0) {
			return false;
		}
		BlockState sapling = ColonyRoomTending.plantFor(worker.inventory().getItem(slot).getItem());
		BlockState there = level.getBlockState(spot);
		if (!there.isAir() && !there.canBeReplaced() || !sapling.canSurvive(level, spot)) {
			return false;
		}
		// A replaceable block such as grass is destroyed without drops before placing.
		if (!there.isAir()) {
			level.destroyBlock(spot, false, worker);
		}
		// Flag 3 updates neighbours and sends the change to clients.
		if (!level.setBlock(spot, sapling, 3)) {
			return false;
		}
		// The sapling is used up only after the block was actually set.
		worker.inventory().getItem(slot).shrink(1);
		worker.inventory().setChanged();
		UnitBlockPlacing.placed(worker, spot);
		level.playSound(null, spot, SoundEvents.GRASS_PLACE, SoundSource.BLOCKS, 1.0F, 0.8F);
		return true;
	}

	/** Tills the cell with a carried hoe. Anything standing on the cell is broken
	 * first, and the cell is tilled on a later beat. */
	private static boolean till(ServerLevel level, CoreWorkerEntity worker, BlockPos cell) {
		ItemStack hoe = ItemStack.EMPTY;
		for (int slot = 0; slot < worker.inventory().getContainerSize() && hoe.isEmpty(); slot++) {
			if (worker.inventory().getItem(slot).is(ItemTags.HOES)) {
				hoe = worker.inventory().getItem(slot);
			}
		}
		if (hoe.isEmpty()) {
			return false;
		}
		BlockState ground = level.getBlockState(cell);
		BlockState above = level.getBlockState(cell.above());
		if (!ground.is(BlockTags.DIRT)) {
			// Ground that is no longer dirt counts as done.
			return true;
		}
		// Clearing what covers the cell is a beat of its own. It returns false, so no progress is
		// counted and no cooldown is set, and the cell is tilled on a later tick. The cover is
		// broken without the hoe, so the hoe takes no wear.
		if (!above.isAir()) {
			List<ItemStack> drops = Block.getDrops(above, level, cell.above(), null, worker, ItemStack.EMPTY);
			if (!level.destroyBlock(cell.above(), false, worker)) {
				return false;
			}
			for (ItemStack drop : drops) {
				ItemStack left = SharedStorage.insert(worker.inventory(), drop);
				if (!left.isEmpty()) {
					Block.popResource(level, cell.above(), left);
				}
			}
			worker.swing(InteractionHand.MAIN_HAND);
			return false;
		}
		// Flag 11 updates neighbours, sends the change to clients and re-renders at once.
		if (!level.setBlock(cell, Blocks.FARMLAND.defaultBlockState(), 11)) {
			return false;
		}
		UnitBlockPlacing.placed(worker, cell);
		level.playSound(null, cell, SoundEvents.HOE_TILL, SoundSource.BLOCKS, 1.0F, 1.0F);
		UnitTools.wear(worker, hoe);
		worker.inventory().setChanged();
		return true;
	}

	private static boolean sow(ServerLevel level, CoreWorkerEntity worker, BlockPos cell) {
		BlockPos crop = cell.above();
		// Already sown or no longer farmland counts as done.
		if (!level.getBlockState(cell).is(Blocks.FARMLAND) || !level.getBlockState(crop).isAir()) {
			return true;
		}
		BlockState wheat = Blocks.WHEAT.defaultBlockState();
		if (!wheat.canSurvive(level, crop)
				|| SharedStorage.take(worker.inventory(), Items.WHEAT_SEEDS, 1).isEmpty()) {
			return false;
		}
		if (!level.setBlock(crop, wheat, 3)) {
			SharedStorage.insert(worker.inventory(), new ItemStack(Items.WHEAT_SEEDS));
			return false;
		}
		UnitBlockPlacing.placed(worker, crop);
		level.playSound(null, crop, SoundEvents.CROP_PLANTED, SoundSource.BLOCKS, 1.0F, 1.0F);
		return true;
	}
}
