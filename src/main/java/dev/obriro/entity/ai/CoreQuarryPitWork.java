package dev.obriro.entity.ai;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyMinePlanner;
import dev.obriro.colony.ColonyQuarry;
import dev.obriro.colony.CoreHarvestReach;
import dev.obriro.colony.CoreLaborer;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.CoreTraffic;
import dev.obriro.colony.CoreWayfinder;
import dev.obriro.colony.SharedStorage;
import dev.obriro.colony.UnitBlockPlacing;
import dev.obriro.colony.UnitMind;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Digs the quarry pit of a core, one layer at a time from the top down, and lays
 * cobblestone steps on the stair treads of each layer. The shape of the pit comes from
 * {@link ColonyQuarry}; this only digs it.
 *
 * <p>Cells with fluid, cells holding back fluid, cells that would undermine others, cells
 * owned by the colony's mine and cells that are not diggable are left standing. A layer
 * with only such cells left counts as dug, so the pit moves on.
 */
public final class CoreQuarryPitWork {

    private CoreQuarryPitWork() {
    }

    public enum Result {
        /** The quarry has nothing left to dig, or this unit cannot work it. */
        NONE,
        /** Walking to, or breaking, a block of the quarry. */
        WORKING,
        /** A block came out, or a stair step was laid, this tick. */
        PROGRESS,
        /** The unit's inventory is full. */
        FULL,
        /** Nothing could be done this tick: no free cell, unloaded ground, or no room or stone for a step. */
        WAITING
    }

    private record Claim(WeakReference<CoreBlockEntity> core, BlockPos cell, long at) {
    }

    /**
     * Weak keys and weak core references let entries go once a unit or core is no longer
     * referenced elsewhere.
     */
    private static final Map<Mob, Claim> CLAIMS = new WeakHashMap<>();
    private static final long CLAIM_TICKS = 40L;
    private static final double CLAIM_REACH = 8.0;

    /**
     * One scan of a pit layer: the cells to dig, the treads to lay, and the counts of
     * cells left standing and cells not scanned because their chunk was not loaded.
     */
    private static final class Layer {
        final ColonyQuarry.Pit pit;
        final long scannedAt;
        /** Cells to dig out of the layer. */
        final List<BlockPos> dig = new ArrayList<>();
        /** Stair tread cells of the layer that still need a step. */
        final List<BlockPos> lay = new ArrayList<>();
        /** Cells left standing, counted for the layer's log line. */
        int left;
        /** Cells in unloaded chunks, not scanned. */
        int unloaded;

        Layer(ColonyQuarry.Pit pit, long scannedAt) {
            this.pit = pit;
            this.scannedAt = scannedAt;
        }
    }

    private static final Map<CoreBlockEntity, Layer> LAYERS = new WeakHashMap<>();
    private static final long LAYER_SCAN_TICKS = 100L;

    /**
     * Cells no unit reached in time, per core, mapped to the game time until which they
     * are skipped.
     */
    private static final Map<CoreBlockEntity, Map<BlockPos, Long>> ASIDE = new WeakHashMap<>();
    private static final long ASIDE_TICKS = 1_200L;
    /** How long a unit may walk toward one cell before the cell is set aside. */
    private static final long APPROACH_TICKS = 300L;

    private record Approach(BlockPos cell, long since, long seen) {
    }

    private static final Map<Mob, Approach> APPROACHES = new WeakHashMap<>();
    private static final Map<Mob, Long> LAID = new WeakHashMap<>();
    private static final long LAY_TICKS = 4L;
    /** How much cobblestone one fetch takes from storage. */
    private static final int TREAD_FETCH = 4;

