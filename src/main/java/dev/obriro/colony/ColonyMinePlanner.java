package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.ai.CoreMineWork;
import dev.obriro.registry.ModBlocks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

/**
 * Plans the Core's mines: where a staircase shaft can go, whether its next
 * step may be dug, which gallery off it reaches a sensed ore, and what the
 * Menu reports about them.
 */
public final class ColonyMinePlanner {

    /** How far round the footprint and how deep below the entrance sensed lava rules a site out. */
    private static final int LAVA_MARGIN = 3;
    private static final int LAVA_DEPTH = 20;

    /**
     * How strongly a sensed iron or coal ore away from the Core draws the
     * shaft's site towards it.
     */
    private static final int ORE_PULL = 40;

    /** The most the ores' pull can take off a site's score. */
    private static final long ORE_PULL_CAP = 1200;

    /** The reach passed to {@link ColonyMine#levelsNear} when looking for levels near an ore. */
    public static final int LEVEL_REACH = 4;
    /** The longest a gallery is planned to run. */
    public static final int MAX_GALLERY = 24;
    /** The most blocks, sideways plus up or down, a gallery's face may stop short of its ore. */
    public static final int APPROACH_CAP = 16;
    /** Below this raw brightness, a floor cell counts as dark. */
    public static final int DARK = 8;
    /** How far around a cell a light is looked for. */
    public static final int TORCH_SPACING = 5;

    private ColonyMinePlanner() {}

    /**
     * BLOCKED is for what the step cannot get past: the world's limits, fluid or an unbreakable
     * block. WAIT is for what may clear later: unloaded ground or a block that is not natural.
     */
    public enum Verdict { OK, BLOCKED, WAIT }

    public record Check(Verdict verdict, String reason) {
        /**
         * An OK check always has an empty reason.
         */
        static final Check OK = new Check(Verdict.OK, "");

        static Check blocked(String reason) { return new Check(Verdict.BLOCKED, reason); }

        static Check waiting(String reason) { return new Check(Verdict.WAIT, reason); }
    }

    /**
     * Plans the Core's first mine, or returns {@code null} when no heading has
     * a suitable site. Each horizontal heading is tried and the suitable site
     * with the lowest {@link #score} wins; the headings ruled out are logged
     * with their reasons.
     */
    @Nullable
    public static ColonyMine.Mine planFirst(CoreBlockEntity core, ServerLevel level) {
        BlockPos centre = core.getBlockPos();
        ColonyMine.Mine best = null;
        long bestScore = Long.MAX_VALUE;
        java.util.ArrayList<String> reasons = new java.util.ArrayList<>();
        for (Direction heading : Direction.Plane.HORIZONTAL) {
            BlockPos column = ColonyMine.entranceColumn(centre, heading);
            // An unloaded entrance column is skipped before groundFeet reads its heightmap.
            if (!level.hasChunkAt(column)) {
                reasons.add(heading.getSerializedName() + ": not loaded");
                continue;
            }
            ColonyMine.Mine mine = ColonyMine.plan(centre, heading, groundFeet(level, column.getX(), column.getZ()));
            String why = unsuitable(core, level, mine);
            if (why != null) {
                reasons.add(heading.getSerializedName() + ": " + why);
                continue;
            }
            long score = score(core, level, mine);
            // The comparison is strict, so on a tie the heading met first in
            // Direction.Plane.HORIZONTAL keeps the mine.
            if (score < bestScore) {
                bestScore = score;
                best = mine;
            }
        }
        if (best == null) {
            ObriRoMod.LOGGER.info("Colony mine: no place for one round the Core at {} ({})",
                    centre.toShortString(), String.join("; ", reasons));
        } else {
            ObriRoMod.LOGGER.info("Colony mine planned {} of the Core at {}: entrance {} (score {}{})",
                    best.heading().getSerializedName(), centre.toShortString(), best.entrance().toShortString(), bestScore,
                    reasons.isEmpty() ? "" : "; ruled out " + String.join("; ", reasons));
        }
        return best;
    }

