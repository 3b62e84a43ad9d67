/*
 * Drives one unit's production job once per game tick, keeping its progress in fields that persist
 * between calls. Each tick, tick first shifts its timeouts past any skipped game time and notices
 * a claim the core has dropped. It then either carries leftover cargo back to storage, or works
 * the claimed job. Recipe jobs fetch ingredients, walk to the station, craft, and then store or
 * hand on the product; other jobs fetch one item and place it. A false result hands the unit back
 * to its usual trips, and heading() exposes this tick's walk target; save and load persist only
 * the return flag, the idle count and the job id.
 */
package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyCraftRecipe;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.SharedStorage;
import dev.obriro.colony.UnitMind;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobState;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Runs the units' production jobs: fetching the ingredients or the item from storage, crafting or
 * placing the product, and carrying leftover cargo back to storage. A unit whose storage takes none
 * of its carried cargo, or that cannot reach it, falls back to its ordinary trips for a while.
 */
public final class CoreProductionWork {
	/**
	 * Work ticks since the last progress, meaning an item fetched, deposited, crafted or placed,
	 * or an abandon; past 1200 the job is abandoned.
	 */
	private int idleTicks;
	private boolean returningCargo;
	/**
	 * Id of the job last worked, used to notice when the core no longer lists that job as this
	 * unit's claim.
	 */
	private UUID activeJob;
	/**
	 * Game time before which no new job is claimed; it never stops a job already claimed.
	 */
	private long skipUntil;
	/**
	 * Starts at the minimum value so the first idle look happens at once.
	 */
	private long nextIdleLook = Long.MIN_VALUE;
	/**
	 * Result of the last look: nothing was claimed, yet some pending job exists that this cargo
	 * could serve, so the unit waits by the core.
	 */
	private boolean idleWalk;
	private static final long IDLE_LOOK_TICKS = 10L;
	/** Job (id), best distance to it, and the game time that sets the stalled-approach timeout. */
	private UUID approachJob;
	private double approachBest;
	private long approachSince;
	/**
	 * The closest the unit has come to its storage on the current return trip, and when that
	 * last improved. A deposit that takes cargo also restarts the timeout.
	 */
	private double returnBest = Double.MAX_VALUE;
	private long returnSince;
	/** Where the unit is walking this tick, or null if it is not walking to work. */
	@Nullable
	private BlockPos heading;
	/**
	 * Squared distance must drop by more than 0.5 within this many ticks, or a trip counts as
	 * stuck.
	 */
	private static final long UNREACHABLE_TICKS = 300L;
	private static final long SKIP_TICKS = 1200L;

	/**
	 * Cleared at the start of each tick, so it only reflects the current tick's decision.
	 */
	public @Nullable BlockPos heading() {
		return this.heading;
	}


	/** Game time of the last work tick, so paused time does not count toward the timeouts. */
	private long lastTick = Long.MIN_VALUE;

