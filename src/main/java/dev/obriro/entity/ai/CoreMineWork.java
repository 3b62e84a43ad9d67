package dev.obriro.entity.ai;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.BrokenBlockXp;
import dev.obriro.colony.ColonyLighting;
import dev.obriro.colony.ColonyMine;
import dev.obriro.colony.ColonyMinePlanner;
import dev.obriro.colony.ColonyWorldSense;
import dev.obriro.colony.CoreHarvestReach;
import dev.obriro.colony.CoreLaborer;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.CoreTraffic;
import dev.obriro.colony.CoreWayfinder;
import dev.obriro.colony.SharedStorage;
import dev.obriro.colony.UnitBlockBreaking;
import dev.obriro.colony.UnitBlockPlacing;
import dev.obriro.colony.UnitMind;
import dev.obriro.colony.UnitTools;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The labourer's side of the colony mine: digging its steps and galleries,
 * laying and mending its treads, hanging torches in it and fetching the
 * cobblestone and torches that takes.
 *
 * <p>What is dug where lives in {@link ColonyMinePlanner}: which mine to work,
 * the verdict on every step and the route to an ore. This class only does the
 * work. It breaks nothing but what the planner calls diggable, and honours the
 * claims other units hold on cells.
 */
public final class CoreMineWork {
    private CoreMineWork() {
    }

    public enum Result {
            /** Nothing to do, or the unit can do nothing here. */
            NONE,
            /** Walking to the work, or the block is still being broken. */
            WORKING,
            /** A block is down or a tread laid. */
            PROGRESS,
            /** The step is done; the next one is waiting. */
            STEP_DONE,
            /** No room to carry what the block gives: unload first. */
            FULL,
            /** Something transient is in the way; the caller waits instead of failing. */
            WAITING,
            /** The mine or the way is blocked. */
            BLOCKED
    }

    public enum Trip {
            /** Working or walking the mine. */
            BUSY,
            /** At the end of the route: the harvest takes over. */
            AT_STOP,
            /** Nothing for the mine here: let another way of working take it. */
            PRIVATE,
            /** No room to carry what was dug. */
            FULL,
            /** No mine reaches down to that ore. */
            NO_ROUTE,
            /** No nearer the ore for too long. */
            STALLED
    }

    /** A cell a unit is working on, with the lane it lies in (-1 for none) and when it was claimed. */
    private record Claim(CoreBlockEntity core, BlockPos cell, int lane, long at) {
    }

    private static final Map<Mob, Claim> CLAIMS = new WeakHashMap<>();
    /** How long a claim lasts without being renewed. */
    private static final long CLAIM_TICKS = 40L;
    /** How far a digger may stand from its claimed cell for the claim to count. */
    private static final double CLAIM_REACH = 8.0;

    /**
     * One unit's trip to one ore, with the route chosen for it and the progress seen on it.
     */
    private static final class OreTrip {
        final BlockPos ore;
        /** The chosen way down: mine, level and gallery, as planned when they were chosen. */
        @Nullable
        ColonyMinePlanner.Route route;
        /** When the route was chosen; it is chosen again every ROUTE_TICKS or when it went stale. */
        long routedAt = Long.MIN_VALUE;
        /** When the trip last got anywhere. */
        long progressAt;

        /**
         * The best squared distance to the gallery's head seen so far.
         */
        double nearest = Double.MAX_VALUE;
        /**
         * -1 means nothing seen yet, so the first call records the mine's state as progress.
         */
        int seenSteps = -1;
        int seenGallery = -1;

        OreTrip(BlockPos ore, long now) {
            this.ore = ore.immutable();
            this.progressAt = now;
        }
    }

    /** Which ore each unit is walking a mine to. */
    private static final Map<Mob, OreTrip> TRIPS = new WeakHashMap<>();

    /** A route is not kept for ever: the world may have changed since it was chosen. */
    private static final long ROUTE_TICKS = 200L;

    /** No nearer the ore for that long and the work is failed. */
    private static final long TRIP_NO_PROGRESS_TICKS = 1200L;

    /** How much nearer, in squared distance, the unit must get to count as progress. */
    private static final double PROGRESS = 0.5;

    /** An ore this close under the ground needs no mine: the field's own harvest digs it. */
    public static final int SURFACE_ORE_DEPTH = 3;

    /** Within this many blocks, a unit already underground away from the mine goes for the ore directly. */
    public static final int DIRECT_REACH = 12;

    /** The look ahead scans this many steps out. */
    private static final int STONE_SCAN = 8;

    /**
     * The answer of one look ahead, with the item asked for and the steps dug when it was taken.
     */
    private record StoneAhead(long at, int steps, Item item, boolean stone) {
    }

    /**
     * Whether the next steps of a mine stand in the stone an item comes from, per
     * mine. Keyed by the mine's step count, so a dug step ages the old answer out
     * by itself.
     */
    private static final Map<CoreBlockEntity, Map<Integer, StoneAhead>> STONE_AHEAD = new WeakHashMap<>();

    /** How long a look ahead is trusted. */
    private static final long STONE_LOOK_TICKS = 100L;

    /**
     * A Core in phase 2 or later, a unit with a stone pickaxe, and a mine fit for work are all
     * needed.
     */
    public static boolean canServe(Mob unit, CoreBlockEntity core) {
        return core.phase().number() >= 2 && pickaxe(unit) && core.mineForWork() >= 0;
    }

    /**
     * Whether the stone the item comes from stands in the next steps of the mine
     * to work, up to the first blocked step.
     */
    public static boolean servesStone(Mob unit, CoreBlockEntity core, Item item) {
        if (!mineStone(item) || !canServe(unit, core) || !(unit.level() instanceof ServerLevel level)) {
            return false;
        }
        int raw = core.mineForWork();
        ColonyMine.Mine mine = core.colonyMine().mines().get(raw);
        // Answers are kept per mine index. The step count they were taken at is stored in the
        // record and compared on use.
        Map<Integer, StoneAhead> known = STONE_AHEAD.computeIfAbsent(core, c -> new HashMap<>());
        StoneAhead last = known.get(raw);
        long now = level.getGameTime();
        // The cached answer is used only for the same item, while the mine has the same steps dug
        // and the look is younger than STONE_LOOK_TICKS.
        if (last != null && last.item() == item && last.steps() == mine.stepsDug()
                && now - last.at() < STONE_LOOK_TICKS) {
            return last.stone();
        }
        boolean stone = false;
        // This scans up to STONE_SCAN steps from the next one. For example, with 5 steps dug it
        // looks at steps 5 to 12. The scan stops at the first blocked step or the first stone
        // found.
        for (int step = mine.stepsDug(); step < mine.stepsDug() + STONE_SCAN && !stone; step++) {
            // The mine is checked as if dug down to this step, so the planner judges a step ahead
            // of the real one.
            ColonyMine.Mine order = mine.withStepsDug(step);
            if (ColonyMinePlanner.checkStep(level, core, order, step).verdict() == ColonyMinePlanner.Verdict.BLOCKED) {
                break;
            }
            for (BlockPos cell : ColonyMine.workCells(order, step)) {
                // Cells in unloaded chunks are not read, so a look over unloaded ground can answer
                // false until the next look.
                if (!level.hasChunkAt(cell)) {
                    continue;
                }
                BlockState state = level.getBlockState(cell);
                // Cobblestone is served by stone or cobblestone. Any other item that mineStone
                // accepts is served by deepslate or cobbled deepslate.
                stone = item == Items.COBBLESTONE ? state.is(Blocks.STONE) || state.is(Blocks.COBBLESTONE)
                        : state.is(Blocks.DEEPSLATE) || state.is(Blocks.COBBLED_DEEPSLATE);
                if (stone) {
                    break;
                }
            }
        }
        known.put(raw, new StoneAhead(now, mine.stepsDug(), item, stone));
        return stone;
    }

    /** Whether a mine that could serve this stone is still to be planned. */
    public static boolean mineComing(Mob unit, CoreBlockEntity core, Item item) {
        // This is true only while the Core has no mine at all and has not said that none can
        // serve.
        return mineStone(item) && core.phase().number() >= 2 && pickaxe(unit) && core.colonyMine().size() == 0
                && core.mineForWork() < 0 && !core.mineCannotServe();
    }

    /** How many units other than {@code except} hold a live claim on this Core's mine. */
    public static int diggers(CoreBlockEntity core, Mob except) {
        // A Core with no level counts with a time of 0.
        long now = core.getLevel() == null ? 0L : core.getLevel().getGameTime();
        int count = 0;
        for (Map.Entry<Mob, Claim> e : CLAIMS.entrySet()) {
            // Unlike holds, the digger's distance from its cell is not checked here.
            if (e.getKey() != except && e.getValue().core() == core && now - e.getValue().at() <= CLAIM_TICKS
                    && e.getKey().isAlive()) {
                count++;
            }
        }
        return count;
    }

