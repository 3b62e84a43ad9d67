package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.registry.ModBlocks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.Tags;

import org.jetbrains.annotations.Nullable;

/**
 * <b>The Core's own root tendrils.</b> A handful of tendrils run down and out from under the
 * Core, paving one block of colony ground per beat; a ring of main roots creeps out at the
 * layer just below the Core, and during the Revelation a fuller maze grows around the
 * tendrils.
 *
 * <p>The shapes are seeded from the Core's id, so a Core always grows the same pattern. Cells
 * that can't be paved are quietly skipped and the sprout moves on.
 */
public final class ColonyCoreRoots {
    /** Tendrils the Core throws out--genuinely just a handful, not a carpet. */
    public static final int MIN_LINES = 3;
    public static final int MAX_LINES = 5;
    /** Blocks a tendril may run out sideways from under the Core. */
    public static final int MAX_OUT = 4;
    /** Blocks a tendril may run down from the ground into the seed under the Core. */
    public static final int MAX_DEPTH = 5;
    /** Per block, the chance the tendril nudges sideways by one block (0..1). */
    static final double OUT_CHANCE = 0.55;
    /** Ticks between sprouting one block. */
    public static final int STEP_TICKS = 60;

    private static final long SALT = 0x5eed_1a1d2014L;

    /** Runtime: whether the roots were started, the sprout cursor, and the tick clock. */
    private boolean started;
    private int next;
    private long clock;

    // --- the main ring roots ------------------------------------------------------------

    /** The main-root pattern: more, longer lines than the cosmetic tendrils. */
    public static final int ROOT_RING = 6;
    public static final int RING_LINES_MIN = 6;
    public static final int RING_LINES_MAX = 8;
    /** Half of how many blocks out the ring roots run from under the Core. */
    static final int RING_SPAN = 3;
    private static final long RING_SALT = 0x2196_a11ce5L;

    /** The ring's own sprout cursor and clock (saved beside the cosmetic roots). */
    private int ringNext;
    private long ringClock;
    /** The ring cells, cached at the Core's place+id (the seed needs that). */
    private List<BlockPos> ring;
    private BlockPos ringAt;
    private UUID ringFor;

    /**
     * The planned cells, in sprout order: every tendril's first step, then every tendril's
     * second step, and so on. Cached at the Core's current place and id.
     */
    private List<BlockPos> cells;
    private BlockPos cellsAt;
    private UUID cellsFor;

    /**
     * Rebuilt only when the Core's place or id differs from the cached pair; the place is kept as
     * an immutable copy so the cached key can't change under the comparison.
     */
    private List<BlockPos> cells(CoreBlockEntity core) {
        if (cells == null || !core.getBlockPos().equals(cellsAt) || !core.coreId().equals(cellsFor)) {
            cellsAt = core.getBlockPos().immutable();
            cellsFor = core.coreId();
            cells = cells(cellsAt, cellsFor);
        }
        return cells;
    }