	/**
	 * Returns true when production work used the unit this tick.
	 */
	public boolean tick(Mob unit, CoreBlockEntity core, SimpleContainer cargo, boolean mayStart) {
		long tickNow = unit.level().getGameTime();
		if (this.lastTick == Long.MIN_VALUE)
			this.returnSince = this.approachSince = tickNow;
		else if (tickNow - this.lastTick > 1) {
			long paused = tickNow - this.lastTick - 1;
			this.approachSince += paused;
			this.returnSince += paused;
		}
		this.lastTick = tickNow;
		// The claim was released or replaced elsewhere, so any non-reserve cargo starts a fresh
		// return trip.
		if (this.activeJob != null && core.claimedJob(unit)
				.filter(job -> job.id().equals(this.activeJob))
				.isEmpty()) {
			this.returningCargo = hasReturnCargo(cargo);
			this.activeJob = null;
			if (this.returningCargo) {
				this.returnBest = Double.MAX_VALUE;
				this.returnSince = tickNow;
			}
		}
		this.heading = null;
		if (this.returningCargo) {
			// Returning ends once nothing is carried or the core will keep no more of it.
			if (cargo.isEmpty() || core.keepsNoMoreOf(unit, cargo)) {
				this.returningCargo = false;
				this.returnBest = Double.MAX_VALUE;
			} else {
				BlockPos target = core.storageDestination(cargo);
				this.heading = target;
				long now = unit.level().getGameTime();
				if (nearStorage(unit, core, target)) {
					// Total item counts before and after show whether the deposit took anything.
					int before = 0;
					for (int i = 0; i < cargo.getContainerSize(); i++)
						before += cargo.getItem(i).getCount();
					core.depositFromUnit(unit, cargo);
					int after = 0;
					for (int i = 0; i < cargo.getContainerSize(); i++)
						after += cargo.getItem(i).getCount();
					if (after < before) {
						this.returnBest = Double.MAX_VALUE;
						this.returnSince = now;
					} else if (now - this.returnSince >= UNREACHABLE_TICKS) {
						this.returningCargo = false;
						this.returnBest = Double.MAX_VALUE;
						this.heading = null;
						this.skipUntil = now + SKIP_TICKS;
						UnitMind.failed(unit, "Storage took none of its cargo from the crafting work; its usual trips take it");
						return false;
					}
				} else {
					double distance = unit.distanceToSqr(Vec3.atCenterOf(target));
					// With returnBest 100.0, a distance of 99.6 is not progress but 99.4 is.
					if (distance < this.returnBest - 0.5) {
						this.returnBest = distance;
						this.returnSince = now;
					}
					if (now - this.returnSince >= UNREACHABLE_TICKS) {
						this.returningCargo = false;
						this.returnBest = Double.MAX_VALUE;
						this.heading = null;
						this.skipUntil = now + SKIP_TICKS;
						UnitMind.failed(unit,
								"Could not carry its cargo back to storage from the crafting work; its usual trips take it");
						return false;
					}
					CoreMovement.moveToWorkPosition(unit, target);
				}
				return true;
			}
		}
		ColonyJob job = core.claimedJob(unit).orElse(null);
		long now = unit.level().getGameTime();
		// Claiming needs both the phase permission and the end of any skip window.
		boolean mayClaim = mayStart && now >= this.skipUntil;
		if (job == null) {
			if (!mayClaim)
				return false;
			// An idle unit looks for work only every IDLE_LOOK_TICKS ticks; between looks it keeps
			// the walk decision made at the last look.
			if (now >= this.nextIdleLook || now < this.nextIdleLook - IDLE_LOOK_TICKS) {
				this.nextIdleLook = now + IDLE_LOOK_TICKS;
				job = core.claimNextJob(unit, queued -> core.canPerformProduction(queued, cargo)).orElse(null);
				// Only computed when nothing was claimed; it checks for pending jobs this unit
				// could perform with its cargo.
				this.idleWalk = job == null && core.colonyJobs().stream().anyMatch(queued -> core.canPerformProduction(queued, cargo) && queued.state() == ColonyJobState.PENDING);
			}
			if (job == null) {
				if (!this.idleWalk)
					return false;
				this.heading = core.getBlockPos();
				CoreMovement.moveToWorkPosition(unit, core.getBlockPos());
				return true;
			}
		}
		// Other claimed job kinds are left to other behaviour without being tracked here.
		if (!CoreBlockEntity.isProductionJob(job))
			return false;
		this.activeJob = job.id();
		if (job.itemId() == null || job.destination() == null) {
			abandon(unit, core, cargo, job, "Production job has no item or destination");
			return true;
		}
		// Reached only with an already claimed job, since claiming requires mayStart.
		if (!mayStart) {
			abandon(unit, core, cargo, job, "Unit's phase no longer permits production");
			return true;
		}
		core.renewJobClaim(unit, job.id());
		if (++this.idleTicks > 1200) {
			abandon(unit, core, cargo, job, "Production unavailable or blocked; real cargo retained for return");
			return true;
		}
		ColonyCraftRecipe recipe = ColonyCraftRecipe.forJob(job);
		Item output = BuiltInRegistries.ITEM.get(job.itemId());
		if (recipe != null) {
			core.recordCarriedCargo(unit, job, CoreBlockEntity.productionCargoCount(cargo, output));
			// Crafted output is in transit; this branch deals with that output before any new
			// crafting.
			if (job.inTransitCount() > 0) {
				this.approachJob = null;
				// A crafted chest that storage cannot take is installed by the crafter itself.
				if (output == Items.CHEST
						&& unit.level() instanceof ServerLevel server
						&& !SharedStorage.canInsert(server, core, new ItemStack(output))) {
					if (core.installCraftedChest(unit, cargo, job))
						this.idleTicks = 0;
					return true;
				}
				// When storage has no room for the output and another job waits on this craft, the
				// crafter serves that job directly.
				if (unit.level() instanceof ServerLevel server
						&& !SharedStorage.canInsert(server, core, new ItemStack(output))) {
					var waiting = core.craftWaitingOn(job);
					if (waiting != null) {
						// Nothing left to craft, so the output is handed on and the waiting job
						// becomes the tracked one.
						if (job.outstandingCount() <= 0) {
							if (core.handOnCraftedOutput(unit, job, waiting)) {
								this.activeJob = waiting.id();
								this.idleTicks = 0;
							}
							return true;
						}
						// Still outstanding: the unit keeps crafting ahead without storing,
						// fetching ingredients first.
						var lacking = recipe.missingIngredient(cargo);
						if (lacking != null) {
							fetchIngredient(unit, core, cargo, job, lacking);
							return true;
						}
						if (!near(unit, job.destination())) {
							this.heading = job.destination();
							CoreMovement.moveToWorkPosition(unit, job.destination());
						} else if (core.craftAhead(unit, cargo, job))
							this.idleTicks = 0;
						return true;
					}
				}
				// Falls back to the core's own position when no storage destination is offered.
				BlockPos target = core.storageDestination(new ItemStack(output)).orElse(core.getBlockPos());
				if (nearStorage(unit, core, target)) {
					int before = CoreBlockEntity.productionCargoCount(cargo, output);
					core.depositFromUnit(unit, cargo);
					if (CoreBlockEntity.productionCargoCount(cargo, output) < before)
						this.idleTicks = 0;
				} else {
					this.heading = target;
					CoreMovement.moveToWorkPosition(unit, target);
				}
				return true;
			}
			// Stranded items hold the unit at this job; idleTicks still grows, so after 1200 ticks
			// it is abandoned.
			if (job.strandedCount() > 0)
				return true;
			var missing = recipe.missingIngredient(cargo);
			if (missing != null) {
				this.approachJob = null;
				fetchIngredient(unit, core, cargo, job, missing);
				return true;
			}
			if (!near(unit, job.destination())) {
				double distance = unit.distanceToSqr(Vec3.atCenterOf(job.destination()));
				// A different job restarts approach tracking from the current distance.
				if (!job.id().equals(this.approachJob)) {
					this.approachJob = job.id();
					this.approachBest = distance;
					this.approachSince = now;
				} else if (distance < this.approachBest - 0.5) {
					this.approachBest = distance;
					this.approachSince = now;
				}
				// No approach progress for 300 ticks releases the job and pauses new claims.
				if (now - this.approachSince >= UNREACHABLE_TICKS) {
					this.approachJob = null;
					abandon(unit, core, cargo, job, "Cannot reach the crafting station; another unit crafts");
					this.skipUntil = now + SKIP_TICKS;
				} else {
					this.heading = job.destination();
					CoreMovement.moveToWorkPosition(unit, job.destination());
				}
			} else {
				this.approachJob = null;
				if (core.craftProduction(unit, cargo, job))
					this.idleTicks = 0;
			}
			return true;
		}
		// Placement path: with none of the item carried, one is fetched first.
		if (CoreBlockEntity.productionCargoCount(cargo, output) == 0) {
			fetch(unit, core, cargo, output, 1);
		} else if (!near(unit, job.destination())) {
			this.heading = job.destination();
			CoreMovement.moveToWorkPosition(unit, job.destination());
		} else if (core.placeProduction(unit, cargo, job)) {
			this.idleTicks = 0;
			this.returningCargo = hasReturnCargo(cargo);
			if (this.returningCargo) {
				this.returnBest = Double.MAX_VALUE;
				this.returnSince = tickNow;
			}
		} else {
			this.heading = job.destination();
			CoreMovement.moveToWorkPosition(unit, job.destination());
		}
		return true;
	}