    /** Whether the item is stone a mine yields. */
    public static boolean mineStone(Item item) {
        return item == Items.COBBLESTONE || item == Items.COBBLED_DEEPSLATE;
    }

    /** Whether this unit holds, in either hand, a pickaxe that gets drops from stone. */
    public static boolean pickaxe(Mob unit) {
        BlockState stone = Blocks.STONE.defaultBlockState();
        return (unit.getMainHandItem().is(ItemTags.PICKAXES)
                && unit.getMainHandItem().isCorrectToolForDrops(stone))
                || (unit.getOffhandItem().is(ItemTags.PICKAXES)
                        && unit.getOffhandItem().isCorrectToolForDrops(stone));
    }

    /** Names a step by its place in its flight of eight steps, in thoughts and in the log alike. */
    public static String stepLabel(int step) {
        // Eight steps make a flight. For example, step 0 is "step 1 of flight 1" and step 9 is
        // "step 2 of flight 2".
        return "step " + (step % 8 + 1) + " of flight "
                + (step / 8 + 1);
    }

    /** What holds the first mine's next step up. */
    public static String blockedReason(CoreBlockEntity core) {
        if (!(core.getLevel() instanceof ServerLevel level) || core.colonyMine().size() == 0) {
            return "no mine";
        }
        ColonyMine.Mine mine = core.colonyMine().mines().get(0);
        /* A hold comes before the planner's own reason. */
        String held = mine.blocked() ? null : heldBy(core, 0);
        // A blocked mine is never reported as held; the planner's reason is given instead.
        if (held != null) {
            return "held up by " + held;
        }
        ColonyMinePlanner.Check check = ColonyMinePlanner.checkStep(level, core, mine, mine.stepsDug());
        // A check with an empty reason is reported as water or lava.
        return check.reason().isEmpty() ? "water or lava" : check.reason();
    }

    /** A step of a mine that the planner told to wait. */
    private record Hold(int step, String reason, long since, long lookedAt, boolean told) {
    }

    /** The waiting steps, per Core and mine. */
    private static final Map<CoreBlockEntity, Map<Integer, Hold>> HOLDS = new WeakHashMap<>();
    /**
     * HOLD_TICKS is 1200 ticks, the minute of the "held up" log line at 20 ticks per second.
     */
    public static final long HOLD_TICKS = 1200L;

    /** How often a hold's step is checked again. */
    private static final long HOLD_LOOK_TICKS = 100L;

    /** Whether a mine's next step has been held up for a while. */
    public static boolean held(CoreBlockEntity core, int mine) {
        return heldBy(core, mine) != null;
    }

    /**
     * Why a mine's next step has been waiting for at least {@link #HOLD_TICKS},
     * or null when it has not or may be dug again.
     */
    @Nullable
    public static String heldBy(CoreBlockEntity core, int mine) {
        Map<Integer, Hold> holds = HOLDS.get(core);
        Hold hold = holds == null ? null : holds.get(mine);
        if (hold == null || !(core.getLevel() instanceof ServerLevel level)) {
            return null;
        }
        long now = level.getGameTime();
        // A wait counts as a hold only after HOLD_TICKS. Before that, heldBy answers null even
        // though the wait is remembered.
        if (now - hold.since() < HOLD_TICKS) {
            return null;
        }
        // A hold on a mine index past the Core's mines is forgotten.
        if (mine >= core.colonyMine().size()) {
            holds.remove(mine);
            return null;
        }
        ColonyMine.Mine found = core.colonyMine().mines().get(mine);
        // A hold is checked again every HOLD_LOOK_TICKS, and at once the first time it is
        // reported, so the "held up" line is logged only once.
        if (now - hold.lookedAt() >= HOLD_LOOK_TICKS || !hold.told()) {
            // A blocked mine, or one whose next step is no longer the held one, ends the hold
            // without asking the planner.
            ColonyMinePlanner.Check check = found.blocked() || found.stepsDug() != hold.step() ? null
                    : ColonyMinePlanner.checkStep(level, core, found, hold.step());
            if (check == null || check.verdict() != ColonyMinePlanner.Verdict.WAIT) {
                /* The step no longer waits: forget the hold, and log only if it was told. */
                holds.remove(mine);
                if (hold.told()) {
                    ObriRoMod.LOGGER.info("Colony mine {} of the Core at {}: {} can be dug again",
                            found.heading().getSerializedName(), core.getBlockPos().toShortString(), stepLabel(hold.step()));
                }
                return null;
            }
            if (!hold.told()) {
                ObriRoMod.LOGGER.info(
                        "Colony mine {} of the Core at {}: held up at {} for a minute ({}); its stone comes from "
                                + "elsewhere meanwhile",
                        found.heading().getSerializedName(), core.getBlockPos().toShortString(), stepLabel(hold.step()),
                        check.reason());
            }
            // The hold keeps its since time and takes the latest reason and look time.
            hold = new Hold(hold.step(), check.reason(), hold.since(), now, true);
            holds.put(mine, hold);
        }
        return hold.reason();
    }

    /** Whether any mine of the Core is held. */
    private static boolean anyHeld(CoreBlockEntity core) {
        for (int mine = 0; mine < core.colonyMine().size(); mine++) {
            if (held(core, mine)) {
                return true;
            }
        }
        return false;
    }

    /**
     * What holds this mine's next step up right now: the hold's reason, or the
     * last wait seen on that step while it is recent and the mine has not moved.
     */
    @Nullable
    public static String waitingOn(CoreBlockEntity core, int mine) {
        String held = heldBy(core, mine);
        if (held != null) {
            return held;
        }
        Map<Integer, Hold> holds = HOLDS.get(core);
        Hold hold = holds == null ? null : holds.get(mine);
        if (hold == null || !(core.getLevel() instanceof ServerLevel level)
                || mine >= core.colonyMine().size()
                || core.colonyMine().mines().get(mine).stepsDug() != hold.step()) {
            return null;
        }
        // waitingOn also reports a wait that is not yet a hold, but only while its last look is at
        // most HOLD_LOOK_TICKS old.
        return level.getGameTime() - hold.lookedAt() <= HOLD_LOOK_TICKS ? hold.reason() : null;
    }

    /**
     * Remembers that a mine's step waits. The same wait seen again keeps the time
     * it was first seen; a new step, a new reason or a lapsed untold wait starts
     * over.
     */
    private static void noteWait(CoreBlockEntity core, int mine, int step, String reason, long now) {
        Map<Integer, Hold> holds = HOLDS.computeIfAbsent(core, c -> new HashMap<>());
        Hold last = holds.get(mine);
        // A wait starts over when the step or the reason changes. It also starts over when it was
        // not yet told and was last seen more than HOLD_LOOK_TICKS ago. For example, a wait seen
        // at tick 0 and again at tick 150 gets a new since of 150. So an untold hold only ages
        // while the wait is seen at least every 100 ticks.
        boolean fresh = last == null || last.step() != step || !last.reason().equals(reason)
                || (!last.told() && now - last.lookedAt() > HOLD_LOOK_TICKS);
        holds.put(mine, fresh ? new Hold(step, reason, now, now, false)
                : new Hold(step, reason, last.since(), now, last.told()));
    }

    /**
     * Digs the mine's next block, or waits on one a partner is digging.
     *
     * <p>
     * {@code purpose} is appended to the thoughts: empty when the mine is dug for
     * its own sake, the trip's goal while a trip drives it.
     */
    public static <T extends Mob & CoreLaborer> Result digNextStep(T unit, CoreBlockEntity core) {
        int raw = core.mineForWork();
        if (raw < 0) {
            // A negative index with mines present means none of them is fit for work, so BLOCKED.
            // With no mine at all, the answer is NONE.
            return core.colonyMine().size() > 0 ? Result.BLOCKED : Result.NONE;
        }
        return digNextStep(unit, core, raw, "");
    }

