package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.CoreBargeEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Units that build or dig their own way to where they must go. */
public final class CoreWayfinder {
    /**
     * A unit's way in the making: where it must get to, what it is at now (blank until it chose),
     * and when it last got on.
     */
    private static final class Way {
        final BlockPos spot;
        String doing = "";
        /** The step it walks down to, while it does. */
        BlockPos step;
        long touched;

        Way(BlockPos spot, long now) {
            this.spot = spot.immutable();
            this.touched = now;
        }
    }

    private static final Map<Mob, Way> WAYS = new WeakHashMap<>();
    /** A way nobody drove for this long is over (the goal that drove it stopped without saying so). */
    private static final long STALE_TICKS = 40;
    /** The dome's wall radius, squared (as ColonyDome lays it): the Core's construction site. */
    private static final int SITE_R2 = 81;

    private CoreWayfinder() {}

    /** What taking from a spoil pyramid came to; anything but NONE means it is taken from or walked to. */
    public enum SpoilTake {
        NONE,
        WALKING,
        TAKEN
    }

    /** Stops any wayfinding of this unit. */
    public static void stop(Mob unit) {
        if (WAYS.remove(unit) != null) UnitBlockBreaking.stop(unit);
    }

    /**
     * Makes a way down to the spot: a stair that leads one block across and one down at a time
     * toward it, dug through ground in the way and laid with a carried block where there is no
     * floor. False when that failed: nothing left to go down, or a step that can be neither dug
     * nor laid.
     */
    public static boolean descend(CoreBargeEntity barge, CoreBlockEntity core, BlockPos spot) {
        if (spot == null || !(barge.level() instanceof ServerLevel level)) return false;
        long now = level.getGameTime();
        Way way = WAYS.get(barge);
        if (way == null || !way.spot.equals(spot)) {
            way = new Way(spot, now);
            WAYS.put(barge, way);
        }
        way.touched = now;
        BlockPos feet = CoreMovement.feet(barge);
        // Down at the spot's height: the way is made.
        if (feet.getY() <= spot.getY()) {
            stop(barge);
            return false;
        }
        // Still walking onto the last step.
        if (!barge.onGround() || way.step != null && !barge.getNavigation().isDone()
                && way.step.equals(barge.getNavigation().getTargetPos())) return true;
        way.step = null;
        int dx = Integer.signum(spot.getX() - feet.getX());
        int dz = Integer.signum(spot.getZ() - feet.getZ());
        // Straight below: the stair runs out along the longer way, east by default.
        if (dx == 0 && dz == 0) dx = 1;
        else if (dx != 0 && dz != 0) {
            if (Math.abs(spot.getX() - feet.getX()) >= Math.abs(spot.getZ() - feet.getZ())) dz = 0;
            else dx = 0;
        }
        BlockPos step = feet.offset(dx, -1, dz);
        // The body's cells at the step, and the head room over it on the way there.
        List<BlockPos> clear = new ArrayList<>(List.of(feet.offset(dx, 1, dz), feet.offset(dx, 0, dz), step, step.above()));
        int height = Math.max(2, Mth.ceil(barge.getBbHeight()));
        for (int i = 2; i < height; i++) clear.add(step.above(i));
        for (BlockPos cell : clear) {
            BlockState state = level.getBlockState(cell);
            if (ColonyMinePlanner.open(level, cell, state)) continue;
            if (!level.getFluidState(cell).isEmpty() || CoreMovement.holdsBackFluid(level, cell)
                    || colonyGround(core, cell) || !ColonyMinePlanner.diggable(core, level, cell, state)) {
                UnitMind.failed(barge, "No way down at " + cell.toShortString());
                stop(barge);
                return false;
            }
            way.doing = "digging a step at " + cell.toShortString();
            UnitBlockPlacing.lookAt(barge, Vec3.atCenterOf(cell));
            ItemStack tool = UnitTools.forBlock(barge, state);
            if (UnitBlockBreaking.ready(barge, cell, tool)) {
                level.destroyBlock(cell, true, barge);
                UnitTools.wear(barge, tool);
                if (core.temporaryWays().contains(cell)) core.temporaryWays().forget(core, cell);
                UnitMind.worked(barge);
            }
            return true;
        }
        BlockPos floor = step.below();
        BlockState under = level.getBlockState(floor);
        if (!under.isFaceSturdy(level, floor, Direction.UP)) {
            if (!under.canBeReplaced() || !level.getFluidState(floor).isEmpty()) {
                stop(barge);
                return false;
            }
            ItemStack block = wayBlock(barge.inventory());
            if (block.isEmpty()) {
                UnitMind.failed(barge, "No block to lay a step of the way down");
                stop(barge);
                return false;
            }
            way.doing = "laying a step at " + floor.toShortString();
            Block laid = ((BlockItem) block.getItem()).getBlock();
            if (level.setBlock(floor, laid.defaultBlockState(), Block.UPDATE_ALL)) {
                block.shrink(1);
                barge.inventory().setChanged();
                UnitBlockPlacing.placed(barge, floor);
                core.temporaryWays().record(core, floor, laid, barge.getUUID(), false, spot, false);
                UnitMind.worked(barge);
            }
            return true;
        }
        way.doing = "stepping down to " + step.toShortString();
        way.step = step;
        barge.getNavigation().moveTo(step.getX() + 0.5, step.getY(), step.getZ() + 0.5, 1.0);
        return true;
    }

