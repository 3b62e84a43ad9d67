/*
 * Drives a worker Unit through the Core's maintenance jobs: placing shell blocks, placing lights
 * and collecting drops. canStart filters candidate jobs for claiming, and whyNot reports the first
 * check that blocks a job, in the same order. tick runs one step per call: it claims or renews a
 * job, picks exactly one action (collect, light, fetch, perform or move), and abandons jobs that
 * stall. Per-instance fields track progress on the active job. Two static maps keyed by worker
 * hold, for each spot, the game tick until which it is skipped or waiting for stone; every
 * instance shares them.
 */
package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.block.entity.CoreCrafterBlockEntity;
import dev.obriro.colony.ColonyLighting;
import dev.obriro.colony.ColonyMaintenance;
import dev.obriro.colony.ColonyRequest;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.CoreTraffic;
import dev.obriro.colony.CoreWayfinder;
import dev.obriro.colony.SharedStorage;
import dev.obriro.colony.UnitContainerUse;
import dev.obriro.colony.UnitMind;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.entity.CoreWorkerEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class CoreMaintenanceWork {
    /**
     * Id of the job whose progress is tracked; when the claimed job differs, idle, fetchAccess and
     * progressTick are reset.
     */
    private UUID active;
    /**
     * Counts tick calls without progress; once it passes 2400 (20 * 120) the job is abandoned.
     */
    private int idle;
    /**
     * Set from the result of CoreMaintenanceAccess.move; while true, later ticks fetch cobblestone
     * until at least 16 are carried or a fetch fails.
     */
    private boolean fetchAccess;
    /**
     * Game time of the last progress; the unfinished-shell timeout compares now - progressTick
     * against ACCESS_WAIT_TICKS.
     */
    private long progressTick;
    /**
     * Starts at -1 so the first tick always sees a change in carried stone. It is not reset when
     * the job changes.
     */
    private int lastAccessCargo = -1;
    /**
     * 1200 ticks, one minute at 20 ticks per second; OCCUPIED_SKIP_TICKS is 7200, six minutes.
     */
    private static final long SKIP_TICKS = 20L * 60;
    private static final long OCCUPIED_SKIP_TICKS = 20L * 60 * 6;
    /**
     * Per worker, maps a spot to the game tick until which that worker skips it. As a WeakHashMap,
     * a worker's entry can go once the worker is no longer strongly referenced.
     */
    private static final Map<CoreWorkerEntity, Map<BlockPos, Long>> SKIPPED = new WeakHashMap<>();
    private static final long ACCESS_WAIT_TICKS = 20L * 60 * 2;
    /**
     * Minimum cobblestone for access work; storage and the Unit's inventory are each checked
     * against it on their own, never summed.
     */
    private static final int ACCESS_STONE = 8;
    /**
     * Per worker, maps a spot to the tick until which it waits for stone; only fetch writes
     * entries here.
     */
    private static final Map<CoreWorkerEntity, Map<BlockPos, Long>> AWAITING_STONE = new WeakHashMap<>();

    /**
     * Checks run cheapest first and the first decisive one wins; a lighting job that passes the
     * pillar check but lacks the light in the offhand falls through to the general material
     * checks. Example of a skip: it expires at 5000 and it is now 4900, so the result is false.
     */
    public static boolean canStart(CoreWorkerEntity worker, CoreBlockEntity core, ColonyJob job) {
        if (!ColonyMaintenance.isJob(job) || job.itemId() == null || job.destination() == null) return false;
        Long skip = SKIPPED.getOrDefault(worker, Map.of()).get(job.destination());
        if (skip != null && skip > worker.level().getGameTime()) return false;
        // A spot left for lack of access stone waits until enough stone is at hand.
        Long awaiting = AWAITING_STONE.getOrDefault(worker, Map.of()).get(job.destination());
        // Blocks only while both storage and inventory hold fewer than 8 stone, so either source
        // reaching 8 lifts the wait before it expires.
        if (awaiting != null && awaiting > worker.level().getGameTime()
                && core.countStored(Items.COBBLESTONE) < ACCESS_STONE
                && SharedStorage.count(worker.inventory(), Items.COBBLESTONE) < ACCESS_STONE) return false;
        Item item = BuiltInRegistries.ITEM.get(job.itemId());
        if (ColonyMaintenance.isLightingJob(job)) {
            // A filled or settled light needs nothing; otherwise the pillar
            // stone and the light in the offhand decide.
            if (!worker.level().getBlockState(job.destination()).isAir()
                    || core.maintenance().lightingSettled(job.destination())) return true;
            // Uses a threshold of 4 stone rather than ACCESS_STONE.
            if (lacksPillarStone(worker, core, job)) {
                return false;
            }
            if (worker.getOffhandItem().is(item)) return true;
        }
        // In phase 3, a shell spot more than 2 blocks above or below the Core needs 8 stone in one
        // place. Example: Core Y 64, spot Y 67 gives a difference of 3, so the job is refused
        // unless 8 stone are at hand.
        if (core.phase().number() == 3 && ColonyMaintenance.isShellJob(job)
                && Math.abs(job.destination().getY() - core.getBlockPos().getY()) > 2
                && core.countStored(Items.COBBLESTONE) < ACCESS_STONE
                && SharedStorage.count(worker.inventory(), Items.COBBLESTONE) < ACCESS_STONE)
            return false;
        // A collect job depends only on a matching drop near its spot.
        if (ColonyMaintenance.COLLECT.equals(job.targetId())) return drop(worker, job) != null;
        if (ColonyMaintenance.isShellJob(job) && !core.initialShellComplete()
                && core.initialSphere().waitsForOuterShell(core, job.destination())) return false;
        // A shell spot that already holds the job's block can start without any material.
        if (ColonyMaintenance.isShellJob(job) && worker.level().getBlockState(job.destination()).is(Block.byItem(item))) return true;
        // Carried or stored material is enough to start.
        if (SharedStorage.count(worker.inventory(), item) > 0
                || core.countStored(item) > 0) return true;
        // Otherwise a loose drop or a crafter's output can supply it.
        if (materialDrop(worker, core, item) != null) return true;
        // When the supply source is not a crafter, the pattern match fails and the result is
        // false.
        BlockEntity source = worker.level().getBlockEntity(core.roomSupplySource(item));
        return source instanceof CoreCrafterBlockEntity crafter && crafter.availableOutputs().stream().anyMatch(stack -> stack.is(item));
    }

    /**
     * Repeats canStart's blocking checks in the same order and names the first that applies. For a
     * skip expiring at 5000 at time 4900 it returns "skipped for 100 ticks". When none match, it
     * defers to canStart.
     */
    public static String whyNot(CoreWorkerEntity worker, CoreBlockEntity core, ColonyJob job) {
        if (!ColonyMaintenance.isJob(job) || job.itemId() == null || job.destination() == null) return "not a maintenance job";
        var now = worker.level().getGameTime();
        var skip = SKIPPED.getOrDefault(worker, Map.of()).get(job.destination());
        if (skip != null && skip > now) return "skipped for " + (skip - now) + " ticks";
        var awaiting = AWAITING_STONE.getOrDefault(worker, Map.of()).get(job.destination());
        if (awaiting != null && awaiting > now
                && core.countStored(Items.COBBLESTONE) < ACCESS_STONE
                && SharedStorage.count(worker.inventory(), Items.COBBLESTONE) < ACCESS_STONE)
            return "awaiting stone";
        if (core.phase().number() == 3 && ColonyMaintenance.isShellJob(job)
                && Math.abs(job.destination().getY() - core.getBlockPos().getY()) > 2
                && core.countStored(Items.COBBLESTONE) < ACCESS_STONE
                && SharedStorage.count(worker.inventory(), Items.COBBLESTONE) < ACCESS_STONE)
            return "too little cobblestone for access";
        if (ColonyMaintenance.isShellJob(job) && !core.initialShellComplete()
                && core.initialSphere().waitsForOuterShell(core, job.destination())) return "waits for outer shell";
        // The air and settled tests mirror canStart's early return, so a filled or settled light
        // is not reported as lacking stone.
        if (lacksPillarStone(worker, core, job) && worker.level().getBlockState(job.destination()).isAir() && !core.maintenance().lightingSettled(job.destination())) {
            return "too little cobblestone for a pillar up to the light";
        }
        return canStart(worker, core, job) ? "can start" : "no item to place";
    }

    /** True when a lighting job needs a pillar and neither storage nor the
     *  Unit holds enough stone for it. */
    private static boolean lacksPillarStone(CoreWorkerEntity worker, CoreBlockEntity core, ColonyJob job) {
        // Needs both sources below 4. With 3 stored and 5 carried, the carried stone suffices and
        // the result is false.
        return ColonyMaintenance.isLightingJob(job)
                && ColonyLighting.needsPillar(core, job.destination())
                && core.countStored(Items.COBBLESTONE) < 4
                && SharedStorage.count(worker.inventory(), Items.COBBLESTONE) < 4;
    }

    /**
     * Returns false only when no maintenance job is claimed or offered, after clearing tracking
     * state; any other step returns true.
     */
    public boolean tick(CoreWorkerEntity worker, CoreBlockEntity core) {
        var job = core.claimedJob(worker).orElse(null);
        // Outside lighting work, the Unit first climbs back down.
        if (!ColonyMaintenance.isLightingJob(job) && ColonyLighting.climbDown(worker, core) != 0) return true;
        // Candidates are filtered by canStart and ordered by preference.
        if (job == null) job = core.claimNextJob(worker, j -> canStart(worker, core, j), preference(worker, core)).orElse(null);
        // A lighting order waits at the Core: walk there.
        if (job == null && core.awaitsAtCore(worker,
                j -> ColonyMaintenance.isLightingJob(j) && canStart(worker, core, j))) {
            UnitMind.think(worker, "Walking to the Core for a light order it can do", core.getBlockPos());
            CoreMovement.moveToWorkPosition(worker, core.getBlockPos());
            return true;
        }
        if (!ColonyMaintenance.isJob(job)) { active = null; idle = 0; fetchAccess = false; return false; }
        long now = worker.level().getGameTime();
        // A stored progress tick later than now, meaning game time went backwards, also resets
        // tracking.
        if (!job.id().equals(active) || progressTick > now) {
            active = job.id(); idle = 0; fetchAccess = false;
            progressTick = now;
        }
        // The claim is renewed on every tick that reaches this point.
        core.renewJobClaim(worker, job.id());
        // A change in carried access stone counts as progress.
        int accessCargo = SharedStorage.count(worker.inventory(), net.minecraft.world.item.Items.COBBLESTONE);
        if (accessCargo != lastAccessCargo) { lastAccessCargo = accessCargo; progressTick = now; }
        // An unfinished shell spot without progress for too long is left and skipped.
        if (ColonyMaintenance.isShellJob(job) && !core.initialShellComplete()
                && now - progressTick > ACCESS_WAIT_TICKS) {
            boolean occupied = ColonyMaintenance.occupiedAtSite(worker, job.destination());
            core.abandonJob(worker, job.id(), "No physical shell progress; keep real cargo and try another placement");
            skip(worker, job, now + (occupied ? OCCUPIED_SKIP_TICKS : SKIP_TICKS));
            active = null; idle = 0; fetchAccess = false;
            return true;
        }
        // Runs after the shell timeout; it abandons without setting a skip.
        if (job.destination() == null || job.itemId() == null) { core.abandonJob(worker, job.id(), "Missing maintenance specification"); return true; }
        var item = BuiltInRegistries.ITEM.get(job.itemId());
        // The branches exclude each other. Lighting progress, lighting NO_WAY and a successful
        // perform return early; every other branch falls through to the idle counter.
        if (ColonyMaintenance.COLLECT.equals(job.targetId())) {
            collect(worker, core, job, item);
        } else if (ColonyMaintenance.isLightingJob(job)) {
            var access = lighting(worker, core, job, item);
            if (access == ColonyLighting.Access.PROGRESS) { idle = 0; progressTick = now; return true; }
            // The light's spot cannot be reached: skip it for a while.
            if (access == ColonyLighting.Access.NO_WAY) {
                core.abandonJob(worker, job.id(), "No way within a player's reach of the light's spot");
                skip(worker, job, now + SKIP_TICKS); active = null; idle = 0; fetchAccess = false;
                return true;
            }
        } else if (ColonyMaintenance.isShellJob(job) && !core.initialShellComplete()
                && Math.abs(job.destination().getY() - core.getBlockPos().getY()) > 2
                && Math.abs(worker.getY() - core.getBlockPos().getY()) <= 0.25
                && SharedStorage.count(worker.inventory(), Items.COBBLESTONE) < 16
                && core.countStored(Items.COBBLESTONE) > 0) {
            fetch(worker, core, Items.COBBLESTONE, 32);
        } else if (core.maintenance().perform(core, worker, job)) {
            idle = 0;
            progressTick = now;
            return true;
        } else if (fetchAccess) {
            // Keep fetching access stone until enough is carried.
            if (SharedStorage.count(worker.inventory(), Items.COBBLESTONE) >= 16
                    || !fetch(worker, core, Items.COBBLESTONE, 32)) fetchAccess = false;
        } else if (SharedStorage.count(worker.inventory(), item) == 0
                && !(ColonyMaintenance.isShellJob(job) && worker.level().getBlockState(job.destination()).is(Block.byItem(item)))) {
            fetch(worker, core, item, ColonyMaintenance.isShellJob(job) && !core.initialShellComplete() ? 16 : 1);
        } else if (ColonyMaintenance.isShellJob(job)) {
            // Access movement runs only when the footing walk returns false, and its result arms
            // fetchAccess.
            if (!CoreInitialSphereWork.walkToCoverFooting(worker, job.destination())) fetchAccess = CoreMaintenanceAccess.move(worker, core, job.destination());
        } else {
            // Clearance is requested before moving to the spot.
            CoreTraffic.requestClearance(worker, job.destination());
            CoreMovement.moveToWorkPosition(worker, job.destination());
        }
        // Here only occupied spots of an unfinished shell are skipped; other abandoned jobs can be
        // claimed again at once.
        if (++idle > 20 * 120) {
            boolean occupied = ColonyMaintenance.isShellJob(job) && !core.initialShellComplete()
                    && ColonyMaintenance.occupiedAtSite(worker, job.destination());
            core.abandonJob(worker, job.id(), "Maintenance blocked; keep real cargo and retry later");
            if (occupied) skip(worker, job, now + OCCUPIED_SKIP_TICKS);
            active = null; idle = 0; fetchAccess = false;
        }
        return true;
    }

    /** Abandons a claimed job and skips its spot for a while. */
    public static void giveUp(CoreWorkerEntity worker, CoreBlockEntity core,
                              ColonyJob job, String why) {
        // If the destination is null, the job is abandoned without a skip.
        core.abandonJob(worker, job.id(), why);
        if (job.destination() != null) {
            skip(worker, job, worker.level().getGameTime() + SKIP_TICKS);
        }
    }

    /** True while this Unit has this exact spot skipped. */
    public static boolean skips(CoreWorkerEntity worker, BlockPos spot) {
        // An expiry equal to the current tick no longer counts as skipped.
        Long until = SKIPPED.getOrDefault(worker, Map.of()).get(spot);
        return until != null && until > worker.level().getGameTime();
    }

    /**
     * Expired entries are pruned on each write, so a worker's map holds only live skips. The key
     * is stored as an immutable copy so later changes to a mutable position cannot alter it.
     */
    private static void skip(CoreWorkerEntity worker, ColonyJob job, long until) {
        var skipped = SKIPPED.computeIfAbsent(worker, ignored -> new HashMap<>());
        long now = worker.level().getGameTime();
        skipped.values().removeIf(expires -> expires <= now);
        skipped.put(job.destination().immutable(), until);
    }

    /** While the shell is unfinished, prefers the nearest shell spot; null
     *  once the shell is complete. */
    public static java.util.Comparator<ColonyJob> nearestShell(CoreWorkerEntity worker, CoreBlockEntity core) {
        // Null means no shell preference, and preference then falls back to the lighting order.
        if (core.initialShellComplete()) return null;
        // Jobs without a shell spot sort after every shell spot.
        return java.util.Comparator.comparingDouble(job -> ColonyMaintenance.isShellJob(job)
                && job.destination() != null
                ? job.destination().distToCenterSqr(worker.position()) : Double.MAX_VALUE);
    }

    /**
     * Orders by squared distance. All non-lighting jobs tie at Double.MAX_VALUE and sort last.
     */
    private static java.util.Comparator<ColonyJob> preference(CoreWorkerEntity worker, CoreBlockEntity core) {
        var shell = nearestShell(worker, core);
        if (shell != null) return shell;
        // Otherwise the nearest lighting job comes first.
        return java.util.Comparator.comparingDouble(job -> ColonyMaintenance.isLightingJob(job)
                && job.destination() != null ? job.destination().distToCenterSqr(worker.position()) : Double.MAX_VALUE);
    }

    /** Works a lighting job: climbs down when needed, places the light, or
     *  fetches the light or the stone needed to reach its spot. */
    private ColonyLighting.Access lighting(CoreWorkerEntity worker, CoreBlockEntity core, ColonyJob job, net.minecraft.world.item.Item item) {
        // tick acts on PROGRESS and NO_WAY; the other results leave the idle counter running.
        var spot = job.destination();
        boolean filled = !worker.level().getBlockState(spot).isAir();
        // A climb result of 1 is progress and 2 is still moving; any other value lets the work
        // continue.
        if (filled || !ColonyLighting.pillarServes(worker, spot)) {
            int climb = ColonyLighting.climbDown(worker, core);
            if (climb == 1) return ColonyLighting.Access.PROGRESS;
            if (climb == 2) return ColonyLighting.Access.MOVING;
        }
        // Placement is tried before any fetching.
        if (core.maintenance().perform(core, worker, job)) return ColonyLighting.Access.PROGRESS;
        // With nothing to place it reports MOVING, so tick neither counts progress nor skips the
        // spot.
        if (filled || core.maintenance().lightingSettled(spot)) return ColonyLighting.Access.MOVING;
        BlockState state = ColonyLighting.desiredState(core.getBlockPos(), job.targetId(), spot);
        // A missing desired state, or one that cannot survive at the spot, becomes NO_WAY, and
        // tick turns that into a one-minute skip.
        if (state == null || !state.canSurvive(worker.level(), spot)) return ColonyLighting.Access.NO_WAY;
        if (SharedStorage.count(worker.inventory(), item) == 0 && !worker.getOffhandItem().is(item)) {
            // When nothing can be fetched, the job is released rather than abandoned, with the
            // item's registry path in the reason.
            if (!fetch(worker, core, item, 1)) {
                core.releaseJob(worker, job.id(), "No " + BuiltInRegistries.ITEM.getKey(item).getPath() + " left in storage");
            }
            return ColonyLighting.Access.MOVING;
        }
        // Any answer except NEEDS_STONE is passed back as is; NEEDS_STONE fetches 8 cobblestone.
        ColonyLighting.Access access = ColonyLighting.approach(worker, core, spot);
        if (access != ColonyLighting.Access.NEEDS_STONE) return access;
        fetch(worker, core, Items.COBBLESTONE, ACCESS_STONE);
        return ColonyLighting.Access.MOVING;
    }

    /**
     * Returns true while working toward a source or after taking items, even if the take came back
     * empty. It returns false when nothing can be obtained or the items do not fit.
     */
    private boolean fetch(CoreWorkerEntity worker, CoreBlockEntity core, Item item, int count) {
        var source = core.roomSupplySource(item);
        BlockEntity container = worker.level().getBlockEntity(source);
        boolean craftedOutput = container instanceof CoreCrafterBlockEntity;
        // With nothing stored and no crafter as source, look for a loose drop.
        if (core.countStored(item) == 0 && !craftedOutput) {
            var drop = materialDrop(worker, core, item);
            if (drop == null) {
                // No cobblestone anywhere: release the job, let its spot wait
                // for stone and request more.
                if (item == Items.COBBLESTONE) {
                    // Releases the current job and marks its spot as waiting for 2400 ticks after
                    // pruning expired entries. canStart then refuses that spot until the wait ends
                    // or 8 stone turn up.
                    core.claimedJob(worker).ifPresent(current -> {
                        core.releaseJob(worker, current.id(), "Gather real access material before resuming");
                        if (current.destination() != null) {
                            var awaiting = AWAITING_STONE.computeIfAbsent(worker, w -> new HashMap<>());
                            long now = worker.level().getGameTime();
                            awaiting.values().removeIf(expires -> expires <= now);
                            awaiting.put(current.destination().immutable(), now + ACCESS_WAIT_TICKS);
                        }
                    });
                    core.submitColonyRequest(worker, item, 32, ColonyRequest.Priority.CRITICAL,
                            "Physical sphere flooring and access");
                }
                return false;
            }
            // Being within 3 blocks means a squared distance of at most 9.
            if (!ColonyMaintenance.canWorkAt(worker, drop.blockPosition()) || worker.distanceToSqr(drop) > 9) {
                CoreMovement.moveToWorkPosition(worker, drop.blockPosition());
                return true;
            }
            // Example: asking for 32 from a drop of 10 takes 10, empties the drop and discards it.
            int taken = Math.min(count, drop.getItem().getCount());
            var carried = drop.getItem().copyWithCount(taken);
            // The whole amount must fit; otherwise the drop is left untouched.
            if (!SharedStorage.canInsert(worker.inventory(), carried)) return false;
            SharedStorage.insert(worker.inventory(), carried);
            drop.getItem().shrink(taken);
            // A partly taken drop gets a copy of its shrunk stack through setItem.
            if (drop.getItem().isEmpty()) drop.discard(); else drop.setItem(drop.getItem().copy());
            idle = 0;
            return true;
        }
        // Squared distance 9 means 3 blocks from the source's center.
        if (worker.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(source)) > 9) {
            // Inside the site, get out by the access routes before heading to the source.
            if (CoreWayfinder.outsideSite(core, worker.blockPosition())) {
                CoreMovement.moveToWorkPosition(worker, source);
            } else if (!CoreMaintenanceAccess.escape(worker, core)) {
                CoreMaintenanceAccess.move(worker, core, source);
            }
            return true;
        }
        // Clamped to one stack: a request for 32 cobblestone takes 32, and a request for 1 light
        // takes 1.
        int taken = Math.min(count, item.getDefaultMaxStackSize());
        // Take a single item when a full batch does not fit.
        if (!SharedStorage.canInsert(worker.inventory(), new ItemStack(item, taken))) taken = 1;
        // If even a single item does not fit, nothing is taken.
        if (!SharedStorage.canInsert(worker.inventory(), new ItemStack(item, taken))) return false;
        // Fall back to a crafter's output when storage gives nothing.
        var stored = core.takeStoredNear(worker, item, taken);
        if (stored.isEmpty() && container instanceof CoreCrafterBlockEntity crafter) {
            stored = crafter.takeOutput(worker, item, taken);
            if (!stored.isEmpty()) UnitContainerUse.used(worker, core, source);
        }
        if (!stored.isEmpty()) {
            // Anything that does not fit into the inventory is dropped at the Unit.
            var leftover = SharedStorage.insert(worker.inventory(), stored);
            if (!leftover.isEmpty()) worker.spawnAtLocation(leftover);
            idle = 0; progressTick = worker.level().getGameTime();
        }
        return true;
    }

    /**
     * Carried cargo is recorded both before and after a pickup, so the record follows the
     * inventory.
     */
    private void collect(CoreWorkerEntity worker, CoreBlockEntity core, ColonyJob job, net.minecraft.world.item.Item item) {
        core.recordCarriedCargo(worker, job, SharedStorage.count(worker.inventory(), item));
        if (SharedStorage.count(worker.inventory(), item) > 0) {
            // Carried items go to their storage first.
            BlockPos destination = core.storageDestination(new ItemStack(item)).orElse(core.getBlockPos());
            // Falls back to the Core's position when no storage destination is known, and deposits
            // once within 3 blocks.
            if (worker.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(destination)) <= 9) core.depositFromUnit(worker, worker.inventory()); else CoreMovement.moveToWorkPosition(worker, destination);
            return;
        }
        var drop = drop(worker, job);
        if (drop == null) {
            // If the drop has gone, the job is abandoned.
            core.abandonJob(worker, job.id(), "Cooked drop no longer present; no virtual output credited");
            return;
        }
        if (!ColonyMaintenance.canWorkAt(worker, job.destination()) || worker.distanceToSqr(drop) > 9) {
            CoreMovement.moveToWorkPosition(worker, job.destination());
            return;
        }
        // Takes at least one item even when nothing is outstanding. Example: 5 outstanding from a
        // drop of 12 takes 5.
        int count = Math.min(drop.getItem().getCount(), Math.max(1, job.outstandingCount()));
        var offered = drop.getItem().copyWithCount(count);
        // The drop is changed only once the whole offer fits.
        if (!SharedStorage.canInsert(worker.inventory(), offered)) return;
        SharedStorage.insert(worker.inventory(), offered);
        drop.getItem().shrink(count);
        if (drop.getItem().isEmpty()) drop.discard(); else drop.setItem(drop.getItem().copy());
        // Record only what is actually carried.
        core.recordCarriedCargo(worker, job, SharedStorage.count(worker.inventory(), item));
        idle = 0;
    }

    /**
     * Searches within 2 blocks around the job's spot for live drops with no pickup delay whose
     * item id matches, and returns the one nearest the Unit or null.
     */
    private static ItemEntity drop(CoreWorkerEntity worker, ColonyJob job) {
        return worker.level().getEntitiesOfClass(ItemEntity.class, new AABB(job.destination()).inflate(2),
                        entity -> entity.isAlive() && !entity.hasPickUpDelay()
                                && BuiltInRegistries.ITEM.getKey(entity.getItem().getItem()).equals(job.itemId())).stream()
                .min(java.util.Comparator.comparingDouble(worker::distanceToSqr)).orElse(null);
    }

    /** The nearest loose drop of the item around the Core. */
    private static ItemEntity materialDrop(CoreWorkerEntity worker, CoreBlockEntity core, net.minecraft.world.item.Item item) {
        // Searches within 32 blocks of the Core, matching by item rather than by id, and picks the
        // drop nearest the Unit.
        return worker.level().getEntitiesOfClass(ItemEntity.class,
                        new AABB(core.getBlockPos()).inflate(32.0),
                        entity -> entity.isAlive() && !entity.hasPickUpDelay() && entity.getItem().is(item)).stream()
                .min(java.util.Comparator.comparingDouble(worker::distanceToSqr)).orElse(null);
    }
}