    private static <T extends Mob & CoreLaborer> Result digNextStep(T unit, CoreBlockEntity core, int raw,
            String purpose) {
        // A unit with a target, one not owned by this Core, or one without a stone pickaxe digs
        // nothing.
        if (!(unit.level() instanceof ServerLevel level) || unit.getTarget() != null
                || !core.ownsUnit(unit) || !pickaxe(unit)) {
            return Result.NONE;
        }
        if (raw < 0 || raw >= core.colonyMine().size()) {
            return Result.NONE;
        }
        ColonyMine.Mine mine = core.colonyMine().mines().get(raw);
        if (mine.blocked()) {
            return Result.BLOCKED;
        }
        long now = level.getGameTime();

        /* What was torn in the dug steps is mended before the mine is deepened. */
        Repair repair = repair(level, core, raw, mine, now);
        // A repair claimed by another unit is left to that unit, and this one goes on deepening
        // the mine.
        if (repair.cell() != null && !takenByAnother(unit, core, repair.cell(), now)) {
            return mend(unit, core, level, mine, repair);
        }

        int step = mine.stepsDug();
        ColonyMinePlanner.Check check = ColonyMinePlanner.checkStep(level, core, mine, step);
        if (check.verdict() == ColonyMinePlanner.Verdict.BLOCKED) {
            // The blocked flag is stored in the mine, so digNextStep answers BLOCKED for it from
            // then on.
            core.colonyMine().set(raw, mine.withBlocked(true));
            core.setChanged();
            CLAIMS.remove(unit);
            ObriRoMod.LOGGER.info("Colony mine {} of the Core at {}: blocked at step {} ({})",
                    mine.heading().getSerializedName(), core.getBlockPos().toShortString(), step, check.reason());
            UnitMind.failed(unit, "The colony mine is blocked at " + stepLabel(step) + " (" + check.reason() + ")");
            return Result.BLOCKED;
        }
        if (check.verdict() == ColonyMinePlanner.Verdict.WAIT) {
            noteWait(core, raw, step, check.reason(), now);
            UnitMind.think(unit, "Waiting to dig the colony mine", null);
            UnitMind.blocked(unit, "Colony mine: " + check.reason());
            return Result.WAITING;
        }
        /* The step may be dug: any hold on this mine is over. */
        Map<Integer, Hold> holds = HOLDS.get(core);
        // Any hold is forgotten whether or not it had been told; only a told one is logged.
        Hold was = holds == null ? null : holds.remove(raw);
        if (was != null && was.told()) {
            ObriRoMod.LOGGER.info("Colony mine {} of the Core at {}: {} can be dug again",
                    mine.heading().getSerializedName(), core.getBlockPos().toShortString(), stepLabel(step));
        }

        List<BlockPos> cells = ColonyMine.workCells(mine, step);

        /* A bare floor under an already dug column is laid first. */
        Bare bare = floorNow(unit, level, core, mine, step, cells, now);
        if (bare != null) {
            return lay(unit, core, level, bare.floor(), bare.footing(),
                    "Laying a cobblestone tread in the colony mine: " + stepLabel(step));
        }

        BlockPos cell = choose(unit, level, core, mine, step, cells, now);
        if (cell != null) {
            return dig(unit, core, level, mine, step, cell, cells,
                    "Digging the colony mine: " + stepLabel(step) + purpose);
        }

        /*
         * Nothing left to dig for this unit. A cell still closed is another unit's;
         * once every cell is open, a missing floor still keeps the step from being done.
         */
        for (BlockPos workCell : cells) {
            if (!ColonyMinePlanner.open(level, workCell, level.getBlockState(workCell))) {
                /* A partner still digs it: wait, or the step is ended under their feet. */
                UnitMind.think(unit, "Waiting while another unit digs the colony mine's " + stepLabel(step), null);
                return Result.WAITING;
            }
        }
        for (BlockPos floor : ColonyMine.workFloors(mine, step)) {
            if (!sturdy(level, floor)) {
                return lay(unit, core, level, floor, treadFooting(mine, step, floor),
                        "Laying a cobblestone tread in the colony mine: " + stepLabel(step));
            }
        }

        // The step counts as dug only when every work cell is open and every floor is sturdy.
        core.colonyMine().set(raw, mine.withStepsDug(step + 1));
        core.setChanged();
        CLAIMS.remove(unit);
        ObriRoMod.LOGGER.info("Colony mine {} of the Core at {}: {} dug", mine.heading().getSerializedName(),
                core.getBlockPos().toShortString(), stepLabel(step));

        return Result.STEP_DONE;
    }

    /** Mends a dug step: lays a missing tread, or clears a cell that closed again. */
    private static <T extends Mob & CoreLaborer> Result mend(T unit, CoreBlockEntity core, ServerLevel level,
            ColonyMine.Mine mine, Repair repair) {
        if (ColonyMine.floorCell(mine, repair.cell())) {
            return lay(unit, core, level, repair.cell(), treadFooting(mine, repair.step(), repair.cell()),
                    "Mending a tread of the colony mine: " + stepLabel(repair.step()));
        }
        return dig(unit, core, level, mine, repair.step(), repair.cell(),
                ColonyMine.workCells(mine, repair.step()),
                "Clearing the colony mine's " + stepLabel(repair.step()) + " again");
    }

    /** Where to stand to lay a step's floor: the footing of the floor's lane. */
    private static BlockPos treadFooting(ColonyMine.Mine mine, int step, BlockPos floor) {
        // Only the floor of lane 0 stands at lane 0's footing; any other floor is laid from lane
        // 1's footing.
        int bank = floor.equals(ColonyMine.floor(mine, step, 0)) ? 0 : 1;
        return ColonyMine.footing(mine, step, bank);
    }

    /**
     * Which closed work cell to dig: the cell the unit already holds a live claim
     * on, then one in the lane other than a partner's, then any free one.
     */
    @Nullable
    private static BlockPos choose(Mob unit, ServerLevel level, CoreBlockEntity core, ColonyMine.Mine mine,
            int step, List<BlockPos> cells, long now) {
        Set<BlockPos> taken = new HashSet<>();
        int partnerBand = -1;
        for (Map.Entry<Mob, Claim> e : CLAIMS.entrySet()) {
            Claim claim = e.getValue();
            if (!holds(e.getKey(), claim, unit, core, now)) {
                continue;
            }
            taken.add(claim.cell());
            if (claim.lane() >= 0) {
                partnerBand = claim.lane();
            }
        }
        Claim own = CLAIMS.get(unit);
        // The unit's own claim is kept only while it is fresh, lies in this step, is not held by
        // another unit and its cell is still closed.
        if (own != null && own.core() == core && now - own.at() <= CLAIM_TICKS && cells.contains(own.cell())
                && !taken.contains(own.cell()) && !ColonyMinePlanner.open(level, own.cell(),
                        level.getBlockState(own.cell()))) {
            return own.cell();
        }
        /* First pass: only the lane the partner is not in; second pass: any lane. */
        int prefer = partnerBand < 0 ? -1 : partnerBand == 1 ? 0 : 1;
        for (int pass = 0; pass < 2; pass++) {
            for (BlockPos cell : cells) {
                if (taken.contains(cell) || ColonyMinePlanner.open(level, cell, level.getBlockState(cell))) {
                    continue;
                }
                int band = ColonyMine.laneOfWorkCell(mine, step, cell);
                // A cell with no lane (band < 0) is never skipped, not even in the first pass.
                if (pass == 0 && prefer >= 0 && band >= 0 && band != prefer) {
                    continue;
                }
                return cell;
            }
        }
        return null;
    }

    /** A missing floor under a dug column, ready to be laid, and where to stand to lay it. */
    private record Bare(BlockPos floor, BlockPos footing) {
    }

    /**
     * This finds the first missing floor of the step, in work-cell order, that can take a tread
     * now, and where to stand to lay it.
     */
    @Nullable
    private static Bare floorNow(Mob unit, ServerLevel level, CoreBlockEntity core, ColonyMine.Mine mine, int step,
            List<BlockPos> cells, long now) {
        /* Only floors under a work cell, in the order of those cells. */
        List<BlockPos> floors = new ArrayList<>(ColonyMine.workFloors(mine, step));
        // Floors not under a work cell are dropped, and the rest are taken in the order of their
        // work cells.
        floors.removeIf(floor -> cells.indexOf(floor.above()) < 0);
        floors.sort(Comparator.comparingInt(floor -> cells.indexOf(floor.above())));
        for (BlockPos floor : floors) {
            if (sturdy(level, floor)) {
                continue;
            }
            BlockState floorState = level.getBlockState(floor);
            /* Only a floor that can take a tread now: dry, replaceable, free and unclaimed. */
            if (!level.getFluidState(floor).isEmpty()
                    || !(floorState.canBeReplaced() || CoreWayfinder.smallPlant(level, floor, floorState))
                    || !level.getEntitiesOfClass(LivingEntity.class, new AABB(floor), LivingEntity::isAlive)
                            .isEmpty()
                    || takenByAnother(unit, core, floor, now)) {
                continue;
            }
            /* The column above the floor must be dug out. */
            boolean cleared = true;
            for (BlockPos cell : cells) {
                // Every work cell above the floor in the same column must be open before the tread
                // goes in.
                if (cell.getX() == floor.getX() && cell.getZ() == floor.getZ()
                        && !ColonyMinePlanner.open(level, cell, level.getBlockState(cell))) {
                    cleared = false;
                    break;
                }
            }
            if (!cleared) {
                continue;
            }
            if (CoreHarvestReach.canReach(unit, floor)) {
                // A floor already in reach is laid from where the unit stands.
                return new Bare(floor, unit.blockPosition());
            }
            /* Out of reach: from a footing that reaches it. */
            BlockPos footing = floorFooting(unit, mine, step, floors, floor);
            if (footing != null) {
                return new Bare(floor, footing);
            }
        }
        return null;
    }

