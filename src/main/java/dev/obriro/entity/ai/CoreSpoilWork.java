/*
 * Runs one tick of a unit's spoil dumping: it counts the dumpable blocks in the cargo, decides
 * whether to start or keep dumping, chooses a pyramid cell, then walks there and places one block
 * at a time. Per-unit state is held in three weak maps keyed by the mob: the dumping start or
 * last-placement time, the end of a pause, and the pyramid kind the unit last chose. A true result
 * means the unit was driven this tick, and false leaves it free for other work.
 */
package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyInitialSphere;
import dev.obriro.colony.ColonyTemporaryWays;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.CoreWayfinder;
import dev.obriro.colony.UnitBlockBreaking;
import dev.obriro.colony.UnitBlockPlacing;
import dev.obriro.colony.UnitMind;
import dev.obriro.colony.UnitTools;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Empties the unit's cargo of bulk surplus and still-owed borrowed blocks into
 * the pyramids. Dumping starts when the cargo is full or the unit is free, and
 * is paused for a minute when no pyramid cell is open or a minute passes
 * without placing anything.
 */
public final class CoreSpoilWork {
    private CoreSpoilWork() {}

    /**
     * Game time dumping began, refreshed on every placement; while an entry exists the unit keeps
     * dumping even when neither full nor idle.
     */
    private static final java.util.Map<Mob, Long> DUMPING = new java.util.WeakHashMap<>();
    /**
     * Game time before which dumping is skipped.
     */
    private static final java.util.Map<Mob, Long> PAUSED = new java.util.WeakHashMap<>();
    /**
     * Kind picked on the previous tick, preferred in the next selection.
     */
    private static final java.util.Map<Mob, CoreBlockEntity.SpoilKind> PYRAMID = new java.util.WeakHashMap<>();
    public static boolean tick(Mob unit, Container inv, CoreBlockEntity core, boolean canIdle) {
        // Only server-side units without a combat target dump.
        if (!(unit.level() instanceof ServerLevel level) || unit.getTarget() != null) return false;
        long now = level.getGameTime();
        ColonyTemporaryWays ways = core.temporaryWays();
        // Settling comes first because owed counts decide which stacks surplusBlock accepts.
        ways.settle(unit, inv);
        int surplusTotal = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (surplusBlock(core, unit, s)) surplusTotal += s.getCount();
        }
        // Clears the dumping state but leaves any pause in place.
        if (surplusTotal == 0) { DUMPING.remove(unit); PYRAMID.remove(unit); return false; }
        boolean full = true;
        for (int i = 0; i < inv.getContainerSize(); i++) if (inv.getItem(i).isEmpty()) { full = false; break; }
        boolean idle = canIdle && !CoreWayfinder.engaged(unit) && !ways.ordersWaiting(core);
        // A new dump starts only on full cargo or when idle.
        if (!DUMPING.containsKey(unit) && !full && !idle) return false;
        Long until = PAUSED.get(unit);
        if (until != null && until > now) return false;
        // putIfAbsent keeps the earlier time, so the one-minute limit runs from the start or last
        // placement.
        DUMPING.putIfAbsent(unit, now);

