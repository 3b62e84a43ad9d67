package dev.obriro.colony;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Room layouts, their relocation, and the rules for the ground rooms grow on. */
public final class ColonyStructurePlanner {
    private ColonyStructurePlanner() {}

    /** The outcome of re-planning a room. */
    public record RelocationResult(boolean relocated, Optional<RoomBlueprint> replacement,
                                   List<RoomPlacement> reclaimablePlacements, RoomBlueprint oldBlueprint) {
    }

    /** One cell of the shell, offset from its origin; gate cells differ. */
    public record ShellPlacement(BlockPos offset, boolean gate) {
        /** The shell block for this cell, placed from the origin. */
        public BlockState state(BlockPos origin) {
            throw new UnsupportedOperationException("not written yet");
        }
    }

    /** The blueprint of a room type at a centre, for a blueprint version, turned toward the core. */
    public static RoomBlueprint baseBlueprint(ColonyRoomType type, BlockPos center, RoomMaterialPalette palette,
                                              int version, BlockPos core) {
        return GrownRoomShapes.blueprint(type, center, core, palette, version);
    }

    /** The room's current blueprint, kept in the room's cache. */
    public static RoomBlueprint roomBlueprint(ColonyRoomProject room) {
        RoomBlueprint blueprint = room.cachedBlueprint();
        if (blueprint == null) {
            blueprint = baseBlueprint(room.type(), room.center(), room.palette(), room.blueprintVersion(),
                    room.corePos());
            room.cacheBlueprint(blueprint);
        }
        return blueprint;
    }

    /** Indexes into roomBlueprint(room).placements() of the placements on this cell, bed heads included. */
    public static int[] roomPlacementsAt(ColonyRoomProject room, BlockPos pos) {
        roomBlueprint(room);
        return room.cachedPlacementsAt(pos);
    }

    /** The head half of a bed whose foot is placed here, or null when the state is no bed foot. */
    public static @Nullable BlockPos bedHead(BlockPos pos, BlockState state) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The bed foot positions of a bedroom. */
    public static List<BlockPos> bedroomBeds(BlockPos center) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The sapling spots of a tree farm. */
    public static Iterable<BlockPos> treeFarmSpots(BlockPos center) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The crop cells of a farm. */
    public static Iterable<BlockPos> farmCells(BlockPos center) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Re-plans a blocked room around its blockers, away from the other rooms. */
    public static RelocationResult replanRoom(ServerLevel level, ColonyRoomProject room, List<BlockPos> blockers,
                                              List<ColonyRoomProject> others) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the block may be cleared out of a room's way. */
    public static boolean clearable(ServerLevel level, BlockPos pos, BlockState state) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether a room may dig this low ground. */
    public static boolean diggable(ServerLevel level, BlockPos pos, BlockState state) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Natural ground: dirt, stone, sand and the like. */
    public static boolean isNaturalSurface(BlockState state) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether a room may grow over this block (else the room is moved). */
    public static boolean growsOver(ServerLevel level, BlockPos pos, BlockState state) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the block is one of the colony's own ways. */
    public static boolean colonyWay(ServerLevel level, ColonyRoomProject room, BlockPos pos, BlockState state) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Takes a way back before the room grows over it. */
    public static void takeBackWay(ServerLevel level, ColonyRoomProject room, BlockPos pos, BlockState state) {
        throw new UnsupportedOperationException("not written yet");
    }
}