    /** A spot to stand on that reaches the floor: a lane's footing, or above another floor of the step. */
    @Nullable
    private static BlockPos floorFooting(Mob unit, ColonyMine.Mine mine, int step, List<BlockPos> floorNow,
            BlockPos floor) {
        // Lane 1's footing is tried before lane 0's, then the spots above the step's other floors.
        List<BlockPos> spots = new ArrayList<>(List.of(ColonyMine.footing(mine, step, 1),
                ColonyMine.footing(mine, step, 0)));
        for (BlockPos other : floorNow) {
            if (!other.equals(floor)) {
                spots.add(other.above());
            }
        }
        for (BlockPos spot : spots) {
            if (CoreMovement.canStandForWork(unit, spot) && CoreHarvestReach.canReachFrom(unit, spot, floor)) {
                return spot;
            }
        }
        return null;
    }

    /**
     * This tells whether a unit other than this one holds a live claim on the cell.
     */
    private static boolean takenByAnother(Mob unit, CoreBlockEntity core, BlockPos cell, long now) {
        for (Map.Entry<Mob, Claim> e : CLAIMS.entrySet()) {
            if (e.getValue().cell().equals(cell) && holds(e.getKey(), e.getValue(), unit, core, now)) {
                return true;
            }
        }
        return false;
    }

    /** A claim of another unit counts while its digger is alive, standing near it, and it has not lapsed. */
    private static boolean holds(Mob digger, Claim claim, Mob skip, CoreBlockEntity core, long now) {
        // CLAIM_REACH is compared squared: the digger must be within 8 blocks, that is 64 squared,
        // of the cell's centre.
        return digger != skip && claim.core() == core && now - claim.at() <= CLAIM_TICKS && digger.isAlive()
                && digger.distanceToSqr(Vec3.atCenterOf(claim.cell())) <= CLAIM_REACH * CLAIM_REACH;
    }

    /**
     * This claims the cell, walks into reach and breaks the cell once the planner allows it.
     */
    private static <T extends Mob & CoreLaborer> Result dig(T unit, CoreBlockEntity core, ServerLevel level,
            ColonyMine.Mine mine, int step, BlockPos cell, List<BlockPos> cells, String thought) {
        int band = ColonyMine.laneOfWorkCell(mine, step, cell);
        // The claim is renewed with the current time on every call, including while the unit
        // walks.
        CLAIMS.put(unit, new Claim(core, cell.immutable(), band, level.getGameTime()));
        UnitMind.think(unit, thought, cell);
        /* A unit standing on a closed cell of the step walks off it before digging. */
        BlockPos under = unit.blockPosition().below();
        // A closed cell right under the unit would be broken beneath it, so the unit walks off
        // first.
        boolean onWork = cells.contains(under) && !ColonyMinePlanner.open(level, under,
                level.getBlockState(under));
        // A cell outside either lane is worked from lane 1's footing.
        BlockPos footing = ColonyMine.footing(mine, step, band < 0 ? 1 : band);
        if (onWork || !CoreHarvestReach.canReach(unit, cell)) {
            walk(unit, footing, cell, onWork);
            return Result.WORKING;
        }

        BlockState state = level.getBlockState(cell);
        // Diggability is checked only once the unit is in reach, so it walks up before reporting
        // the block.
        if (!ColonyMinePlanner.diggable(core, level, cell, state)) {
            UnitMind.blocked(unit, "Colony mine: a block that is not natural ground at " + cell.toShortString());
            return Result.WAITING;
        }
        return harvest(unit, core, level, cell);
    }

    /**
     * Breaks a cell with the unit's tool for it, only if everything it drops fits
     * in the unit's inventory; wears the tool and books the work.
     */
    static <T extends Mob & CoreLaborer> Result harvest(T unit, CoreBlockEntity core, ServerLevel level, BlockPos cell) {
        BlockState state = level.getBlockState(cell);
        ItemStack tool = UnitTools.forBlock(unit, state);
        List<ItemStack> drops = Block.getDrops(state, level, cell, null, unit, tool);

        /* Drops are fitted into a copy of the inventory first: if one does not fit, nothing is broken. */
        SimpleContainer staged = new SimpleContainer(unit.inventory().getContainerSize());
        for (int i = 0; i < staged.getContainerSize(); i++) {
            staged.setItem(i, unit.inventory().getItem(i).copy());
        }
        for (ItemStack drop : drops) {
            // A non-empty remainder means a drop did not fit. FULL is returned before any breaking
            // has started.
            if (!SharedStorage.insert(staged, drop.copy()).isEmpty()) {
                return Result.FULL;
            }
        }

        // Breaking takes time; WORKING is returned until the block is ready to break.
        if (!UnitBlockBreaking.ready(unit, cell, tool)) {
            return Result.WORKING;
        }
        boolean way = core.temporaryWays().contains(cell);
        // The block is broken without dropping items, because its drops go into the inventory from
        // the staged copy. When the break fails, the inventory is left as it was.
        if (!level.destroyBlock(cell, false, unit)) {
            return Result.WORKING;
        }
        BrokenBlockXp.afterBreak(level, cell, state, unit, tool);
        // The staged inventory replaces the real one only after the block is down.
        for (int i = 0; i < staged.getContainerSize(); i++) {
            unit.inventory().setItem(i, staged.getItem(i));
        }
        UnitTools.wear(unit, tool);
        if (way) {
            /* A temporary way that was dug out is no longer kept. */
            core.temporaryWays().forget(core, cell);
        }
        UnitMind.worked(unit);

        return Result.PROGRESS;
    }

    /**
     * Walks to the footing; a unit already there and not on the work, or one that
     * cannot walk to the footing, goes for the cell itself instead.
     */
    private static void walk(Mob unit, BlockPos footing, BlockPos cell, boolean onWork) {
        // Java reads this as (not on the work and already at the footing) or (cannot walk to the
        // footing). When the unit already stands at the footing, moveToFooting is never called. It
        // then goes for the cell itself.
        if (!onWork && unit.blockPosition().equals(footing) || !CoreHarvestReach.moveToFooting(unit, footing)) {
            /* Get in reach of the cell at all before falling back to the footing's work position. */
            if (!CoreHarvestReach.approach(unit, cell)) {
                CoreMovement.moveToWorkPosition(unit, footing);
            }
        }
    }

    /** When each unit last laid a tread: at most one every {@link #LAY_TICKS}. */
    private static final Map<Mob, Long> LAID = new WeakHashMap<>();
    /**
     * With LAY_TICKS at 4, a tread laid at tick 100 lets the next one go down at tick 104 at the
     * earliest.
     */
    private static final long LAY_TICKS = 4;

    /** Lays a cobblestone tread on a floor, fetching cobblestone first when the unit carries none. */
    private static <T extends Mob & CoreLaborer> Result lay(T unit, CoreBlockEntity core, ServerLevel level,
            BlockPos floor, BlockPos footing, String thought) {
        BlockState floorState = level.getBlockState(floor);
        /* Only a dry, replaceable block or a small plant may give way to a tread. */
        if (!level.getFluidState(floor).isEmpty()
                || !(floorState.canBeReplaced() || CoreWayfinder.smallPlant(level, floor, floorState))) {
            UnitMind.think(unit, "Waiting to lay a tread in the colony mine", null);
            UnitMind.blocked(unit, "Colony mine: "
                    + floorState.getBlock().builtInRegistryHolder().key().location().getPath()
                    + " where a tread goes at " + floor.toShortString());
            return Result.WAITING;
        }
        // The floor is claimed before any cobblestone is fetched, so a partner does not lay the
        // same tread. The claim only counts while this unit stays within CLAIM_REACH and renews it
        // within CLAIM_TICKS. A long fetch trip therefore lets it lapse.
        CLAIMS.put(unit, new Claim(core, floor.immutable(), -1, level.getGameTime()));
        // Cobblestone is fetched only when the unit carries none at all.
        if (SharedStorage.count(unit.inventory(), Items.COBBLESTONE) == 0) {
            return fetchTreadStone(unit, core);
        }
        UnitMind.think(unit, thought, floor);

        if (!CoreHarvestReach.canReach(unit, floor)) {
            walk(unit, footing, floor, false);
            return Result.WORKING;
        }

        /* Nothing alive may stand in the cell: ask it to move, and step off it if it is this unit. */
        if (!level.getEntitiesOfClass(LivingEntity.class, new AABB(floor), LivingEntity::isAlive).isEmpty()) {
            CoreTraffic.requestClearance(unit, floor);
            if (unit.getBoundingBox().intersects(new AABB(floor))) {
                CoreMovement.moveToWorkPosition(unit, footing);
            }
            UnitMind.blocked(unit, "Waiting for room to lay a tread at " + floor.toShortString());
            return Result.WAITING;
        }
        long now = level.getGameTime();
        /* A clock that ran backwards does not hold the unit up. */
        Long laid = LAID.get(unit);
        if (laid != null && now >= laid && now - laid < LAY_TICKS) {
            return Result.WORKING;
        }

        // A small plant in the floor is removed without drops before the tread takes its place.
        if (CoreWayfinder.smallPlant(level, floor, floorState)) {
            level.destroyBlock(floor, false, unit);
        }
        BlockState tread = Blocks.COBBLESTONE.defaultBlockState();
        // When the block cannot be set, no cobblestone is used.
        if (!level.setBlock(floor, tread, Block.UPDATE_ALL)) {
            return Result.WORKING;
        }
        LAID.put(unit, now);
        UnitBlockPlacing.placed(unit, floor);
        SoundType sound = tread.getSoundType();
        level.playSound(null, floor, sound.getPlaceSound(), SoundSource.BLOCKS, (sound.getVolume() + 1.0f) / 2.0f,
                sound.getPitch() * 0.8f);
        // One cobblestone is taken only after the tread is in place.
        SharedStorage.take(unit.inventory(), Items.COBBLESTONE, 1);
        UnitMind.worked(unit);

        return Result.PROGRESS;
    }

