/*
 * Drives a colony worker through building a cobblestone stair beside a core and putting a turret
 * on the core's roof, and builds text diagnostics about that work. tick is meant to be called
 * again and again: each call inspects the world, does one small piece of work (a walk order, a
 * storage pickup, one block placement or the turret spawn) and returns, so progress spreads over
 * many calls. stair and stairSide fix the stair geometry that tick, diagnostic and the perch
 * share. walkPrecisely records failed path searches per worker in FAILED, which routeDiagnostic
 * also reads, and occupySlot and releaseSlot keep the shell socket flag in step with a turret
 * standing on it.
 */
package dev.obriro.entity.ai;

import dev.obriro.block.CoreShellBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyRequest;
import dev.obriro.colony.CoreHarvestReach;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.CoreNarrowPassage;
import dev.obriro.colony.CoreTraffic;
import dev.obriro.colony.SharedStorage;
import dev.obriro.colony.StackData;
import dev.obriro.entity.CoreTurretEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CoreTurretDeployment {
	private CoreTurretDeployment() {}

	public static List<BlockPos> stair(BlockPos core) { return stair(core, Direction.WEST); }
	/**
	 * Steps run toward the core from 11 blocks out, rising one block per step until height 8: step
	 * 1 is 11 out at height 0, step 9 is 3 out at height 8, and steps 10 and 11 form a level
	 * landing 2 and 1 out at height 8, just below and beside the roof cell. The list is
	 * unmodifiable and ordered bottom to top.
	 */
	public static List<BlockPos> stair(BlockPos core, Direction side) {
		ArrayList<BlockPos> result = new ArrayList<>();
		for (int step = 1; step <= 11; step++) {
			result.add(core.relative(side, 12 - step).above(Math.min(step, 9) - 1));
		}
		return List.copyOf(result);
	}

	/**
	 * Takes the first of west, east, north and south whose foot cell 12 out is loaded and either
	 * already has a cobblestone first step 11 out, which picks that side even if the foot is wet,
	 * or has no fluid in the foot or the cell under it. Falls back to west when no side qualifies,
	 * including when none is loaded.
	 */
	public static Direction stairSide(Level level, BlockPos core) {
		for (Direction side : new Direction[]{Direction.WEST, Direction.EAST, Direction.NORTH, Direction.SOUTH}) {
			BlockPos foot = core.relative(side, 12);
			if (!level.hasChunkAt(foot)) continue;
			if (level.getBlockState(core.relative(side, 11)).is(Blocks.COBBLESTONE)) return side;
			if (level.getFluidState(foot).isEmpty() && level.getFluidState(foot.below()).isEmpty()) return side;
		}
		return Direction.WEST;
	}

	/**
	 * Reports on the first step without a sturdy top, the one tick would build next, with the
	 * approach chosen as tick chooses it, plus the worker's stance, height gap dy, squared
	 * distance d2, cobblestone count and surroundings; if every step is sturdy it reports the
	 * stair complete.
	 */
	public static String diagnostic(CoreWorkerEntity worker, CoreBlockEntity core) {
		Level level = worker.level();
		Direction side = stairSide(level, core.getBlockPos());
		List<BlockPos> stair = stair(core.getBlockPos(), side);
		for (int index = 0; index < stair.size(); index++) {
			BlockPos pos = stair.get(index);
			if (level.getBlockState(pos).isFaceSturdy(level, pos, Direction.UP)) continue;
			BlockPos approach = index == 0
					? core.getBlockPos().relative(side, 12)
					: stair.get(index - 1).above();
			return "side=" + side + " step " + index + " at " + pos.toShortString() + ":"
					+ level.getBlockState(pos).getBlock()
					+ " approach=" + approach.toShortString() + " stand=" + CoreMovement.canStandForWork(worker, approach)
					+ " approachFloor=" + level.getBlockState(approach.below()).getBlock()
					+ " worker=" + worker.position()
					+ " dy=" + String.format(Locale.ROOT, "%.2f", Math.abs(worker.getY() - approach.getY()))
					+ " d2=" + String.format(Locale.ROOT, "%.2f", worker.distanceToSqr(Vec3.atBottomCenterOf(approach)))
					+ " cobble=" + SharedStorage.count(worker.inventory(), Items.COBBLESTONE)
					+ " atRoof=" + atRoof(worker, core)
					+ " around " + around(level, approach, worker)
					+ " " + routeDiagnostic(worker, approach);
		}
		return "side=" + side + " stair complete; worker=" + worker.position() + " atRoof=" + atRoof(worker, core);
	}

	/** Summarizes the worker's current route, a fresh path search to the approach and nearby mobs. */
	private static String routeDiagnostic(CoreWorkerEntity worker, BlockPos approach) {
		PathNavigation navigation = worker.getNavigation();
		Path live = navigation.getPath();
		// This search only reports whether the approach is reachable and where the path ends; it
		// is not given to the navigation.
		Path fresh = navigation.createPath(approach, 0);
		// Holds the position and the game time until which walkPrecisely skips searching for it.
		Object[] failed = FAILED.get(worker);
		return "route=" + (navigation.isDone() ? "none" : navigation.getTargetPos().toShortString()
						+ "/" + (live == null ? "?" : live.getNodeCount() + " next " + live.getNextNodeIndex()))
				+ " search=" + (fresh == null ? "null" : (fresh.canReach() ? "reaches" : "partial")
						+ "/" + fresh.getNodeCount() + " ends " + fresh.getEndNode().asBlockPos().toShortString())
				+ " failed=" + (failed == null ? "-" : failed[0] + " until " + failed[1])
				+ " onGround=" + worker.onGround()
				+ " " + CoreNarrowPassage.diagnostic(worker)
				+ " near=" + worker.level().getEntitiesOfClass(Mob.class, worker.getBoundingBox().inflate(1.8),
						other -> other != worker && other.isAlive()).stream()
						.map(other -> other.getType().toShortString() + "@" + other.blockPosition().toShortString())
						.toList()
				+ " roofApproach: " + CoreHarvestReach.diagnostic(worker);
	}

	/**
	 * Draws three layers, the approach level and the two below, each as five z-rows of seven
	 * x-cells split by spaces: W is the worker's block, ~ any fluid, c cobblestone, . air, # a
	 * block that stops movement and , anything else.
	 */
	private static String around(Level level, BlockPos center, CoreWorkerEntity worker) {
		StringBuilder text = new StringBuilder();
		for (int dy = 0; dy >= -2; dy--) {
			text.append("dy").append(dy).append(":");
			for (int dz = -2; dz <= 2; dz++) {
				text.append(' ');
				for (int dx = -3; dx <= 3; dx++) {
					BlockPos pos = center.offset(dx, dy, dz);
					BlockState state = level.getBlockState(pos);
					text.append(worker.blockPosition().equals(pos) ? 'W'
							: (!level.getFluidState(pos).isEmpty() ? '~' : state.is(Blocks.COBBLESTONE) ? 'c' : state.isAir() ? '.' : state.blocksMotion() ? '#' : ','));
				}
			}
			text.append(' ');
		}
		return text.toString();
	}

	/** @return true while the worker is busy deploying the roof turret. */
	public static boolean tick(CoreWorkerEntity worker, CoreBlockEntity core) {
		// Only a deployment kit stamped with this core's identity counts; kits for other cores are
		// ignored.
		ItemStack kit = ItemStack.EMPTY;
		for (int slot = 0; slot < worker.inventory().getContainerSize(); slot++) {
			ItemStack stack = worker.inventory().getItem(slot);
			if (stack.is(ModEntities.TURRET_DEPLOYMENT) && StackData.has(stack)
					&& StackData.read(stack).hasUUID("CoreIdentity")
					&& StackData.read(stack).getUUID("CoreIdentity").equals(core.coreId())) {
				kit = stack;
				break;
			}
		}
		// Before phase 3, or once the turret is installed, the worker is released for other work
		// even if it holds a kit.
		if (core.phase().number() < 3 || core.roofTurretInstalled()) return false;
		if (kit.isEmpty()) {
			Optional<BlockPos> source = core.roofTurretKitSource(worker);
			if (source.isEmpty()) return false;
			CoreMovement.moveToWorkPosition(worker, source.get());
			return true;
		}
		Level level = worker.level();
		if (!core.initialShellComplete()) return false;
		// A worker below the core's level first leaves the maintenance area.
		if (worker.getY() < core.getBlockPos().getY() - 0.25 && CoreMaintenanceAccess.escape(worker, core)) return true;
		// The roof cell is 9 above the core, directly over the shell block at height 8 that
		// install requires.
		BlockPos roof = core.getBlockPos().above(9);
		if (atRoof(worker, core)) return install(worker, core, kit);
		// A true result from the roof approach helper means it handles movement this tick, so the
		// stair is skipped.
		if (CoreHarvestReach.approach(worker, roof)) return true;

		Direction side = stairSide(level, core.getBlockPos());
		List<BlockPos> stair = stair(core.getBlockPos(), side);
		// Steps are checked bottom up and only the first one without a sturdy top is worked on; an
		// unloaded step or one holding something irreplaceable stalls the deployment with true
		// instead of skipping ahead.
		for (int index = 0; index < stair.size(); index++) {
			BlockPos pos = stair.get(index);
			if (!level.hasChunkAt(pos)) return true;
			BlockState existing = level.getBlockState(pos);
			if (existing.isFaceSturdy(level, pos, Direction.UP)) continue;
			if (!existing.canBeReplaced()) return true;
			// With no cobblestone, a request for 16 is filed on each such tick and the worker
			// walks within 3 blocks (squared 9) of stored cobblestone, or of the core when none is
			// known, then takes up to 16; what the inventory cannot hold is dropped at the worker.
			if (SharedStorage.count(worker.inventory(), Items.COBBLESTONE) == 0) {
				core.submitItemRequest(worker, Items.COBBLESTONE, 16, ColonyRequest.Priority.DEVELOPMENT,
						"Physical stair for the Phase3 dome turret");
				BlockPos source = core.storageSource(Items.COBBLESTONE).orElse(core.getBlockPos());
				if (worker.distanceToSqr(Vec3.atCenterOf(source)) > 9.0) CoreMovement.moveToWorkPosition(worker, source);
				else {
					ItemStack supply = core.takeStoredNear(worker, Items.COBBLESTONE, 16);
					if (!supply.isEmpty()) { ItemStack remainder = worker.inventory().addItem(supply); if (!remainder.isEmpty()) worker.spawnAtLocation(remainder); }
				}
				return true;
			}
			// The approach is where the worker stands to place this step: the ground 12 out for
			// step 0, otherwise the cell on top of the previous step.
			BlockPos approach = index == 0 ? core.getBlockPos().relative(side, 12) : stair.get(index - 1).above();
			BlockPos approachFloor = approach.below();
			BlockState ground = level.getBlockState(approachFloor);
			// If the worker cannot stand on the approach, its floor is filled first, but only when
			// that floor is replaceable, dry and without a block entity; the limit 20.25 is 4.5
			// blocks squared, measured from the eyes.
			if (!CoreMovement.canStandForWork(worker, approach) && ground.canBeReplaced() && ground.getFluidState().isEmpty()
					&& level.getBlockEntity(approachFloor) == null) {
				if (worker.getEyePosition().distanceToSqr(Vec3.atCenterOf(approachFloor)) > 20.25) {
					CoreMovement.moveToWorkPosition(worker, approachFloor);
					return true;
				}
				// Before any block goes in, the worker leaves a floor cell it overlaps and other
				// living entities are asked to clear it.
				if (worker.getBoundingBox().intersects(new AABB(approachFloor))) {
					CoreMovement.moveToWorkPosition(worker, approachFloor);
					return true;
				}
				if (!level.getEntitiesOfClass(LivingEntity.class, new AABB(approachFloor), LivingEntity::isAlive).isEmpty()) {
					CoreTraffic.requestClearance(worker, approachFloor);
					return true;
				}
				// Cobblestone is spent only when setBlock reports the change; flag 3 updates
				// neighbours and clients.
				if (level.setBlock(approachFloor, Blocks.COBBLESTONE.defaultBlockState(), 3)) {
					worker.swing(InteractionHand.MAIN_HAND);
					SharedStorage.take(worker.inventory(), Items.COBBLESTONE, 1);
				}
				return true;
			}
			// The first step may be placed straight from the ground; later steps need the worker on the approach cell.
			boolean fromGround = index == 0 && Math.abs(worker.getY() - approach.getY()) <= 0.4
					&& worker.distanceToSqr(Vec3.atCenterOf(pos)) <= 9.0
					&& worker.onGround();
			// Otherwise the worker must be within 0.4 blocks of the approach height and 0.8 blocks
			// of its bottom centre (0.64 squared); a worker at y 64.5 for an approach at 64 is too
			// high and is walked there first.
			if (!fromGround
					&& (Math.abs(worker.getY() - approach.getY()) > 0.4
							|| worker.distanceToSqr(Vec3.atBottomCenterOf(approach)) > 0.64)) {
				// When no full path to the approach exists, a floor is added beside the previous
				// step to open another way up; step 0 has no previous step to build beside.
				if (!walkPrecisely(worker, approach) && index > 0) restoreGroundBeside(worker, stair.get(index - 1));
				return true;
			}
			// A worker overlapping the step cell moves off it before the block is placed.
			if (worker.getBoundingBox().intersects(new AABB(pos))) {
				CoreMovement.moveToWorkPosition(worker, pos);
				return true;
			}
			// Placement reach is 3 blocks (squared 9) from the step centre.
			if (worker.distanceToSqr(Vec3.atCenterOf(pos)) > 9.0) { walkPrecisely(worker, approach); return true; }
			if (!level.getEntitiesOfClass(LivingEntity.class, new AABB(pos), LivingEntity::isAlive).isEmpty()) {
				CoreTraffic.requestClearance(worker, pos);
				return true;
			}
			if (level.setBlock(pos, Blocks.COBBLESTONE.defaultBlockState(), 3)) {
				worker.swing(InteractionHand.MAIN_HAND);
				SharedStorage.take(worker.inventory(), Items.COBBLESTONE, 1);
			}
			return true;
		}
		// Every step is sturdy here; the worker waits until the roof chunk is loaded and the block
		// beneath the roof is core shell.
		if (!level.hasChunkAt(roof) || !level.getBlockState(roof.below()).is(ModBlocks.CORE_SHELL)) return true;
		// The perch is the cell on top of the last landing step, 1 out at height 9 beside the roof
		// cell; within 1.5 blocks (squared 2.25) the worker installs.
		BlockPos perch = core.getBlockPos().relative(side, 1).above(9);
		if (worker.distanceToSqr(Vec3.atBottomCenterOf(perch)) > 2.25) { walkPrecisely(worker, perch); return true; }
		return install(worker, core, kit);
	}

	/**
	 * At the roof means at least 7 blocks above the core, able to stand where it is, and within 3
	 * blocks of the roof centre or able to reach it per the harvest-reach helper; both tick and
	 * install depend on this test.
	 */
	private static boolean atRoof(CoreWorkerEntity worker, CoreBlockEntity core) {
		BlockPos roof = core.getBlockPos().above(9);
		return worker.getY() >= core.getBlockPos().getY() + 7
				&& CoreMovement.canStandForWork(worker, worker.blockPosition())
				&& (worker.distanceToSqr(Vec3.atCenterOf(roof)) <= 9.0 || CoreHarvestReach.canReach(worker, roof));
	}

	/**
	 * Returns true on every path so the worker stays busy; once the turret is added the core is
	 * marked, and the next tick's installed check releases the worker.
	 */
	private static boolean install(CoreWorkerEntity worker, CoreBlockEntity core, ItemStack kit) {
		Level level = worker.level();
		BlockPos roof = core.getBlockPos().above(9);
		// A worker occupying the roof cell moves out before a turret is spawned into it.
		if (worker.getBoundingBox().intersects(new AABB(roof))) {
			CoreMovement.moveToWorkPosition(worker, roof);
			return true;
		}
		// Every precondition is checked again because install is reached both from the atRoof
		// shortcut and from the perch; if any fails the worker just waits.
		if (!atRoof(worker, core) || !level.hasChunkAt(roof) || !level.getBlockState(roof.below()).is(ModBlocks.CORE_SHELL)
				|| !level.getBlockState(roof).canBeReplaced()
				|| !level.getEntitiesOfClass(LivingEntity.class, new AABB(roof), LivingEntity::isAlive).isEmpty()) return true;
		// The turret is tied to this core and placed at the roof cell's bottom centre; the kit is
		// spent, the core marked and the socket flagged only when the world accepts the entity.
		CoreTurretEntity turret = ModEntities.TURRET.create(level);
		if (turret == null) return true;
		turret.obriRo$setCorePos(core.getBlockPos());
		turret.moveTo(roof.getX() + 0.5, roof.getY(), roof.getZ() + 0.5, 0, 0);
		if (level.addFreshEntity(turret)) {
			worker.swing(InteractionHand.MAIN_HAND);
			kit.shrink(1);
			core.markRoofTurretInstalled();
			occupySlot(level, roof.below());
		}
		return true;
	}

	/** Marks the shell socket under a placed turret as occupied. */
	private static void occupySlot(Level level, BlockPos shell) {
		// Only a core shell block with a SOCKET property still false is changed, so repeat calls
		// do nothing.
		BlockState state = level.getBlockState(shell);
		if (state.is(ModBlocks.CORE_SHELL) && state.hasProperty(CoreShellBlock.SOCKET)
				&& !state.getValue(CoreShellBlock.SOCKET)) {
			level.setBlock(shell, state.setValue(CoreShellBlock.SOCKET, true), 3);
		}
	}

	/**
	 * Clears the socket flag of the shell under a turret, the reverse of occupySlot; it does
	 * nothing when that shell is unloaded, is not core shell or is already free.
	 */
	public static void releaseSlot(CoreTurretEntity turret) {
		Level level = turret.level();
		BlockPos shell = turret.blockPosition().below();
		if (!level.hasChunkAt(shell)) return;
		BlockState state = level.getBlockState(shell);
		if (!state.is(ModBlocks.CORE_SHELL) || !state.hasProperty(CoreShellBlock.SOCKET) || !state.getValue(CoreShellBlock.SOCKET)) return;
		// The socket stays occupied while another live turret still stands on it.
		if (!level.getEntitiesOfClass(CoreTurretEntity.class, new AABB(shell.above()),
				other -> other != turret && other.isAlive()).isEmpty()) return;
		level.setBlock(shell, state.setValue(CoreShellBlock.SOCKET, false), 3);
	}

	/**
	 * Returns whether a full path to pos exists, starting at most one search per call. An
	 * unfinished path already aimed at pos is kept and its reach reused, so repeated ticks do not
	 * restart it; a search that fails to reach pos blocks new searches for it for 20 game ticks,
	 * though a partial path is still followed.
	 */
	private static boolean walkPrecisely(CoreWorkerEntity worker, BlockPos pos) {
		Path live = worker.getNavigation().getPath();
		if (live != null && !live.isDone() && pos.equals(worker.getNavigation().getTargetPos())) return live.canReach();
		long now = worker.level().getGameTime();
		Object[] failed = FAILED.get(worker);
		if (failed != null && pos.equals(failed[0]) && now < (Long) failed[1]) return false;
		Path path = worker.getNavigation().createPath(pos, 0);
		if (path != null) worker.getNavigation().moveTo(path, 1.0);
		boolean reaches = path != null && path.canReach();
		// immutable keeps the stored target from changing if a mutable position was passed in.
		if (!reaches) FAILED.put(worker, new Object[]{pos.immutable(), now + 20});
		return reaches;
	}

	/**
	 * Per worker, the last target whose search did not reach, stored as {BlockPos, Long end tick};
	 * weak keys let an entry go once its worker is no longer referenced.
	 */
	private static final Map<CoreWorkerEntity, Object[]> FAILED = new WeakHashMap<>();

	/**
	 * Places a cobblestone floor under one horizontal neighbour of the given stair step where the
	 * worker cannot stand, so an unreachable approach can be reached again.
	 */
	private static boolean restoreGroundBeside(CoreWorkerEntity worker, BlockPos step) {
		Level level = worker.level();
		if (SharedStorage.count(worker.inventory(), Items.COBBLESTONE) == 0) return false;
		// Neighbours the worker can already stand on are skipped; the first floor passing every
		// check gets a block and the method stops, so at most one block is placed per call.
		for (Direction side : Direction.Plane.HORIZONTAL) {
			BlockPos cell = step.relative(side), floor = cell.below();
			if (CoreMovement.canStandForWork(worker, cell)) continue;
			BlockState ground = level.getBlockState(floor);
			if (ground.canBeReplaced() && ground.getFluidState().isEmpty() && level.getBlockEntity(floor) == null
					&& worker.distanceToSqr(Vec3.atCenterOf(floor)) <= 9.0
					&& !worker.getBoundingBox().intersects(new AABB(floor))
					&& level.getEntitiesOfClass(LivingEntity.class, new AABB(floor), LivingEntity::isAlive).isEmpty()
					&& level.setBlock(floor, Blocks.COBBLESTONE.defaultBlockState(), 3)) {
				worker.swing(InteractionHand.MAIN_HAND);
				SharedStorage.take(worker.inventory(), Items.COBBLESTONE, 1);
				return true;
			}
		}
		return false;
	}
}
