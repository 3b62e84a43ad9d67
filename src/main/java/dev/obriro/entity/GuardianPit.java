package dev.obriro.entity;

import dev.obriro.block.SilkLidBlock;
import dev.obriro.block.entity.CoreBlockEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** The Guardian's pit: one 2x2 hole, {@link #depth()} blocks deep, with a silk {@link dev.obriro.block.SilkLidBlock SilkLid}
 laid across the mouth. The whole shape is planned and checked before a single block is cut. */
final class GuardianPit {
    /** The width of the pit on each side. */
    static final int SIDE = 2;
    /**
     * The config is read on every call, so a changed setting reaches new plans only. A saved pit
     * keeps its own depth, taken from its cells.
     */
    static int depth() {
        return dev.obriro.config.ColonyConfig.get(dev.obriro.config.ColonyConfig.GUARDIAN_PIT_DEPTH);
    }
    /** It will not lay one any farther than this. */
    static final double PIT_REACH = 6.5;
    /** The farthest out it looks for a lair to dig -- small, close to home. */
    static final int APPROACH_LOOK = 6;
    /** The strongest sideways push {@link #dropIn} gives a body. */
    static final double DROP_PUSH = 0.3;

    /**
     * Holds static helpers only; never instantiated.
     */
    private GuardianPit() {}

    /** One pit.
     *
     * @param lid    the four cells that take the SilkLid blocks, in row-major order (NW, NE, SW, SE)
     * @param cells  the four columns of space under them, {@code depth()} deep each
     * @param stand  where the guardian stands while it works the pit
     * @param was    the ground most of the lid cells were cut from */
    record Pit(List<BlockPos> lid, List<BlockPos> cells, BlockPos stand, SilkLidBlock.Ground was) {
        /**
         * Only the NW cell because plan sorts the lid by z, then x, and save and load keep that
         * order. A lid list in any other order would shift every corner.
         */
        BlockPos northWest() { return lid.get(0); }
        /** How many blocks deep the pit is, under the lid. */
        int depth() { return cells.size() / SIDE / SIDE; }

        /** A pit's lid cells are those four alone. */
        boolean lidCell(BlockPos pos) { return lid.contains(pos); }

        /** The corner of the lid {@code cell} is. */
        SilkLidBlock.Corner corner(BlockPos cell) {
            // With the lid sorted row-major, both offsets are 0 or 1, so each of the four cells
            // maps to one corner.
            return SilkLidBlock.Corner.at(cell.getX() - northWest().getX(), cell.getZ() - northWest().getZ());
        }

        /** The hole itself, from its floor up to the top of the lid. */
        net.minecraft.world.phys.AABB space() {
            BlockPos nw = northWest();
            // Example: a lid at y 64 with depth 3 gives a box from y 61 to 65, covering every cell
            // and the lid block.
            int bottom = nw.getY() - depth();
            return new net.minecraft.world.phys.AABB(nw.getX(), bottom, nw.getZ(), nw.getX() + SIDE, nw.getY() + 1, nw.getZ() + SIDE);
        }

        /** The middle of the lid's top -- where a body is tipped in. */
        net.minecraft.world.phys.Vec3 top() {
            BlockPos nw = northWest();
            return new net.minecraft.world.phys.Vec3(nw.getX() + SIDE / 2.0, nw.getY() + 1.0, nw.getZ() + SIDE / 2.0);
        }

        boolean holds(Entity body) {
            net.minecraft.world.phys.Vec3 at = body.position();
            net.minecraft.world.phys.AABB room = space();
            // X and z bounds are inclusive. A body standing on the lid (y = maxY) is not held; one
            // must sink more than half a block below the lid top.
            return at.x >= room.minX && at.x <= room.maxX
                && at.z >= room.minZ && at.z <= room.maxZ
                && at.y >= room.minY - 0.1 && at.y < room.maxY - 0.5;
        }

        /** The first square still to cut: the lid layer first, then the cells under it from the top down.
         *  Null once everything is open. */
        @Nullable BlockPos next(ServerLevel level) {
            // A lid block counts as done in the lid layer, but the cells under it must all be
            // open.
            for (BlockPos cell : lid) {
                BlockState state = level.getBlockState(cell);
                if (!GuardianLair.dug(state) && !SilkLidBlock.lid(state)) return cell;
            }
            for (BlockPos cell : cells) {
                if (!GuardianLair.dug(level.getBlockState(cell))) return cell;
            }
            return null;
        }