    /** Fetches cobblestone for treads: from the spoil first, else from the shared storage. */
    private static <T extends Mob & CoreLaborer> Result fetchTreadStone(T unit, CoreBlockEntity core) {
        // Any result but NONE means the spoil is being taken from or walked to.
        if (CoreWayfinder.takeSpoil(unit, core, Items.COBBLESTONE) != CoreWayfinder.SpoilTake.NONE) {
            UnitMind.think(unit, "Taking cobblestone from the pyramid for the colony mine's treads", null);
            return Result.WORKING;
        }
        BlockPos from = core.storageSource(Items.COBBLESTONE).orElse(null);
        if (from == null) {
            UnitMind.think(unit, "Waiting to lay a tread in the colony mine", null);
            UnitMind.blocked(unit, "No cobblestone for the colony mine's treads");
            return Result.WAITING;
        }
        UnitMind.think(unit, "Fetching cobblestone for the colony mine's treads", from);
        // 9.0 is 3 blocks squared. Within that distance, or with the storage in reach, the unit
        // takes from it where it stands.
        if (unit.distanceToSqr(Vec3.atCenterOf(from)) > 9.0 && !core.storageInReach(unit, from)) {
            CoreMovement.moveToWorkPosition(unit, from);
            return Result.WORKING;
        }
        // At most TREAD_FETCH, that is four cobblestone, are taken per fetch.
        ItemStack taken = core.takeStoredNear(unit, Items.COBBLESTONE, TREAD_FETCH);
        if (taken.isEmpty()) {
            return Result.WAITING;
        }
        ItemStack left = SharedStorage.insert(unit.inventory(), taken);
        if (!left.isEmpty()) {
            // What does not fit is dropped at the unit.
            unit.spawnAtLocation(left);
        }
        return Result.WORKING;
    }

    private static final int TREAD_FETCH = 4;

    /**
     * When nothing needs mending, cell is null and step is -1.
     */
    private record Repair(long at, @Nullable BlockPos cell, int step) {
    }

    /** The next cell to mend per mine, scanned again every {@link #REPAIR_SCAN_TICKS}. */
    private static final Map<CoreBlockEntity, Map<Integer, Repair>> REPAIRS = new WeakHashMap<>();
    private static final long REPAIR_SCAN_TICKS = 100L;

    private static Repair repair(ServerLevel level, CoreBlockEntity core, int raw, ColonyMine.Mine mine, long now) {
        Map<Integer, Repair> all = REPAIRS.computeIfAbsent(core, c -> new HashMap<>());
        Repair last = all.get(raw);
        // A cached result is reused for REPAIR_SCAN_TICKS, as long as it found nothing or its cell
        // still needs mending. A null result is trusted for that whole period.
        if (last != null && now - last.at() < REPAIR_SCAN_TICKS
                && (last.cell() == null || stillToMend(level, mine, last.cell()))) {
            return last;
        }
        BlockPos found = null;
        int foundStep = -1;
        /* Step by step from the first: a closed cell of a step before its missing floors. */
        scan: for (int step = 0; step < mine.stepsDug(); step++) {
            // Steps are scanned from the first. Within each step, closed cells are checked before
            // floors, and the first find wins.
            for (BlockPos cell : ColonyMine.workCells(mine, step)) {
                if (!level.hasChunkAt(cell)) {
                    continue;
                }
                BlockState state = level.getBlockState(cell);
                // Only a closed, dry cell that holds back no fluid and that the planner calls
                // diggable is mended.
                if (!ColonyMinePlanner.open(level, cell, state) && level.getFluidState(cell).isEmpty()
                        && !CoreMovement.holdsBackFluid(level, cell)
                        && ColonyMinePlanner.diggable(core, level, cell, state)) {
                    found = cell.immutable();
                    foundStep = step;
                    break scan;
                }
            }
            for (BlockPos floor : ColonyMine.workFloors(mine, step)) {
                // Unlike lay, a small plant that is not replaceable does not make a floor to mend.
                if (!level.hasChunkAt(floor) || sturdy(level, floor) || !level.getFluidState(floor).isEmpty()) {
                    continue;
                }
                /* Only a floor that is freely replaceable. */
                if (!level.getBlockState(floor).canBeReplaced()) {
                    continue;
                }
                found = floor.immutable();
                foundStep = step;
                break scan;
            }
        }
        Repair repair = new Repair(now, found, foundStep);
        all.put(raw, repair);
        return repair;
    }

    private static boolean stillToMend(ServerLevel level, ColonyMine.Mine mine, BlockPos cell) {
        return ColonyMine.floorCell(mine, cell) ? !sturdy(level, cell)
                : !ColonyMinePlanner.open(level, cell, level.getBlockState(cell));
    }

    private static boolean sturdy(ServerLevel level, BlockPos pos) {
        // A floor counts only when its top face is sturdy.
        return level.getBlockState(pos).isFaceSturdy(level, pos, Direction.UP);
    }

