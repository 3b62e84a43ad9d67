package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.CoreWorkerEntity;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Lights the colony's shelter.
 *
 * <p>Every light is a {@link ColonyMaintenance} order like any other block, so torches and lanterns
 * come from storage and are placed by the workers. Lights too high to reach from the floor are
 * reached from a cobblestone pillar the worker raises under itself and takes down afterwards.
 */
public final class ColonyLighting {

    /** How a worker's approach to a light went this turn. */
    public enum Access { MOVING, PROGRESS, NEEDS_STONE, NO_WAY }

    /** A wall torch's offset from the core and the way it faces. */
    private record Torch(BlockPos offset, Direction facing) {}

    /**
     * The pillar a worker raises for one light. {@code spot == null} is a pillar whose work has
     * ended and that still has to be taken down ({@link #climbDown}).
     */
    private record Pillar(BlockPos spot, BlockPos base, int height) {}

    /** The pillar each worker is building or standing on. */
    private static final Map<CoreWorkerEntity, Pillar> PILLARS = new WeakHashMap<>();

    /** Workers that have jumped on their pillar and wait to place the block under them. */
    private static final java.util.Set<CoreWorkerEntity> JUMPED = java.util.Collections.newSetFromMap(new WeakHashMap<>());

    /** Where a worker stands on the ground to reach {@code spot}, kept while it stays usable. */
    private record Footing(BlockPos spot, BlockPos pos) {}
    /**
     * Weak keys let an entry go once its worker is collected. Each worker has at most one entry in
     * each of these maps.
     */
    private static final Map<CoreWorkerEntity, Footing> FOOTINGS = new WeakHashMap<>();

    /** A pillar base the worker gave up on, skipped until {@code until}. */
    private record Failed(BlockPos base, long until) {}
    private static final Map<CoreWorkerEntity, Failed> FAILED = new WeakHashMap<>();

    /** How often a worker has given up on a pillar for the same spot. */
    private record Attempts(BlockPos spot, int count) {}
    private static final Map<CoreWorkerEntity, Attempts> ATTEMPTS = new WeakHashMap<>();
    private static final int MAX_ATTEMPTS = 3;

    /**
     * Each torch sits 6 blocks out along one axis and 3 up, facing back toward the core.
     */
    private static final List<Torch> TORCHES = List.of(
            new Torch(new BlockPos(-6, 3, 0), Direction.EAST),
            new Torch(new BlockPos(6, 3, 0), Direction.WEST),
            new Torch(new BlockPos(0, 3, -6), Direction.SOUTH),
            new Torch(new BlockPos(0, 3, 6), Direction.NORTH));

    /**
     * Eight lanterns hang in a ring 6 above the core, and one hangs 7 above its centre. Every one
     * is higher than MAX_PILLAR.
     */
    private static final List<BlockPos> LANTERNS = List.of(
            new BlockPos(3, 6, 2), new BlockPos(3, 6, -2), new BlockPos(-3, 6, 2), new BlockPos(-3, 6, -2),
            new BlockPos(2, 6, 3), new BlockPos(2, 6, -3), new BlockPos(-2, 6, 3), new BlockPos(-2, 6, -3),
            new BlockPos(0, 7, 0));

    public static final int LANTERNS_GIVEN = LANTERNS.size();

    /** The tallest pillar, and how high above the core a light can be without one. */
    public static final int MAX_PILLAR = 4;

    public static final int PILLAR_STONE = 8;

    /** {@link #climbDown} results: nothing left to take down, a block was dug, still working. */
    public static final int DOWN = 0;
    public static final int DUG = 1;
    public static final int BUSY = 2;

    private ColonyLighting() {
    }

    public static void tick(CoreBlockEntity core, ServerLevel level) {
        // Runs once every 20 ticks, and does nothing before phase 3.
        if (level.getGameTime() % 20 != 0 || core.phase().number() < 3) {
            return;
        }
        // Lanterns are issued before the shell check, so they reach storage even while the shell
        // is unfinished.
        if (core.phase().number() >= 4) {
            issueLanterns(core, level);
        }
        if (!core.initialShellComplete()) {
            return;
        }
        core.maintenance().planLighting(core, ColonyMaintenance.TORCH, torchSpots(core.getBlockPos()));
        // Torch jobs no worker has taken while the colony has no torch: its workers handcraft them.
        int waiting = (int) core.colonyJobs().stream().filter(job -> ColonyMaintenance.TORCH.equals(job.targetId())
                && !job.state().isTerminal() && job.claim() == null).count();
        if (waiting > 0 && core.countStored(Items.TORCH) == 0) {
            core.planTorchCraft(waiting);
        }
        // Lanterns are only planned once they have been put into storage.
        if (core.lanternsIssued()) {
            core.maintenance().planLighting(core, ColonyMaintenance.LANTERN, lanternSpots(core.getBlockPos()));
        }
    }