        /** Whether every lid cell is loaded and still holds a lid. */
        boolean whole(ServerLevel level) {
            for (BlockPos cell : lid) {
                if (!level.isLoaded(cell) || !SilkLidBlock.lid(level.getBlockState(cell))) return false;
            }
            return true;
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.put("Lid", new LongArrayTag(lid.stream().mapToLong(BlockPos::asLong).toArray()));
            tag.put("Cells", new LongArrayTag(cells.stream().mapToLong(BlockPos::asLong).toArray()));
            tag.putLong("Stand", stand.asLong());
            tag.putString("Was", was.getSerializedName());
            return tag;
        }

        static @Nullable Pit load(CompoundTag tag) {
            long[] lid = tag.getLongArray("Lid");
            // Only the lid length and Stand are checked. Cells is taken as saved, and depth()
            // follows its size.
            if (lid.length != SIDE * SIDE || !tag.contains("Stand", Tag.TAG_LONG)) return null;
            List<BlockPos> lidCells = new ArrayList<>();
            List<BlockPos> pitCells = new ArrayList<>();
            for (long key : lid) lidCells.add(BlockPos.of(key));
            for (long key : tag.getLongArray("Cells")) pitCells.add(BlockPos.of(key));
            SilkLidBlock.Ground was = SilkLidBlock.Ground.OTHER;
            // An unknown or missing name leaves the ground as OTHER.
            for (SilkLidBlock.Ground g : SilkLidBlock.Ground.values()) if (g.getSerializedName().equals(tag.getString("Was"))) was = g;
            return new Pit(List.copyOf(lidCells), List.copyOf(pitCells), BlockPos.of(tag.getLong("Stand")), was);
        }
    }

    /** An attempt at a pit, and if it failed, why. */
    record Planned(@Nullable Pit pit, String why) {
        static Planned none(String why) { return new Planned(null, why); }
    }

    /** A pit at a cave mouth: the 2x2 of floor under {@code mouth}, reaching along {@code way} and to its clockwise side.
     *  The guardian stands one block back from the mouth, a block down. */
    static Planned atMouth(ServerLevel level, @Nullable CoreBlockEntity core, BlockPos mouth, Direction way) {
        Direction side = way.getClockWise();
        BlockPos floor = mouth.below();
        List<BlockPos> columns = List.of(floor, floor.relative(side), floor.relative(way), floor.relative(way).relative(side));
        // The stand is one block back from the mouth, against way, and one block down.
        return plan(level, core, columns, mouth.relative(way.getOpposite()).below());
    }

    /** A pit in a cave: along whichever horizontal way the floor runs farthest from {@code home} (up to six blocks, following
     *  it up and down a block at a time), three blocks out from home. The guardian stands at home. */
    static Planned inCave(ServerLevel level, @Nullable CoreBlockEntity core, BlockPos home) {
        Direction best = null;
        int bestRun = 0;
        for (Direction way : Direction.Plane.HORIZONTAL) {
            int run = 0;
            int y = home.getY();
            for (int k = 1; k <= 6; k++) {
                // y carries over from the last floor found, so each step searches from where the
                // previous one landed.
                BlockPos cell = CoreGuardianEntity.groundCell(level, new BlockPos(home.getX(), y, home.getZ()).relative(way, k), 1);
                if (cell == null) break;
                y = cell.getY();
                run = k;
            }
            // Strict > means a tie keeps the earlier way in HORIZONTAL order.
            if (run > bestRun) { bestRun = run; best = way; }
        }
        int out = 3;
        // The floor must run at least as far as the far edge of the pit.
        if (best == null || bestRun < out + SIDE - 1) return Planned.none("the cave's floor runs out within " + (out + SIDE - 1) + " blocks of its home on every side");

        // This search starts at home's own height, not at the height the run reached.
        BlockPos first = CoreGuardianEntity.groundCell(level, home.relative(best, out), SIDE);
        if (first == null) return Planned.none("no floor " + out + " blocks out on the way in");
        BlockPos floor = first.below();
        Direction side = best.getClockWise();
        List<BlockPos> columns = List.of(floor, floor.relative(side), floor.relative(best), floor.relative(best).relative(side));
        return plan(level, core, columns, home);
    }