    /** A carried block fit to lay a step with: cobblestone first, else any spoil block. */
    private static ItemStack wayBlock(SimpleContainer inventory) {
        ItemStack any = ItemStack.EMPTY;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty() || !(stack.getItem() instanceof BlockItem)) continue;
            if (stack.is(Items.COBBLESTONE)) return stack;
            if (any.isEmpty() && CoreBlockEntity.spoilKind(stack.getItem()) != null) any = stack;
        }
        return any;
    }

    /** Whether the unit is busy finding its way. */
    public static boolean engaged(Mob unit) {
        Way way = WAYS.get(unit);
        if (way != null && unit.level().getGameTime() - way.touched > STALE_TICKS) {
            WAYS.remove(unit);
            return false;
        }
        return way != null;
    }

    /** What the unit builds: null when it is not wayfinding, blank when it has not chosen yet. */
    public static @Nullable String doing(Mob unit) {
        return engaged(unit) ? WAYS.get(unit).doing : null;
    }

    /**
     * Takes blocks of the item from a spoil pyramid: walks to the highest block of the item's
     * pyramid, then takes it into the pack. NONE when the item has no pyramid, nothing of it lies
     * there or the pack is full.
     */
    public static <T extends Mob & CoreLaborer> SpoilTake takeSpoil(T unit, CoreBlockEntity core, Item item) {
        CoreBlockEntity.SpoilKind kind = CoreBlockEntity.spoilKind(item);
        if (kind == null || !(unit.level() instanceof ServerLevel level) || !(item instanceof BlockItem blockItem)
                || !unit.inventory().canAddItem(new ItemStack(item))) return SpoilTake.NONE;
        BlockPos base = null;
        int index = 0;
        for (BlockPos heap : core.spoilHeaps()) {
            if (index++ == kind.ordinal()) base = heap;
        }
        if (base == null) return SpoilTake.NONE;
        BlockPos best = null;
        // The pyramid is taken down from the top, the nearest block of the top layer first.
        for (BlockPos pos : BlockPos.betweenClosed(base.offset(-4, 0, -4), base.offset(4, 4, 4))) {
            if (!level.hasChunkAt(pos) || !core.isSpoilBlock(pos) || !level.getBlockState(pos).is(blockItem.getBlock())) continue;
            if (best == null || pos.getY() > best.getY()
                    || pos.getY() == best.getY() && unit.distanceToSqr(Vec3.atCenterOf(pos)) < unit.distanceToSqr(Vec3.atCenterOf(best))) {
                best = pos.immutable();
            }
        }
        if (best == null) return SpoilTake.NONE;
        if (!CoreHarvestReach.canReach(unit, best)) {
            UnitMind.think(unit, "Walking to the " + kind.label() + " pyramid for " + BuiltInRegistries.ITEM.getKey(item).getPath(), best);
            CoreMovement.moveToWorkPosition(unit, best);
            return SpoilTake.WALKING;
        }
        UnitBlockPlacing.lookAt(unit, Vec3.atCenterOf(best));
        // One block every 4 ticks, as the pyramid is filled.
        if ((unit.tickCount & 3) != 0) return SpoilTake.WALKING;
        level.removeBlock(best, false);
        unit.inventory().addItem(new ItemStack(item));
        UnitMind.worked(unit);
        return SpoilTake.TAKEN;
    }

    /** A small plant that may give way: grass, flowers, ferns, dead bushes; never crops or saplings. */
    public static boolean smallPlant(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.isAir() || !level.getFluidState(pos).isEmpty() || !state.getCollisionShape(level, pos).isEmpty()
                || state.hasBlockEntity() || state.getBlock() instanceof CropBlock || state.is(BlockTags.SAPLINGS)) {
            return false;
        }
        return state.getBlock() instanceof BushBlock || state.is(BlockTags.FLOWERS) || state.is(BlockTags.REPLACEABLE)
                && !state.is(Blocks.SNOW) && !state.is(Blocks.FIRE);
    }

    /** Sandstone and red sandstone. */
    public static boolean desertStone(BlockState state) {
        return ColonyMinePlanner.desertStone(state);
    }

    /** Whether the position is outside the core's construction site (the dome and what it stands on). */
    public static boolean outsideSite(CoreBlockEntity core, BlockPos pos) {
        BlockPos centre = core.getBlockPos();
        int dx = pos.getX() - centre.getX();
        int dy = pos.getY() - centre.getY();
        int dz = pos.getZ() - centre.getZ();
        return dx * dx + dy * dy + dz * dz >= SITE_R2;
    }

    /** Ground the colony owns (never quarried): the site, its rooms, storage, mines and pyramids. */
    public static boolean colonyGround(CoreBlockEntity core, BlockPos pos) {
        return !outsideSite(core, pos) || core.isColonyRoomBlock(pos) || core.isPlannedRoomPosition(pos)
                || core.isColonyStorage(pos) || core.colonyMine().owns(pos) || spoilOrItsGround(core, pos);
    }

    /** A spoil pyramid block or the ground under it. */
    public static boolean spoilOrItsGround(CoreBlockEntity core, BlockPos pos) {
        if (core.isSpoilBlock(pos)) return true;
        for (RoomBounds bounds : core.spoilReservedBounds()) {
            if (pos.getY() == bounds.minY() - 1 && pos.getX() >= bounds.minX() && pos.getX() <= bounds.maxX()
                    && pos.getZ() >= bounds.minZ() && pos.getZ() <= bounds.maxZ()) return true;
        }
        return false;
    }
}
