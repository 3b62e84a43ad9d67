package dev.obriro.colony;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Standing and walking for work. */
public final class CoreMovement {
    /**
     * The footing chosen for a target; it is kept while it stays standable and free, and chosen
     * anew after 200 ticks so a unit that walked around the target can take a nearer one.
     */
    private record Footing(BlockPos target, BlockPos footing, long since) {}

    private static final Map<Mob, Footing> FOOTINGS = new WeakHashMap<>();
    private static final long KEEP_TICKS = 200;
    /** Footings are looked for within 2 blocks of the target across, 3 below and 1 above it. */
    private static final int ACROSS = 2;

    private CoreMovement() {}

    /**
     * Walks toward a footing from which the target block can be worked; called every tick. A unit
     * standing in the cell itself steps off it.
     */
    public static void moveToWorkPosition(Mob mob, BlockPos target) {
        if (target == null || !(mob.level() instanceof ServerLevel)) return;
        // A unit asked to make room keeps to that until it is through.
        if (CoreTraffic.yielding(mob)) return;
        long now = mob.level().getGameTime();
        Footing kept = FOOTINGS.get(mob);
        if (kept != null && kept.target().equals(target) && now - kept.since() < KEEP_TICKS
                && usable(mob, target, kept.footing())) {
            if (CoreHarvestReach.moveToFooting(mob, kept.footing())) return;
        }
        FOOTINGS.remove(mob);
        List<BlockPos> choices = footings(mob, target);
        // The eight nearest are path-tested per call; moveToFooting remembers the ones that fail.
        for (int i = 0; i < Math.min(8, choices.size()); i++) {
            BlockPos footing = choices.get(i);
            if (CoreHarvestReach.moveToFooting(mob, footing)) {
                FOOTINGS.put(mob, new Footing(target.immutable(), footing, now));
                return;
            }
        }
        if (covers(mob, feet(mob), target)) {
            // No footing in reach: a unit inside the cell still steps off it, to any free side.
            stepOff(mob, target);
            return;
        }
        // Nowhere to stand near the target (far away, not loaded, or walled in): head for it, so
        // the footings come in view on a later call.
        if (!choices.isEmpty() || mob.distanceToSqr(Vec3.atCenterOf(target)) > 9.0) {
            if (mob.getNavigation().isDone() || mob.tickCount % 20 == 0) {
                mob.getNavigation().moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, 1.0);
            }
        }
    }

    /** Standable footings near the target, none of them on or in it, nearest to the mob first. */
    private static List<BlockPos> footings(Mob mob, BlockPos target) {
        List<BlockPos> visible = new ArrayList<>();
        List<BlockPos> near = new ArrayList<>();
        if (!mob.level().hasChunkAt(target)) return visible;
        for (BlockPos pos : BlockPos.betweenClosed(target.offset(-ACROSS, -3, -ACROSS),
                target.offset(ACROSS, 1, ACROSS))) {
            if (!usable(mob, target, pos)) continue;
            // Footings the target can be seen and reached from come first.
            (CoreHarvestReach.canReachFrom(mob, pos, target) ? visible : near).add(pos.immutable());
        }
        Comparator<BlockPos> nearest = Comparator.comparingDouble(pos -> mob.distanceToSqr(Vec3.atBottomCenterOf(pos)));
        visible.sort(nearest);
        near.sort(nearest);
        visible.addAll(near);
        return visible;
    }

    /** A footing the mob may take for this target: standable, free, and neither in nor on it. */
    private static boolean usable(Mob mob, BlockPos target, BlockPos footing) {
        return !covers(mob, footing, target) && !footing.below().equals(target)
                && canStandForWork(mob, footing) && CoreTraffic.available(mob, footing);
    }

    /** Whether the mob's body, standing at that footing, takes up the cell. */
    static boolean covers(Mob mob, BlockPos footing, BlockPos cell) {
        int height = Math.max(1, Mth.ceil(mob.getBbHeight()));
        return footing.getX() == cell.getX() && footing.getZ() == cell.getZ()
                && cell.getY() >= footing.getY() && cell.getY() < footing.getY() + height;
    }

    /** Moves a unit standing in the cell to the nearest free footing beside it. */
    private static void stepOff(Mob mob, BlockPos cell) {
        AABB box = new AABB(cell);
        BlockPos feet = feet(mob);
        BlockPos best = null;
        for (BlockPos pos : BlockPos.betweenClosed(feet.offset(-2, -1, -2), feet.offset(2, 1, 2))) {
            if (covers(mob, pos, cell) || !canStandForWork(mob, pos) || !CoreTraffic.available(mob, pos)) continue;
            // The body at that footing must be clear of the cell.
            AABB body = mob.getDimensions(mob.getPose()).makeBoundingBox(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
            if (body.intersects(box)) continue;
            if (best == null || mob.distanceToSqr(Vec3.atBottomCenterOf(pos))
                    < mob.distanceToSqr(Vec3.atBottomCenterOf(best))) best = pos.immutable();
        }
        if (best != null) CoreHarvestReach.moveToFooting(mob, best);
    }

    /** Whether the mob can stand safely at that footing. */
    public static boolean canStandForWork(Mob mob, BlockPos feet) {
        Level level = mob.level();
        if (!level.hasChunkAt(feet)) return false;
        BlockPos groundPos = feet.below();
        BlockState ground = level.getBlockState(groundPos);
        // Ground to stand on: a top face that carries the unit, nothing that burns or hurts.
        if (!ground.isFaceSturdy(level, groundPos, Direction.UP) && !ground.is(Blocks.FARMLAND)
                && !ground.is(Blocks.DIRT_PATH)) return false;
        if (hurts(ground) || ground.is(Blocks.MAGMA_BLOCK)) return false;
        // The body's cells are open and dry.
        int height = Math.max(1, Mth.ceil(mob.getBbHeight()));
        for (int i = 0; i < height; i++) {
            BlockPos body = feet.above(i);
            BlockState state = level.getBlockState(body);
            if (!state.getCollisionShape(level, body).isEmpty() || hurts(state)
                    || !level.getFluidState(body).isEmpty()) return false;
        }
        return true;
    }

    private static boolean hurts(BlockState state) {
        return state.is(Blocks.FIRE) || state.is(Blocks.LAVA) || state.is(BlockTags.CAMPFIRES)
                || state.is(Blocks.COBWEB) || state.getFluidState().is(FluidTags.LAVA);
    }

    /** The block the mob's feet are in. */
    public static BlockPos feet(Mob mob) {
        BlockPos pos = mob.blockPosition();
        // Standing on a block lower than a full one (a path, farmland, a slab) puts the position
        // inside that block: the feet are above it.
        return mob.level().getBlockState(pos).getCollisionShape(mob.level(), pos).isEmpty() ? pos : pos.above();
    }

    /** Whether digging this cell would let a fluid in. */
    public static boolean holdsBackFluid(ServerLevel level, BlockPos pos) {
        if (!level.getFluidState(pos.above()).isEmpty()) return true;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (!level.getFluidState(pos.relative(side)).isEmpty()) return true;
        }
        return false;
    }

    /** Whether digging this cell would undermine something that must stay. */
    public static boolean undermines(ServerLevel level, BlockPos pos) {
        BlockPos above = pos.above();
        BlockState state = level.getBlockState(above);
        if (state.isAir() || !level.getFluidState(above).isEmpty()) return false;
        // Sand and gravel would fall in; a block entity, or a block that stands on this one
        // (a torch, a lantern, a plant, snow), would be lost.
        return state.getBlock() instanceof FallingBlock || state.hasBlockEntity()
                || state.getBlock() instanceof TorchBlock || state.getBlock() instanceof LanternBlock
                || state.getBlock() instanceof BushBlock || state.is(Blocks.SNOW);
    }
}