	/** Fetches as much of a missing crafting ingredient as storage can spare for this job. */
	private void fetchIngredient(Mob unit, CoreBlockEntity core, SimpleContainer cargo, ColonyJob job, ColonyCraftRecipe.Ingredient ingredient) {
		// A null item means no storable item matches the ingredient, so nothing is fetched.
		Item input = core.productionIngredient(ingredient.matches());
		if (input == null)
			return;
		if (!(unit.level() instanceof ServerLevel server))
			return;
		// Needing 4 while carrying 1 with 2 spare fetches min(3, 2) = 2.
		int count = Math.min(ingredient.count() - ingredient.countIn(cargo), core.spareIngredient(server, job, ingredient));
		if (count <= 0) {
			UnitMind.blocked(unit, "The " + BuiltInRegistries.ITEM.getKey(input).getPath()
					+ " in storage go to a more important craft first");
			return;
		}
		fetch(unit, core, cargo, input, count);
	}

	/** Walks to the storage holding the item, or takes it once that storage is in reach. */
	private void fetch(Mob unit, CoreBlockEntity core, SimpleContainer cargo, Item item, int count) {
		BlockPos source = core.storageSource(item).orElse(null);
		if (source == null)
			return;
		if (!nearStorage(unit, core, source)) {
			this.heading = source;
			CoreMovement.moveToWorkPosition(unit, source);
		} else if (SharedStorage.canInsert(cargo, new ItemStack(item, count))) {
			ItemStack taken = core.takeStoredNear(unit, item, count);
			if (!taken.isEmpty()) {
				int offered = taken.getCount();
				ItemStack remainder = cargo.addItem(taken);
				if (!remainder.isEmpty())
					unit.spawnAtLocation(remainder);
				// Progress counts only if at least one taken item entered the cargo.
				if (remainder.getCount() < offered)
					this.idleTicks = 0;
			}
		}
	}

