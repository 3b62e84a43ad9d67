package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreGrowthEntity;
import dev.obriro.entity.CoreMiteEntity;
import dev.obriro.entity.CoreTurretEntity;
import dev.obriro.entity.CoreWormEntity;
import dev.obriro.registry.ModBlocks;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Grows the Core's rooms block by block: clears their ground, moves bodies out
 * of the way, re-plans rooms around blocks they may not grow over, takes back
 * the blocks of abandoned layouts and regrows damage in finished rooms.
 */
public final class ColonyRoomGrower {
    /** Blocks cleared (or taken back) per growth step. */
    public static final int CLEAR_PER_STEP = 4;
    /** How often finished rooms are re-checked for damage. */
    public static final int INSPECT_TICKS = 20;
    /** How often a blocked room is re-planned. */
    private static final int REPLAN_TICKS = 200;
    /** How far above the floor a room's ground is cleared. */
    private static final int CLEAR_HEIGHT = 20;
    /** How far past the room's bounds a tree's logs are followed. */
    private static final int TREE_REACH = 6;
    /** The most tree logs one flood will chase. */
    private static final int MAX_TREE_LOGS = 512;
    /** Minimum ticks between growth sounds. */
    private static final int SOUND_GAP_TICKS = 20;

    /**
     * Counts this grower's ticks. Every stored time here, such as block waits, holes and sounds,
     * is in this clock, not game time.
     */
    private long clock;
    /**
     * Starts one gap back so the first sound is not held back.
     */
    private long lastSound = -INSPECT_TICKS;

    // The room under construction.
    @Nullable private UUID growing;
    @Nullable private BlockPos growingCenter;
    private int growingVersion;
    @Nullable private RoomBlueprint blueprint;
    /** Each placement's rank in this room's shuffled build order. */
    private int[] rank = new int[0];
    /** Which placements are grown (or found already in place). */
    private BitSet done = new BitSet();
    private final ArrayDeque<BlockPos> toClear = new ArrayDeque<>();
    /** True while growth stalls on biomass. */
    private boolean waitsForBiomass;
    /** What growth waits on instead: a body and where it stands. */
    @Nullable private String waitsForBody;
    /** The body most recently found blocking a placement. */
    @Nullable private String lastBody;
    /** When each blocked cell was first found blocked. */
    private final Map<Long, Long> blockedSince = new HashMap<>();
    /** Bodies moved out of blocked cells. */
    private int movedOut;

    /** Bodies moved out of the way so far. */
    public int movedOut() {
        return movedOut;
    }

    /** Blocks grown for rooms so far. */
    private int grownCount;
    /** Cells regrown by the damage watcher so far. */
    private int regrownCount;
    /** Blocks cleared out of rooms' way so far. */
    private int clearedCount;
    /** Times a room was re-planned around a blocking block. */
    private int moves;
    /** Blocks of abandoned layouts taken back so far. */
    private int takenBack;

    /** Blocks of abandoned layouts waiting to be taken back, highest first. */
    private final List<Withdrawal> withdraw = new ArrayList<>();

    /** A block to take back: where it stands, and the state placed there. */
    private record Withdrawal(BlockPos pos, BlockState state) {}

    /** Per finished room, its broken cells and when each was first seen. */
    private final Map<UUID, Map<Long, Long>> broken = new HashMap<>();
    private int inspectTurn;

    public int grownCount() {
        return grownCount;
    }

    public int regrownCount() {
        return regrownCount;
    }

    public int clearedCount() {
        return clearedCount;
    }

    public int moves() {
        return moves;
    }

    /** Blocks of abandoned layouts taken back so far. */
    public int takenBack() {
        return takenBack;
    }

    /** Blocks still waiting to be taken back. */
    public int toTakeBack() {
        return withdraw.size();
    }

    public void tick(CoreBlockEntity core, ServerLevel level) {
        clock++;
        // Growth runs every growTicks ticks and inspection every 20; both can fall on the same
        // tick.
        if (clock % growTicks() == 0) {
            growStep(core, level);
        }
        if (clock % INSPECT_TICKS == 0) {
            inspectStep(core, level);
        }
    }

    // ---------------------------------------------------------------------
    // Growing
    // ---------------------------------------------------------------------

    private void growStep(CoreBlockEntity core, ServerLevel level) {
        // Taking back old blocks comes before any new growth.
        if (takeBack(core, level)) {
            // While any loaded block was taken back this step, no ground is cleared and nothing
            // grows. Stale entries that are skipped do not hold growth up.
            return;
        }
        final ColonyRoomProject room = core.buildingRoom();
        // A room that already stands needs no construction state.
        if (room == null || CoreBlockEntity.roomStands(room)) {
            forget();
            return;
        }
        if (room.state() == RoomConstructionState.BLOCKED) {
            forget();
            // Re-plan now and then; a site freed up is worth building.
            if (clock % REPLAN_TICKS == 0) {
                final var result = ColonyStructurePlanner.replanRoom(
                        level, room, List.of(), core.roomsOtherThan(room));
                if (result.relocated()) {
                    retire(core, result);
                }
                core.setChanged();
            }
            return;
        }
        // A new room, a moved centre or a new blueprint version all mean a different layout, so
        // the build order, done set and clearing queue are rebuilt.
        if (!room.id().equals(growing)
                || !room.center().equals(growingCenter)
                || room.blueprintVersion() != growingVersion) {
            prepare(core, level, room);
        }
        // Clear the ground first; growth waits until it is done.
        int cleared = 0;
        // Blocks that are no longer in the way are dropped without counting, so the loop keeps
        // polling until four are cleared or the queue runs dry.
        while (cleared < CLEAR_PER_STEP && !toClear.isEmpty()) {
            if (clear(level, room, toClear.poll())) {
                cleared++;
            }
        }
        // Growth starts only on a step that cleared nothing. When the last blocks are cleared, the
        // first block grows on the following step.
        if (cleared > 0) {
            return;
        }
        growNext(core, level, room);
    }