    /**
     * Takes the unit down a colony mine to an ore: digs the mine down to the
     * route's level, mends it, digs the gallery, then walks to the gallery's end.
     */
    public static <T extends Mob & CoreLaborer> Trip oreTrip(T unit, CoreBlockEntity core, BlockPos ore) {
        if (!(unit.level() instanceof ServerLevel level)) {
            return Trip.PRIVATE;
        }
        /*
         * Ore near the surface, or within reach of a unit already underground away
         * from the mine, is no trip.
         */
        if (surfaceOre(level, ore)
                || undergroundAwayFromMine(unit, core) && unit.blockPosition().distManhattan(ore) <= DIRECT_REACH) {
            TRIPS.remove(unit);
            return Trip.PRIVATE;
        }
        // With no mine planned and none to work, the unit waits for planning unless the Core says
        // no mine can serve. In that case the ore is left to other work.
        if (core.colonyMine().size() == 0 && core.mineForWork() < 0) {
            TRIPS.remove(unit);
            if (core.mineCannotServe()) {
                return Trip.PRIVATE;
            }
            UnitMind.think(unit, "Waiting for the colony mine to be planned", null);
            return Trip.BUSY;
        }
        /* Torches before every descent. */
        if (fetchTorches(unit, core)) {
            return Trip.BUSY;
        }

        long now = level.getGameTime();
        OreTrip trip = TRIPS.get(unit);
        // A trip to a different ore starts fresh, with its own progress time and no route.
        if (trip == null || !trip.ore.equals(ore)) {
            trip = new OreTrip(ore, now);
            TRIPS.put(unit, trip);
        }
        /* Routed again now and then, and as soon as the route went stale. */
        if (trip.route == null || now - trip.routedAt >= ROUTE_TICKS || stale(core, trip.route)) {
            trip.route = ColonyMinePlanner.routeTo(core, level, ore);
            // When no route is found and the planner lays out a second mine, the route is asked
            // for again at once.
            if (trip.route == null && ColonyMinePlanner.secondMine(core, level, ore)) {
                trip.route = ColonyMinePlanner.routeTo(core, level, ore);
            }
            trip.routedAt = now;
        }
        ColonyMinePlanner.Route route = trip.route;
        /* No route while a held mine cannot serve: leave the ore to other work. */
        if (route == null && core.mineCannotServe() && anyHeld(core)) {
            TRIPS.remove(unit);
            return Trip.PRIVATE;
        }
        if (route == null) {
            TRIPS.remove(unit);
            UnitMind.failed(unit,
                    "Neither colony mine reaches the " + oreName(level, ore) + " at " + ore.toShortString());
            return Trip.NO_ROUTE;
        }
        ColonyMine.Mine mine = core.colonyMine().mines().get(route.mine());
        ColonyMine.Gallery wing = recorded(mine, route.gallery());
        // Any change in the steps dug or in the gallery's length counts as progress, whoever dug
        // it. The first call always counts, because seenSteps and seenGallery start at -1.
        if (mine.stepsDug() != trip.seenSteps || wing.length() != trip.seenGallery) {
            trip.seenSteps = mine.stepsDug();
            trip.seenGallery = wing.length();
            trip.progressAt = now;
        }
        // TRIP_NO_PROGRESS_TICKS is 1200 ticks, the minute of the failure message at 20 ticks per
        // second.
        if (now - trip.progressAt > TRIP_NO_PROGRESS_TICKS) {
            TRIPS.remove(unit);
            UnitMind.failed(unit, "Got no nearer the " + oreName(level, ore) + " through the colony mine in a minute");
            return Trip.STALLED;
        }

        BlockPos core0 = core.getBlockPos();
        String purpose = "level " + route.level() + " for the " + oreName(level, ore) + " to the "
                + ColonyWorldSense.compass(ore.getX() - core0.getX(), ore.getZ() - core0.getZ());

        /* The mine down to the gallery's level comes first, then the gallery cell by cell. */
        int shaft = route.level() * 8;
        // Each level is a flight of eight steps, so level 2 needs 16 steps dug before its gallery
        // is started.
        if (mine.stepsDug() < shaft) {
            Result result = digNextStep(unit, core, route.mine(), ", down to " + purpose);
            // NONE means this unit cannot dig at all, so the trip ends without a route. BLOCKED
            // drops the route so the next call routes again. WORKING and WAITING keep the trip
            // busy without counting as progress.
            switch (result) {
                case NONE:
                    TRIPS.remove(unit);
                    return Trip.NO_ROUTE;
                case PROGRESS, STEP_DONE:
                    trip.progressAt = now;
                    break;
                case FULL:
                    return Trip.FULL;
                case BLOCKED:
                    trip.route = null;
                    break;
                default:
                    break;
            }
            return Trip.BUSY;
        }
        // Once the mine is down to the gallery's level, only a repair on a step above that level
        // is gone back for. A missing tread deeper down does not hold up the gallery.
        Repair repair = repair(level, core, route.mine(), mine, now);
        /* Only a repair above the gallery's level is gone back for. */
        if (repair.cell() != null && repair.step() < shaft
                && !takenByAnother(unit, core, repair.cell(), now)) {
            Result result = mend(unit, core, level, mine, repair);
            if (result == Result.PROGRESS) {
                trip.progressAt = now;
            }
            return result == Result.FULL ? Trip.FULL : Trip.BUSY;
        }

        // This finds the first gallery cell that is not done. For example, with a route of length
        // 5 and cells 0 to 2 done, work goes on at cell 3.
        int cell = 0;
        while (cell < route.length()) {
            if (!galleryCellDone(core, level, route.mine(), wing, cell)) {
                break;
            }
            cell++;
        }
        if (cell >= route.length()) {
            BlockPos head = ColonyMine.galleryCell(wing, route.length() - 1);
            if (atStop(unit, core, level, head, ore)) {
                trip.progressAt = now;
                return Trip.AT_STOP;
            }
            /* The gallery is dug: walk to its end. */
            UnitMind.think(unit,
                    "Going down the colony mine to " + purpose, head);
            // Walking counts as progress only when the squared distance to the head drops more
            // than PROGRESS below the best seen so far. Small back-and-forth movements do not
            // reset the stall clock.
            double clos = unit.distanceToSqr(Vec3.atBottomCenterOf(head));
            if (clos < trip.nearest - PROGRESS) {
                trip.nearest = clos;
                trip.progressAt = now;
            }
            if (!CoreHarvestReach.moveToFooting(unit, head)) {
                CoreMovement.moveToWorkPosition(unit, head);
            }
            return Trip.BUSY;
        }

        Result result = digGallery(unit, core, level, route.mine(), wing, cell, route.length(), purpose);
        switch (result) {
            case PROGRESS:
                trip.progressAt = now;
                break;
            case FULL:
                return Trip.FULL;
            /* Routed again on the next call. */
            case BLOCKED:
                trip.route = null;
                break;
            default:
                break;
        }
        return Trip.BUSY;
    }

    /** Whether the unit is on a routed trip to this ore right now. */
    public static boolean onTripTo(Mob unit, BlockPos ore) {
        OreTrip trip = TRIPS.get(unit);
        return trip != null && trip.route != null && trip.ore.equals(ore);
    }

    /** Forgets the unit's trip. */
    public static void endTrip(Mob unit) {
        TRIPS.remove(unit);
    }

    /**
     * What reaching each ore costs this unit: through a mine where a mine would
     * serve it, by digging straight to it otherwise.
     */
    public static <T extends Mob & CoreLaborer> ToDoubleFunction<BlockPos> effort(T unit, CoreBlockEntity core,
            ServerLevel level) {
        BlockPos from = unit.blockPosition();
        boolean underground = undergroundAwayFromMine(unit, core);
        // Mines are used unless the Core says none can serve while one of them is held.
        boolean mines = core.colonyMine().size() > 0
                && (!core.mineCannotServe() || !anyHeld(core));
        return ore -> {
            if (mines && !surfaceOre(level, ore)
                    && (!underground || from.distManhattan(ore) > DIRECT_REACH)) {
                return ColonyMinePlanner.mineEffort(core, level, from, ore);
            }
            return ColonyWorldSense.digEffort(level, from, ore);
        };
    }

    /** Whether the ore lies within {@link #SURFACE_ORE_DEPTH} of the ground, in a loaded chunk. */
    public static boolean surfaceOre(ServerLevel level, BlockPos ore) {
        if (!level.hasChunkAt(ore)) {
            return false;
        }
        // The depth is measured from the block under groundFeet. For example, with groundFeet 64,
        // an ore at y 60 lies 64 - 1 - 60 = 3 down and counts as surface ore, while one at y 59
        // does not. An unloaded ore is never surface ore.
        return ColonyMinePlanner.groundFeet(level, ore.getX(), ore.getZ()) - 1 - ore.getY()
                <= SURFACE_ORE_DEPTH;
    }