    /**
     * Whether a stone order for this item can be served by digging the quarry: the unit
     * has a pickaxe, the quarry has an open pit that is not resting, and the last scan of
     * its layer (if any) still has a cell that is not set aside.
     */
    public static boolean servesStone(Mob unit, CoreBlockEntity core, Item item) {
        if (!CoreMineWork.mineStone(item) || !core.phase().revealed() || !CoreMineWork.pickaxe(unit)) {
            return false;
        }
        var pit = core.quarry().open();
        if (pit == null || resting(core)) {
            return false;
        }
        var layer = LAYERS.get(core);
        // With no scan, a scan of another pit, or an empty scan, the answer is yes. The next digOn
        // rescans and decides. Note that && binds tighter than || here.
        if (layer == null || !layer.pit.equals(pit) || layer.dig.isEmpty() && layer.lay.isEmpty()) {
            return true;
        }
        var aside = ASIDE.get(core);
        if (aside == null || aside.isEmpty()) {
            return true;
        }
        // Without a level, time is taken as 0.
        long now = core.getLevel() == null ? 0L : core.getLevel().getGameTime();
        for (var cell : layer.dig) {
            if (!setAside(aside, cell, now)) {
                return true;
            }
        }
        for (var cell : layer.lay) {
            if (!setAside(aside, cell, now)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Per core stall clock: [time of the last block out of the pit, time the rest ends,
     * time the quarry was last worked].
     */
    private static final Map<CoreBlockEntity, long[]> STALL = new WeakHashMap<>();
    /** 2 minutes without a block out of the pit, and the pit goes to rest. */
    static final long STALL_TICKS = 2_400L;
    /** Rests for 5 minutes, then it is tried again. */
    static final long REST_TICKS = 6_000L;

    /**
     * Whether this core's quarry is resting after a stall.
     */
    public static boolean resting(CoreBlockEntity core) {
        long[] clock = STALL.get(core);
        // Without a level, the quarry never counts as resting.
        return clock != null && core.getLevel() != null && core.getLevel().getGameTime() < clock[1];
    }

    /**
     * Test access: sets this core's last block out of the pit to {@code ago} ticks back,
     * so a stall is reachable without waiting the whole of {@link #STALL_TICKS}.
     */
    public static void lastBlockForTests(CoreBlockEntity core, long ago) {
        long now = core.getLevel() == null ? 0L : core.getLevel().getGameTime();
        // Long.MIN_VALUE as the rest end means not resting. clock[2] is set to now so the 200-tick
        // gap rule in digNext does not wipe out the backdated time on the next call.
        STALL.put(core, new long[] {now - ago, Long.MIN_VALUE, now});
    }

    /**
     * Digs the next block of the quarry's open pit, or lays a step of its stair, and
     * puts the quarry to rest when it has yielded nothing for {@link #STALL_TICKS}.
     */
    public static <T extends Mob & CoreLaborer> Result digNext(T unit, CoreBlockEntity core) {
        if (!(unit.level() instanceof ServerLevel level) || unit.getTarget() != null
                || !core.ownsUnit(unit) || !CoreMineWork.pickaxe(unit)) {
            return Result.NONE;
        }
        int index = core.quarry().openIndex();
        if (index < 0) {
            return Result.NONE;
        }
        long now = level.getGameTime();
        var clock = STALL.computeIfAbsent(core, ignored -> new long[] {now, Long.MIN_VALUE, now});
        // clock[0] is the last block out, clock[1] is the rest end and clock[2] is the last call.
        // A gap of more than 200 ticks (10 s) between calls is treated as idle time.
        if (now - clock[2] > 200L) {
            // The quarry was not worked for a while: that gap does not count toward a stall.
            clock[0] = Math.max(clock[0], now);
        }
        clock[2] = now;
        int layerBefore = core.quarry().pits().get(index).layer();
        Result result = digOn(unit, core, level, index);
        // A layer change counts as progress. A layer with only left-standing cells advances
        // without the pit drifting toward a stall.
        if (result == Result.PROGRESS || core.quarry().pits().get(index).layer() != layerBefore) {
            clock[0] = now;
            return result;
        }
        if (now - clock[0] > STALL_TICKS) {
            clock[1] = now + REST_TICKS;
            // Pushing the last-block time to the end of the rest means the stall timer starts
            // again only when the rest ends. During the rest, now - clock[0] is negative, so no
            // second stall can fire. For example, a stall at tick 10000 rests until 16000, and the
            // next stall can come no sooner than 18400.
            clock[0] = now + REST_TICKS;
            ObriRoMod.LOGGER.info("Quarry of the Core at {}: no block out of it in {} s; its stone orders go to open stone and the mine for {} s",
                    core.getBlockPos().toShortString(), STALL_TICKS / 20L, REST_TICKS / 20L);
            return Result.NONE;
        }
        return result;
    }

    private static <T extends Mob & CoreLaborer> Result digOn(T unit, CoreBlockEntity core, ServerLevel level,
            int index) {
        var pit = core.quarry().pits().get(index);
        long now = level.getGameTime();
        var layer = layer(level, core, pit, now);
        if (layer.dig.isEmpty() && layer.lay.isEmpty()) {
            if (layer.unloaded > 0) {
                UnitMind.think(unit, "Waiting for the quarry's ground to load", null);
                return Result.WAITING;
            }
            // Layers go down by one block. The finished state of the pit is read back from next
            // for the log line.
            var next = pit.withLayer(pit.layer() - 1);
            core.quarry().set(index, next);
            core.setChanged();
            // Drop the cached scan so the next call scans the new layer.
            LAYERS.remove(core);
            ObriRoMod.LOGGER.info("Quarry of the Core at {}: layer y {} of chunk [{}, {}] dug{}{}",
                    core.getBlockPos().toShortString(), pit.layer(), pit.chunk().x, pit.chunk().z,
                    layer.left == 0 ? "" : " (" + layer.left
                            + " left standing: water or lava beside them, or not natural ground)",
                    next.finished() ? "; down to its floor" : "");
            return Result.WORKING;
        }
        // Cells no unit could reach in time are skipped until their time runs out.
        var aside = ASIDE.computeIfAbsent(core, ignored -> new HashMap<>());
        // Expired entries are removed here, so the map holds only cells still being skipped.
        aside.values().removeIf(until -> until <= now);
        BlockPos cell = choose(unit, level, core, layer, aside, now);
        if (cell == null) {
            UnitMind.think(unit, "Waiting while other units dig the quarry's layer y " + pit.layer(), null);
            return Result.WAITING;
        }
        CLAIMS.put(unit, new Claim(new WeakReference<>(core), cell, now));
        var approach = APPROACHES.get(unit);
        // The approach clock keeps its start only while the unit stays on the same cell and was
        // last seen on it within 20 ticks. Leaving for longer, or switching cells, starts the
        // 300-tick limit afresh.
        approach = approach != null && approach.cell().equals(cell) && now - approach.seen() <= 20L
                ? new Approach(cell, approach.since(), now)
                : new Approach(cell, now, now);
        APPROACHES.put(unit, approach);
        if (layer.lay.contains(cell)) {
            return lay(unit, core, level, layer, cell, approach, aside, now);
        }
        return dig(unit, core, level, layer, cell, approach, aside, now);
    }

    /**
     * Scans the pit's current layer into cells to dig and treads to lay. A scan younger
     * than {@link #LAYER_SCAN_TICKS} ticks for the same pit is reused while it still has
     * work or unloaded cells.
     */
    private static Layer layer(ServerLevel level, CoreBlockEntity core, ColonyQuarry.Pit pit, long now) {
        var known = LAYERS.get(core);
        // An empty scan is never reused. A layer only moves down in digOn after a fresh scan finds
        // nothing to dig or lay. A cached scan that has only unloaded cells is reused, so the unit
        // waits up to 100 ticks before looking again.
        if (known != null && known.pit.equals(pit) && now - known.scannedAt < LAYER_SCAN_TICKS
                && (!known.dig.isEmpty() || !known.lay.isEmpty() || known.unloaded != 0)) {
            return known;
        }
        var layer = new Layer(pit, now);
        int y = pit.layer();
        // One scan covers the whole chunk column at y: 16 by 16, so 256 cells.
        for (int x = pit.chunk().getMinBlockX(); x <= pit.chunk().getMaxBlockX(); x++) {
            for (int z = pit.chunk().getMinBlockZ(); z <= pit.chunk().getMaxBlockZ(); z++) {
                var cell = new BlockPos(x, y, z);
                if (!level.hasChunkAt(cell)) {
                    layer.unloaded++;
                    continue;
                }
                int tread = ColonyQuarry.tread(pit, x, z);
                // Tread cells are only laid, never dug. Cells at or below keep are left alone.
                // Other cells above keep are dug.
                if (y == tread) {
                    // A stair tread: it needs a step unless something sturdy or fluid is there.
                    if (!sturdy(level, cell) && level.getFluidState(cell).isEmpty()
                            && level.getBlockState(cell).canBeReplaced()) {
                        layer.lay.add(cell);
                    }
                } else if (y > ColonyQuarry.keep(pit, x, z)) {
                    var need = needsDigging(level, core, cell);
                    if (need == Need.DIG) {
                        layer.dig.add(cell);
                    } else if (need == Need.LEFT) {
                        layer.left++;
                    }
                }
            }
        }
        LAYERS.put(core, layer);
        return layer;
    }

    /** What this cell asks of the pick. */
    private enum Need {
        /** Already open: nothing to dig. */
        OPEN,
        /** To be dug. */
        DIG,
        /** Left standing: fluid, holds back fluid, undermines, owned by the mine, or not diggable. */
        LEFT
    }

    private static Need needsDigging(ServerLevel level, CoreBlockEntity core, BlockPos cell) {
        BlockState state = level.getBlockState(cell);
        // Fluid is checked before the open test, so a water or lava cell counts as left standing,
        // not as open.
        if (!level.getFluidState(cell).isEmpty()) {
            return Need.LEFT;
        }
        if (ColonyMinePlanner.open(level, cell, state)) {
            return Need.OPEN;
        }
        if (CoreMovement.holdsBackFluid(level, cell) || CoreMovement.undermines(level, cell)
                // Cells of the colony's mine are left to it.
                || core.colonyMine().owns(cell) || !ColonyMinePlanner.diggable(core, level, cell, state)) {
            return Need.LEFT;
        }
        return Need.DIG;
    }

    /**
     * This decides afresh from the world as it is now, without the cached layer scan.
     */
    public static boolean leftStanding(ServerLevel level, CoreBlockEntity core, BlockPos cell) {
        return needsDigging(level, core, cell) == Need.LEFT;
    }

    private static @Nullable BlockPos choose(Mob unit, ServerLevel level, CoreBlockEntity core, Layer layer,
            Map<BlockPos, Long> aside, long now) {
        var taken = new HashSet<BlockPos>();
        for (var entry : CLAIMS.entrySet()) {
            if (holds(entry.getKey(), entry.getValue(), unit, core, now)) {
                taken.add(entry.getValue().cell());
            }
        }
        // The block the unit stands on is never chosen, so it cannot dig or replace its own
        // footing.
        BlockPos under = CoreMovement.feet(unit).below();
        var own = CLAIMS.get(unit);
        // A unit keeps its own fresh claim so it does not hop between cells every tick. It gives
        // the claim up if another holder has the cell, if the cell is now under its feet or set
        // aside, or if the cell left both lists.
        if (own != null && own.core().get() == core && now - own.at() <= CLAIM_TICKS
                && !taken.contains(own.cell())
                && !own.cell().equals(under) && !setAside(aside, own.cell(), now)
                && (layer.dig.contains(own.cell()) || layer.lay.contains(own.cell()))) {
            return own.cell();
        }
        // A unit carrying cobblestone lays treads first.
        boolean stone = SharedStorage.count(((CoreLaborer) unit).inventory(), Items.COBBLESTONE) > 0;
        // With cobblestone in hand, treads come before digging. Otherwise digging comes first. The
        // nearest free cell of the first list that has one wins.
        for (var list : stone ? List.of(layer.lay, layer.dig) : List.of(layer.dig, layer.lay)) {
            BlockPos best = null;
            double bestDistance = Double.MAX_VALUE;
            for (var cell : list) {
                if (!taken.contains(cell) && !cell.equals(under) && !setAside(aside, cell, now)) {
                    double distance = unit.distanceToSqr(Vec3.atCenterOf(cell));
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = cell;
                    }
                }
            }
            if (best != null) {
                return best;
            }
        }
        return null;
    }

    private static boolean setAside(Map<BlockPos, Long> aside, BlockPos cell, long now) {
        var until = aside.get(cell);
        return until != null && until > now;
    }

    private static boolean holds(Mob digger, Claim claim, Mob unit, CoreBlockEntity core, long now) {
        // A claim blocks others only while it is fresh (40 ticks), its holder is alive and within
        // 8 blocks (64 squared), and it is for the same core. A unit that wandered off or died
        // frees its cell without cleanup.
        return digger != unit && claim.core().get() == core && now - claim.at() <= CLAIM_TICKS && digger.isAlive()
                && digger.distanceToSqr(Vec3.atCenterOf(claim.cell())) <= CLAIM_REACH * CLAIM_REACH;
    }

    private static <T extends Mob & CoreLaborer> Result dig(T unit, CoreBlockEntity core, ServerLevel level,
            Layer layer, BlockPos cell, Approach approach, Map<BlockPos, Long> aside, long now) {
        UnitMind.think(unit, "Digging the quarry: layer y " + layer.pit.layer() + ", " + layer.dig.size() + " blocks left", cell);
        var need = needsDigging(level, core, cell);
        if (need != Need.DIG) {
            // The cell changed since the scan. It is dropped from the list, and counted if it must
            // now be left standing.
            layer.dig.remove(cell);
            if (need == Need.LEFT) {
                layer.left++;
            }
            return Result.WORKING;
        }
        if (!CoreHarvestReach.canReach(unit, cell)) {
            return walk(unit, cell, approach, aside, now);
        }
        var result = CoreMineWork.harvest(unit, core, level, cell);
        if (result == CoreMineWork.Result.FULL) {
            return Result.FULL;
        }
        if (result != CoreMineWork.Result.PROGRESS) {
            return Result.WORKING;
        }
        layer.dig.remove(cell);
        APPROACHES.remove(unit);
        return Result.PROGRESS;
    }

    private static Result walk(Mob unit, BlockPos cell, Approach approach, Map<BlockPos, Long> aside, long now) {
        // After more than 300 ticks (15 s) walking to one cell, the cell is set aside for 1200
        // ticks (60 s) for every unit of this core. The claim is also dropped so choose picks
        // again.
        if (now - approach.since() > APPROACH_TICKS) {
            aside.put(cell, now + ASIDE_TICKS);
            APPROACHES.remove(unit);
            CLAIMS.remove(unit);
            return Result.WAITING;
        }
        // The unit is moved only when it is farther than 8 blocks from the cell or
        // CoreHarvestReach.approach returns false. Otherwise that call has handled this tick.
        if (unit.distanceToSqr(Vec3.atCenterOf(cell)) > CLAIM_REACH * CLAIM_REACH
                || !CoreHarvestReach.approach(unit, cell)) {
            CoreMovement.moveToWorkPosition(unit, cell);
        }
        return Result.WORKING;
    }

    /** Lays a cobblestone step on a tread, fetching cobblestone first if the unit has none. */
    private static <T extends Mob & CoreLaborer> Result lay(T unit, CoreBlockEntity core, ServerLevel level,
            Layer layer, BlockPos tread, Approach approach, Map<BlockPos, Long> aside, long now) {
        BlockState state = level.getBlockState(tread);
        // Nothing to lay here any more.
        if (sturdy(level, tread) || !level.getFluidState(tread).isEmpty() || !state.canBeReplaced()) {
            layer.lay.remove(tread);
            return Result.WORKING;
        }
        if (SharedStorage.count(unit.inventory(), Items.COBBLESTONE) == 0) {
            APPROACHES.remove(unit);
            return fetchTreadStone(unit, core);
        }
        UnitMind.think(unit, "Laying a cobblestone step in the quarry's stair", tread);
        if (!CoreHarvestReach.canReach(unit, tread)) {
            return walk(unit, tread, approach, aside, now);
        }
        // A living entity in the cell: ask it to move, and lay the step once the cell is clear.
        if (!level.getEntitiesOfClass(LivingEntity.class, new AABB(tread), LivingEntity::isAlive).isEmpty()) {
            CoreTraffic.requestClearance(unit, tread);
            UnitMind.blocked(unit, "Waiting for room to lay a step at " + tread.toShortString());
            return Result.WAITING;
        }
        Long laid = LAID.get(unit);
        // A unit lays at most one step per 4 ticks. The now >= laid check ignores a stored time
        // from the future, for example after the game time was set back.
        if (laid != null && now >= laid && now - laid < LAY_TICKS) {
            return Result.WORKING;
        }
        // A replaceable non-air block such as grass is cleared without drops before the step goes
        // in.
        if (!state.isAir()) {
            level.destroyBlock(tread, false, unit);
        }
        BlockState step = Blocks.COBBLESTONE.defaultBlockState();
        // If the block is not set, no cobblestone is taken and the tread stays in the list for
        // another try.
        if (!level.setBlock(tread, step, Block.UPDATE_ALL)) {
            return Result.WORKING;
        }
        LAID.put(unit, now);
        UnitBlockPlacing.placed(unit, tread);
        SoundType sound = step.getSoundType();
        level.playSound(null, tread, sound.getPlaceSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
        // The stone is taken only after the step is in place, so a failed placement costs nothing.
        SharedStorage.take(unit.inventory(), Items.COBBLESTONE, 1);
        layer.lay.remove(tread);
        APPROACHES.remove(unit);
        UnitMind.worked(unit);
        return Result.PROGRESS;
    }

    /** Fetches cobblestone for the treads: from the spoil pyramid first, then from storage. */
    private static <T extends Mob & CoreLaborer> Result fetchTreadStone(T unit, CoreBlockEntity core) {
        if (CoreWayfinder.takeSpoil(unit, core, Items.COBBLESTONE)
                != CoreWayfinder.SpoilTake.NONE) {
            UnitMind.think(unit, "Taking cobblestone from the pyramid for the quarry's stair", null);
            return Result.WORKING;
        }
        BlockPos source = core.storageSource(Items.COBBLESTONE).orElse(null);
        if (source == null) {
            UnitMind.think(unit, "Waiting to lay a step in the quarry's stair", null);
            UnitMind.blocked(unit, "No cobblestone for the quarry's stair");
            return Result.WAITING;
        }
        UnitMind.think(unit, "Fetching cobblestone for the quarry's stair", source);
        // 9.0 is 3 blocks squared. Within that distance, or when storage is in reach, the unit
        // takes from storage without walking.
        if (unit.distanceToSqr(Vec3.atCenterOf(source)) > 9.0D
                && !core.storageInReach(unit, source)) {
            CoreMovement.moveToWorkPosition(unit, source);
            return Result.WORKING;
        }
        ItemStack taken = core.takeStoredNear(unit, Items.COBBLESTONE, TREAD_FETCH);
        if (taken.isEmpty()) {
            return Result.WAITING;
        }
        // Cobblestone that does not fit is dropped at the unit, not put back in storage.
        ItemStack left = SharedStorage.insert(unit.inventory(), taken);
        if (!left.isEmpty()) {
            unit.spawnAtLocation(left);
        }
        return Result.WORKING;
    }

    private static boolean sturdy(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).isFaceSturdy(level, pos, Direction.UP);
    }
}