    /** Lays out a pit under the four {@code columns}, {@link #depth()} deep, and checks it can be dug: the lid layer must be
     *  full-block ground with dry open air over it, every cell diggable with no fluid beside it, and a sturdy floor under each
     *  column. When it cannot, says why. */
    static Planned plan(ServerLevel level, @Nullable CoreBlockEntity core, List<BlockPos> columns, BlockPos stand) {
        int depth = depth();
        // Keys of every lid and cell position, so the fluid check below skips squares that belong
        // to the pit itself.
        it.unimi.dsi.fastutil.longs.LongOpenHashSet planned = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
        List<BlockPos> lid = new ArrayList<>();
        List<BlockPos> cells = new ArrayList<>();
        // Copied to immutable so a caller's mutable positions cannot move the plan afterwards.
        for (BlockPos column : columns) lid.add(column.immutable());
        // Row-major: the order the block is read out, and the order its corners are named.
        lid.sort(Comparator.comparingInt(BlockPos::getZ).thenComparingInt(BlockPos::getX));
        // Cells go layer by layer from the top, each layer in lid order, so next() cuts the pit
        // top-down. Depth 3 gives 12 cells.
        for (int down = 1; down <= depth; down++) for (BlockPos top : lid) cells.add(top.below(down));
        for (BlockPos cell : lid) planned.add(cell.asLong());
        for (BlockPos cell : cells) planned.add(cell.asLong());

        int[] grounds = new int[SilkLidBlock.Ground.values().length];
        for (BlockPos top : lid) {
            if (!level.hasChunkAt(top)) return Planned.none("its ground is not loaded");
            BlockState state = level.getBlockState(top);
            BlockState over = level.getBlockState(top.above());
            if (GuardianLair.dug(state)) return Planned.none("no ground at " + top.toShortString() + " for a lid (open)");
            if (!state.isCollisionShapeFullBlock(level, top)) return Planned.none("the ground at " + top.toShortString() + " is not a full block");
            // The square over each lid cell must be open and dry, or the lid would be laid under a
            // block or in fluid.
            if (!GuardianLair.dug(over) || !over.getFluidState().isEmpty()) return Planned.none("the ground at the way in is not flat (" + top.above().toShortString() + " is not open)");
            grounds[SilkLidBlock.Ground.of(state).ordinal()]++;
        }

        // Lid cells are checked for digging too, since the lid layer is cut before it is spun.
        List<BlockPos> all = new ArrayList<>(lid);
        all.addAll(cells);
        for (BlockPos cell : all) {
            if (!level.hasChunkAt(cell)) return Planned.none("its ground is not loaded");
            BlockState state = level.getBlockState(cell);
            if (!diggable(level, core, cell, state)) return Planned.none("it may not dig " + cell.toShortString() + " (" + name(state) + ")");
            // Fluid inside the pit's own cells is checked by diggable; only fluid next to it counts here.
            for (Direction face : Direction.values()) {
                BlockPos next = cell.relative(face);
                if (!planned.contains(next.asLong()) && !level.getFluidState(next).isEmpty()) return Planned.none("water or lava beside " + cell.toShortString());
            }
        }
        // Each column needs a sturdy floor under its deepest cell.
        for (BlockPos top : lid) {
            // Example: a lid at y 64 with depth 3 has its deepest cell at 61, so the floor is at y
            // 60.
            BlockPos floor = top.below(depth + 1);
            if (!level.getBlockState(floor).isFaceSturdy(level, floor, net.minecraft.core.Direction.UP)) return Planned.none("nothing to floor it at " + floor.toShortString());
        }

        SilkLidBlock.Ground was = SilkLidBlock.Ground.OTHER;
        int most = 0;
        // Every lid cell was tallied above, so at least one count is above zero. A tie goes to the
        // earlier constant.
        for (SilkLidBlock.Ground g : SilkLidBlock.Ground.values()) {
            if (grounds[g.ordinal()] > most) { most = grounds[g.ordinal()]; was = g; }
        }
        // An empty reason marks success.
        return new Planned(new Pit(List.copyOf(lid), List.copyOf(cells), stand.immutable(), was), "");
    }