    /** Begin (or resume) a project: shuffle, note what already stands, scan. */
    private void prepare(CoreBlockEntity core, ServerLevel level, ColonyRoomProject room) {
        forget();
        growing = room.id();
        growingCenter = room.center();
        growingVersion = room.blueprintVersion();
        blueprint = ColonyStructurePlanner.roomBlueprint(room);

        final List<RoomPlacement> placements = blueprint.placements();
        final int size = placements.size();

        // The order is shuffled, seeded by the room's id so it stays the same
        // each time the room is resumed.
        final int[] order = new int[size];
        for (int index = 0; index < size; index++) {
            order[index] = index;
        }
        final Random order_rng =
                new Random(room.id().getMostSignificantBits() ^ room.id().getLeastSignificantBits());
        // A Fisher-Yates shuffle with a fixed seed. The same room id always gives the same order,
        // so resuming does not reshuffle.
        for (int index = size - 1; index > 0; index--) {
            final int pick = order_rng.nextInt(index + 1);
            final int tmp = order[index];
            order[index] = order[pick];
            order[pick] = tmp;
        }
        rank = new int[size];
        // rank is the inverse of order. For example, order [2, 0, 1] gives rank[2] = 0, rank[0] =
        // 1 and rank[1] = 2.
        for (int place = 0; place < size; place++) {
            rank[order[place]] = place;
        }

        done = new BitSet(size);
        // Placements already accounted for count as done.
        for (int index = 0; index < size; index++) {
            if (settled(level, room, placements.get(index))) {
                done.set(index);
            }
        }
        // Blocks already standing count toward progress from the start.
        room.setProgress(done.cardinality());
        room.markBuilding();
        findGroundToClear(level, room);
        core.setChanged();
    }