    /**
     * Whether the unit stands outside the Core's site, deeper than
     * {@link #SURFACE_ORE_DEPTH} under the ground, and not near the Core's mines.
     */
    private static boolean undergroundAwayFromMine(Mob unit, CoreBlockEntity core) {
        if (!(unit.level() instanceof ServerLevel level)) {
            return false;
        }
        BlockPos feet = unit.blockPosition();
        if (!CoreWayfinder.outsideSite(core, feet)
                || (ColonyMinePlanner.groundFeet(level, feet.getX(), feet.getZ()) - feet.getY()) <= SURFACE_ORE_DEPTH) {
            return false;
        }
        // A unit with any mine cell in the 5×5×5 cube around its feet counts as near the mine.
        for (BlockPos near : BlockPos.betweenClosed(feet.offset(-2, -2, -2), feet.offset(2, 2, 2))) {
            if (core.colonyMine().owns(near)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether a route is no longer good: its mine is gone, or is blocked or held
     * before it reached the route's level.
     */
    private static boolean stale(CoreBlockEntity core, ColonyMinePlanner.Route route) {
        if (route.mine() >= core.colonyMine().size()) {
            return true;
        }
        ColonyMine.Mine mine = core.colonyMine().mines().get(route.mine());
        // A blocked or held mine makes the route stale only if it has not yet reached the route's
        // level.
        return (mine.blocked() || held(core, route.mine())) && mine.stepsDug() < route.level() * 8;
    }

    /** The gallery as recorded in the mine, or the planned one with nothing dug. */
    private static ColonyMine.Gallery recorded(ColonyMine.Mine mine, ColonyMine.Gallery route) {
        for (ColonyMine.Gallery wing : mine.galleries()) {
            // A gallery is matched by level, start and heading, never by its length.
            if (wing.level() == route.level() && wing.start().equals(route.start())
                    && wing.heading() == route.heading()) {
                return wing;
            }
        }
        return route.withLength(0);
    }

    /** Records a gallery in its mine as at least this long. */
    private static ColonyMine.Gallery record(CoreBlockEntity core, int raw, ColonyMine.Gallery wing, int length) {
        ColonyMine.Mine mine = core.colonyMine().mines().get(raw);
        ColonyMine.Gallery now = recorded(mine, wing);
        // A gallery is never recorded shorter than it already is.
        if (now.length() >= length) {
            return now;
        }
        List<ColonyMine.Gallery> galleries = new ArrayList<>(mine.galleries());
        ColonyMine.Gallery longer = now.withLength(length);
        // The gallery found here is either one recorded in the mine or a fresh length-0 copy. When
        // indexOf does not find it, the longer gallery is appended as a new one.
        int at = galleries.indexOf(now);
        if (at >= 0) {
            galleries.set(at, longer);
        } else {
            galleries.add(longer);
        }
        core.colonyMine().set(raw, mine.withGalleries(galleries));
        core.setChanged();
        ObriRoMod.LOGGER.info("Colony mine {} of the Core at {}: gallery at level {} from {} heading {}, {} long",
                mine.heading().getSerializedName(), core.getBlockPos().toShortString(), longer.level(),
                longer.start().toShortString(), longer.heading().getSerializedName(), length);
        return longer;
    }

    /** Whether a gallery cell is dug and floored, and its side dug too unless it is left standing. */
    private static boolean galleryCellDone(CoreBlockEntity core, ServerLevel level, int raw,
            ColonyMine.Gallery wing, int cell) {
        List<BlockPos> work = ColonyMine.galleryWorkCells(wing, cell);
        // The first two work cells are the gallery's own column, and the first floor is its own
        // floor. The side is checked apart from these.
        for (int band = 0; band < 2; band++) {
            if (!ColonyMinePlanner.open(level, work.get(band), level.getBlockState(work.get(band)))) {
                return false;
            }
        }
        if (!sturdy(level, ColonyMine.galleryWorkFloors(wing, cell).get(0))) {
            return false;
        }
        return sideDone(level, wing, cell) || sideLeft(core, level, raw, wing, cell);
    }

    /** Whether the cell beside the gallery cell (clockwise) is open two high over a sturdy floor. */
    private static boolean sideDone(ServerLevel level, ColonyMine.Gallery wing, int cell) {
        // The side lies clockwise of the gallery's heading.
        BlockPos side = ColonyMine.galleryCell(wing, cell).relative(wing.heading().getClockWise());
        for (int up = 0; up < 2; up++) {
            if (!ColonyMinePlanner.open(level, side.above(up), level.getBlockState(side.above(up)))) {
                return false;
            }
        }
        return sturdy(level, side.below());
    }

    /** The work cells of a gallery cell, without the side's when the side is left standing. */
    private static List<BlockPos> workCells(CoreBlockEntity core, ServerLevel level, int raw,
            ColonyMine.Gallery wing, int cell) {
        List<BlockPos> cells = ColonyMine.galleryWorkCells(wing, cell);
        // When the side is left standing, only the column's two work cells remain.
        return sideLeft(core, level, raw, wing, cell) ? cells.subList(0, 2) : cells;
    }

    /** The floors of a gallery cell, without the side's when the side is left standing. */
    private static List<BlockPos> workFloors(CoreBlockEntity core, ServerLevel level, int raw,
            ColonyMine.Gallery wing, int cell) {
        List<BlockPos> floors = ColonyMine.galleryWorkFloors(wing, cell);
        return sideLeft(core, level, raw, wing, cell)
                ? floors.subList(0, 1) : floors;
    }

    private static boolean sideLeft(CoreBlockEntity core, ServerLevel level, int raw,
            ColonyMine.Gallery wing, int cell) {
        // A side that is dug always counts as done, even when the planner would not allow it now.
        return !sideDone(level, wing, cell)
                && !ColonyMinePlanner.gallerySideAllowed(core, level, raw, wing, cell);
    }

    /**
     * This digs the gallery block at the given cell, then lays its floors, and records the gallery
     * as long enough to include it.
     */
    private static <T extends Mob & CoreLaborer> Result digGallery(T unit, CoreBlockEntity core, ServerLevel level,
            int raw, ColonyMine.Gallery wing, int cell, int length, String purpose) {
        BlockPos footing = ColonyMine.galleryFooting(wing, cell);
        long now = level.getGameTime();
        String thought = "Digging a gallery of the colony mine at " + purpose + ": block " + (cell + 1) + " of "
                + length;
        List<BlockPos> work = workCells(core, level, raw, wing, cell);
        // This is the first cell of the block that another unit has claimed, not a
        // ColonyMine.Mine. When nothing else is left to dig, the unit waits on this cell.
        BlockPos mine = null;
        for (BlockPos gap : work) {
            BlockState state = level.getBlockState(gap);
            if (ColonyMinePlanner.open(level, gap, state)) {
                continue;
            }
            // A fluid, a cell that holds fluid back, or a block with negative destroy speed ends
            // the gallery here. The message names bedrock whenever no fluid is involved.
            if (!level.getFluidState(gap).isEmpty() || CoreMovement.holdsBackFluid(level, gap)
                    || state.getDestroySpeed(level, gap) < 0) {
                UnitMind.failed(unit,
                        "The gallery stops before " + (level.getFluidState(gap).isEmpty()
                                && !CoreMovement.holdsBackFluid(level, gap) ? "bedrock" : "water or lava")
                                + " at " + gap.toShortString());
                return Result.BLOCKED;
            }
            if (takenByAnother(unit, core, gap, now)) {
                if (mine == null) {
                    mine = gap;
                }
                /* Another unit digs it. */
                continue;
            }
            // While a partner digs a cell of this gallery block, a cell whose cell above is a
            // closed work cell is passed over. That way the unit does not dig underneath a cell
            // that is still standing.
            if (mine != null && work.contains(gap.above()) && !ColonyMinePlanner.open(
                    level, gap.above(), level.getBlockState(gap.above()))) {
                /* While a partner digs here, not under a cell that is still closed. */
                continue;
            }
            CLAIMS.put(unit, new Claim(core, gap.immutable(), -1, now));
            UnitMind.think(unit,
                    thought, gap);
            if (!CoreHarvestReach.canReach(unit, gap)) {
                walk(unit, footing, gap, false);
                return Result.WORKING;
            }
            if (!ColonyMinePlanner.diggable(core, level, gap, state)) {
                UnitMind.blocked(unit,
                        "Colony mine: a block that is not natural ground at " + gap.toShortString());
                return Result.WAITING;
            }
            // The gallery is recorded as one cell longer before the block is broken, so the length
            // grows even when the harvest that follows reports FULL or is still working. Because
            // record never shortens, a trip reads that growth as progress.
            record(core, raw, wing, cell + 1);
            return harvest(unit, core, level, gap);
        }
        if (mine != null) {
            UnitMind.think(unit, "Waiting while another unit digs the colony mine's gallery", mine);
            return Result.WAITING;
        }
        /* Every cell is open: the floors must be sturdy too. */
        for (BlockPos floor : workFloors(core, level, raw, wing, cell)) {
            if (!sturdy(level, floor)) {
                // The gallery is recorded to this cell before the floor is laid, as with a dig.
                record(core, raw, wing, cell + 1);
                return lay(unit, core, level, floor, footing, thought);
            }
        }
        record(core, raw, wing, cell + 1);
        return Result.STEP_DONE;
    }

    /**
     * Whether the unit is at the gallery's end, on the ground, or stands
     * underground outside the mine and nearer the ore than that end.
     */
    private static boolean atStop(Mob unit, CoreBlockEntity core, ServerLevel level, BlockPos head, BlockPos ore) {
        BlockPos feet = unit.blockPosition();
        if (feet.equals(head)) {
            // At the head itself, the unit must also be on the ground.
            return unit.onGround();
        }
        // Away from the head, the unit must stand outside the mines, nearer the ore than the head
        // and deeper than SURFACE_ORE_DEPTH.
        return !core.colonyMine().owns(feet) && !core.colonyMine().owns(feet.below())
                && feet.distManhattan(ore) < head.distManhattan(ore)
                && ColonyMinePlanner.groundFeet(level, feet.getX(), feet.getZ()) - feet.getY() > SURFACE_ORE_DEPTH;
    }

    /** Where and when each unit last looked whether to hang a torch. */
    private static final Map<Mob, LightLook> LIGHT_LOOKS = new WeakHashMap<>();
    private static final long LIGHT_LOOK_TICKS = 20L;

    private record LightLook(long at, long cell) {
    }

    /** How many torches a unit takes from storage at most. */
    public static final int TORCH_LOAD = 8;

    /** How far the storage may be for a torch fetch, and how long a fetch may take. */
    private static final double TORCH_FETCH_RANGE = 24.0;
    private static final long TORCH_FETCH_TICKS = 400L;

    /** The wait before trying again after a fetch failed. */
    private static final long TORCH_FETCH_RETRY_TICKS = 1200L;

    /**
     * A retryAt of 0 marks a fetch under way; any other value is the tick when a new fetch may
     * start.
     */
    private record TorchFetch(long started, long retryAt) {
    }

    private static final Map<Mob, TorchFetch> TORCH_FETCHES = new WeakHashMap<>();

    /**
     * A unit carrying torches hangs one on a wall when it stands in a dark open
     * cell of a mine: on a landing when the landing wants one, elsewhere when it
     * is dark with no light near.
     */
    public static <T extends Mob & CoreLaborer> void lightTheWay(T unit, CoreBlockEntity core) {
        if (core.colonyMine().size() == 0 || !(unit.level() instanceof ServerLevel level)
                || unit.getTarget() != null || !unit.onGround()) {
            return;
        }
        BlockPos feet = unit.blockPosition();
        /* Looked at once per cell for a while. */
        long now = level.getGameTime();
        LightLook last = LIGHT_LOOKS.get(unit);
        // The same cell is looked at once per LIGHT_LOOK_TICKS. A clock that ran backwards allows
        // a new look.
        if (last != null && last.cell() == feet.asLong() && now >= last.at()
                && now - last.at() < LIGHT_LOOK_TICKS) {
            return;
        }
        // The look is noted before the torch count is checked, so a unit with no torches is also
        // looked at at most once per cell every LIGHT_LOOK_TICKS.
        LIGHT_LOOKS.put(unit, new LightLook(now, feet.asLong()));
        if (torchesCarried(unit) == 0) {
            return;
        }
        // The first mine with an open cell at the unit's feet decides, and no other mine is looked
        // at after it.
        for (ColonyMine.Mine mine : core.colonyMine().mines()) {
            if (!ColonyMine.openCell(mine, feet)) {
                continue;
            }
            boolean wanted;
            int landing = ColonyMine.landingLevel(mine, feet);
            if (landing >= 0) {
                if (!landingWantsTorch(level, mine, landing)) {
                    // A lit landing ends the look without trying the ordinary darkness test.
                    return;
                }
                wanted = true;
            } else {
                wanted = ColonyMinePlanner.dark(level, feet) && !ColonyMinePlanner.lightNear(level, feet);
            }
            if (!wanted) {
                return;
            }
            for (ColonyMine.TorchSpot spot : ColonyMine.torchSpots(mine, feet)) {
                if (hangable(level, core, unit, spot)) {
                    hang(unit, level, mine, spot);
                    return;
                }
            }
            return;
        }
    }

    /** A landing wants a torch when none of its cells has a light up to three high and one is open and dark. */
    private static boolean landingWantsTorch(ServerLevel level, ColonyMine.Mine mine, int landing) {
        boolean dark = false;
        for (BlockPos feet : ColonyMine.landingCells(mine, landing)) {
            for (int up = 0; up < 3; up++) {
                if (level.hasChunkAt(feet) && ColonyMinePlanner.isLight(level.getBlockState(feet.above(up)))) {
                    return false;
                }
            }
            if (!dark && level.hasChunkAt(feet) && ColonyMinePlanner.open(level, feet,
                    level.getBlockState(feet)) && ColonyMinePlanner.dark(level, feet)) {
                dark = true;
            }
        }
        return dark;
    }

    /**
     * This tells whether a wall torch can go on this spot now and the unit reaches the wall.
     */
    private static boolean hangable(ServerLevel level, CoreBlockEntity core, Mob unit, ColonyMine.TorchSpot spot) {
        BlockPos cell = spot.cell();
        BlockPos wall = spot.wall();
        // The torch goes only into air in an open mine cell, on a wall that is not a mine cell,
        // and only in loaded chunks.
        if (!level.hasChunkAt(cell) || !level.hasChunkAt(wall) || !level.getBlockState(cell).isAir()
                || !core.colonyMine().openCell(cell) || core.colonyMine().owns(wall)) {
            return false;
        }
        BlockState torch = Blocks.WALL_TORCH.defaultBlockState().setValue(WallTorchBlock.FACING, spot.facing());
        if (!torch.canSurvive(level, cell)) {
            return false;
        }
        return CoreHarvestReach.canReach(unit, wall);
    }

    private static <T extends Mob & CoreLaborer> void hang(T unit, ServerLevel level, ColonyMine.Mine mine,
            ColonyMine.TorchSpot spot) {
        BlockState torch = Blocks.WALL_TORCH.defaultBlockState().setValue(WallTorchBlock.FACING, spot.facing());
        // A torch is used only once it is in place, taken from the offhand first.
        if (!level.setBlock(spot.cell(), torch, Block.UPDATE_ALL)) {
            return;
        }
        if (unit.getOffhandItem().is(Items.TORCH)) {
            unit.getOffhandItem().shrink(1);
        } else {
            SharedStorage.take(unit.inventory(), Items.TORCH, 1);
        }
        ColonyLighting.showPlacing(unit, spot.cell(), torch);
        ObriRoMod.LOGGER.debug("Colony mine {}: a torch at {} facing {}", mine.heading().getSerializedName(),
                spot.cell().toShortString(), spot.facing().getSerializedName());
    }

    /** Torches carried: in the offhand and in the inventory. */
    public static int torchesCarried(Mob unit) {
        int count = unit.getOffhandItem().is(Items.TORCH) ? unit.getOffhandItem().getCount() : 0;
        // A mob that is not a labourer counts only its offhand torches.
        if (unit instanceof CoreLaborer labourer) {
            count += SharedStorage.count(labourer.inventory(), Items.TORCH);
        }
        return count;
    }

    /**
     * Fetches torches from storage for a unit that carries none, when it is not
     * in a mine, the field can spare torches and the mines have dark spots. A
     * fetch that takes too long or finds nothing waits a while before the next.
     */
    public static <T extends Mob & CoreLaborer> boolean fetchTorches(T unit, CoreBlockEntity core) {
        if (core.colonyMine().size() == 0 || !(unit.level() instanceof ServerLevel level)
                || torchesCarried(unit) > 0) {
            return false;
        }
        long now = level.getGameTime();
        TorchFetch fetch = TORCH_FETCHES.get(unit);
        // While a cooldown after a failed fetch runs, no fetch is started.
        if (fetch != null && now < fetch.retryAt()) {
            return false;
        }
        // A unit in a mine, a field with no torches to spare, or mines with no dark spots means no
        // fetch.
        BlockPos from = inMine(core, unit) || core.availableFieldTorches() <= 0
                || ColonyMinePlanner.darkSpots(core, level) == 0
                        ? null : core.storageSource(Items.TORCH).orElse(null);
        if (from == null || unit.distanceToSqr(Vec3.atCenterOf(from)) > TORCH_FETCH_RANGE * TORCH_FETCH_RANGE) {
            /* A fetch under way is dropped; a wait after a failed one is kept. */
            if (fetch != null && fetch.retryAt() == 0) {
                TORCH_FETCHES.remove(unit);
            }
            return false;
        }
        // A new fetch starts when there is none or when the last entry was a cooldown that has run
        // out. A fetch under way keeps its start time, so TORCH_FETCH_TICKS bounds the whole walk.
        if (fetch == null || fetch.retryAt() != 0) {
            fetch = new TorchFetch(now, 0L);
            TORCH_FETCHES.put(unit, fetch);
        }
        // A fetch that takes over TORCH_FETCH_TICKS, 400 ticks, becomes a cooldown of
        // TORCH_FETCH_RETRY_TICKS.
        if (now - fetch.started() > TORCH_FETCH_TICKS) {
            TORCH_FETCHES.put(unit, new TorchFetch(now, now + TORCH_FETCH_RETRY_TICKS));
            return false;
        }
        UnitMind.think(unit, "Fetching torches for the colony mine", from);
        if (unit.distanceToSqr(Vec3.atCenterOf(from)) > 9.0 && !core.storageInReach(unit, from)) {
            CoreMovement.moveToWorkPosition(unit, from);
            return true;
        }
        // For example, with 5 torches to spare, 5 are asked for; with 20, the ask is for
        // TORCH_LOAD, which is 8.
        int want = Math.min(TORCH_LOAD, core.availableFieldTorches());
        ItemStack taken = core.takeStoredNear(unit, Items.TORCH, want);
        if (taken.isEmpty()) {
            TORCH_FETCHES.put(unit, new TorchFetch(now, now + TORCH_FETCH_RETRY_TICKS));
            return false;
        }
        if (unit.getOffhandItem().isEmpty()) {
            // A drop chance of 1 makes the torches always drop when the unit dies.
            unit.setItemSlot(EquipmentSlot.OFFHAND, taken);
            unit.setDropChance(EquipmentSlot.OFFHAND, 1.0f);
        } else {
            ItemStack spill = SharedStorage.insert(unit.inventory(), taken);
            if (!spill.isEmpty()) {
                unit.spawnAtLocation(spill);
            }
        }
        TORCH_FETCHES.remove(unit);
        return true;
    }

    /** Whether the unit stands, or stands on, a cell of one of the Core's mines below its entrance. */
    private static boolean inMine(CoreBlockEntity core, Mob unit) {
        BlockPos feet = unit.blockPosition();
        for (ColonyMine.Mine mine : core.colonyMine().mines()) {
            // Only cells below the mine's entrance count as in the mine.
            if (feet.getY() < mine.entrance().getY()
                    && (ColonyMine.owns(mine, feet) || ColonyMine.owns(mine, feet.below()))) {
                return true;
            }
        }
        return false;
    }

    private static String oreName(ServerLevel level, BlockPos ore) {
        ColonyWorldSense.Kind kind = ColonyWorldSense.kindOf(level.getBlockState(ore));
        // A block with no known kind is named by its registry path.
        return kind == null ? BuiltInRegistries.BLOCK.getKey(level.getBlockState(ore).getBlock()).getPath()
                : kind.name().toLowerCase(Locale.ROOT);
    }
}
