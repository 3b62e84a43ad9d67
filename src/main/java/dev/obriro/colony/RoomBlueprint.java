/*
 * Describes a planned colony room as an immutable value: its type, center, bounds, entrance and
 * road positions per direction, storage spots, material palette and the block placements to build.
 * The compact constructor rejects nulls, freezes every position with immutable() and copies each
 * collection, so a blueprint cannot change once built. createProject hands the whole blueprint,
 * together with a core position, to ColonyRoomProject.
 */
package dev.obriro.colony;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public record RoomBlueprint(
        ColonyRoomType type,
        BlockPos center,
        RoomBounds bounds,
        Map<Direction, BlockPos> entrances,
        Map<Direction, BlockPos> roadConnections,
        List<BlockPos> storagePositions,
        RoomMaterialPalette palette,
        List<RoomPlacement> placements,
        boolean grown
) {
    public RoomBlueprint(
            ColonyRoomType type,
            BlockPos center,
            RoomBounds bounds,
            Map<Direction, BlockPos> entrances,
            Map<Direction, BlockPos> roadConnections,
            List<BlockPos> storagePositions,
            RoomMaterialPalette palette,
            List<RoomPlacement> placements
    ) {
        // Blueprints built without the grown flag get false.
        this(type, center, bounds, entrances, roadConnections, storagePositions, palette, placements, false);
    }

    public RoomBlueprint {
        type = Objects.requireNonNull(type, "type");
        center = Objects.requireNonNull(center, "center").immutable();
        bounds = Objects.requireNonNull(bounds, "bounds");
        // Both maps must hold every horizontal direction, and only those four keys are kept.
        entrances = immutableHorizontalMap(entrances, "entrances");
        roadConnections = immutableHorizontalMap(roadConnections, "roadConnections");
        storagePositions = immutablePositions(storagePositions);
        palette = Objects.requireNonNull(palette, "palette");
        // List.copyOf throws on a null list or a null element, so placements may not contain null.
        placements = List.copyOf(placements);
    }

    public ColonyRoomProject createProject(BlockPos corePos) {
        return ColonyRoomProject.create(corePos, this);
    }

    private static Map<Direction, BlockPos> immutableHorizontalMap(Map<Direction, BlockPos> source, String name) {
        Objects.requireNonNull(source, name);
        EnumMap<Direction, BlockPos> copy = new EnumMap<>(Direction.class);
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos pos = source.get(direction);
            // A map missing any horizontal direction fails on the first one absent, with the map's
            // name in the message.
            if (pos == null) {
                throw new IllegalArgumentException(name + " must contain " + direction.getName());
            }
            copy.put(direction, pos.immutable());
        }
        return Map.copyOf(copy);
    }

    private static List<BlockPos> immutablePositions(List<BlockPos> source) {
        Objects.requireNonNull(source, "storagePositions");
        List<BlockPos> copy = new ArrayList<>(source.size());
        // A null element fails here with a NullPointerException.
        for (BlockPos pos : source) {
            copy.add(pos.immutable());
        }
        return List.copyOf(copy);
    }
}