    /**
     * Why a planned mine's site is no good, or {@code null} when it is:
     * unloaded or unclaimed ground, spoil, rooms or the quarry in its
     * footprint, a first level that cannot be dug, or sensed lava nearby.
     */
    @Nullable
    private static String unsuitable(CoreBlockEntity core, ServerLevel level, ColonyMine.Mine mine) {
        List<BlockPos> plan = ColonyMine.groundPlan(mine);
        for (BlockPos column : plan) {
            if (!level.hasChunkAt(column)) return "not loaded";
            if (!core.claims().claimed(column)) return "not the colony's land";
        }
        // the footprint at 16 steps dug, with a one-block rim
        RoomBounds footprint = grown(ColonyMine.footprint(mine.withStepsDug(16)), 1);
        for (RoomBounds spoil : core.spoilReservedBounds()) {
            if (footprint.intersectsHorizontally(spoil)) return "a spoil pyramid's ground";
        }
        RoomBounds room = core.storageRoomBounds();
        // Both sides carry a one-block rim, so at least two untouched columns must separate the
        // mine from the storage room.
        if (room != null && footprint.intersectsHorizontally(grown(room, 1))) return "the storage room";
        for (ColonyRoomProject later : core.rooms()) {
            // The storage room was already checked through storageRoomBounds above.
            if (later.type() == ColonyRoomType.STORAGE) continue;
            if (footprint.intersectsHorizontally(grown(later.bounds(), 1))) return "the " + later.type().label().toLowerCase();
        }
        for (ColonyQuarry.Pit pit : core.quarry().pits()) {
            // Pit bounds are not grown, so only the mine's own rim keeps it apart from the quarry.
            if (footprint.intersectsHorizontally(ColonyQuarry.bounds(pit, level))) return "the quarry";
        }
        // the first eight steps must all be diggable now
        for (int step = 0; step < 8; step++) {
            ColonyMine.Mine digging = mine.withStepsDug(step);
            Check check = checkStep(level, core, digging, step);
            if (check.verdict() != Verdict.OK) return check.reason();
        }
        // The lava box runs from 3 above the entrance to LAVA_DEPTH below it. Sideways it reaches
        // LAVA_MARGIN past the footprint that already carries its one-block rim.
        int top = mine.entrance().getY() + 3;
        int bottom = mine.entrance().getY() - LAVA_DEPTH;
        for (BlockPos lava : core.worldSense().sensed(ColonyWorldSense.Kind.LAVA)) {
            if (lava.getY() <= top && lava.getY() >= bottom
                    && lava.getX() >= footprint.minX() - LAVA_MARGIN && lava.getX() <= footprint.maxX() + LAVA_MARGIN
                    && lava.getZ() >= footprint.minZ() - LAVA_MARGIN && lava.getZ() <= footprint.maxZ() + LAVA_MARGIN) {
                return "lava under it";
            }
        }
        return null;
    }

    /**
     * A site's score, lower being better: the entrance's height off the Core,
     * uneven ground at the landing, logs over the plan and nearby spoil heaps
     * count against it; sensed iron and coal away from the Core count for it,
     * up to {@link #ORE_PULL_CAP}.
     */
    private static long score(CoreBlockEntity core, ServerLevel level, ColonyMine.Mine mine) {
        int feet = mine.entrance().getY();
        // Each block of height between the entrance and the Core costs 10; an entrance 5 above the
        // Core starts at 50.
        long score = 10L * Math.abs(feet - core.getBlockPos().getY());
        List<BlockPos> plan = ColonyMine.groundPlan(mine);
        for (BlockPos column : plan) {
            // uneven ground only counts under the top landing
            if (ColonyMine.landingCells(mine, 0).stream().anyMatch(cell -> cell.getX() == column.getX() && cell.getZ() == column.getZ())) {
                score += 10L * Math.abs(groundFeet(level, column.getX(), column.getZ()) - feet);
            }
            // logs standing over the column
            for (int up = 0; up <= 10; up++) {
                if (level.getBlockState(column.atY(feet + up)).is(BlockTags.LOGS)) {
                    score += 20;
                }
            }
            // A column counts a heap within 8 blocks on either axis at most once, however many
            // heaps are near it.
            for (BlockPos heap : core.spoilHeaps()) {
                if (Math.max(Math.abs(column.getX() - heap.getX()), Math.abs(column.getZ() - heap.getZ())) <= 8) {
                    score += 5;
                    break;
                }
            }
        }
        long pull = 0;
        BlockPos centre = core.getBlockPos();
        for (ColonyWorldSense.Kind kind : new ColonyWorldSense.Kind[] {ColonyWorldSense.Kind.IRON, ColonyWorldSense.Kind.COAL}) {
            for (BlockPos ore : core.worldSense().sensed(kind)) {
                int dx = ore.getX() - centre.getX();
                int dz = ore.getZ() - centre.getZ();
                // ore within 12 blocks of the Core draws nothing
                if (dx * dx + dz * dz <= 144) continue;
                // An ore whose levelDistance is 25 adds 10 × (40 − 25) = 150. An ore at 40 or
                // farther adds nothing.
                pull += 10L * Math.max(0, Math.round(ORE_PULL - ColonyMine.levelDistance(mine, ore)));
            }
        }
        // At most 1200 comes off, the same as 120 blocks of height difference, so the score may
        // end up negative.
        return score - Math.min(pull, ORE_PULL_CAP);
    }