    /**
     * Survey the room column by column above its floor and queue every block
     * that must make way, together with the trees rooted there.
     */
    private void findGroundToClear(ServerLevel level, ColonyRoomProject room) {
        toClear.clear();
        final RoomBounds bounds = room.bounds();
        final int ground = room.center().getY();
        final int top = Math.max(bounds.maxY(), ground + CLEAR_HEIGHT);
        final var keep = new ArrayList<BlockPos>();
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                // Columns in unloaded chunks are not surveyed.
                if (!level.hasChunkAt(new BlockPos(x, ground, z))) {
                    continue;
                }
                // The survey starts one block above the floor and stays below the world's build
                // limit.
                for (int y = ground + 1; y <= top && y < level.getMaxBuildHeight(); y++) {
                    final var pos = new BlockPos(x, y, z);
                    final var state = level.getBlockState(pos);
                    if (!state.isAir() && toClear(level, room, pos, state)) {
                        keep.add(pos);
                    }
                }
            }
        }
        // Clearing the columns alone would leave a tree's crown hanging;
        // follow connected logs out past the room's bounds.
        final Set<Long> seen = new HashSet<>();
        final ArrayDeque<BlockPos> logs = new ArrayDeque<>();
        for (var pos : keep) {
            // Surveyed blocks are marked seen, so the flood does not queue them twice.
            seen.add(pos.asLong());
            if (level.getBlockState(pos).is(BlockTags.LOGS)) {
                logs.add(pos);
            }
        }
        int harvested = 0;
        // The limit is checked per log taken from the queue. The last log's neighbours can push
        // the count a little past 512.
        while (!logs.isEmpty() && harvested < MAX_TREE_LOGS) {
            final var at = logs.poll();
            // All 26 neighbours are checked, so branches joined only at a corner are still
            // followed. The cell itself is already seen.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        final var around = at.offset(dx, dy, dz);
                        // The flood stays within TREE_REACH of the room sideways, and between four
                        // below the floor and TREE_REACH above the top.
                        if (around.getX() < bounds.minX() - TREE_REACH
                                || around.getX() > bounds.maxX() + TREE_REACH
                                || around.getZ() < bounds.minZ() - TREE_REACH
                                || around.getZ() > bounds.maxZ() + TREE_REACH
                                || around.getY() < ground - 4
                                || around.getY() > top + TREE_REACH
                                || !seen.add(around.asLong())
                                || !level.hasChunkAt(around)) {
                            continue;
                        }
                        final var state = level.getBlockState(around);
                        if (state.is(BlockTags.LOGS)
                                && ColonyStructurePlanner.clearable(level, around, state)) {
                            keep.add(around);
                            logs.add(around);
                            harvested++;
                        }
                    }
                }
            }
        }
        // Top down, so nothing is left hanging.
        keep.sort(Comparator.comparingInt(BlockPos::getY).reversed());
        toClear.addAll(keep);
    }

    /** Should this block make way for the room? A block the room already wants there stays. */
    private static boolean toClear(ServerLevel level, ColonyRoomProject room,
                                   BlockPos pos, BlockState state) {
        final int[] here = ColonyStructurePlanner.roomPlacementsAt(room, pos);
        if (here.length > 0) {
            final List<RoomPlacement> placements = ColonyStructurePlanner.roomBlueprint(room).placements();
            for (int index : here) {
                if (placements.get(index).isSatisfiedBy(state)) {
                    return false;
                }
            }
        }
        if (ColonyStructurePlanner.clearable(level, pos, state)) {
            return true;
        }
        // Outside the blueprint's cells, dig only up to a few blocks above the floor.
        return here.length == 0
                && pos.getY() <= room.center().getY() + 4
                && ColonyStructurePlanner.diggable(level, pos, state);
    }

    /** Clear one block out of the room's way. */
    private boolean clear(ServerLevel level, ColonyRoomProject room, BlockPos pos) {
        // An unloaded, empty or no-longer-in-the-way block is skipped and does not count as
        // cleared.
        if (!level.hasChunkAt(pos)) {
            return false;
        }
        final var old = level.getBlockState(pos);
        if (old.isAir() || !toClear(level, room, pos, old)) {
            return false;
        }
        ColonyDome.put(level, pos, Blocks.AIR.defaultBlockState());
        // Particles show on the 1st, 5th, 9th and later clears, one in every four.
        if (clearedCount++ % CLEAR_PER_STEP == 0) {
            particles(level, pos, old, 2);
        }
        sound(level, pos);
        return true;
    }

    /** Grow the next block: bottom-most placements first, shuffled within a layer, grounded. */
    private void growNext(CoreBlockEntity core, ServerLevel level, ColonyRoomProject room) {
        final List<RoomPlacement> placements = blueprint.placements();
        final int size = placements.size();
        // The lowest loaded layer still holding an open placement.
        int layer = Integer.MAX_VALUE;
        boolean sawUnloaded = false;
        // This loop only visits open placements. nextClearBit returns at least size once all are
        // set, which ends the loop.
        for (int index = done.nextClearBit(0); index < size; index = done.nextClearBit(index + 1)) {
            if (!level.hasChunkAt(placements.get(index).pos())) {
                sawUnloaded = true;
                continue;
            }
            layer = Math.min(layer, placements.get(index).pos().getY());
        }
        // No open placement is loaded. The room may finish only if none of its open placements is
        // in an unloaded chunk either.
        if (layer == Integer.MAX_VALUE) {
            // Only a room with no open placement in unloaded chunks may finish.
            if (!sawUnloaded) {
                finish(core, level, room);
            }
            return;
        }
        // The open placements of that layer and the one above it, in shuffled order.
        final var band = new ArrayList<Integer>();
        for (int index = done.nextClearBit(0); index < size; index = done.nextClearBit(index + 1)) {
            final var pos = placements.get(index).pos();
            // The layer is the lowest loaded open Y, so the band holds only that layer and the one
            // above it.
            if (pos.getY() <= layer + 1 && level.hasChunkAt(pos)) {
                band.add(index);
            }
        }
        band.sort(Comparator.comparingInt(index -> rank[index]));

        // The first pass skips cells above the layer that stand on nothing;
        // the second pass takes whatever is left.
        String waiting = null;
        for (int pass = 0; pass < 2; pass++) {
            for (int index : band) {
                if (done.get(index)) {
                    continue;
                }
                final var placement = placements.get(index);
                final var pos = placement.pos();
                // Cells in the upper row that have no support are left for the second pass. A row
                // is never held back forever for want of footing.
                if (pass == 0 && pos.getY() > layer && !standsOnSomething(level, pos)) {
                    continue;
                }
                if (settled(level, room, placement)) {
                    done.set(index);
                    continue;
                }
                lastBody = null;
                switch (grow(core, level, room, index, placement, false)) {
                    case GREW -> {
                        waitsForBody = null;
                        room.setProgress(done.cardinality());
                        return;   // one block per step
                    }
                    // Keep trying later cells past a blocked one. Only the first blocking body is
                    // noted.
                    case WAIT -> {
                        if (waiting == null) {
                            waiting = lastBody;
                        }
                    }
                    // Without biomass, or after a re-plan, the rest of the band would fail as
                    // well, or refers to a layout that no longer applies.
                    case NO_BIOMASS, MOVED -> {
                        return;
                    }
                }
            }
        }
        room.setProgress(done.cardinality());
        waitsForBody = waiting;
    }

    /** How one growth attempt ended. */
    private enum Grown {
        /** Placed. */
        GREW,
        /** Not placed for now -- a body stands in the way. */
        WAIT,
        /** Not placed -- no biomass. */
        NO_BIOMASS,
        /** Not placed -- the room was re-planned around the cell's block. */
        MOVED
    }

    /**
     * Place one block if the cell is clear of bodies, the block there may be
     * grown over and the biomass is paid. A block the room may not grow over
     * makes the room re-plan instead. A blocking body's name is left in
     * {@link #lastBody}.
     */
    private Grown grow(CoreBlockEntity core, ServerLevel level, ColonyRoomProject room,
                       int index, RoomPlacement placement, boolean regrowth) {
        final var pos = placement.pos();
        final var old = level.getBlockState(pos);
        // Bodies are checked before paying, so no biomass is spent on a cell that cannot be placed
        // yet.
        if (!clearOfBodies(core, level, room, pos)) {
            return Grown.WAIT;
        }
        final var way = ColonyStructurePlanner.colonyWay(level, room, pos, old);
        // The room re-plans only when the block is not colony road, is not the colony's own growth
        // in a grown room, and may not be grown over.
        if (!way
                && !ownGrowth(room, index, old)
                && !ColonyStructurePlanner.growsOver(level, pos, old)) {
            move(core, level, room, pos, old);
            return Grown.MOVED;
        }
        // Regrowth pays per the block found there, and it never sets the stall on biomass, which
        // belongs to construction only.
        final boolean paid = regrowth
                ? ColonyBiomass.payToRegrow(core, old)
                : core.spendBiomass(growCost());
        if (!paid) {
            if (!regrowth) {
                waitsForBiomass = true;
            }
            return Grown.NO_BIOMASS;
        }
        waitsForBiomass = false;
        // Colony road in the cell is handed back before the room's block replaces it.
        if (way) {
            ColonyStructurePlanner.takeBackWay(level, room, pos, old);
        }
        ColonyDome.put(level, pos, placement.state());
        room.markPlacedByColony(index);
        if (!regrowth) {
            done.set(index);
            grownCount++;
        } else {
            regrownCount++;
        }
        particles(level, pos, placement.state(), 4);
        sound(level, pos);
        // A new storage block changes what shared storage can reach.
        if (placement.role() == RoomPlacement.Role.STORAGE) {
            SharedStorage.invalidate(core);
        }
        // Road cells outside the room join the road network.
        if (placement.role() == RoomPlacement.Role.ROAD
                && !room.bounds().contains(pos)) {
            core.roadNetwork().registerPlaced(pos, level.getGameTime());
            room.renewRoad(pos);
        }
        core.setChanged();
        return Grown.GREW;
    }

    /** Is the block in this cell one the colony itself grew there for a grown room? */
    private static boolean ownGrowth(ColonyRoomProject room, int index,
                                     BlockState old) {
        // A grown room does not re-plan over these block kinds when it placed them itself.
        return room.grown()
                && room.wasPlacedByColony(index)
                && (old.is(ModBlocks.CORE_SHELL)
                || old.is(ModBlocks.GLOW_POD)
                || old.is(ModBlocks.CORE_MESH)
                || old.is(Blocks.OAK_STAIRS));
    }

    /** Every loaded placement accounted for: re-check them all, then mark the room complete. */
    private void finish(CoreBlockEntity core, ServerLevel level, ColonyRoomProject room) {
        final List<RoomPlacement> placements = blueprint.placements();
        // Blocks may have been broken since they were marked done, so every loaded placement is
        // checked again. Placements in unloaded chunks keep their bits.
        for (int index = 0; index < placements.size(); index++) {
            if (level.hasChunkAt(placements.get(index).pos())
                    && !settled(level, room, placements.get(index))) {
                done.clear(index);
            }
        }
        room.setProgress(done.cardinality());
        if (done.cardinality() < placements.size()) {
            return;
        }
        room.markComplete(placements.size());
        broken.remove(room.id());
        SharedStorage.invalidate(core);
        ObriRoMod.LOGGER.info("The colony's {} has grown at {} ({} blocks grown so far by this Core)",
                room.type().label().toLowerCase(),
                room.center().toShortString(), grownCount);
        forget();
        core.setChanged();
    }

    /**
     * Is the placement accounted for? It is when its block is in place, when
     * it is a retired road, or when its policy accepts the block standing there.
     */
    public static boolean settled(ServerLevel level, ColonyRoomProject room,
                                  RoomPlacement placement) {
        final var pos = placement.pos();
        // A cell outside the build height can never be placed, so it counts as settled and the
        // room can still finish.
        if (level.isOutsideBuildHeight(pos)) {
            return true;
        }
        if (!level.hasChunkAt(pos)) {
            return false;
        }
        final var state = level.getBlockState(pos);
        if (placement.isSatisfiedBy(state)
                || (placement.role() == RoomPlacement.Role.ROAD
                && room.roadRetired(pos))) {
            return true;
        }
        return switch (placement.policy()) {
            // TERRAIN_SUPPORT accepts any solid block that is not clearable. GROUND accepts any
            // block that is not natural surface, or any block with a block entity. REQUIRED
            // accepts only the blueprint's own block.
            case TERRAIN_SUPPORT -> !state.isAir() && !state.canBeReplaced()
                    && !ColonyStructurePlanner.clearable(level, pos, state);
            case GROUND -> !ColonyStructurePlanner.isNaturalSurface(state)
                    || level.getBlockEntity(pos) != null;
            case REQUIRED -> false;
        };
    }

    /** Does a block below, or horizontally beside, the cell hold it up? */
    private static boolean standsOnSomething(ServerLevel level, BlockPos pos) {
        if (solid(level, pos.below())) {
            return true;
        }
        for (var dir : Direction.Plane.HORIZONTAL) {
            if (solid(level, pos.relative(dir))) {
                return true;
            }
        }
        return false;
    }

    private static boolean solid(ServerLevel level, BlockPos pos) {
        // A block is solid if it is not air and cannot be replaced by placement.
        final var state = level.getBlockState(pos);
        return !state.isAir() && !state.canBeReplaced();
    }

    /**
     * Is the cell clear of bodies? Owned units are asked to step off; bodies
     * that do not hold up growth are moved out once the cell has been blocked
     * for 600 ticks.
     */
    private boolean clearOfBodies(CoreBlockEntity core, ServerLevel level,
                                  ColonyRoomProject room, BlockPos pos) {
        final var standing = standing(level, pos);
        if (standing.isEmpty()) {
            blockedSince.remove(pos.asLong());
            return true;
        }
        // Only the first time a cell is found blocked is recorded, so the wait counts from then.
        final long since = blockedSince.computeIfAbsent(pos.asLong(), cell -> clock);
        LivingEntity waited = null;
        for (var body : standing) {
            final boolean counted = waitsFor(body);
            if (!counted && body instanceof Mob mote
                    && body instanceof CoreLinked
                    && core.ownsUnit(body)) {
                CoreTraffic.askToStepOff(mote, pos);
            }
            // A body holds up growth if it is a kind that is always waited for, if the cell has
            // been blocked for under 600 ticks, or if no spot to move it to is found. Because of
            // the short-circuit, moveOut is only tried for other bodies once the wait has passed.
            // Only the first body still in the way is kept for the status note.
            if ((counted || clock - since < 600L || !moveOut(core, level, room, body))
                    && waited == null) {
                waited = body;
            }
        }
        // Ask for the bodies again, because moving some out may have emptied the cell, or another
        // body may have stepped in meanwhile.
        if (waited == null && standing(level, pos).isEmpty()) {
            blockedSince.remove(pos.asLong());
            return true;
        }
        if (waited != null) {
            lastBody = bodyName(waited) + " at " + pos.toShortString();
        }
        return false;
    }

    /** Players, growths, turrets and mounts carrying a player hold up growth until they leave. */
    public static boolean waitsFor(LivingEntity body) {
        // Only these bodies are never moved out; every other body may be.
        return body instanceof Player
                || body instanceof CoreGrowthEntity
                || body instanceof CoreTurretEntity
                || ColonyDome.carriesPlayer(body);
    }

    /** Living bodies whose hitbox intersects the cell, worms and mites aside. */
    private static List<LivingEntity> standing(ServerLevel level, BlockPos pos) {
        // Shrinking the cell's box keeps out bodies that merely touch a face, such as one standing
        // on top of the cell or right beside it.
        return level.getEntitiesOfClass(LivingEntity.class, new AABB(pos).deflate(0.001),
                body -> body.isAlive()
                        && !body.isSpectator()
                        && !(body instanceof CoreWormEntity)
                        && !(body instanceof CoreMiteEntity));
    }

    /** A body's name for the status note. */
    private static String bodyName(LivingEntity body) {
        final String name = body instanceof Player
                ? "player"
                : body.getType().getDescription().getString().toLowerCase(Locale.ROOT)
                        + (ColonyDome.carriesPlayer(body) ? " a player rides" : "");
        // An empty name falls back to 'x', which avoids charAt on an empty string and yields "a ".
        return ("aeiou".indexOf(name.isEmpty() ? 'x' : name.charAt(0)) >= 0 ? "an " : "a ") + name;
    }

    /** Reach of the search for a spot to move a body to. */
    private static final int MOVE_REACH = 12;
    private static final int MOVE_REACH_UP = 6;

    private static volatile List<BlockPos> moveOffsets;

    /** Offsets within the move reach, nearest first; built once. */
    private static List<BlockPos> moveOffsets() {
        // Two threads may both build the list. Both build the same contents, so either result
        // serves.
        var offsets = moveOffsets;
        if (offsets != null) {
            return offsets;
        }
        final var ring = new ArrayList<BlockPos>();
        for (int dx = -MOVE_REACH; dx <= MOVE_REACH; dx++) {
            for (int dy = -MOVE_REACH_UP; dy <= MOVE_REACH_UP; dy++) {
                for (int dz = -MOVE_REACH; dz <= MOVE_REACH; dz++) {
                    ring.add(new BlockPos(dx, dy, dz));
                }
            }
        }
        ring.sort(Comparator.comparingInt(
                off -> off.getX() * off.getX() + off.getY() * off.getY() + off.getZ() * off.getZ()));
        moveOffsets = List.copyOf(ring);
        return moveOffsets;
    }

    /**
     * Move a body to the nearest spot outside the blueprint's cells with
     * sturdy footing, room for its hitbox and no other body in the way.
     */
    private boolean moveOut(CoreBlockEntity core, ServerLevel level,
                            ColonyRoomProject room, LivingEntity body) {
        final var blocked = new LongOpenHashSet();
        for (var placement : ColonyStructurePlanner.roomBlueprint(room).placements()) {
            blocked.add(placement.pos().asLong());
        }
        final var at = body.blockPosition();
        // There are 25 × 13 × 25 = 8125 offsets, tried nearest first, so the closest fitting spot
        // wins.
        for (var offset : moveOffsets()) {
            final var spot = at.offset(offset);
            if (blocked.contains(spot.asLong()) || !level.hasChunkAt(spot)) {
                continue;
            }
            final var floor = spot.below();
            // The block below must offer a sturdy top face to stand on.
            if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) {
                continue;
            }
            final var box = body.getDimensions(body.getPose())
                    .makeBoundingBox(Vec3.atBottomCenterOf(spot));
            if (touchesAny(blocked, box)
                    || !level.noCollision(body, box)
                    || !level.getEntitiesOfClass(LivingEntity.class, box,
                    other -> other != body && other.isAlive()).isEmpty()) {
                continue;
            }
            // The body lands at the bottom centre of the spot, matching the box just checked.
            body.teleportTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
            body.resetFallDistance();
            // Stop the mob's path so it does not keep walking a route set before the move.
            if (body instanceof Mob mote) {
                mote.getNavigation().stop();
            }
            movedOut++;
            // 600 ticks is 30 seconds at 20 ticks a second, which is the figure logged here.
            ObriRoMod.LOGGER.info("The colony's {} at {} moved {} at {} out of its way to {} (it stood in a cell for {} s)",
                    room.type().label().toLowerCase(), room.center().toShortString(),
                    bodyName(body), at.toShortString(), spot.toShortString(), 30);
            return true;
        }
        return false;
    }

    /** Does a body's box overlap any blueprint cell? */
    private static boolean touchesAny(LongOpenHashSet cells, AABB box) {
        // Subtracting 1e-4 stops a box that ends exactly on a block edge from counting the next
        // block. A box from x = 0 to x = 1 covers only block 0.
        for (int x = (int) Math.floor(box.minX); x <= (int) Math.floor(box.maxX - 1e-4); x++) {
            for (int y = (int) Math.floor(box.minY); y <= (int) Math.floor(box.maxY - 1e-4); y++) {
                for (int z = (int) Math.floor(box.minZ); z <= (int) Math.floor(box.maxZ - 1e-4); z++) {
                    if (cells.contains(BlockPos.asLong(x, y, z))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------
    // Re-planning
    // ---------------------------------------------------------------------

    /** A block the room may not grow over stands in a cell: re-plan the room around it. */
    private void move(CoreBlockEntity core, ServerLevel level, ColonyRoomProject room,
                      BlockPos pos, BlockState blocker) {
        // The room is marked as relocating before the planner runs.
        room.markRelocating(pos);
        final var result = ColonyStructurePlanner.replanRoom(
                level, room, List.of(), core.roomsOtherThan(room));
        if (result.relocated()) {
            retire(core, result);
        }
        moves++;
        ObriRoMod.LOGGER.info("{} moved for the block at {} ({}): {}",
                room.type().label(), pos.toShortString(), blocker,
                result.relocated()
                        ? "to " + room.center().toShortString()
                        : "no new site yet");
        broken.remove(room.id());
        // The layout changed, so per-room state is dropped. The next step prepares the new centre
        // and version.
        forget();
        SharedStorage.invalidate(core);
        core.setChanged();
    }

    /**
     * Queue the old layout's blocks for taking back, except those the new
     * layout places at the same positions and vein blocks.
     */
    private void retire(CoreBlockEntity core, ColonyStructurePlanner.RelocationResult result) {
        final var successor = new HashSet<BlockPos>();
        // Positions the new layout also uses keep their blocks. Vein blocks are never taken back.
        result.replacement().ifPresent(blueprint -> blueprint.placements()
                .forEach(placement -> successor.add(placement.pos())));
        for (var placement : result.reclaimablePlacements()) {
            if (!successor.contains(placement.pos())
                    && placement.role() != RoomPlacement.Role.VEIN) {
                withdraw.add(new Withdrawal(placement.pos(), placement.state()));
            }
        }
        // The whole list is re-sorted highest first, so older and newer entries mix by height.
        // Blocks come down from the top.
        withdraw.sort(Comparator
                .comparingInt((Withdrawal w) -> w.pos().getY())
                .reversed());
        core.setChanged();
    }

    /**
     * Take back a few blocks of abandoned layouts. A block counts only while it
     * is still what was placed and no planned room wants its position; a
     * container's items go into shared storage, or drop when it is full.
     */
    private boolean takeBack(CoreBlockEntity core, ServerLevel level) {
        int freed = 0;
        int index = 0;
        // Entries in unloaded chunks stay queued and are stepped over. Loaded entries leave the
        // queue whether or not their block is taken back. Only blocks actually removed count
        // toward the limit of four.
        while (index < withdraw.size() && freed < CLEAR_PER_STEP) {
            final var held = withdraw.get(index);
            if (!level.hasChunkAt(held.pos())) {
                index++;
                continue;
            }
            withdraw.remove(index);
            final var now = level.getBlockState(held.pos());
            // A block counts only while it is still the block placed there. Placed dirt also
            // counts after turning into farmland or grass.
            final boolean dome = now.is(held.state().getBlock())
                    || (held.state().is(Blocks.DIRT)
                            && (now.is(Blocks.FARMLAND) || now.is(Blocks.GRASS_BLOCK)));
            if (!dome || core.isPlannedRoomPosition(held.pos())) {
                continue;
            }
            if (level.getBlockEntity(held.pos()) instanceof Container cache) {
                final var docknear = Vec3.atCenterOf(held.pos());
                for (int slot = 0; slot < cache.getContainerSize(); slot++) {
                    // Items go to shared storage first; whatever does not fit drops at the block's
                    // centre.
                    final ItemStack item = cache.removeItemNoUpdate(slot);
                    if (!item.isEmpty()) {
                        final var rest = SharedStorage.insert(level, core, item);
                        if (!rest.isEmpty()) {
                            Containers.dropItemStack(level, docknear.x, docknear.y, docknear.z, rest);
                        }
                    }
                }
                core.storageChangedOutside();
            }
            ColonyDome.put(level, held.pos(), Blocks.AIR.defaultBlockState());
            core.roadNetwork().removeSegment(held.pos());
            particles(level, held.pos(), now, 2);
            sound(level, held.pos());
            takenBack++;
            freed++;
        }
        if (freed > 0) {
            core.setChanged();
        }
        return freed > 0;
    }

    // ---------------------------------------------------------------------
    // Damage
    // ---------------------------------------------------------------------

    /**
     * Checks one finished room per call, in rotation: notes its broken
     * required cells and regrows those broken for long enough.
     */
    private void inspectStep(CoreBlockEntity core, ServerLevel level) {
        final var finished = new ArrayList<ColonyRoomProject>();
        for (var room : core.rooms()) {
            if (CoreBlockEntity.roomStands(room)) {
                finished.add(room);
            }
        }
        // Forget holes of rooms that no longer stand.
        broken.keySet().removeIf(id -> finished.stream().noneMatch(
                room -> room.id().equals(id)));
        if (finished.isEmpty()) {
            return;
        }
        // floorMod keeps the index in range even after inspectTurn overflows to a negative value.
        // With three finished rooms, turns 0, 1, 2 and 3 inspect rooms 0, 1, 2 and 0.
        final var room = finished.get(Math.floorMod(inspectTurn++, finished.size()));
        final List<RoomPlacement> placements =
                ColonyStructurePlanner.roomBlueprint(room).placements();
        final var cells = broken.computeIfAbsent(room.id(), id -> new HashMap<>());
        final var missing = new HashSet<Long>();
        int unloaded = 0;
        for (var placement : placements) {
            // Only REQUIRED cells are watched, and retired road cells are skipped.
            if (placement.policy() != RoomPlacement.Policy.REQUIRED
                    || (placement.role() == RoomPlacement.Role.ROAD
                            && room.roadRetired(placement.pos()))) {
                continue;
            }
            if (!level.hasChunkAt(placement.pos())) {
                unloaded++;
                continue;
            }
            final var found = level.getBlockState(placement.pos());
            final var renewed = placement.renewed(found);
            if (renewed != null) {
                // A block that can be renewed in place is set right away.
                level.setBlock(placement.pos(), renewed, 3);
                continue;
            }
            if (!placement.isSatisfiedBy(found)) {
                final long key = placement.pos().asLong();
                missing.add(key);
                // putIfAbsent keeps the first-seen time across inspections.
                cells.putIfAbsent(key, clock);
            }
        }
        // Cells found whole again stop being tracked.
        cells.keySet().retainAll(missing);

        // Iterate over a copy, because regrown cells are removed from the map inside the loop.
        for (var slot : new ArrayList<>(cells.entrySet())) {
            if (clock - slot.getValue() < regrowTicks()) {
                continue;
            }
            final var pos = BlockPos.of(slot.getKey());
            for (int index : ColonyStructurePlanner.roomPlacementsAt(room, pos)) {
                final var placement = placements.get(index);
                if (placement.policy() != RoomPlacement.Policy.REQUIRED
                        || placement.isSatisfiedBy(level.getBlockState(pos))) {
                    continue;
                }
                final var growth = grow(core, level, room, index, placement, true);
                // A re-plan has already dropped this room's holes, so stop here.
                if (growth == Grown.MOVED) {
                    return;
                }
                if (growth == Grown.GREW) {
                    cells.remove(slot.getKey());
                }
                // At most one growth attempt per cell. An unpaid cell stays tracked and is tried
                // on a later inspection.
                break;
            }
        }
        // The damage count is reported only when every checked cell was loaded, so a count that is
        // missing unloaded holes is never published.
        if (unloaded == 0) {
            room.updateDamage(cells.size());
        }
    }

    // ---------------------------------------------------------------------
    // Settings and status notes
    // ---------------------------------------------------------------------

    /** Ticks between growth steps, from config. */
    public static int growTicks() {
        return ColonyConfig.get(ColonyConfig.ROOM_GROW_TICKS);
    }

    /** Biomass one grown block costs, from config. */
    public static long growCost() {
        return ColonyConfig.tenths(ColonyConfig.ROOM_COST_PER_BLOCK);
    }

    /** How long a hole waits before the colony regrows it. */
    public static long regrowTicks() {
        return ColonyDome.regrowTicks();
    }

    /** What the room under construction is doing or waiting for, if anything. */
    @Nullable
    public String growingNote(ColonyRoomProject room) {
        if (!room.id().equals(growing)) {
            return null;
        }
        if (!toClear.isEmpty()) {
            return "clearing its ground";
        }
        if (waitsForBiomass) {
            return "waits for biomass";
        }
        if (waitsForBody != null) {
            return "waits for " + waitsForBody;
        }
        return null;
    }

    /** Is this room under construction and stalled on biomass? */
    public boolean waitsForBiomass(ColonyRoomProject room) {
        return room.id().equals(growing) && waitsForBiomass;
    }

    /** How many holes the colony is tracking in a finished room. */
    public int brokenCount(ColonyRoomProject room) {
        final var cells = broken.get(room.id());
        return cells == null ? 0 : cells.size();
    }

    /** A finished room's hole count and its next regrowth, spelled plainly. */
    public String brokenNote(ColonyRoomProject room) {
        final var cells = broken.get(room.id());
        if (cells == null || cells.isEmpty()) {
            return "";
        }
        // The orElse is never reached, because the map is not empty here.
        final long soonest = cells.values().stream().mapToLong(Long::longValue).min().orElse(clock);
        // For example, with regrowTicks 600, a first sighting at tick 1000 and a clock of 1300,
        // this gives (1000 + 600 - 1300) / 20 = 15 s. Integer division shows the last 19 ticks as
        // 0, which reads as growing back.
        final long seconds = Math.max(0L, (soonest + regrowTicks() - clock) / 20);
        return cells.size() + " broken, " + (seconds == 0
                ? "growing back (each 1 biomass into an empty cell)"
                : "the next grows back in " + seconds + " s");
    }

    // ---------------------------------------------------------------------
    // Instant growth
    // ---------------------------------------------------------------------

    /**
     * Grow a whole room in one stroke: no biomass, no timer. Returns the first
     * position holding a block the room may not grow over, or null once the
     * room is complete.
     */
    @Nullable
    public static BlockPos growAllNow(CoreBlockEntity core, ServerLevel level, ColonyRoomProject room) {
        final List<RoomPlacement> placements =
                ColonyStructurePlanner.roomBlueprint(room).placements();
        // Placements are grown in index order, with no body check and no cost. On a blocking
        // block, the blocks already placed stay in place.
        for (int index = 0; index < placements.size(); index++) {
            final var placement = placements.get(index);
            if (settled(level, room, placement)) {
                continue;
            }
            final var pos = placement.pos();
            final var old = level.getBlockState(pos);
            final var way = ColonyStructurePlanner.colonyWay(level, room, pos, old);
            if (!way && !ColonyStructurePlanner.growsOver(level, pos, old)) {
                return pos;
            }
            if (way) {
                ColonyStructurePlanner.takeBackWay(level, room, pos, old);
            }
            ColonyDome.put(level, pos, placement.state());
            room.markPlacedByColony(index);
        }
        room.markComplete(placements.size());
        SharedStorage.invalidate(core);
        return null;
    }

    // ---------------------------------------------------------------------
    // Persistence
    // ---------------------------------------------------------------------

    public CompoundTag save() {
        final var sothat = new CompoundTag();
        // Only the take-back queue is written. Construction state is rebuilt by prepare after
        // loading.
        if (!withdraw.isEmpty()) {
            final var walking = new ListTag();
            for (var held : withdraw) {
                final var tag = new CompoundTag();
                tag.putLong("pos", held.pos().asLong());
                tag.put("state", NbtUtils.writeBlockState(held.state()));
                walking.add(tag);
            }
            sothat.put("takeBack", walking);
        }
        return sothat;
    }

    public void load(CompoundTag tag) {
        withdraw.clear();
        for (var entry : tag.getList("takeBack", Tag.TAG_COMPOUND)) {
            final var held = (CompoundTag) entry;
            withdraw.add(new Withdrawal(
                    BlockPos.of(held.getLong("pos")),
                    NbtUtils.readBlockState(
                            BuiltInRegistries.BLOCK.asLookup(), held.getCompound("state"))));
        }
        // With growing cleared, the next growth step prepares the room afresh.
        forget();
    }

    // ---------------------------------------------------------------------
    // Internals
    // ---------------------------------------------------------------------

    private void forget() {
        // rank, done and growingVersion stay as they are; prepare overwrites them before use.
        growing = null;
        growingCenter = null;
        blueprint = null;
        toClear.clear();
        waitsForBiomass = false;
        waitsForBody = null;
        // Block timers restart, so a new room's waits do not inherit old ones.
        blockedSince.clear();
    }

    private static void particles(ServerLevel level, BlockPos pos, BlockState state, int motes) {
        final var centre = Vec3.atCenterOf(pos);
        // Air gives no block particles; the pop particles always show.
        if (!state.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    centre.x, centre.y, centre.z, motes * 2, 0.3, 0.3, 0.3, 0.05);
        }
        level.sendParticles(ParticleTypes.SCULK_CHARGE_POP,
                centre.x, centre.y, centre.z, motes, 0.35, 0.35, 0.35, 0.02);
    }

    private void sound(ServerLevel level, BlockPos pos) {
        // One sound per 20 ticks at most, shared by clearing, growth and take-back.
        if (clock - lastSound < SOUND_GAP_TICKS) {
            return;
        }
        lastSound = clock;
        level.playSound(null, pos, SoundEvents.SCULK_BLOCK_SPREAD, SoundSource.BLOCKS,
                0.6F, 0.8F + level.getRandom().nextFloat() * 0.3F);
    }
}
