package dev.obriro.colony;

import dev.obriro.block.InfestedGroundBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.InfectedCarcassEntity;
import dev.obriro.registry.ModBlocks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** A core's carcasses (the ascended trees), the trails that join them to it, and their mending. */
public final class ColonyCarcasses {
    private final ColonyMending mending = new ColonyMending();

    /** The mending of cut-off carcasses. */
    public ColonyMending mending() {
        return mending;
    }

    /** The longest trail a carcass lays toward its colony's ground. */
    private static final int TRAIL_MAX = 48;
    /** How far from the body a carcass may stand. */
    private static final int SPOT_REACH = 2;

    /** Each carcass of this core with its trail, the trail's cells ordered from the colony's end to the carcass. */
    private final Map<BlockPos, List<BlockPos>> trails = new LinkedHashMap<>();
    /** The carcasses joined at the last look. */
    private final Set<BlockPos> joined = new HashSet<>();

    /**
     * Forms a carcass of the dead body for this core: a cocoon tree where it fell, and a trail of
     * infested ground from under it toward the Core until it meets the colony's ground. Its
     * position, or null when there was no room.
     */
    public @Nullable BlockPos form(CoreBlockEntity core, ServerLevel level, LivingEntity body) {
        BlockPos at = layAlone(level, body);
        if (at == null) return null;
        List<BlockPos> trail = new ArrayList<>();
        BlockPos home = core.getBlockPos();
        BlockPos cell = at.below();
        // The trail ends where it meets the colony's ground, or beside the Core itself.
        for (int i = 0; i < TRAIL_MAX && !level.getBlockState(cell).is(ModBlocks.INFESTED_GROUND)
                && Math.max(Math.abs(home.getX() - cell.getX()), Math.abs(home.getZ() - cell.getZ())) > 1; i++) {
            trail.add(cell);
            int dx = Integer.signum(home.getX() - cell.getX()), dz = Integer.signum(home.getZ() - cell.getZ());
            // One step toward the Core along the longer axis, then onto the ground there.
            BlockPos next = Math.abs(home.getX() - cell.getX()) >= Math.abs(home.getZ() - cell.getZ())
                    ? cell.offset(dx, 0, 0) : cell.offset(0, 0, dz);
            if (!level.hasChunkAt(next)) break;
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, next.getX(), next.getZ()) - 1;
            cell = new BlockPos(next.getX(), Math.abs(top - cell.getY()) <= 3 ? top : cell.getY(), next.getZ());
        }
        // Stored from the colony's end to the carcass.
        java.util.Collections.reverse(trail);
        // Cells that can never hold infested ground (a block entity, an unbreakable block) are left out of the trail.
        trail.removeIf(step -> level.getBlockEntity(step) != null
                || level.getBlockState(step).getDestroySpeed(level, step) < 0.0F);
        for (BlockPos step : trail) {
            BlockState state = level.getBlockState(step);
            if (!state.isAir() && state.getFluidState().isEmpty()) {
                ColonyDome.put(level, step, ModBlocks.INFESTED_GROUND.defaultBlockState());
            }
        }
        trails.put(at, List.copyOf(trail));
        if (joined(level, at)) joined.add(at);
        core.setChanged();
        return at;
    }

    /** Lays a carcass of a body that has no core; its position, or null when none formed. */
    public static @Nullable BlockPos layAlone(ServerLevel level, LivingEntity body) {
        BlockPos fell = body.blockPosition();
        BlockPos spot = null;
        List<BlockPos> near = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(fell.offset(-SPOT_REACH, -SPOT_REACH, -SPOT_REACH),
                fell.offset(SPOT_REACH, SPOT_REACH, SPOT_REACH))) near.add(pos.immutable());
        // Nearest the fall first.
        near.sort(java.util.Comparator.comparingInt(pos -> pos.distManhattan(fell)));
        for (BlockPos pos : near) {
            if (level.hasChunkAt(pos) && !level.isOutsideBuildHeight(pos) && open(level, pos) && open(level, pos.above())
                    && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) {
                spot = pos.immutable();
                break;
            }
        }
        if (spot == null) return null;
        CompoundTag was = body.saveWithoutId(new CompoundTag());
        InfectedCarcassEntity tree = InfectedCarcassEntity.ofOldBlock(level, spot, body.getName().getString(), was);
        if (!level.addFreshEntity(tree)) return null;
        ColonyAdvancements.treeRose(level, tree);
        return spot;
    }

    private static boolean open(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return (state.isAir() || state.canBeReplaced()) && state.getFluidState().isEmpty();
    }

    /** Looks at every carcass again: the gone ones go, the cut-off ones go to the mending. */
    public void tick(CoreBlockEntity core, ServerLevel level) {
        List<BlockPos> severed = new ArrayList<>();
        joined.clear();
        for (BlockPos carcass : List.copyOf(trails.keySet())) {
            if (!level.hasChunkAt(carcass)) continue;
            if (level.getEntitiesOfClass(InfectedCarcassEntity.class, new AABB(carcass),
                    tree -> tree.isAlive() && tree.blockPosition().equals(carcass)).isEmpty()) {
                trails.remove(carcass);
                core.setChanged();
                continue;
            }
            if (joined(level, carcass)) joined.add(carcass);
            else severed.add(carcass);
        }
        mending.tick(core, level, severed);
    }

    /** Whether every cell of the carcass's trail is living vein. */
    private boolean joined(ServerLevel level, BlockPos carcass) {
        return gapOf(level, carcass) == null;
    }

    /** Whether the carcass is joined to the core again now. */
    public boolean joinedNow(BlockPos carcass) {
        return joined.contains(carcass);
    }

    /** The gap in the carcass's trail nearest the colony, or null. */
    public @Nullable BlockPos gapOf(ServerLevel level, BlockPos carcass) {
        for (BlockPos cell : trails.getOrDefault(carcass, List.of())) {
            if (level.hasChunkAt(cell) && gone(level, cell)) return cell;
        }
        return null;
    }

    private static boolean gone(ServerLevel level, BlockPos cell) {
        return !InfestedGroundBlock.living(level.getBlockState(cell));
    }

    /** The spot to stand on while mending that gap: over the trail cell before it, or null. */
    public @Nullable BlockPos mendSpot(ServerLevel level, BlockPos carcass, BlockPos gap) {
        List<BlockPos> trail = trails.getOrDefault(carcass, List.of());
        int at = trail.indexOf(gap);
        for (int i = at - 1; i >= 0; i--) {
            BlockPos stand = trail.get(i).above();
            if (open(level, stand) && open(level, stand.above()) && !gone(level, trail.get(i))) return stand;
        }
        return null;
    }

    /** Whether the cell is a gone cell of the carcass's trail. */
    public boolean goneTrailCell(ServerLevel level, BlockPos carcass, BlockPos cell) {
        return trails.getOrDefault(carcass, List.of()).contains(cell) && level.hasChunkAt(cell) && gone(level, cell);
    }

    /** Mends the trail within reach of a unit, each cell paid for; returns the cells mended. */
    public int mendTrail(CoreBlockEntity core, ServerLevel level, BlockPos carcass, Vec3 from, double reach) {
        int mended = 0;
        for (BlockPos cell : trails.getOrDefault(carcass, List.of())) {
            if (!level.hasChunkAt(cell) || !gone(level, cell)
                    || Vec3.atCenterOf(cell).distanceToSqr(from) > reach * reach) continue;
            BlockState was = level.getBlockState(cell);
            if (level.getBlockEntity(cell) != null || was.getDestroySpeed(level, cell) < 0.0F) continue;
            if (!ColonyBiomass.payToRegrow(core, was)) break;
            ColonyDome.put(level, cell, ModBlocks.INFESTED_GROUND.defaultBlockState());
            mended++;
        }
        if (mended > 0) core.setChanged();
        return mended;
    }

    /** How many carcasses the core has. */
    public int count() {
        return trails.size();
    }

    /** How many of them are joined to the core. */
    public int joinedCount() {
        return joined.size();
    }

    /** One status line. */
    public String status(ServerLevel level) {
        int cut = 0;
        for (BlockPos carcass : trails.keySet()) if (level.hasChunkAt(carcass) && gapOf(level, carcass) != null) cut++;
        return count() + " tree" + (count() == 1 ? "" : "s") + ", " + joinedCount() + " joined, " + cut + " cut off; "
                + mending.mendedCount() + " mended (" + mending.cellsMended() + " cells), " + mending.orders()
                + " being mended";
    }

    public CompoundTag save() {
        CompoundTag data = new CompoundTag();
        ListTag list = new ListTag();
        for (Map.Entry<BlockPos, List<BlockPos>> entry : trails.entrySet()) {
            CompoundTag tag = new CompoundTag();
            tag.putLong("pos", entry.getKey().asLong());
            tag.putLongArray("trail", entry.getValue().stream().mapToLong(BlockPos::asLong).toArray());
            list.add(tag);
        }
        data.put("carcasses", list);
        return data;
    }

    public void load(CompoundTag data) {
        trails.clear();
        joined.clear();
        for (Tag value : data.getList("carcasses", Tag.TAG_COMPOUND)) {
            CompoundTag tag = (CompoundTag) value;
            List<BlockPos> trail = new ArrayList<>();
            for (long cell : tag.getLongArray("trail")) trail.add(BlockPos.of(cell));
            trails.put(BlockPos.of(tag.getLong("pos")), List.copyOf(trail));
        }
    }
}