    /**
     * The planned sprout cells for a Core at {@code core} with this {@code id}, in sprout
     * order. Pure and deterministic--the same id grows the same pattern, always.
     */
    public static List<BlockPos> cells(BlockPos core, UUID id) {
        // Both halves of the id feed the seed; the rotation of 21 and SALT differ from ringCells'
        // 13 and RING_SALT, so the tendrils and the ring draw different streams from the same id.
        Random rand = new Random(id.getMostSignificantBits()
            ^ Long.rotateLeft(id.getLeastSignificantBits(), 21) ^ SALT);
        // nextInt(3) gives 0..2, so 3 to 5 lines inclusive.
        int lines = MIN_LINES + rand.nextInt(MAX_LINES - MIN_LINES + 1);
        double start = rand.nextDouble() * Math.PI * 2;
        List<List<BlockPos>> roots = new ArrayList<>();
        for (int line = 0; line < lines; line++) {
            // Evenly around the compass with a touch of jitter, so no two Cores fan out the
            // same way.
            double angle = start + (Math.PI * 2 * line / lines) + (rand.nextDouble() - 0.5) * 0.8;
            // Unit offset along the angle, kept as doubles so nudges add up; cells round it, e.g.
            // angle 0 gives (1, 0) and 45 degrees gives (0.71, 0.71), rounded to (1, 1).
            double ox = Math.cos(angle);
            double oz = Math.sin(angle);
            // Depth runs y = -1 down to -MAX_DEPTH (-5), so every tendril has five straight-down
            // cells plus up to four sideways nudges, nine cells at most.
            int y = -1;
            List<BlockPos> root = new ArrayList<>();
            root.add(core.offset((int) Math.round(ox), y, (int) Math.round(oz)));
            while (y > -MAX_DEPTH) {
                y--;
                root.add(core.offset((int) Math.round(ox), y, (int) Math.round(oz)));
                // A nudge adds a second cell at the same depth, so the tendril stair-steps outward
                // instead of leaping diagonally.
                if (rand.nextDouble() < OUT_CHANCE) {
                    // a re-aim rather than a drunken walk: one step out along the nudged angle
                    angle += (rand.nextDouble() - 0.5) * 0.6;
                    double nx = ox + Math.cos(angle);
                    double nz = oz + Math.sin(angle);
                    int ix = (int) Math.round(nx);
                    int iz = (int) Math.round(nz);
                    // Nudges that would round past MAX_OUT horizontally are dropped, e.g. (3, 3)
                    // gives 18 > 16; the changed angle still carries into later nudges.
                    if (ix * ix + iz * iz <= MAX_OUT * MAX_OUT) {
                        ox = nx;
                        oz = nz;
                        root.add(core.offset(ix, y, iz));
                    }
                }
            }
            roots.add(root);
        }
        // Interleave the lines: everyone's first block, then everyone's second, and so on,
        // so the short tendrils finish early and the longest keeps creeping.
        LinkedHashSet<BlockPos> ordered = new LinkedHashSet<>();
        // The block right under the Core always comes first, so start() paves it on the spot; a
        // cell shared by tendrils keeps only its first place in the order.
        ordered.add(core.below());
        // Ends at the first step no tendril reaches, that is, after the longest one's last cell.
        for (int step = 0; ; step++) {
            boolean any = false;
            for (List<BlockPos> root : roots) {
                if (step < root.size()) {
                    ordered.add(root.get(step));
                    any = true;
                }
            }
            if (!any) {
                break;
            }
        }
        // Unmodifiable, since the caches hand the same list out again and again.
        return List.copyOf(ordered);
    }

    /** Whether the Core's roots are still creeping out. */
    public boolean growing(CoreBlockEntity core) {
        // False until start(), however many cells are planned.
        return started && next < cells(core).size();
    }

    /** The sprout cursor (tests; the dashboard's root line). */
    public int next() {
        return next;
    }

    /** Starts the roots from scratch and sprouts the first block at once. */
    public void start(CoreBlockEntity core, ServerLevel level) {
        // Both the tendril and ring cursors restart; the Revelation maze's progress is left as it
        // is.
        started = true;
        next = 0;
        clock = 0;
        ringNext = 0;
        ringClock = 0;
        growNext(core, level);
        core.setChanged();
    }