    /**
     * Judges whether the given step of a mine can be dug now: blocked for
     * good, waiting on something, or OK.
     */
    public static Check checkStep(ServerLevel level, CoreBlockEntity core, ColonyMine.Mine mine, int step) {
        List<BlockPos> cells = ColonyMine.workCells(mine, step);
        List<BlockPos> floors = ColonyMine.workFloors(mine, step);
        for (BlockPos pos : floors) {
            // A floor at the lowest buildable Y already counts as the bottom.
            if (pos.getY() <= level.getMinBuildHeight()) return Check.blocked("the bottom of the world");
            if (!level.hasChunkAt(pos)) return Check.waiting("ground not loaded");
            if (!level.getFluidState(pos).isEmpty()) return Check.blocked(fluid(level, pos));
        }
        for (BlockPos pos : cells) {
            if (pos.getY() >= level.getMaxBuildHeight()) return Check.blocked("the top of the world");
            if (!level.hasChunkAt(pos)) return Check.waiting("ground not loaded");
            if (!level.getFluidState(pos).isEmpty()) return Check.blocked(fluid(level, pos));
            // digging a cell that holds back a fluid would let it in
            if (CoreMovement.holdsBackFluid(level, pos)) {
                // name the fluid beside the cell, or else the one above it
                BlockPos wet = pos.above();
                for (Direction side : Direction.Plane.HORIZONTAL) {
                    if (!level.getFluidState(pos.relative(side)).isEmpty()) wet = pos.relative(side);
                }
                return Check.blocked(fluid(level, wet));
            }
            BlockState state = level.getBlockState(pos);
            // Any block with a negative destroy speed is unbreakable and is reported as bedrock,
            // whatever it is.
            if (state.getDestroySpeed(level, pos) < 0) return Check.blocked("bedrock");
            // Air and blocks with no collision pass here even if diggable would not take them.
            if (open(level, pos, state)) continue;
            if (diggable(core, level, pos, state)) continue;
            // Only the registry path is shown, without its namespace.
            return Check.waiting(state.getBlock().builtInRegistryHolder().key().location().getPath()
                    + " that is not natural ground at " + pos.toShortString());
        }
        return Check.OK;
    }

    /** A cell with no collision and no fluid: nothing to dig there. */
    public static boolean open(ServerLevel level, BlockPos pos, BlockState state) {
        return state.getCollisionShape(level, pos).isEmpty() && state.getFluidState().isEmpty();
    }