    /** Puts the lanterns into the core's storage once, from phase 4; what doesn't fit is dropped above the core. */
    public static boolean issueLanterns(CoreBlockEntity core, ServerLevel level) {
        if (core.lanternsIssued() || core.phase().number() < 4) {
            return false;
        }
        var lanterns = new ItemStack(Items.LANTERN, LANTERNS_GIVEN);
        // When the storage refuses, nothing is marked as issued, and a later tick tries again.
        if (!core.canInsertStored(lanterns)) {
            return false;
        }
        var left = core.insertStored(lanterns);
        if (!left.isEmpty()) {
            Block.popResource(level, core.getBlockPos().above(), left);
        }
        // Marked as issued even when part was dropped, so the nine lanterns are given only once.
        core.markLanternsIssued();
        return true;
    }

    public static Map<BlockPos, BlockState> torchSpots(BlockPos core) {
        Map<BlockPos, BlockState> spots = new LinkedHashMap<>();
        for (Torch torch : TORCHES) {
            spots.put(core.offset(torch.offset()),
                    Blocks.WALL_TORCH.defaultBlockState().setValue(WallTorchBlock.FACING, torch.facing()));
        }
        return spots;
    }

    public static Map<BlockPos, BlockState> lanternSpots(BlockPos core) {
        Map<BlockPos, BlockState> spots = new LinkedHashMap<>();
        for (BlockPos offset : LANTERNS) {
            spots.put(core.offset(offset), Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }
        return spots;
    }

    /**
     * Returns null for any other kind, or for a position that is not one of that kind's spots.
     */
    public static BlockState desiredState(BlockPos core, ResourceLocation kind, BlockPos pos) {
        if (ColonyMaintenance.TORCH.equals(kind)) {
            return torchSpots(core).get(pos);
        }
        if (ColonyMaintenance.LANTERN.equals(kind)) {
            return lanternSpots(core).get(pos);
        }
        return null;
    }

    /** Lights more than {@link #MAX_PILLAR} blocks above the core are reached from a pillar. */
    public static boolean needsPillar(CoreBlockEntity core, BlockPos spot) {
        // Example: with the core at y 64, a lantern at y 70 is 6 above, more than 4, so it needs a
        // pillar. A torch at y 67 does not.
        return spot.getY() - core.getBlockPos().getY() > MAX_PILLAR;
    }

    public static void showPlacing(Mob unit, BlockPos pos, BlockState state) {
        var sound = state.getSoundType();
        UnitBlockPlacing.placed(unit, pos);
        // The volume is pulled halfway toward 1: 0.5 becomes 0.75 and 1.0 stays 1.0. The pitch is
        // lowered by a fifth.
        unit.level().playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
    }

    public static boolean onPillar(CoreWorkerEntity worker) {
        return PILLARS.containsKey(worker);
    }

    /** Whether the worker has no pillar, or its pillar was built for {@code spot}. */
    public static boolean pillarServes(CoreWorkerEntity worker, BlockPos spot) {
        Pillar pillar = PILLARS.get(worker);
        return pillar == null || spot.equals(pillar.spot());
    }

    /**
     * Walks to a ground footing within reach of {@code spot} if there is one. A kept footing is
     * reused while the worker can still stand there; otherwise the nearest few are tried.
     * Returns {@code null} when none can be walked to.
     */
    private static Access walkToFooting(CoreWorkerEntity worker, CoreBlockEntity core, BlockPos spot) {
        Footing kept = FOOTINGS.get(worker);
        // A kept footing is used only for the same spot, and only while it can still be stood on,
        // is free of other traffic and can be moved to.
        if (kept != null && kept.spot().equals(spot)
                && CoreMovement.canStandForWork(worker, kept.pos())
                && CoreTraffic.available(worker, kept.pos())
                && CoreHarvestReach.moveToFooting(worker, kept.pos())) {
            return Access.MOVING;
        }
        FOOTINGS.remove(worker);
        List<BlockPos> footings = footings(worker, core, spot);
        // Only the nearest six footings are tried in one call.
        for (int i = 0; i < Math.min(6, footings.size()); i++) {
            if (CoreHarvestReach.moveToFooting(worker, footings.get(i))) {
                FOOTINGS.put(worker, new Footing(spot.immutable(), footings.get(i)));
                return Access.MOVING;
            }
        }
        return null;
    }

    /**
     * Every block around {@code spot}, from one below the core's floor to two above it, that the
     * worker can stand on and reach the spot from, nearest first.
     */
    private static List<BlockPos> footings(CoreWorkerEntity worker, CoreBlockEntity core, BlockPos spot) {
        int floor = core.getBlockPos().getY();
        double half = (double) worker.getBbWidth() / 2.0;
        Vec3 target = Vec3.atCenterOf(spot);
        var found = new java.util.ArrayList<BlockPos>();
        // This scans a 9 by 9 square around the spot, from one below the core's Y to two above it.
        for (BlockPos pos : BlockPos.betweenClosed(
                spot.offset(-4, 0, -4).atY(floor - 1), spot.offset(4, 0, 4).atY(floor + 2))) {
            Vec3 feet = Vec3.atBottomCenterOf(pos);
            Vec3 eyes = feet.add(0, worker.getEyeHeight(), 0);
            // A worker standing there must not overlap the spot itself.
            AABB bodyAtFooting = new AABB(feet.x - half, feet.y, feet.z - half,
                    feet.x + half, feet.y + worker.getBbHeight(), feet.z + half);
            // 20.25 is 4.5², so the spot's centre must be within 4.5 blocks of the eyes of a
            // worker standing there.
            if (eyes.distanceToSqr(target) > 20.25
                    || bodyAtFooting.intersects(new AABB(spot))
                    || !CoreMovement.canStandForWork(worker, pos)
                    || !CoreTraffic.available(worker, pos)
                    || !ColonyInitialSphere.treadInReachFrom(worker, eyes, spot)) {
                continue;
            }
            found.add(pos.immutable());
        }
        // The list is sorted by the worker's distance to each footing, not by distance to the
        // spot.
        found.sort(java.util.Comparator.comparingDouble(pos -> worker.distanceToSqr(Vec3.atBottomCenterOf(pos))));
        return found;
    }

    /**
     * Gets the worker to where it can work on {@code spot}: a ground footing if one is in reach,
     * otherwise a cobblestone pillar it raises and climbs. A spot given up on too often is
     * answered with {@link Access#NO_WAY}.
     */
    public static Access approach(CoreWorkerEntity worker, CoreBlockEntity core, BlockPos spot) {
        ServerLevel level = (ServerLevel) worker.level();
        Pillar pillar = PILLARS.get(worker);
        // A pillar only serves the light it was built for.
        if (pillar != null && !spot.equals(pillar.spot())) {
            // The footing is dropped too, so a stale footing for the old spot is not reused.
            forget(worker);
            pillar = null;
        }
        if (pillar == null) {
            Access ground = walkToFooting(worker, core, spot);
            if (ground != null) return ground;
            var tried = ATTEMPTS.get(worker);
            // After MAX_ATTEMPTS give-ups on the same spot, NO_WAY is returned once and the count
            // is cleared, so a later call tries the spot afresh.
            if (tried != null && tried.spot().equals(spot) && tried.count() >= MAX_ATTEMPTS) {
                ATTEMPTS.remove(worker);
                return Access.NO_WAY;
            }
            pillar = choosePillar(worker, core, spot);
            if (pillar == null) return Access.NO_WAY;
            PILLARS.put(worker, pillar);
            // The base is reserved so that traffic checks by other workers see it as taken.
            CoreTraffic.reserve(worker, pillar.base());
        }
        return buildPillar(worker, core, level, pillar);
    }

    /**
     * Takes the worker's pillar down one block at a time, digging the cobblestone it stands on.
     * Returns {@link #BUSY} while still working, {@link #DUG} when a block was removed, and
     * {@link #DOWN} once there is nothing left to take down.
     */
    public static int climbDown(CoreWorkerEntity worker, CoreBlockEntity core) {
        Pillar pillar = PILLARS.get(worker);
        // 0 is DOWN, 1 is DUG and 2 is BUSY.
        if (pillar == null) return 0;
        ServerLevel level = (ServerLevel) worker.level();
        BlockPos base = pillar.base();
        boolean onColumn = worker.getBlockX() == base.getX()
                && worker.getBlockZ() == base.getZ();
        // Still in the air above the column: wait for the landing.
        if (onColumn && !worker.onGround() && worker.getY() > base.getY() + 0.01) {
            return 2;
        }
        BlockPos under = worker.blockPosition().below();
        // Only cobblestone inside the pillar's own height range is dug. The block under the base,
        // or a different block in the column, ends the climb down.
        boolean onOwnBlock = onColumn
                && under.getY() >= base.getY() && under.getY() < base.getY() + pillar.height()
                && level.getBlockState(under).is(Blocks.COBBLESTONE);
        if (onOwnBlock && worker.onGround()) {
            worker.getNavigation().stop();
            BlockState state = level.getBlockState(under);
            ItemStack tool = UnitTools.forBlock(worker, state);
            if (!UnitBlockBreaking.ready(worker, under, tool)) return 2; // still breaking the block
            List<ItemStack> drops = Block.getDrops(state, level, under, null, worker, tool);
            // If the block is not destroyed, the call answers BUSY and the next call tries again.
            if (!level.destroyBlock(under, false, worker)) return 2;
            for (ItemStack drop : drops) {
                ItemStack left = SharedStorage.insert(worker.inventory(), drop);
                // What doesn't fit in the inventory is dropped where the block was.
                if (!left.isEmpty()) Block.popResource(level, under, left);
            }
            UnitTools.wear(worker, tool);
            worker.inventory().setChanged();
            // This undoes the temporary-way record made when the block was placed in buildPillar.
            core.temporaryWays().forget(core, under);
            UnitMind.worked(worker);
            return 1;
        }
        // The worker is not on a pillar block, because it has walked off or the column is gone.
        // Nothing more is dug for this pillar.
        forget(worker);
        return 0;
    }

    /** Drops everything kept about the worker's pillar and footing. */
    private static void forget(CoreWorkerEntity worker) {
        PILLARS.remove(worker);
        JUMPED.remove(worker);
        FOOTINGS.remove(worker);
    }

    /**
     * Ends the work on a pillar: its base is skipped for a while, the attempt is counted against
     * the spot, and the pillar is kept without a spot so that {@link #climbDown} takes it down.
     */
    private static void giveUp(CoreWorkerEntity worker, ServerLevel level, Pillar pillar) {
        // The base is skipped for 1200 ticks, one minute at 20 ticks a second. Only the last
        // failed base per worker is remembered.
        FAILED.put(worker, new Failed(pillar.base(), level.getGameTime() + 1200L));
        if (pillar.spot() != null) {
            var tried = ATTEMPTS.get(worker);
            // Only the last spot is counted. Giving up on a different spot starts the count again
            // at 1.
            ATTEMPTS.put(worker, new Attempts(pillar.spot(),
                    tried != null && tried.spot().equals(pillar.spot()) ? tried.count() + 1 : 1));
        }
        // With no spot, pillarServes is false for every spot. Only climbDown still acts on this
        // pillar.
        PILLARS.put(worker, new Pillar(null, pillar.base(), pillar.height()));
        JUMPED.remove(worker);
    }

    /**
     * Picks the lowest pillar, up to 4 blocks, from whose top the worker reaches {@code spot};
     * among pillars of that height the base nearest the worker wins. Bases within 3 blocks of the
     * spot on the core's floor level are tried, except a base the worker recently gave up on.
     */
    private static Pillar choosePillar(CoreWorkerEntity worker, CoreBlockEntity core, BlockPos spot) {
        ServerLevel level = (ServerLevel) worker.level();
        BlockPos center = core.getBlockPos();
        // No pillar may take a light's place.
        Set<BlockPos> lights = new HashSet<>(torchSpots(center).keySet());
        lights.addAll(lanternSpots(center).keySet());
        Failed failed = FAILED.get(worker);
        long now = level.getGameTime();
        Vec3 target = Vec3.atCenterOf(spot);
        // Heights are tried from the lowest up, so a shorter pillar always wins over a nearer but
        // taller one. The 4 matches MAX_PILLAR.
        for (int h = 1; h <= 4; h++) {
            BlockPos best = null;
            double nearest = Double.MAX_VALUE;
            // Bases form a 7 by 7 square centred under the spot, all on the core's own Y.
            for (BlockPos pos : BlockPos.betweenClosed(
                    spot.offset(-3, 0, -3).atY(center.getY()), spot.offset(3, 0, 3).atY(center.getY()))) {
                if (failed != null && failed.until() > now && failed.base().equals(pos)) continue;
                Vec3 eye = Vec3.atBottomCenterOf(pos.above(h)).add(0, worker.getEyeHeight(), 0);
                // This uses the same 4.5-block reach as the ground footings, measured from the
                // eyes of a worker standing on top of a pillar of height h.
                if (eye.distanceToSqr(target) > 20.25
                        || !pillarFits(worker, core, level, pos, h, lights)
                        || takenByAnother(worker, pos)
                        || !ColonyInitialSphere.treadInReachFrom(worker, eye, spot)) {
                    continue;
                }
                double distance = worker.distanceToSqr(Vec3.atBottomCenterOf(pos));
                if (distance < nearest) {
                    nearest = distance;
                    best = pos.immutable();
                }
            }
            if (best != null) return new Pillar(spot.immutable(), best, h);
        }
        return null;
    }

    /**
     * Could a pillar this tall be raised from {@code base}: sturdy support under it, a place the
     * worker can stand, and every cell up to two above the top inside the shelter, free of lights,
     * liquid and block entities. The pillar's own cells must be replaceable, the ones above it
     * free of collision.
     */
    private static boolean pillarFits(
            CoreWorkerEntity worker, CoreBlockEntity core, ServerLevel level, BlockPos base, int height,
            Set<BlockPos> lights) {
        // Never on the core itself.
        BlockPos center = core.getBlockPos();
        if (base.equals(center)) return false;
        if (!level.getBlockState(base.below()).isFaceSturdy(level, base.below(), Direction.UP)
                || !CoreMovement.canStandForWork(worker, base) || !CoreTraffic.available(worker, base)) return false;
        // Cells 0 to height-1 become cobblestone. Cells height and height+1 hold the worker's body
        // on top, which is why the loop runs two past the last pillar cell.
        for (int y = 0; y <= height + 1; y++) {
            BlockPos cell = base.above(y);
            // Each pillar cell must lie strictly within 7 blocks of the core (7² = 49). A cell
            // exactly 7 away already fails.
            if (cell.distSqr(center) >= 49.0 || lights.contains(cell)) {
                return false;
            }
            BlockState state = level.getBlockState(cell);
            if (!state.getFluidState().isEmpty() || level.getBlockEntity(cell) != null) return false;
            // A cell already holding cobblestone is replaceable only if the block itself allows
            // it, so a partly built column may not fit again.
            boolean ok = y < height ? state.canBeReplaced()
                    : state.getCollisionShape(level, cell).isEmpty();
            if (!ok) return false;
        }
        return true;
    }

    /** Whether another living worker has a pillar in this column. */
    private static boolean takenByAnother(CoreWorkerEntity worker, BlockPos base) {
        for (var entry : PILLARS.entrySet()) {
            // The weak maps may still hold dead workers until they are collected, so only live
            // ones block a column. Columns are compared by X and Z only.
            if (entry.getKey() != worker && entry.getKey().isAlive()
                    && entry.getValue().base().getX() == base.getX()
                    && entry.getValue().base().getZ() == base.getZ()) return true;
        }
        return false;
    }

    /**
     * One step of raising the pillar: walk onto its base, then jump and place a cobblestone under
     * the worker until the pillar has its height.
     */
    private static Access buildPillar(CoreWorkerEntity worker, CoreBlockEntity core, ServerLevel level, Pillar pillar) {
        BlockPos base = pillar.base();
        BlockPos next = null;
        // The first cell that is not cobblestone is where the next block goes. Cobblestone already
        // in a cell counts as built, whoever placed it.
        for (int y = 0; y < pillar.height(); y++) {
            BlockPos cell = base.above(y);
            BlockState state = level.getBlockState(cell);
            if (state.is(Blocks.COBBLESTONE)) continue;
            if (!state.canBeReplaced()) {
                // Something solid is in the way.
                giveUp(worker, level, pillar);
                return Access.MOVING;
            }
            if (!state.getFluidState().isEmpty()) {
                // Cobblestone is not placed into liquid.
                giveUp(worker, level, pillar);
                return Access.MOVING;
            }
            next = cell.immutable();
            break;
        }
        boolean onColumn = worker.getBlockX() == base.getX() && worker.getBlockZ() == base.getZ();
        if (next == null) {
            // The pillar is complete. Once the worker stands on top, or has left the column,
            // the pillar is done with.
            BlockPos top = base.above(pillar.height());
            // "On top" means the feet rest on the last pillar block, at top's Y.
            boolean standingOnTop = onColumn && worker.onGround() && Math.abs(worker.getY() - top.getY()) < 0.01;
            if (standingOnTop || !onColumn) {
                giveUp(worker, level, pillar);
            }
            return Access.MOVING;
        }

        int stone = SharedStorage.count(worker.inventory(), Items.COBBLESTONE);
        // The worker's feet are more than half a block below the next cell, so it is not standing
        // on the pillar's current top.
        boolean below = worker.getY() < next.getY() - 0.5;
        if (onColumn && !below) {
            // Standing on the column: jump and place the next block under the worker.
            if (stone == 0) {
                giveUp(worker, level, pillar);
                return Access.MOVING;
            }
            Vec3 centre = Vec3.atBottomCenterOf(next);
            // The feet are level with the next cell, so the worker stands on the topmost block
            // placed so far, or on the floor when nothing is built yet.
            if (worker.onGround() && Math.abs(worker.getY() - next.getY()) < 0.01) {
                JUMPED.remove(worker);
                worker.getNavigation().stop();
                // The worker must be within 0.05 of the cell centre on both axes before jumping,
                // so the block placed under it cannot catch its body. It also needs 1.25 blocks of
                // headroom for the jump.
                double off = Math.max(Math.abs(worker.getX() - centre.x), Math.abs(worker.getZ() - centre.z));
                if (off <= 0.05 && level.noCollision(worker, worker.getBoundingBox().move(0, 1.25, 0))) {
                    worker.getJumpControl().jump();
                    JUMPED.add(worker);
                    return Access.MOVING;
                }
                // Centre over the cell before jumping.
                worker.getMoveControl().setWantedPosition(centre.x, centre.y, centre.z, 0.5);
                return Access.MOVING;
            }
            // The cobblestone is placed only after a jump, once the feet are a full block above
            // the cell and the body no longer touches it.
            if (JUMPED.contains(worker) && worker.getY() >= next.getY() + 1.0
                    && !worker.getBoundingBox().intersects(new AABB(next))) {
                // Any living entity in the cell blocks placement. The same call returns MOVING and
                // tries again later.
                if (!level.getEntitiesOfClass(LivingEntity.class, new AABB(next), LivingEntity::isAlive).isEmpty()) {
                    return Access.MOVING;
                }
                BlockState cobble = Blocks.COBBLESTONE.defaultBlockState();
                // Flag 3 updates neighbours and sends the change to clients.
                if (!level.setBlock(next, cobble, 3)) {
                    return Access.MOVING;
                }
                // The stone is taken only after setBlock succeeded, so a failed placement costs
                // nothing.
                SharedStorage.take(worker.inventory(), Items.COBBLESTONE, 1);
                worker.inventory().setChanged();
                core.temporaryWays().record(core, next, Blocks.COBBLESTONE, worker.getUUID(), true, pillar.spot(), false);
                showPlacing(worker, next, cobble);
                UnitMind.worked(worker);
                JUMPED.remove(worker);
                return Access.PROGRESS;
            }
            return Access.MOVING;
        }
        // The worker is below the top of a pillar that already has blocks, which means it has left
        // it. Such a pillar is given up rather than climbed again.
        if (!next.equals(base)) {
            // Off a pillar that is already started: it is not climbed back onto.
            giveUp(worker, level, pillar);
            return Access.MOVING;
        }

        // The stone for the whole pillar must be held before the first block, because the worker
        // never steps down for more in the middle of building.
        if (stone < pillar.height()) return Access.NEEDS_STONE;
        // Enough stone for the whole pillar: walk onto its base.
        if (CoreHarvestReach.moveToFooting(worker, base)) return Access.MOVING;
        giveUp(worker, level, pillar);
        return Access.MOVING;
    }
}