    /** May the guardian dig this square? With a core, the lair's rules decide; without one, any open square, or any dry,
     *  breakable block without a block entity. A lid is never dug. */
    static boolean diggable(ServerLevel level, @Nullable CoreBlockEntity core, BlockPos cell, BlockState state) {
        if (core != null) return GuardianLair.diggable(level, core, cell, state) && !SilkLidBlock.lid(state);
        if (GuardianLair.dug(state)) return true; // already open
        // A destroy speed below zero marks an unbreakable block.
        return state.getFluidState().isEmpty() && !state.hasBlockEntity() && state.getDestroySpeed(level, cell) >= 0.0F && !SilkLidBlock.lid(state);
    }
    private static String name(BlockState state) { return net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath(); }

    // --- laying it

    /** The ground most common in the ring of squares round the pit, or the one it was cut from if none can be read.
     *  The lid itself is not read. */
    static SilkLidBlock.Ground rimGround(ServerLevel level, Pit pit) {
        BlockPos nw = pit.northWest();
        int[] counts = new int[SilkLidBlock.Ground.values().length];
        // The ring is the 4x4 around the pit minus the inner 2x2: twelve squares.
        for (int dx = -1; dx <= SIDE; dx++) {
            for (int dz = -1; dz <= SIDE; dz++) {
                if (dx >= 0 && dx < SIDE && dz >= 0 && dz < SIDE) continue;
                BlockPos at = nw.offset(dx, 0, dz);
                if (!level.isLoaded(at)) continue;
                BlockState state = level.getBlockState(at);
                // Only solid, full-block ground counts -- not open squares or other lids.
                if (GuardianLair.dug(state) || SilkLidBlock.lid(state) || !state.isCollisionShapeFullBlock(level, at)) continue;
                counts[SilkLidBlock.Ground.of(state).ordinal()]++;
            }
        }
        // Stays the ground the pit was cut from when no ring square qualifies.
        SilkLidBlock.Ground best = pit.was();
        int most = 0;
        for (SilkLidBlock.Ground g : SilkLidBlock.Ground.values()) if (counts[g.ordinal()] > most) { most = counts[g.ordinal()]; best = g; }
        return best;
    }

    /** Spins the lid over the pit in the look of {@code ground}: lids already there are re-dressed, and open, dry lid cells
     *  are filled. Returns how many new lid blocks were laid. */
    static int spin(ServerLevel level, Pit pit, SilkLidBlock.Ground ground) {
        int set = 0;
        for (BlockPos cell : pit.lid()) {
            if (!level.isLoaded(cell)) continue;
            BlockState state = level.getBlockState(cell);
            BlockState want = SilkLidBlock.lid(ground, pit.corner(cell));
            // An unchanged lid is not set again, so a full, matching lid makes no sound.
            if (state.equals(want)) continue;
            // Solid or wet squares are left alone.
            boolean lid = SilkLidBlock.lid(state);
            if (!lid && (!GuardianLair.dug(state) || !state.getFluidState().isEmpty())) continue;
            // Flag 2 only sends a re-dressed lid to clients. Flag 3 also updates neighbours when a
            // new block fills an open square.
            level.setBlock(cell, want, lid ? 2 : 3);
            // Only newly filled squares are counted; re-dressed ones are not.
            if (!lid) set++;
        }
        if (set > 0) {
            var top = pit.top();
            level.playSound(null, top.x, top.y, top.z, SoundEvents.COBWEB_PLACE, SoundSource.HOSTILE, 0.6F, 0.7F);
        }
        return set;
    }

    // --- opening it