    /**
     * The block that paves over {@code ground}: grass for soil, logs or nothing known,
     * sandstone for sand, stone for gravel, the host rock for ores, and the ground's own
     * plain block when it is a full, sculk-replaceable, non-falling block without a block
     * entity or fluid.
     */
    public static BlockState planeBlockFor(@Nullable BlockState ground) {
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        // A missing state, any dirt kind, path or farmland all pave as grass.
        if (ground == null || ground.is(BlockTags.DIRT) || ground.is(Blocks.DIRT_PATH) || ground.is(Blocks.FARMLAND)) {
            return grass;
        }
        if (ground.is(BlockTags.LOGS)) {
            return grass;
        }
        if (ground.is(Blocks.SAND) || ground.is(Blocks.SUSPICIOUS_SAND)) {
            return Blocks.SANDSTONE.defaultBlockState();
        }
        if (ground.is(Blocks.RED_SAND)) {
            return Blocks.RED_SANDSTONE.defaultBlockState();
        }
        if (ground.is(Blocks.GRAVEL) || ground.is(Blocks.SUSPICIOUS_GRAVEL)) {
            return Blocks.STONE.defaultBlockState();
        }
        if (ground.is(Tags.Blocks.ORES)) {
            if (ground.is(Tags.Blocks.ORES_IN_GROUND_DEEPSLATE)) {
                return Blocks.DEEPSLATE.defaultBlockState();
            }
            if (ground.is(Tags.Blocks.ORES_IN_GROUND_NETHERRACK)) {
                return Blocks.NETHERRACK.defaultBlockState();
            }
            return Blocks.STONE.defaultBlockState();
        }
        // Other ground keeps its own block only if it is sculk-replaceable, doesn't fall, has no
        // block entity or fluid, and fills a whole block; anything else ends as grass below.
        if (ground.is(BlockTags.SCULK_REPLACEABLE)
            && !(ground.getBlock() instanceof FallingBlock)
            && !(ground.getBlock() instanceof EntityBlock)
            && ground.getFluidState().isEmpty()
            && ground.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)) {
            return ground.getBlock().defaultBlockState();
        }
        return grass;
    }

    /**
     * Ticked by the Core's work-loop. Sprouts one block per {@link #STEP_TICKS}, skipping any
     * spot the colony can't pave, until the pattern is done.
     */
    public void tick(CoreBlockEntity core, ServerLevel level) {
        // During the Revelation the fuller root maze grows as well.
        if (core.phase() == ColonyPhase.REVELATION) {
            // The maze ticks on phase alone, whether or not start() was ever called.
            tickFuller(core, level);
        }
        // The ring roots sprout one column per STEP_TICKS unless held for tests.
        if (started && !ringHeld && ringNext < ringCells(core).size()) {
            if (++ringClock >= STEP_TICKS) {
                ringClock = 0;
                growRing(core, level);
                core.setChanged();
            }
        }
        if (!started || next >= cells(core).size()) {
            return;
        }
        if (++clock < STEP_TICKS) {
            return;
        }
        // The clock is reset before the attempt, so a sprout held up by an unloaded chunk tries
        // again only after another full beat.
        clock = 0;
        growNext(core, level);
        core.setChanged();
    }

    /**
     * Grows a vein on the next ring column that qualifies. Columns that don't qualify are
     * passed over for good; an unloaded chunk makes the sprout wait instead of skipping.
     */
    private void growRing(CoreBlockEntity core, ServerLevel level) {
        List<BlockPos> cells = ringCells(core);
        // A beat may pass over many columns but grows at most one vein.
        while (ringNext < cells.size()) {
            BlockPos col = cells.get(ringNext);
            // Checked before the cursor moves, so the same column is tried again next beat.
            if (!level.hasChunkAt(col)) {
                return; // wait for the chunk to load
            }
            // From here on, a column that fails any check is skipped for good.
            ringNext++;
            BlockPos top = groundTop(level, col);
            // No solid surface within reach, or the surface is a tendril cell, which growNext
            // paves instead.
            if (top == null || cells(core).contains(top)) {
                continue;
            }
            BlockState state = level.getBlockState(top);
            if (state.is(ModBlocks.INFESTED_GROUND)
                || !ColonyTendrils.naturalGround(core, level, top, state)) {
                continue;
            }
            ColonyTendrils.clearOver(level, top);
            core.tendrils().growRingVein(core, level, top);
            level.playSound(null, top, SoundEvents.SCULK_BLOCK_SPREAD, SoundSource.BLOCKS,
                0.6f, 0.8f + level.random.nextFloat() * 0.3f);
            return; // one column per beat
        }
    }

    /**
     * The surface a ring column's vein pastes onto: walk down from four above the column
     * to three below it until the first block that isn't open.
     */
    @Nullable
    private static BlockPos groundTop(ServerLevel level, BlockPos col) {
        // Eight blocks from col+4 to col-3; with ring columns one under the Core, that spans Core
        // level +3 down to -4. Null when every one is open or outside the build height.
        for (int dy = 4; dy >= -3; dy--) {
            BlockPos at = col.offset(0, dy, 0);
            if (!level.isOutsideBuildHeight(at) && !ColonyTendrils.openOver(level.getBlockState(at))) {
                return at;
            }
        }
        return null;
    }

    private void growNext(CoreBlockEntity core, ServerLevel level) {
        List<BlockPos> cells = cells(core);
        while (next < cells.size()) {
            BlockPos at = cells.get(next);
            // Cells outside the build height don't wait for a chunk; they are skipped below.
            if (!level.isOutsideBuildHeight(at) && !level.hasChunkAt(at)) {
                return; // the sprout waits a tick for its chunk, rather than skipping across it
            }
            next++;
            if (level.isOutsideBuildHeight(at)) {
                continue;
            }
            BlockState state = level.getBlockState(at);
            if (state.is(ModBlocks.INFESTED_GROUND) || !ColonyTendrils.naturalGround(core, level, at, state)) {
                continue; // already paved or not natural ground: move on, don't stall
            }
            ColonyTendrils.clearOver(level, at);
            ColonyDome.put(level, at, ModBlocks.INFESTED_GROUND.defaultBlockState());
            // Biomass is earned only for a block actually paved, never for a skipped cell.
            core.earn(ColonyBiomass.perBlock(), ColonyBiomass.Earned.VEINS);
            return; // one block per beat
        }
    }

    // --- the Revelation's fuller root maze ------------------------------------------------

    /** The maze's paved count, sprout cursor and clock. */
    private int fullerGrown;
    private int fullerNext;
    private long fullerClock;
    /** The maze cells, cached at the Core's place and id. */
    private List<BlockPos> fullerCells;
    private BlockPos fullerAt;
    private UUID fullerFor;
    /** Test hook: when set, the maze clock does not advance. */
    private boolean fullerHeld;

    /** The ceiling on how many blocks a Revelation maze paves (config). */
    public static int fullerCap() {
        return ColonyConfig.get(ColonyConfig.PHASE4_ROOT_BLOCKS);
    }

    /** How many of the maze's blocks have been paved (dashboard; tests). */
    public int fullerGrown() {
        return fullerGrown;
    }

    /** Dev command: ages the maze as if it had been growing this many blocks already. */
    public void debugFullerGrown(int grown) {
        // Only the paved count moves; the cursor stays, so the cap is reached sooner while the
        // planned cells keep their order.
        fullerGrown = Math.max(0, grown);
    }

    /** Tests: freeze/thaw the maze clock. */
    public void holdFullerForTests(boolean held) {
        fullerHeld = held;
    }

    /** Whether the fuller maze is done--the cap reached, or the planned pattern paved out. */
    public boolean fuller(CoreBlockEntity core) {
        // A cap of zero or less makes the maze done from the start.
        return fullerGrown >= fullerCap() || fullerNext >= fullerCells(core).size();
    }

    /** The dashboard's maze line. */
    public String fullerStatus(CoreBlockEntity core) {
        return fuller(core) ? "full (" + fullerGrown + " grown)"
            : "growing fuller " + fullerGrown + "/" + fullerCap();
    }

    /**
     * The maze's planned cells, in sprout order: each root cell's four side neighbours and
     * the one below it, not already a root, at least two blocks under the Core and within
     * seven blocks of it.
     */
    public static List<BlockPos> fullerCells(BlockPos core, List<BlockPos> ring) {
        // Seeded with the root cells so no tip lands on a root; a tip shared by two roots is kept
        // once by the linked set.
        HashSet<BlockPos> seen = new HashSet<>(ring);
        LinkedHashSet<BlockPos> planned = new LinkedHashSet<>();
        for (BlockPos root : ring) {
            for (BlockPos tip : new BlockPos[]{
                    root.east(), root.west(), root.north(), root.south(), root.below()}) {
                int dx = tip.getX() - core.getX();
                int dy = tip.getY() - core.getY();
                int dz = tip.getZ() - core.getZ();
                // dy > -2 keeps tips at least two under the Core; 49 is seven squared, e.g. offset
                // (3, -2, 6) gives 49 and stays, (4, -2, 6) gives 56 and is dropped.
                if (seen.contains(tip) || dy > -2 || dx * dx + dy * dy + dz * dz > 49) {
                    continue;
                }
                planned.add(tip);
            }
        }
        return List.copyOf(planned);
    }

    private List<BlockPos> fullerCells(CoreBlockEntity core) {
        if (fullerCells == null || !core.getBlockPos().equals(fullerAt) || !core.coreId().equals(fullerFor)) {
            fullerAt = core.getBlockPos().immutable();
            fullerFor = core.coreId();
            // Built around the tendril cells from cells(core), not around the ring.
            fullerCells = fullerCells(fullerAt, cells(core));
        }
        return fullerCells;
    }

    private void tickFuller(CoreBlockEntity core, ServerLevel level) {
        // While held or done, the clock doesn't advance.
        if (fullerHeld || fuller(core)) {
            return;
        }
        if (++fullerClock < STEP_TICKS) {
            return;
        }
        // Reset before the attempt, as in tick(), so a chunk wait costs a full beat.
        fullerClock = 0;
        List<BlockPos> cells = fullerCells(core);
        // Cells outside the build height or not paveable are passed over; each beat paves at
        // most one block.
        while (fullerNext < cells.size()) {
            BlockPos at = cells.get(fullerNext);
            if (!level.isOutsideBuildHeight(at) && !level.hasChunkAt(at)) {
                return; // wait for the chunk to load
            }
            // The cursor moves before the checks, so unpaveable cells are passed over for good.
            fullerNext++;
            if (level.isOutsideBuildHeight(at)) {
                continue;
            }
            BlockState state = level.getBlockState(at);
            if (state.is(ModBlocks.INFESTED_GROUND) || !ColonyTendrils.naturalGround(core, level, at, state)) {
                continue;
            }
            ColonyTendrils.clearOver(level, at);
            ColonyDome.put(level, at, ModBlocks.INFESTED_GROUND.defaultBlockState());
            // Counts toward fullerCap only for a block actually paved.
            fullerGrown++;
            core.earn(ColonyBiomass.perBlock(), ColonyBiomass.Earned.VEINS);
            break;
        }
        // Marked changed on every beat that gets here, even when every remaining cell was passed
        // over.
        core.setChanged();
    }

    public void save(CompoundTag tag) {
        // The maze block is written before the started check, so its progress survives even for
        // roots never started.
        if (fullerGrown > 0 || fullerNext > 0 || fullerClock > 0) {
            CompoundTag f = new CompoundTag();
            f.putInt("grown", fullerGrown);
            f.putInt("next", fullerNext);
            f.putLong("clock", fullerClock);
            tag.put("coreRootsFuller", f);
        }
        // An unstarted Core writes no coreRoots tag, which load() reads back as not started.
        if (!started) {
            return;
        }
        CompoundTag root = new CompoundTag();
        root.putInt("next", next);
        root.putLong("clock", clock);
        // the main ring roots
        root.putInt("ringNext", ringNext);
        root.putLong("ringClock", ringClock);
        tag.put("coreRoots", root);
    }

    public void load(CompoundTag tag) {
        // getCompound on a missing key gives an empty tag, so absent blocks load as zeros. Test
        // holds and cell caches aren't saved; the caches rebuild from the Core's place and id.
        CompoundTag f = tag.getCompound("coreRootsFuller");
        fullerGrown = Math.max(0, f.getInt("grown"));
        fullerNext = Math.max(0, f.getInt("next"));
        fullerClock = Math.max(0, f.getLong("clock"));
        // started comes from the tag's presence alone, matching save().
        started = tag.contains("coreRoots");
        CompoundTag root = tag.getCompound("coreRoots");
        next = root.getInt("next");
        clock = root.getLong("clock");
        ringNext = Math.max(0, root.getInt("ringNext"));
        ringClock = Math.max(0, root.getLong("ringClock"));
    }

    // --- the ring roots -------------------------------------------------------------------

    /** Whether the main ring roots are still creeping out. */
    public boolean ringGrowing(CoreBlockEntity core) {
        return started && ringNext < ringCells(core).size();
    }

    /** The ring sprout cursor (the dashboard's root line; tests). */
    public int ringNext() {
        return ringNext;
    }

    /** Test hook: freeze/thaw the ring clock. */
    public void holdRingForTests(boolean held) {
        this.ringHeld = held;
    }

    /** Test hook: when set, the ring clock does not advance. */
    private boolean ringHeld;

    /** Cached ring cells (cache discipline, as the tendrils). */
    private List<BlockPos> ringCells(CoreBlockEntity core) {
        if (ring == null || !core.getBlockPos().equals(ringAt) || !core.coreId().equals(ringFor)) {
            ringAt = core.getBlockPos().immutable();
            ringFor = core.coreId();
            ring = ringCells(ringAt, ringFor);
        }
        return ring;
    }

    /**
     * The main-root pattern: a handful of longer lines out from under the Core at the layer
     * just below it, interleaved by distance so the nearest pave first. Same seeded
     * discipline as the tendrils: pure, deterministic per Core id, each line deviating by a
     * small re-aim per step.
     */
    public static List<BlockPos> ringCells(BlockPos core, UUID id) {
        Random rand = new Random(id.getMostSignificantBits()
            ^ Long.rotateLeft(id.getLeastSignificantBits(), 13) ^ RING_SALT);
        // 6 to 8 lines inclusive.
        int lines = RING_LINES_MIN + rand.nextInt(RING_LINES_MAX - RING_LINES_MIN + 1);
        double start = rand.nextDouble() * Math.PI * 2;
        double[] angle = new double[lines];
        for (int l = 0; l < lines; l++) {
            // Jitter here is ±0.25 rad, against ±0.4 for the tendrils.
            angle[l] = start + (Math.PI * 2 * l / lines) + (rand.nextDouble() - 0.5) * 0.5;
        }
        LinkedHashSet<BlockPos> ordered = new LinkedHashSet<>();
        // Steps 1 to 2 * RING_SPAN (6) place every line at radius step before moving out, so
        // nearer cells come first; e.g. angle 0 at step 1 gives (1, -1, 0) from the Core.
        for (int step = 1; step <= RING_SPAN * 2; step++) {
            for (int l = 0; l < lines; l++) {
                // Each line drifts up to ±0.225 rad per step, so it bends as it runs out.
                angle[l] += (rand.nextDouble() - 0.5) * 0.45;
                int dx = (int) Math.round(Math.cos(angle[l]) * step);
                int dz = (int) Math.round(Math.sin(angle[l]) * step);
                // Near the Core several lines round onto the same cell; the linked set keeps the
                // first, so the list holds at most lines * 6 cells (48).
                ordered.add(core.offset(dx, -1, dz));
            }
        }
        return List.copyOf(ordered);
    }
}
