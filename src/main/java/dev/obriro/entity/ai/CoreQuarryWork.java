/*
 * Digs out one chunk as a quarry, layer by layer, for a colony unit while its core is in phase 2.
 * The owner calls tick repeatedly. The first call fixes the chunk and a starting height. Each
 * later scan picks the nearest block this unit may dig on the current layer, reaches it through
 * approach, and removes it through excavate. One block per layer is left standing as a stair that
 * winds down the chunk's rim. When a layer has nothing left to dig and its stair block gives firm
 * footing, depth advances. Missing footing is filled with cobblestone by bridge, which may fetch
 * or mine that cobblestone first. save and load persist the layer position, pending target and
 * step site.
 */
package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.BrokenBlockXp;
import dev.obriro.colony.ColonyMinePlanner;
import dev.obriro.colony.CoreHarvestReach;
import dev.obriro.colony.CoreLaborer;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.CoreTraffic;
import dev.obriro.colony.CoreWayfinder;
import dev.obriro.colony.SharedStorage;
import dev.obriro.colony.UnitBlockBreaking;
import dev.obriro.colony.UnitBlockPlacing;
import dev.obriro.colony.UnitTools;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CoreQuarryWork {
	/**
	 * Quarry chunk fixed on the first started tick; tick does no digging while the requested
	 * destination differs from it.
	 */
	private ChunkPos chunk;
	/**
	 * Height of the first layer; the layer being dug is always top - depth.
	 */
	private int top;
	private int depth;
	/**
	 * Ticks still to skip before the next layer scan; set to 15 after a scan, 30 after a break,
	 * and 0 while a break is in progress.
	 */
	private int cooldown;
	private boolean started;
	/**
	 * Set once cobblestone for an access step has been obtained; tick clears it as soon as the
	 * inventory holds no cobblestone.
	 */
	private boolean carryingAccessMaterials;
	/**
	 * Floor position waiting for a cobblestone step; while it is set, every scan turn goes to
	 * bridge instead of the layer search.
	 */
	private BlockPos materialSite;
	private BlockPos miningTarget;
	/**
	 * Ticks spent on the current target; reset whenever breaking visibly progresses, so only
	 * stalled time counts toward the 400-tick limit.
	 */
	private int targetTicks;
	/**
	 * Positions set aside until the stored game time; entries whose time has passed are pruned at
	 * the start of each scan.
	 */
	private final Map<BlockPos, Long> deferredTargets = new HashMap<>();
	private String obstruction = "";
	/**
	 * Guards the single re-entry from bridge into approach, which can itself call bridge again.
	 */
	private boolean bridging;

	public BlockPos currentTarget() {
		return miningTarget;
	}

	public int depth() {
		return depth;
	}

	public boolean started() {
		return started;
	}

	public boolean carryingAccessMaterials() {
		// Also reports true while a step site is pending, before any cobblestone is actually held.
		return carryingAccessMaterials || materialSite != null;
	}

	public String obstruction() {
		return obstruction;
	}

	/**
	 * Maps a depth to the stair block of that layer by walking the 60 rim cells of the 16x16
	 * chunk, one cell per block of descent. For example, depth 20 gives p = 20, so x = 15 and z =
	 * 5 at y = top - 20; depth 60 returns to corner (0, 0).
	 */
	public static BlockPos stair(ChunkPos chunk, int top, int depth) {
		int p = Math.floorMod(depth, 60), x, z;
		// The four edges cover 16, 15, 15 and 14 cells, so the corners are not repeated and the
		// path closes into a loop.
		if (p < 16) {
			x = p;
			z = 0;
		} else if (p < 31) {
			x = 15;
			z = p - 15;
		} else if (p < 46) {
			x = 45 - p;
			z = 15;
		} else {
			x = 0;
			z = 60 - p;
		}
		return new BlockPos(chunk.getMinBlockX() + x, top - depth, chunk.getMinBlockZ() + z);
	}

	public <T extends Mob & CoreLaborer> void tick(T barge, CoreBlockEntity core, ChunkPos destination) {
		// Only server-side work for an owned unit during phase 2 with a destination; anything else
		// leaves all state untouched.
		if (!(barge.level() instanceof ServerLevel level) || destination == null
				|| core.phase().number() != 2 || !core.ownsUnit(barge))
			return;
		if (SharedStorage.count(barge.inventory(), Items.COBBLESTONE) == 0)
			carryingAccessMaterials = false;
		// Handing spoil cobblestone back takes priority over digging, unless a step is pending or
		// a break is mid-way.
		if (materialSite == null && !UnitBlockBreaking.working(barge, miningTarget)
				&& CoreWayfinder.takeSpoil(barge, core, Items.COBBLESTONE) != CoreWayfinder.SpoilTake.NONE) {
			obstruction = "";
			return;
		}
		// Checks the chunk's middle column at the core's height as a cheap proxy for whether the
		// destination is loaded.
		if (!level.hasChunkAt(destination.getMiddleBlockPosition(core.getBlockPos().getY()))) {
			obstruction = "Target chunk is not loaded";
			return;
		}
		if (!started) {
			/*
			 * Start from the highest surface in the chunk, ignoring logs and leaves, but never above the block just
			 * below the core.
			 */
			chunk = destination;
			// Because the scan below only raises this value, the starting height is never lower
			// than one block below the core.
			top = core.getBlockPos().getY() - 1;
			for (int x = chunk.getMinBlockX(); x <= chunk.getMaxBlockX(); x++)
				for (int z = chunk.getMinBlockZ(); z <= chunk.getMaxBlockZ(); z++) {
					// The heightmap value is one above the highest motion-blocking non-leaf block,
					// so subtracting one lands on that block; the loop then sinks through any logs
					// or leaves.
					int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
					while (y > level.getMinBuildHeight()
							&& (level.getBlockState(new BlockPos(x, y, z)).is(BlockTags.LOGS)
									|| level.getBlockState(new BlockPos(x, y, z)).is(BlockTags.LEAVES)))
						y--;
					top = Math.max(top, y);
				}
			depth = 0;
			started = true;
		}
		// Stops once the layer would reach the world's minimum build height, or when asked to work
		// a different chunk than the one started.
		if (!chunk.equals(destination) || top - depth <= level.getMinBuildHeight())
			return;
		if (miningTarget != null && ++targetTicks > 400) {
			/* Put a target that takes too long aside and reconsider it after a cooldown. */
			deferredTargets.put(miningTarget, level.getGameTime() + 600L);
			miningTarget = null;
		}

		// A break in progress needs a call every tick, so the scan cooldown is cancelled while one
		// runs.
		if (UnitBlockBreaking.working(barge, miningTarget))
			cooldown = 0;
		// Post-decrement: with cooldown 15, the next 15 calls return early and the 16th proceeds.
		if (cooldown-- > 0)
			return;
		cooldown = 15;
		if (materialSite != null) {
			bridge(barge, core, materialSite);
			return;
		}
		int y = top - depth;
		BlockPos keptStair = stair(chunk, top, depth);
		BlockPos target = null;
		double closest = Double.MAX_VALUE;
		boolean blocked = false;
		// Expired deferrals are dropped first, so they are searched again on this same scan.
		deferredTargets.values().removeIf(until -> until <= level.getGameTime());
		for (int x = chunk.getMinBlockX(); x <= chunk.getMaxBlockX(); x++)
			for (int z = chunk.getMinBlockZ(); z <= chunk.getMaxBlockZ(); z++) {
				BlockPos pos = new BlockPos(x, y, z);
				// The stair cell of this layer is never dug, which keeps a descending walkway.
				if (pos.equals(keptStair))
					continue;
				BlockState state = level.getBlockState(pos);
				// Air, and replaceable blocks without fluid such as plants, count as already
				// cleared.
				if (state.isAir() || state.canBeReplaced() && state.getFluidState().isEmpty())
					continue;
				// A skipped block that still stands marks the layer as blocked, so depth cannot
				// advance past it.
				if (deferredTargets.containsKey(pos)) {
					blocked = true;
					continue;
				}
				if (!canExcavate(barge, core, pos)) {
					blocked = true;
					continue;
				}
				// Nearest by squared distance from the eyes to the block centre; ties keep the
				// first block in x-then-z order.
				double distance = barge.getEyePosition().distanceToSqr(Vec3.atCenterOf(pos));
				if (distance < closest) {
					closest = distance;
					target = pos;
				}
			}
		// Keeps the current target while it is still valid on this layer, so a partly broken block
		// is not abandoned for a slightly closer one.
		if (miningTarget != null && miningTarget.getY() == y && canExcavate(barge, core, miningTarget)
				&& !level.getBlockState(miningTarget).isAir())
			target = miningTarget;
		if (!Objects.equals(target, miningTarget)) {
			miningTarget = target;
			targetTicks = 0;
		}
		if (target == null) {
			// Nothing diggable remains, but blocks still stand: report it, optionally mine nearby
			// stone, and walk onto the stair.
			if (blocked) {
				obstruction = "Layer contains a protected structure, hazard, occupant or material this tool cannot mine";
				if (barge.getOffhandItem().is(Items.WOODEN_PICKAXE))
					for (BlockPos pos : BlockPos.betweenClosed(barge.blockPosition().offset(-3, -2, -3),
							barge.blockPosition().offset(3, 1, 3))) {
						// Only plain stone inside the quarry chunk, open above and within 3
						// blocks, is taken here.
						if (!new ChunkPos(pos).equals(chunk) || !level.getBlockState(pos).is(Blocks.STONE)
								|| !level.getBlockState(pos.above()).isAir() || !canExcavate(barge, core, pos)
								|| barge.distanceToSqr(Vec3.atCenterOf(pos)) > 9.0D)
							continue;
						if (excavate(barge, core, pos))
							return;
					}
				Path path = barge.getNavigation().createPath(keptStair.above(), 0);
				if (path != null && path.canReach())
					barge.getNavigation().moveTo(path, 1.0D);
			} else if (!level.getBlockState(keptStair).isFaceSturdy(level, keptStair, Direction.UP)) {
				if (!CoreHarvestReach.canReach(barge, keptStair))
					approach(barge, core, keptStair.above());
				else
					bridge(barge, core, keptStair);
			} else {
				// Layer is clear and its stair is firm; the next scan works one block lower.
				depth++;
				obstruction = "";
			}
			return;
		}
		if (CoreHarvestReach.canReach(barge, target)) {
			// A successful break clears the target and pauses scanning for 30 ticks.
			if (excavate(barge, core, target)) {
				obstruction = "";
				cooldown = 30;
				miningTarget = null;
				targetTicks = 0;
			} else if (UnitBlockBreaking.working(barge, target)) {
				obstruction = "";
				targetTicks = 0;
			} else {
				obstruction = "Cargo is full or the work site is occupied";
			}
		} else {
			// Aims for the space above the block, where the unit can stand or reach from.
			approach(barge, core, target.above());
		}
	}

	private <T extends Mob & CoreLaborer> void approach(T barge, CoreBlockEntity core, BlockPos destination) {
		// While a path is being followed, replanning happens only on every 30th tick of the unit.
		if (!barge.getNavigation().isDone() && barge.tickCount % 30 != 0)
			return;
		if (CoreHarvestReach.approach(barge, destination.below()))
			return;
		CoreMovement.moveToWorkPosition(barge, destination);
		// A path was started, so the fallback step below is only needed when navigation finds
		// nothing.
		if (!barge.getNavigation().isDone())
			return;
		/* Navigation could not get there: prepare an adjacent step toward the destination instead. */
		BlockPos here = barge.blockPosition();
		int dx = destination.getX() - here.getX(), dz = destination.getZ() - here.getZ();
		if (dx == 0 && dz == 0)
			return;
		int dy = Integer.compare(destination.getY(), here.getY());
		ArrayList<Direction> directions = new ArrayList<>();
		Direction.Plane.HORIZONTAL.forEach(directions::add);
		// Neighbours are tried nearest-first. For a destination due east, east comes first and
		// west last.
		directions.sort(Comparator.comparingDouble(direction -> here.relative(direction).distSqr(destination)));
		BlockPos foot = null;
		for (Direction direction : directions) {
			// On level ground it tries flat, then up one, then down one; otherwise it tries the
			// needed vertical step, then flat.
			for (int step : dy == 0 ? new int[] { 0, 1, -1 } : new int[] { dy, 0 }) {
				BlockPos candidate = here.relative(direction).offset(0, step, 0);
				// Coordinates are whole numbers, so this keeps only candidates whose squared
				// distance is no greater than from here.
				if (candidate.distSqr(destination) >= here.distSqr(destination) + 1)
					continue;
				if (canPrepareFooting(barge, core, candidate)) {
					foot = candidate;
					break;
				}
			}
			if (foot != null)
				break;
		}
		if (foot == null) {
			obstruction = "No safe local access step around the obstruction";
			return;
		}
		// Head space is checked before the foot, and at most one block is dug per call, so
		// clearing a step takes several calls.
		for (BlockPos pos : List.of(foot.above(), foot)) {
			if (!barge.level().getBlockState(pos).getCollisionShape(barge.level(), pos).isEmpty()) {
				if (canExcavate(barge, core, pos) && barge.distanceToSqr(Vec3.atCenterOf(pos)) <= 9.0D)
					excavate(barge, core, pos);
				else
					obstruction = "Access corridor is obstructed";
				return;
			}
			if (!barge.level().getFluidState(pos).isEmpty()) {
				obstruction = "Access corridor contains fluid";
				return;
			}
		}
		// A missing floor gets a cobblestone step first; the unit walks to the step only once it
		// has sturdy ground.
		if (!barge.level().getBlockState(foot.below()).isFaceSturdy(barge.level(), foot.below(), Direction.UP))
			bridge(barge, core, foot.below());
		else if (CoreMovement.canStandForWork(barge, foot)) {
			Path path = barge.getNavigation().createPath(foot, 0);
			if (path != null)
				barge.getNavigation().moveTo(path, 1.0D);
		}
	}

	/**
	 * A step is usable when both body cells are loaded, dry and either open or diggable, and the
	 * floor is loaded, dry and either firm or free to be filled with cobblestone.
	 */
	private <T extends Mob & CoreLaborer> boolean canPrepareFooting(T barge, CoreBlockEntity core,
			BlockPos foot) {
		Level level = barge.level();
		for (BlockPos pos : List.of(foot, foot.above()))
			if (!level.hasChunkAt(pos) || !level.getFluidState(pos).isEmpty())
				return false;
			else if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
					&& !canExcavate(barge, core, pos))
				return false;
		BlockPos floor = foot.below();
		return level.hasChunkAt(floor) && level.getFluidState(floor).isEmpty()
				&& (level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)
						|| level.getBlockEntity(floor) == null && level.getBlockState(floor).canBeReplaced()
						&& level.getEntitiesOfClass(LivingEntity.class, new AABB(floor), LivingEntity::isAlive)
								.isEmpty());
	}

	/**
	 * Combines the terrain rules with a check that nothing alive stands on or in the block.
	 */
	public <T extends Mob & CoreLaborer> boolean canExcavate(T barge, CoreBlockEntity core, BlockPos pos) {
		return canExcavateGround(barge, core, pos) && unoccupied(barge.level(), pos);
	}

	/**
	 * Covers the block and the cell above it, so an entity standing on top also counts.
	 */
	public static boolean unoccupied(Level level, BlockPos pos) {
		return level.getEntitiesOfClass(LivingEntity.class, new AABB(pos).expandTowards(0, 1, 0),
				LivingEntity::isAlive).isEmpty();
	}

	/**
	 * Whether the block is natural terrain that this unit may dig out, outside colony rooms, reserved construction,
	 * colony ground and the kept stair.
	 */
	public <T extends Mob & CoreLaborer> boolean canExcavateGround(T barge, CoreBlockEntity core, BlockPos pos) {
		Level level = barge.level();
		if (!level.hasChunkAt(pos) || level.getBlockState(pos).isAir() || level.getBlockEntity(pos) != null
				|| level.getBlockEntity(pos.above()) != null || core.isColonyRoomBlock(pos)
				|| core.isReservedRoomConstruction(pos))
			return false;
		// Digging under a falling block such as sand or gravel would drop it into the hole.
		if (level.getBlockState(pos.above()).getBlock() instanceof FallingBlock)
			return false;
		// The layer's depth is recovered from the block's height, so any stair cell of any dug
		// layer is protected.
		if (started && pos.getY() <= top && pos.equals(stair(chunk, top, top - pos.getY())))
			return false;
		BlockState state = level.getBlockState(pos);
		boolean natural = state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.DIRT)
				|| state.is(BlockTags.SAND) || state.is(BlockTags.LOGS)
				|| state.is(BlockTags.LEAVES)
				|| state.is(Blocks.GRAVEL) || state.is(Blocks.CLAY) || state.is(BlockTags.COAL_ORES)
				|| state.is(BlockTags.IRON_ORES) || state.is(BlockTags.COPPER_ORES) || state.is(BlockTags.GOLD_ORES)
				|| state.is(BlockTags.REDSTONE_ORES) || state.is(BlockTags.LAPIS_ORES)
				|| state.is(BlockTags.DIAMOND_ORES) || state.is(BlockTags.EMERALD_ORES)
				|| state.is(Blocks.RAW_IRON_BLOCK) || state.is(Blocks.RAW_COPPER_BLOCK)
				|| state.is(Blocks.RAW_GOLD_BLOCK) || state.is(Blocks.DEAD_BUSH)
				|| ColonyMinePlanner.desertStone(state);
		// Rejects non-natural blocks, blocks holding fluid, unbreakable blocks with negative
		// destroy speed, and blocks that need a tool the off-hand item cannot harvest.
		if (!natural || !state.getFluidState().isEmpty() || state.getDestroySpeed(level, pos) < 0
				|| state.requiresCorrectToolForDrops() && !barge.getOffhandItem().isCorrectToolForDrops(state))
			return false;
		if (CoreWayfinder.colonyGround(core, pos))
			return false;
		/* Refuse any block next to fluid or an unloaded chunk. */
		for (Direction side : Direction.values())
			if (!level.hasChunkAt(pos.relative(side)) || !level.getFluidState(pos.relative(side)).isEmpty())
				return false;
		return true;
	}

	public <T extends Mob & CoreLaborer> boolean excavate(T barge, CoreBlockEntity core, BlockPos pos) {
		// Also refuses while the unit has a combat target, and re-checks reach and excavation
		// rules so callers can call it directly.
		if (!(barge.level() instanceof ServerLevel level) || !core.ownsUnit(barge) || barge.getTarget() != null
				|| !CoreHarvestReach.canReach(barge, pos) || !canExcavate(barge, core, pos))
			return false;
		BlockState state = level.getBlockState(pos);
		ItemStack tool = UnitTools.forBlock(barge, state);
		/* Stage the drops in a copy of the inventory first; give up if they do not all fit. */
		List<ItemStack> drops = Block.getDrops(state, level, pos, null, barge, tool);
		// The copy lets the drops be fitted without touching the real inventory; a break that
		// cannot keep all drops never starts.
		SimpleContainer staged = new SimpleContainer(barge.inventory().getContainerSize());
		for (int i = 0; i < staged.getContainerSize(); i++)
			staged.setItem(i, barge.inventory().getItem(i).copy());
		for (ItemStack drop : drops)
			if (!SharedStorage.insert(staged, drop.copy()).isEmpty())
				return false;
		/* Break only once the breaking progress is complete. */
		if (!UnitBlockBreaking.ready(barge, pos, tool))
			return false;
		// Drops are disabled here because they are moved into the inventory from the staged copy.
		if (!level.destroyBlock(pos, false, barge))
			return false;
		BrokenBlockXp.afterBreak(level, pos, state, barge, tool);
		// The staged contents, drops included, replace the inventory only after the block is
		// really gone.
		for (int i = 0; i < staged.getContainerSize(); i++)
			barge.inventory().setItem(i, staged.getItem(i));
		UnitTools.wear(barge, tool);
		return true;
	}

	private <T extends Mob & CoreLaborer> void bridge(T barge, CoreBlockEntity core, BlockPos floor) {
		Level level = barge.level();
		// A site that cannot take a block ends the step attempt and clears the pending site.
		if (!level.hasChunkAt(floor) || !level.getFluidState(floor).isEmpty()
				|| !level.getBlockState(floor).canBeReplaced() || level.getBlockEntity(floor) != null) {
			materialSite = null;
			carryingAccessMaterials = false;
			return;
		}
		// Recorded so that later ticks come straight back here until the step is placed.
		materialSite = floor.immutable();
		if (SharedStorage.count(barge.inventory(), Items.COBBLESTONE) == 0) {
			/* With no cobblestone in storage, mine a nearby stone block for it. */
			if (core.countStored(Items.COBBLESTONE) == 0) {
				// Makes sure the unit stands where it may work before it mines stone for
				// cobblestone.
				if (!CoreMovement.canStandForWork(barge, barge.blockPosition())) {
					CoreMovement.moveToWorkPosition(barge, barge.blockPosition());
					return;
				}
				// Digging stone without silk touch normally yields cobblestone, which then counts
				// as carried material.
				for (BlockPos pos : BlockPos.betweenClosed(barge.blockPosition().offset(-3, -2, -3),
						barge.blockPosition().offset(3, 0, 3)))
					if (level.getBlockState(pos).is(Blocks.STONE) && level.getBlockState(pos.above()).isAir()
							&& barge.distanceToSqr(Vec3.atCenterOf(pos)) <= 9.0D && excavate(barge, core, pos)) {
						carryingAccessMaterials = true;
						return;
					}
			}
			// Falls back to the core's own position when no storage reports cobblestone.
			BlockPos source = core.storageSource(Items.COBBLESTONE).orElse(core.getBlockPos());
			if (barge.distanceToSqr(Vec3.atCenterOf(source)) > 9.0D)
				CoreMovement.moveToWorkPosition(barge, source);
			else {
				// Up to 16 cobblestone are taken; anything that does not fit in the inventory is
				// dropped at the unit.
				ItemStack material = core.takeStoredNear(barge, Items.COBBLESTONE, 16);
				carryingAccessMaterials = !material.isEmpty();
				ItemStack left = SharedStorage.insert(barge.inventory(), material);
				if (!left.isEmpty())
					barge.spawnAtLocation(left);
			}
			obstruction = "Access needs physical cobblestone";
			return;
		}
		// An out-of-reach step is approached once; a nested attempt only reports the problem.
		if (!CoreHarvestReach.canReach(barge, floor)) {
			if (bridging) {
				obstruction = "Its access step is out of reach from where it stands";
				return;
			}
			bridging = true;
			try {
				/* Re-enter the access algorithm once; the flag stops further recursion. */
				approach(barge, core, floor.above());
			} finally {
				bridging = false;
			}
			return;
		}
		// The step cannot be placed inside a living entity, so it asks that entity to move and
		// steps aside itself if it overlaps.
		if (!level.getEntitiesOfClass(LivingEntity.class, new AABB(floor), LivingEntity::isAlive).isEmpty()) {
			/* Ask whoever stands on the step to move away. */
			CoreTraffic.requestClearance(barge, floor);
			if (barge.getBoundingBox().intersects(new AABB(floor)))
				CoreMovement.moveToWorkPosition(barge, floor);
			obstruction = "Waiting for safe clearance at the access step";
			return;
		}
		// Flag 3 updates neighbours and notifies clients. One cobblestone is consumed and the site
		// cleared only if placement succeeds.
		if (level.setBlock(floor, Blocks.COBBLESTONE.defaultBlockState(), 3)) {
			UnitBlockPlacing.placed(barge, floor);
			SharedStorage.take(barge.inventory(), Items.COBBLESTONE, 1);
			carryingAccessMaterials = false;
			materialSite = null;
		}
	}

	/**
	 * With started false, the next tick picks a new starting height and depth 0, so the old top
	 * and depth values no longer matter.
	 */
	public void close() {
		started = false;
		chunk = null;
		miningTarget = null;
		materialSite = null;
		carryingAccessMaterials = false;
		obstruction = "";
		targetTicks = 0;
		deferredTargets.clear();
	}

	/**
	 * Cooldown, stall time and deferrals are not stored; load resets them, so a reloaded unit
	 * scans at once with no blocks set aside.
	 */
	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.putBoolean("started", started);
		tag.putInt("top", top);
		tag.putInt("depth", depth);
		tag.putBoolean("accessCargo", carryingAccessMaterials);
		if (materialSite != null)
			tag.putLong("materialSite", materialSite.asLong());
		if (miningTarget != null)
			tag.putLong("target", miningTarget.asLong());
		if (chunk != null)
			tag.putLong("chunk", chunk.toLong());
		tag.putString("obstruction", obstruction);
		return tag;
	}

	public void load(CompoundTag tag) {
		// A save without a chunk loads as not started, so the next tick starts the quarry over.
		started = tag.getBoolean("started") && tag.contains("chunk");
		chunk = started ? new ChunkPos(tag.getLong("chunk")) : null;
		top = tag.getInt("top");
		// Negative depths are clamped to 0, so the stair walk starts at the first layer.
		depth = Math.max(0, tag.getInt("depth"));
		obstruction = tag.getString("obstruction");
		cooldown = 0;
		carryingAccessMaterials = tag.getBoolean("accessCargo");
		materialSite = tag.contains("materialSite") ? BlockPos.of(tag.getLong("materialSite")) : null;
		miningTarget = tag.contains("target") ? BlockPos.of(tag.getLong("target")) : null;
		targetTicks = 0;
		deferredTargets.clear();
	}
}