	/**
	 * Releases the claim and starts a return trip with a fresh timeout if cargo remains; callers
	 * set skipUntil themselves.
	 */
	private void abandon(Mob unit, CoreBlockEntity core, SimpleContainer cargo, ColonyJob job, String reason) {
		core.abandonJob(unit, job.id(), reason);
		this.returningCargo = hasReturnCargo(cargo);
		this.returnBest = Double.MAX_VALUE;
		this.returnSince = unit.level().getGameTime();
		this.idleTicks = 0;
	}

	/** Storage is in reach when the unit is near it or the core counts it as in reach. */
	private static boolean nearStorage(Mob unit, CoreBlockEntity core, BlockPos target) {
		return target != null && (near(unit, target) || core.storageInReach(unit, target));
	}

	private static boolean near(Mob unit, BlockPos target) {
		// 9 is a squared distance, so within 3 blocks of the block centre.
		return target != null && unit.distanceToSqr(Vec3.atCenterOf(target)) <= 9;
	}

	private static boolean hasReturnCargo(SimpleContainer cargo) {
		for (int i = 0; i < cargo.getContainerSize(); i++) {
			ItemStack stack = cargo.getItem(i);
			// Reserve tools stay with the unit and never trigger a return trip.
			if (!stack.isEmpty() && !CoreBlockEntity.isSphereReserveTool(stack))
				return true;
		}
		return false;
	}

	/**
	 * Timers, skip window and heading are not saved.
	 */
	public void save(CompoundTag tag) {
		tag.putBoolean("ProductionReturnCargo", this.returningCargo);
		tag.putInt("ProductionIdleTicks", this.idleTicks);
		if (this.activeJob != null)
			tag.putUUID("ProductionJob", this.activeJob);
	}

	public void load(CompoundTag tag) {
		this.returningCargo = tag.getBoolean("ProductionReturnCargo");
		// Negative stored counts are clamped to zero.
		this.idleTicks = Math.max(0, tag.getInt("ProductionIdleTicks"));
		this.activeJob = tag.hasUUID("ProductionJob") ? tag.getUUID("ProductionJob") : null;
	}

}