    /** Opens every lid within a block of {@code pos} on its own level. Returns how many were opened. */
    static int openAround(ServerLevel level, BlockPos pos) {
        List<BlockPos> cells = new ArrayList<>();
        // The 3x3 of squares at pos's own height, pos included.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            BlockPos at = pos.offset(dx, 0, dz);
            if (level.isLoaded(at) && SilkLidBlock.lid(level.getBlockState(at))) cells.add(at.immutable());
        }
        return open(level, cells);
    }

    /** Blows every lid in {@code lid} clean off, with one burst of particles and sound at their middle. Returns how many were opened. */
    static int open(ServerLevel level, List<BlockPos> lid) {
        int opened = 0;
        double sx = 0, sy = 0, sz = 0;
        BlockState shown = null;
        for (BlockPos cell : lid) {
            if (!level.isLoaded(cell)) continue;
            BlockState state = level.getBlockState(cell);
            if (!SilkLidBlock.lid(state)) continue;
            level.levelEvent(2001, cell, net.minecraft.world.level.block.Block.getId(state));
            level.setBlock(cell, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            // Sums of the top-face centres. For a full lid at NW (10, 64, 20), the averages give
            // (11, 65, 21), which is the same point as top().
            sx += cell.getX() + 0.5; sy += cell.getY() + 1.0; sz += cell.getZ() + 0.5;
            shown = state;
            opened++;
        }
        // Leaving here avoids dividing by zero and keeps shown non-null below.
        if (opened == 0) return 0;
        sx /= opened; sy /= opened; sz /= opened;
        // The particles use the last lid opened.
        level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(net.minecraft.core.particles.ParticleTypes.BLOCK, shown),
            sx, sy, sz, 40, 0.7, 0.15, 0.7, 0.15);

        level.playSound(null, sx, sy, sz, SoundEvents.COBWEB_BREAK, SoundSource.HOSTILE, 1.2F, 0.55F);
        level.playSound(null, sx, sy, sz, SoundEvents.WOOL_BREAK, SoundSource.HOSTILE, 0.9F, 0.6F);
        return opened;
    }

    // --- letting things in

    /** Nudges each body toward the middle of the lid, never harder than {@link #DROP_PUSH}, and never upward. */
    static void dropIn(Pit pit, List<? extends LivingEntity> bodies) {
        net.minecraft.world.phys.Vec3 middle = pit.top();
        for (LivingEntity body : bodies) {
            double dx = middle.x - body.getX(), dz = middle.z - body.getZ();
            double d = Math.sqrt(dx * dx + dz * dz);
            // A body already at the middle is left alone, so there is no division by a near-zero
            // distance.
            if (d < 0.05) continue;
            // Example: 0.4 blocks out gives a push of 0.2; a block or more out is capped at 0.3.
            double push = Math.min(DROP_PUSH, d * 0.5);
            // Downward speed is kept and upward speed is cut to zero.
            body.setDeltaMovement(dx / d * push, Math.min(0.0, body.getDeltaMovement().y), dz / d * push);
            body.hasImpulse = true;
            // hurtMarked makes the server send the new motion to the client.
            body.hurtMarked = true;
        }
    }

    /** The living things standing on or just over the lid that it springs for. */
    static List<LivingEntity> onLid(ServerLevel level, Pit pit) {
        BlockPos nw = pit.northWest();
        // Reaches half a block past each lid edge, and from 0.9 to 1.6 above the lid layer's base.
        net.minecraft.world.phys.AABB top = new net.minecraft.world.phys.AABB(nw.getX() - 0.5, nw.getY() + 0.9, nw.getZ() - 0.5,
            nw.getX() + SIDE + 0.5, nw.getY() + 1.6, nw.getZ() + SIDE + 0.5);
        return level.getEntitiesOfClass(LivingEntity.class, top, SilkLidBlock::springs);
    }

    // --- what's in there

    /** Every living, non-spectator body in the hole that {@code which} picks. */
    static List<LivingEntity> bodies(ServerLevel level, Pit pit, java.util.function.Predicate<LivingEntity> which) {
        // Shrunk sideways so bodies that only touch the outer faces of the hole are not counted.
        return level.getEntitiesOfClass(LivingEntity.class, pit.space().deflate(0.05, 0.0, 0.05),
            body -> body.isAlive() && !body.isSpectator() && which.test(body));
    }

    /** Takes the lid down, leaving the hole open. */
    static void takeDown(ServerLevel level, Pit pit) {
        // Only cells still holding a lid are removed; anything else there is left.
        for (BlockPos cell : pit.lid()) if (level.isLoaded(cell) && SilkLidBlock.lid(level.getBlockState(cell))) level.removeBlock(cell, false);
    }
}