    /**
     * Whether a Miner may dig this block. Block entities, colony rooms,
     * reserved construction, spoil, Core cobblestone and the mod's own blocks
     * are never dug; infested ground only when the colony did not lay it;
     * otherwise natural ground, ores, plants and replaceable blocks.
     */
    public static boolean diggable(CoreBlockEntity core, ServerLevel level, BlockPos pos, BlockState state) {
        // These come first, so even infested ground the colony did not lay stays when it belongs
        // to a room, reserved construction or spoil.
        if (level.getBlockEntity(pos) != null || core.isColonyRoomBlock(pos)
                || core.isReservedRoomConstruction(pos) || core.isSpoilBlock(pos)) return false;
        // infested ground the colony laid itself stays
        if (state.is(ModBlocks.INFESTED_GROUND)) return !core.laidGround(pos);
        if (state.is(ModBlocks.CORE_COBBLESTONE)) return false;
        // the mod's own blocks are never cut into
        if (state.getBlock().builtInRegistryHolder().key().location().getNamespace().equals("core_colony")) return false;
        // A temporary way may be dug whatever it is made of, unless a rule above refused it.
        if (core.temporaryWays().contains(pos)) return true;
        return state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.DIRT) || state.is(BlockTags.SAND) || state.is(Blocks.GRAVEL)
                || state.is(Blocks.CLAY) || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.SNOW)
                || state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)
                || state.is(BlockTags.COAL_ORES) || state.is(BlockTags.IRON_ORES)
                || state.is(BlockTags.COPPER_ORES) || state.is(BlockTags.GOLD_ORES)
                || state.is(BlockTags.REDSTONE_ORES) || state.is(BlockTags.LAPIS_ORES)
                || state.is(BlockTags.DIAMOND_ORES) || state.is(BlockTags.EMERALD_ORES)
                || state.is(Blocks.RAW_IRON_BLOCK) || state.is(Blocks.RAW_COPPER_BLOCK)
                || state.is(Blocks.RAW_GOLD_BLOCK)
                || state.is(Blocks.MOSSY_COBBLESTONE) || state.is(Blocks.VINE)
                || state.is(BlockTags.REPLACEABLE)
                || desertStone(state);
    }

    /** Sandstone and red sandstone, dug like natural ground. */
    public static boolean desertStone(BlockState state) {
        return state.is(Blocks.SANDSTONE) || state.is(Blocks.RED_SANDSTONE);
    }

    private static String fluid(ServerLevel level, BlockPos pos) {
        return level.getFluidState(pos).is(FluidTags.LAVA) ? "lava" : "water";
    }

    /** The first Y above the ground at x, z, not counting logs and leaves as ground. */
    public static int groundFeet(ServerLevel level, int x, int z) {
        // The heightmap gives the Y above the top blocking non-leaf block. For example, grass at
        // 63 under a log trunk from 64 to 68 gives 69, and the loop walks down to return 64. If
        // the column is logs all the way down, the result is one above the lowest buildable Y.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        while (y > level.getMinBuildHeight()) {
            BlockState state = level.getBlockState(new BlockPos(x, y, z));
            if (!state.is(BlockTags.LOGS) && !state.is(BlockTags.LEAVES)) break;
            y--;
        }
        return y + 1;
    }

    /**
     * Only X and Z are grown; the Y range stays as it was.
     */
    private static RoomBounds grown(RoomBounds bounds, int by) {
        return new RoomBounds(bounds.minX() - by, bounds.minY(), bounds.minZ() - by,
                bounds.maxX() + by, bounds.maxY(), bounds.maxZ() + by);
    }

    /**
     * The column kept for a mine: its footprint, at least 16 steps deep, with
     * a one-block rim, from the bottom to the top of the world.
     */
    public static RoomBounds reserved(ServerLevel level, ColonyMine.Mine mine) {
        // The reservation is never smaller than two levels' worth of shaft, and it grows as the
        // shaft is dug. The top is one under getMaxBuildHeight, which is itself outside the world.
        RoomBounds footprint = ColonyMine.footprint(mine.withStepsDug(Math.max(mine.stepsDug(), 16)));
        return new RoomBounds(footprint.minX() - 1, level.getMinBuildHeight(), footprint.minZ() - 1,
                footprint.maxX() + 1, level.getMaxBuildHeight() - 1, footprint.maxZ() + 1);
    }

    /** What the Menu tells the player about the colony's mines. */
    public static String status(CoreBlockEntity core, ServerLevel level, boolean noPlace) {
        List<ColonyMine.Mine> mines = core.colonyMine().mines();
        if (mines.isEmpty()) {
            return noPlace
                    ? "no place for one (water, lava or pyramids on every side, or land not claimed): "
                            + "the Scout Guard quarries and Gardeners tunnel on their own"
                    : "none yet (nothing has needed stone)";
        }
        java.util.ArrayList<String> parts = new java.util.ArrayList<>();
        for (int index = 0; index < mines.size(); index++) {
            ColonyMine.Mine mine = mines.get(index);
            // secondMine only adds a mine while exactly one exists, so there are never more than
            // two.
            String text = (index + 1) + " of 2, "
                    + mine.heading().getSerializedName() + " of the Core: " + mine.stepsDug()
                    + (mine.stepsDug() == 1 ? " step" : " steps") + " dug, level " + ColonyMine.levelsReached(mine);
            int galleries = mine.galleries().size();
            if (galleries > 0) {
                text += ", " + galleries + (galleries == 1 ? " gallery" : " galleries");
            }
            if (mine.blocked()) {
                // The step is judged again for its reason, but the reason is shown only for a
                // BLOCKED verdict.
                Check check = checkStep(level, core, mine, mine.stepsDug());
                text += "; blocked at step " + mine.stepsDug() + (check.verdict() == Verdict.BLOCKED ? " (" + check.reason() + ")" : "");
            } else {
                String held = CoreMineWork.heldBy(core, index);
                String waiting = CoreMineWork.waitingOn(core, index);
                if (held != null) {
                    text += "; held up at step " + mine.stepsDug() + " (" + held + "): its stone comes from elsewhere until it can be dug";
                } else if (waiting != null) {
                    text += "; step " + mine.stepsDug() + " waits (" + waiting + ")";
                }
            }
            parts.add(text);
        }
        int unreachable = core.unreachableOreCount();
        if (unreachable > 0) {
            parts.add(unreachable + (unreachable == 1 ? " ore" : " ores") + " out of reach for now");
        }
        int dark = darkSpots(core, level);
        if (dark > 0) {
            parts.add(dark + (dark == 1 ? " dark spot" : " dark spots")
                    + (core.phase().number() < 3 && core.countStored(Items.TORCH) == 0
                       ? ": torches come in Phase 3" : ""));
        }
        return String.join("; ", parts);
    }

    // ----- lighting the mines ------------------------------------------------

    /** Whether a cell is dark: raw brightness under {@link #DARK}. */
    public static boolean dark(ServerLevel level, BlockPos pos) {
        // Sky light is taken with no darkening subtracted, so the count does not change with the
        // time of day. A cell open to the sky is never dark here.
        return level.getRawBrightness(pos, 0) < DARK;
    }

    /**
     * Whether a light block stands within {@link #TORCH_SPACING} blocks of
     * this cell.
     */
    public static boolean lightNear(ServerLevel level, BlockPos pos) {
        int reach = TORCH_SPACING;
        // The loop walks an 11 × 11 × 11 cube. Only cells within distance 5 count, so (3, 4, 0) is
        // near and (4, 4, 0) is not. Unloaded cells are never read.
        for (BlockPos near : BlockPos.betweenClosed(pos.offset(-reach, -reach, -reach), pos.offset(reach, reach, reach))) {
            if (near.distSqr(pos) <= reach * reach && level.hasChunkAt(near) && isLight(level.getBlockState(near))) {
                return true;
            }
        }
        return false;
    }

    /** Torches and lanterns, plain or soul. */
    public static boolean isLight(BlockState state) {
        return state.is(Blocks.TORCH) || state.is(Blocks.WALL_TORCH) || state.is(Blocks.SOUL_TORCH)
                || state.is(Blocks.SOUL_WALL_TORCH) || state.is(Blocks.LANTERN) || state.is(Blocks.SOUL_LANTERN);
    }

    /** A Core's last count of dark walk cells in its mines, kept for {@link #DARK_LOOK_TICKS} ticks. */
    private record Dark(long at, int count) {}

    /**
     * Keys are held weakly, so a Core block entity that is no longer referenced elsewhere drops
     * its entry.
     */
    private static final Map<CoreBlockEntity, Dark> DARK_SPOTS = new WeakHashMap<>();
    /**
     * 100 ticks, which is five seconds at 20 ticks per second.
     */
    private static final long DARK_LOOK_TICKS = 5 * 20L;

    public static int darkSpots(CoreBlockEntity core, ServerLevel level) {
        if (core.colonyMine().size() == 0) return 0;
        long now = level.getGameTime();
        Dark last = DARK_SPOTS.get(core);
        // The cached count is used for up to DARK_LOOK_TICKS. A stored time later than now forces
        // a recount instead of reusing it.
        if (last != null && now - last.at() < DARK_LOOK_TICKS && now >= last.at()) return last.count();
        int count = 0;
        for (ColonyMine.Mine mine : core.colonyMine().mines()) {
            for (BlockPos feet : ColonyMine.walkCells(mine)) {
                // Unloaded and solid walk cells are not counted.
                if (!level.hasChunkAt(feet) || !open(level, feet, level.getBlockState(feet))) continue;
                if (dark(level, feet)) count++;
            }
        }
        DARK_SPOTS.put(core, new Dark(now, count));
        return count;
    }

    // ----- colonists in the mines --------------------------------------------

    /** The mines of the Core a mob is linked to, or none. */
    public static List<ColonyMine.Mine> minesOf(Mob mob) {
        if (mob instanceof CoreLinked linked && mob.level() instanceof ServerLevel server) {
            CoreBlockEntity core = linked.obriRo$getCore(server).orElse(null);
            return core == null || core.colonyMine().size() == 0 ? List.of() : core.colonyMine().mines();
        }
        return List.of();
    }

    /** Whether the cell lies in a lane column of one of the mines. */
    public static boolean onTrunk(List<ColonyMine.Mine> mines, BlockPos cell) {
        for (ColonyMine.Mine mine : mines) {
            if (ColonyMine.laneColumn(mine, cell) >= 0) return true;
        }
        return false;
    }

    /**
     * Whether two mobs stand in different lane columns of the first mine they
     * both stand in.
     */
    public static boolean otherLanes(List<ColonyMine.Mine> mines, Mob one, Mob other) {
        for (ColonyMine.Mine mine : mines) {
            int own = ColonyMine.laneColumn(mine, one.blockPosition());
            int theirs = ColonyMine.laneColumn(mine, other.blockPosition());
            // Only the first mine where both mobs stand in a lane decides the answer.
            if (own >= 0 && theirs >= 0) return own != theirs;
        }
        return false;
    }

    /** Whether the cell is on the open stair of one of the mines. */
    public static boolean onStair(List<ColonyMine.Mine> mines, BlockPos feet) {
        for (ColonyMine.Mine mine : mines) {
            if (ColonyMine.stairOpen(mine, feet)) return true;
        }
        return false;
    }

    // ----- routes to an ore --------------------------------------------------

    /**
     * One mine's route to an ore: the level, the gallery and its index in the
     * mine (-1 for a new one), how long it must run, where it stops, and the
     * cost.
     */
    public record Route(int mine, int level, ColonyMine.Gallery gallery, int galleryIndex, int length, BlockPos stop, int cost) {}

    /**
     * The cheapest route to an ore through the colony's mines, or {@code null}
     * when the ore is near a quarry pit or no gallery can reach it.
     */
    @Nullable
    public static Route routeTo(CoreBlockEntity core, ServerLevel level, BlockPos ore) {
        if (core.quarry().nearPit(ore)) return null;
        List<ColonyMine.Mine> mines = core.colonyMine().mines();
        Route best = null;
        for (int index = 0; index < mines.size(); index++) {
            ColonyMine.Mine mine = mines.get(index);
            // a blocked or held mine only offers the levels it has already dug
            boolean stops = mine.blocked() || CoreMineWork.held(core, index);
            for (int depthLevel : ColonyMine.levelsNear(mine, ore.getY(), LEVEL_REACH, deepestLevel(level, mine))) {
                // Eight steps per level, so level 3 needs 24 steps dug.
                int steps = depthLevel * 8;
                if (stops && mine.stepsDug() < steps) continue;
                int toDig = Math.max(0, steps - mine.stepsDug());
                // the galleries already on this level, then new ones not among them
                java.util.ArrayList<ColonyMine.Gallery> options = new java.util.ArrayList<>();
                java.util.ArrayList<Integer> recorded = new java.util.ArrayList<>();
                for (int g = 0; g < mine.galleries().size(); g++) {
                    if (mine.galleries().get(g).level() == depthLevel) {
                        options.add(mine.galleries().get(g));
                        recorded.add(g);
                    }
                }
                for (ColonyMine.Gallery option : ColonyMine.galleryOptions(mine, depthLevel)) {
                    if (options.stream().anyMatch(known -> known.start().equals(option.start()) && known.heading() == option.heading())) continue;
                    options.add(option);
                    recorded.add(-1);
                }
                for (int o = 0; o < options.size(); o++) {
                    Route route = route(core, level, index, mine, depthLevel, toDig, options.get(o), recorded.get(o), ore);
                    if (route == null) continue;
                    // Strict comparison, so on a tie the earlier mine, level and gallery keep the
                    // route.
                    if (best == null || route.cost() < best.cost()) {
                        best = route;
                    }
                }
            }
        }
        return best;
    }

    /**
     * One gallery's route to the ore, or {@code null} when the gallery cannot
     * run at all or its face would stop too far from the ore.
     */
    @Nullable
    private static Route route(
            CoreBlockEntity core, ServerLevel level, int index, ColonyMine.Mine mine, int depthLevel,
            int toDig, ColonyMine.Gallery gallery, int recorded, BlockPos ore) {
        int limit = validLength(core, level, index, mine, gallery, ore);
        if (limit <= 0) return null;
        // run up to the ore, or as far as the gallery may go
        int length = Math.max(1, Math.min(ColonyMine.along(gallery, ore), limit));
        BlockPos stop = ColonyMine.galleryCell(gallery, length - 1);
        int[] approach = approach(stop, ore);
        if (approach[0] + approach[1] > APPROACH_CAP) return null;
        int newCells = 0;
        // This adds 4 for each position past the gallery's current length, and nothing when the
        // route fits inside what is dug.
        for (int along = gallery.length(); along < length; along++) {
            newCells += 4;
        }
        // With 8 steps to dig, 5 new positions, level 2, length 10 and an approach of {2, 1}, the
        // cost is 64 + 20 + 20 + 10 + 12 + 8 = 134.
        int cost = 8 * toDig + newCells + 10 * depthLevel
                + length
                + 6 * approach[0] + 8 * approach[1];
        return new Route(index, depthLevel, gallery, recorded, length, stop, cost);
    }

    /**
     * What is left between a gallery's stop and the ore: {lateral, vertical}
     * blocks, not counting the block next to the stop sideways or the one
     * just above it.
     */
    public static int[] approach(BlockPos stop, BlockPos ore) {
        int dy = ore.getY() - stop.getY();
        // Ore just above the stop, or just beside it, costs nothing. Ore 3 above gives vertical 2,
        // and 2 below gives 2. Ore diagonal to the stop, at lateral distance 2, gives lateral 1.
        int vertical = dy < 0 ? -dy : Math.max(0, dy - 1);
        int lateral = Math.max(0, Math.abs(ore.getX() - stop.getX()) + Math.abs(ore.getZ() - stop.getZ()) - 1);
        return new int[] {lateral, vertical};
    }

    /** The deepest level of the mine whose floor is still above the bottom of the world. */
    private static int deepestLevel(ServerLevel level, ColonyMine.Mine mine) {
        int deepest = 0;
        // Levels are tried downward, and the first whose floor would sit at or under the lowest
        // buildable Y stops the count.
        while (ColonyMine.levelY(mine, deepest + 1) - 1 > level.getMinBuildHeight()) {
            deepest++;
        }
        return deepest;
    }

    /**
     * How far a gallery may run, up to {@link #MAX_GALLERY}: the first new
     * position whose cells or floors are refused, or reach the ore itself.
     */
    private static int validLength(CoreBlockEntity core, ServerLevel level, int index, ColonyMine.Mine mine,
            ColonyMine.Gallery gallery, BlockPos ore) {
        ColonyMine.Mine stair = stairRound(mine, gallery.level());
        Set<BlockPos> landing = landingRound(mine, gallery.level());
        List<ColonyMine.Mine> others = core.colonyMine().mines();
        for (int along = 0; along < MAX_GALLERY; along++) {
            // Positions the gallery already has are not checked again; only new ones can cut it
            // short. A gallery already MAX_GALLERY long skips every position and gets MAX_GALLERY.
            if (along < gallery.length()) continue;
            ArrayList<BlockPos> cells = new ArrayList<>(ColonyMine.galleryWorkCells(gallery, along));
            cells.addAll(ColonyMine.galleryWorkFloors(gallery, along));
            for (BlockPos cell : cells) {
                // Meeting the ore ends the gallery one position short of it, so the face stops
                // beside the ore instead of digging into it. The returned value counts the
                // positions already in the gallery.
                if (cell.equals(ore) || !galleryCellAllowed(core, level, index, others, stair, landing, cell, false)) {
                    return along;
                }
            }
        }
        return MAX_GALLERY;
    }

    /**
     * The mine dug at least down past the given level, blocked and without
     * galleries: the stair a gallery must keep out of.
     */
    private static ColonyMine.Mine stairRound(ColonyMine.Mine mine, int level) {
        // The shaft is taken to the bottom of the level, at (level + 1) × 8 steps, so owns covers
        // the stair the gallery leaves from. Dropping the galleries keeps owns to the stair alone.
        return mine.withStepsDug(Math.max(mine.stepsDug(), (level + 1) * 8))
                .withBlocked(true)
                .withGalleries(List.of());
    }

    /** The cells of the given level's landing, three high. */
    private static Set<BlockPos> landingRound(ColonyMine.Mine mine, int level) {
        Set<BlockPos> landing = new HashSet<>();
        for (BlockPos feet : ColonyMine.landingCells(mine, level)) {
            // The feet cell and the two above it.
            for (int up = 0; up < 3; up++) {
                landing.add(feet.above(up));
            }
        }
        return landing;
    }

    /**
     * Whether the cells on the clockwise side of a gallery cell, from one
     * below to one above it, may be dug.
     */
    public static boolean gallerySideAllowed(CoreBlockEntity core, ServerLevel level, int index,
            ColonyMine.Gallery gallery, int along) {
        List<ColonyMine.Mine> mines = core.colonyMine().mines();
        // An index with no mine refuses every cell.
        if (index < 0 || index >= mines.size()) return false;
        ColonyMine.Mine mine = mines.get(index);
        ColonyMine.Mine stair = stairRound(mine, gallery.level());
        Set<BlockPos> landing = landingRound(mine, gallery.level());
        BlockPos side = ColonyMine.galleryCell(gallery, along)
                .relative(gallery.heading().getClockWise());
        // Checks one below, level with and one above the gallery cell.
        for (int up = -1; up < 2; up++) {
            if (!galleryCellAllowed(core, level, index, mines, stair, landing, side.above(up), true)) return false;
        }
        return true;
    }

    /**
     * Whether a gallery may dig the cell: more than 12 blocks from the Core,
     * loaded and claimed, clear of spoil, the quarry and other mines, not part
     * of the stair, with no fluid in or beside it, and open or diggable.
     */
    private static boolean galleryCellAllowed(CoreBlockEntity core, ServerLevel level, int index,
            List<ColonyMine.Mine> mines, ColonyMine.Mine stair, Set<BlockPos> landing,
            BlockPos cell, boolean galleriesOwn) {
        BlockPos centre = core.getBlockPos();
        int dx = cell.getX() - centre.getX();
        int dz = cell.getZ() - centre.getZ();
        // The same 12-block radius as the score's ore rule, measured on the horizontal plane.
        if (dx * dx + dz * dz <= 144
                || !level.hasChunkAt(cell) || !core.claims().claimed(cell)
                || CoreWayfinder.spoilOrItsGround(core, cell) || core.quarry().nearPit(cell)) {
            return false;
        }
        // keep out of every other mine's footprint, rim included, and its galleries
        for (int other = 0; other < mines.size(); other++) {
            if (other != index) {
                // This is the same 16-step minimum and one-block rim as reserved, so a gallery
                // stays out of another mine's whole kept column.
                RoomBounds plan = ColonyMine.footprint(mines.get(other).withStepsDug(Math.max(mines.get(other).stepsDug(), 16)));
                if (cell.getX() >= plan.minX() - 1 && cell.getX() <= plan.maxX() + 1
                        && cell.getZ() >= plan.minZ() - 1 && cell.getZ() <= plan.maxZ() + 1) return false;
                if (ColonyMine.owns(mines.get(other), cell)) return false;
            }
        }
        // New gallery positions pass false here, so they may not run into this mine's own
        // galleries. Side cells pass true and may touch them. The stair itself is refused either
        // way.
        if (ColonyMine.owns(stair, cell) || (!galleriesOwn && ColonyMine.owns(mines.get(index), cell))) return false;
        // Fluid above, below or beside the cell refuses it, not only fluid to the sides.
        for (Direction direction : Direction.values()) {
            BlockPos side = cell.relative(direction);
            if (!level.getFluidState(side).isEmpty()) return false;
            // no breaking into the open stair, except at the landing
            if (landing.contains(side) || !ColonyMine.stairOpen(stair, side)) continue;
            return false;
        }
        if (!level.getFluidState(cell).isEmpty()) return false;
        BlockState state = level.getBlockState(cell);
        if (state.getDestroySpeed(level, cell) < 0) return false;
        return open(level, cell, state) || diggable(core, level, cell, state);
    }

    // ----- a second mine -----------------------------------------------------

    /**
     * Plans a second mine opposite the first when the first is blocked above
     * every level near the ore, or the ore lies behind the Core from it.
     * Returns whether one was added.
     */
    public static boolean secondMine(CoreBlockEntity core, ServerLevel level, BlockPos ore) {
        List<ColonyMine.Mine> mines = core.colonyMine().mines();
        // Returns false unless exactly one mine exists, so a second mine is never planned twice.
        if (mines.size() != 1) return false;
        ColonyMine.Mine first = mines.get(0);
        BlockPos centre = core.getBlockPos();
        // The ore's offset from the Core is projected onto the first mine's heading; a negative
        // value puts it behind the Core. For example, with a first heading of east, an ore 5
        // blocks west gives -5.
        boolean farSide = (ore.getX() - centre.getX()) * first.heading().getStepX()
                + (ore.getZ() - centre.getZ()) * first.heading().getStepZ() < 0;
        List<Integer> needed = ColonyMine.levelsNear(first, ore.getY(), LEVEL_REACH, deepestLevel(level, first));
        // Only counts when some level lies near the ore and the blocked first mine has not reached
        // any of them. With no nearby level at all, this stays false.
        boolean blockedAbove = first.blocked() && !needed.isEmpty()
                && needed.stream().allMatch(depthLevel -> first.stepsDug() < depthLevel * 8);
        if (!blockedAbove && !farSide) return false;
        Direction heading = first.heading().getOpposite();
        BlockPos column = ColonyMine.entranceColumn(centre, heading);
        if (!level.hasChunkAt(column)) return false;
        ColonyMine.Mine second = ColonyMine.plan(centre, heading, groundFeet(level, column.getX(), column.getZ()));
        String why = unsuitable(core, level, second);
        if (why != null) {
            ObriRoMod.LOGGER.info("Colony mine: no second mine {} of the Core at {} for the ore at {} ({})",
                    heading.getSerializedName(), centre.toShortString(), ore.toShortString(), why);
            return false;
        }
        core.colonyMine().add(second);
        // Marks the Core changed so the added mine is saved.
        core.setChanged();
        ObriRoMod.LOGGER.info("Colony mine: second mine planned {} of the Core at {}: entrance {} (the first {}; ore at {})",
                heading.getSerializedName(), centre.toShortString(), second.entrance().toShortString(),
                blockedAbove ? "is blocked above the ore's level" : "cannot reach the far side", ore.toShortString());
        return true;
    }

    // ----- effort to reach an ore --------------------------------------------

    /**
     * The lowest estimated effort to reach the ore through any of the mines
     * from the given position: the walk to the entrance, the steps still to
     * dig, the level's depth, and the distance from the level to the ore.
     * {@link Double#MAX_VALUE} when no mine can serve.
     */
    public static double mineEffort(CoreBlockEntity core, ServerLevel level, BlockPos from, BlockPos ore) {
        double best = Double.MAX_VALUE;
        List<ColonyMine.Mine> mines = core.colonyMine().mines();
        for (int index = 0; index < mines.size(); index++) {
            ColonyMine.Mine mine = mines.get(index);
            double dx = mine.entrance().getX() - from.getX();
            double dz = mine.entrance().getZ() - from.getZ();
            // The walk is the straight horizontal distance to the entrance; height is ignored.
            double walk = Math.sqrt(dx * dx + dz * dz);
            boolean stops = mine.blocked() || CoreMineWork.held(core, index);
            for (int depthLevel : ColonyMine.levelsNear(mine, ore.getY(), LEVEL_REACH, deepestLevel(level, mine))) {
                int steps = depthLevel * 8;
                if (stops && mine.stepsDug() < steps) continue;
                // With 8 steps to dig, level 1, a walk of 20, a levelDistance of 5 and 3 blocks of
                // height to the ore, the effort is 64 + 10 + 20 + 20 + 9 = 123.
                double cost = 8.0 * Math.max(0, steps - mine.stepsDug())
                        + 10.0 * depthLevel + walk + 4.0
                                * ColonyMine.levelDistance(mine, depthLevel, ore)
                        + 3.0 * Math.abs(ColonyMine.levelY(mine, depthLevel) - ore.getY());
                best = Math.min(best, cost);
            }
        }
        return best;
    }
}