        BlockPos me = unit.blockPosition();
        // Prefer the pyramid already being filled, otherwise the nearest open cell.
        java.util.Map<CoreBlockEntity.SpoilKind, BlockPos> spoils =
            new java.util.EnumMap<>(CoreBlockEntity.SpoilKind.class);
        CoreBlockEntity.SpoilKind locked = PYRAMID.get(unit);
        CoreBlockEntity.SpoilKind bestKind = null;
        BlockPos target = null;
        int at = -1;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!surplusBlock(core, unit, s)) continue;
            CoreBlockEntity.SpoilKind kind = CoreBlockEntity.spoilKind(s.getItem());
            if (kind == null) continue;
            // Each kind's cell is looked up once per tick, and a null result is cached too.
            BlockPos spot = spoils.containsKey(kind) ? spoils.get(kind)
                : core.spoilCell(s.getItem(), me);
            spoils.put(kind, spot);
            // With no open cell for this kind, the item's whole owed count is passed to repay and
            // the slot is skipped.
            if (spot == null) { ways.repay(unit, s.getItem(), ways.owed(unit, s.getItem())); continue; }
            // The locked kind beats any other kind, and otherwise the nearer cell wins. Once a
            // locked-kind cell is chosen it stays, so with STONE locked, stone at distance 100
            // beats dirt at 4 and later dirt at 1.
            boolean better = target == null
                || kind == locked && bestKind != locked
                || bestKind != locked && spot.distSqr(me) < target.distSqr(me);
            if (better) { target = spot; at = i; bestKind = kind; }
        }
        if (target == null) {
            DUMPING.remove(unit);
            PYRAMID.remove(unit);
            // 1200 ticks is one minute at 20 ticks per second.
            PAUSED.put(unit, now + 1200L);
            return false;
        }
        PYRAMID.put(unit, bestKind);
        ItemStack stack = inv.getItem(at);
        String goal = ways.owed(unit, stack.getItem()) > 0
            ? "Taking " + BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath() + " back"
            : "Taking surplus " + BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        UnitMind.think(unit, goal + " to the " + bestKind.label() + " pyramid", target);
        // When the unit overlaps the cell it moves off instead of placing into its own space.
        if (unit.getBoundingBox().intersects(new AABB(target))) { CoreMovement.moveToWorkPosition(unit, target); return true; }
        double reach = 3.0;
        // A reach of 3 is compared squared, so within 9 of the cell centre, on the ground and
        // standing somewhere workable.
        if (unit.distanceToSqr(Vec3.atCenterOf(target)) <= reach * reach && unit.onGround() && CoreMovement.canStandForWork(unit, unit.blockPosition())) {
            BlockState at2 = level.getBlockState(target);
            if (!at2.isAir() && !at2.canBeReplaced()) {
                if (CoreWayfinder.smallPlant(level, target, at2) || ColonyInitialSphere.naturalLeaves(at2)) {
                    ItemStack use = UnitTools.forBlock(unit, at2);
                    // Plants and natural leaves in the way are broken first.
                    if (UnitBlockBreaking.ready(unit, target, use)) {
                        level.destroyBlock(target, false, unit);
                    }
                }
                // Other solid blocks are not cleared, and the unit keeps returning true here.
                return true; // keep working until the space is clear
            }
            // tickCount & 3 limits placement to one every four ticks. Flag 3 updates neighbours
            // and clients. The cast holds because surplusBlock accepts only BlockItems.
            if ((unit.tickCount & 3) == 0 && level.setBlock(target, ((BlockItem) stack.getItem()).getBlock().defaultBlockState(), 3)) {
                UnitBlockPlacing.placed(unit, target);
                core.placedSpoil(target);
                ways.repay(unit, stack.getItem(), 1);
                stack.shrink(1);
                inv.setChanged();
                DUMPING.put(unit, now);
                UnitMind.worked(unit);
            }
            return true;
        }
        // Having tried a minute, park it and come back later.
        if (now - DUMPING.get(unit) > 1200L) {
            DUMPING.remove(unit);
            PYRAMID.remove(unit);
            PAUSED.put(unit, now + 1200L);
            return false;
        }
        CoreMovement.moveToWorkPosition(unit, target);
        return true;
    }

    /** Bulk surplus, or borrowed on a temporary way and still owed. */
    private static boolean surplusBlock(CoreBlockEntity core, Mob horse, ItemStack s) {
        // Requiring a BlockItem here is what makes the placement cast in tick valid.
        return !s.isEmpty() && s.getItem() instanceof BlockItem
            && (core.bulkSurplus(s.getItem())
                || core.temporaryWays().owed(horse, s.getItem()) > 0);
    }
}
