package dev.obriro.colony;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Room shapes read from text files under {@code data/core_colony/grown_rooms/}.
 *
 * <p>One directive or row per line; blank lines and lines starting with {@code #} are skipped:
 * <pre>
 * room sentinel
 * size 11 x 11
 * centre 5 5
 * entrance south
 * door south 0 0 5
 * way south 0 0 6
 * key W minecraft:stone SUPPORT
 * layer 0
 * </pre>
 * {@code room} must match the type's file name; {@code size} gives width and length of each layer;
 * {@code centre} is the column and row the centre sits in; {@code entrance} is the side the room opens
 * from, or {@code all}; {@code door} and {@code way} give an offset per side; {@code key} maps a
 * character to a block state and role; {@code layer} starts a layer at that y offset, followed by its
 * rows. Columns run along {@code +x} and rows along {@code +z}; {@code .} leaves a cell empty.
 */
public final class GrownRoomShapes {
    /** Resource folder under {@code data/core_colony/}. */
    public static final String FOLDER = "grown_rooms";

    /** One authored block. */
    public record Cell(BlockPos offset, BlockState state, RoomPlacement.Role role) {
        /**
         * The copy keeps a mutable position passed in from moving the cell later.
         */
        public Cell {
            offset = offset.immutable();
        }
    }

    /**
     * One room, its cells sorted from the lowest layer up.
     *
     * @param entrance the side the room opens from, or {@code null} when written as {@code all}
     * @param doors    the door offset for each side
     * @param ways     the offset a colonist uses to cross each side
     */
    public record Shape(ColonyRoomType type, @Nullable Direction entrance, List<Cell> cells,
                        Map<Direction, BlockPos> doors, Map<Direction, BlockPos> ways) {
        public Shape {
            // These copies keep a cached shape unmodifiable while every caller shares it.
            cells = List.copyOf(cells);
            doors = Map.copyOf(doors);
            ways = Map.copyOf(ways);
        }

        /** The lowest layer's y offset. */
        public int lowest() {
            // lowest and highest rely on parse sorting cells by y and rejecting an empty shape.
            return cells.get(0).offset().getY();
        }

        /** The highest layer's y offset. */
        public int highest() {
            return cells.get(cells.size() - 1).offset().getY();
        }

        @Nullable
        public Direction entrance() {
            return entrance;
        }
    }

    /**
     * The cache is keyed by file name rather than type, so the _v4 and current shapes of one type
     * are cached apart. Access goes through the synchronized shape method.
     */
    private static final Map<String, Shape> SHAPES = new HashMap<>();

    private GrownRoomShapes() {
    }

    /** The lowercase resource name for a room type's shape file, without the extension. */
    public static String fileName(ColonyRoomType type) {
        return type.name().toLowerCase(java.util.Locale.ROOT);
    }

    /** The resource name behind a room version, with versions before 5 on their {@code _v4} shapes. */
    static String fileName(ColonyRoomType type, int version) {
        // For a type named SENTINEL, version 3 reads sentinel_v4, while version 5 or above reads
        // sentinel.
        return version < 5 ? fileName(type) + "_v4" : fileName(type);
    }

    /** The authored shape for a room type — today's room. */
    public static Shape shape(ColonyRoomType type) {
        return shape(type, 5);
    }

    /** The authored shape a room of a given version was drawn to. */
    public static synchronized Shape shape(ColonyRoomType type, int version) {
        String file = fileName(type, version);
        Shape shape = SHAPES.get(file);
        if (shape == null) {
            // If reading or parsing throws, nothing is cached, so the next call tries again.
            shape = parse(type, read(file));
            SHAPES.put(file, shape);
        }
        return shape;
    }

    private static List<String> read(String name) {
        String file = name + ".txt";
        try {
            // The file inside the core_colony mod is preferred. When ModList is unavailable or the
            // mod file lacks it, the classpath copy is used.
            var mod = net.neoforged.fml.ModList.get() == null ? null
                    : net.neoforged.fml.ModList.get().getModFileById("core_colony");
            if (mod != null) {
                var resource = mod.getFile().findResource("data", "core_colony", FOLDER, file);
                if (java.nio.file.Files.exists(resource)) {
                    return java.nio.file.Files.readAllLines(resource, java.nio.charset.StandardCharsets.UTF_8);
                }
            }
            try (var in = GrownRoomShapes.class.getResourceAsStream(
                    "/data/core_colony/" + FOLDER + "/" + file)) {
                if (in == null) {
                    throw new IllegalStateException("no grown room shape " + file);
                }
                return new java.io.BufferedReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))
                        .lines().toList();
            }
        } catch (java.io.IOException ex) {
            throw new IllegalStateException("could not read the grown room shape " + file, ex);
        }
    }

    /** Reads a shape file from its lines. */
    static Shape parse(ColonyRoomType type, List<String> lines) {
        int width = -1, length = -1, centreX = 0, centreZ = 0;
        Direction entrance = null;
        Map<Character, BlockState> states = new HashMap<>();
        Map<Character, RoomPlacement.Role> roles = new HashMap<>();
        Map<Direction, BlockPos> doors = new EnumMap<>(Direction.class);
        Map<Direction, BlockPos> ways = new EnumMap<>(Direction.class);
        List<Cell> cells = new ArrayList<>();
        Integer layer = null;
        int row = 0;

        for (String raw : lines) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // A line is a row only after a layer line and while fewer than length rows are read.
            // Before size, length is -1, so nothing is a row. A line starting with "layer " always
            // ends the rows.
            if (layer != null && row < length && !line.startsWith("layer ")) {
                if (line.length() != width) {
                    throw new IllegalArgumentException(type + " layer " + layer + " row " + row + ": "
                            + line.length() + " wide, not " + width);
                }
                for (int column = 0; column < width; column++) {
                    char key = line.charAt(column);
                    if (key == '.') {
                        continue;
                    }
                    BlockState state = states.get(key);
                    if (state == null) {
                        throw new IllegalArgumentException(type + " layer " + layer + ": no key for '" + key + "'");
                    }
                    // Offsets are measured from the centre at the time the row is read, so size,
                    // centre and key lines must come before the layers. With centre 5 5, column 0
                    // of row 10 lands at x -5, z +5.
                    cells.add(new Cell(new BlockPos(column - centreX, layer, row - centreZ), state, roles.get(key)));
                }
                row++;
                continue;
            }

            String[] words = line.split("\\s+");
            switch (words[0]) {
                case "room" -> {
                    if (!words[1].equals(fileName(type))) {
                        throw new IllegalArgumentException("the file for " + type + " is for " + words[1]);
                    }
                }
                case "size" -> {
                    width = Integer.parseInt(words[1]);
                    length = Integer.parseInt(words[3]);
                }
                case "centre" -> {
                    centreX = Integer.parseInt(words[1]);
                    centreZ = Integer.parseInt(words[2]);
                }
                case "entrance" -> entrance = words[1].equals("all") ? null : side(words[1]);
                case "door" -> doors.put(side(words[1]), offset(words));
                case "way" -> ways.put(side(words[1]), offset(words));
                case "key" -> {
                    // Only the first character of the key word is used.
                    char key = words[1].charAt(0);
                    states.put(key, state(words[2]));
                    roles.put(key, RoomPlacement.Role.valueOf(words[3]));
                }
                case "layer" -> {
                    // This checks that the previous layer had exactly length rows before a new one
                    // starts.
                    if (layer != null && row != length) {
                        throw new IllegalArgumentException(type + " layer " + layer + ": " + row
                                + " rows, not " + length);
                    }
                    layer = Integer.parseInt(words[1]);
                    row = 0;
                }
                default -> throw new IllegalArgumentException(type + ": unknown line " + line);
            }
        }

        if (layer != null && row != length) {
            throw new IllegalArgumentException(type + " layer " + layer + ": " + row
                    + " rows, not " + length);
        }
        if (cells.isEmpty()) {
            throw new IllegalArgumentException(type + ": no cells");
        }
        // List.sort is stable, so row order within each layer is kept.
        cells.sort(java.util.Comparator.comparingInt(cell -> cell.offset().getY()));
        return new Shape(type, entrance, cells, doors, ways);
    }

    private static Direction side(String name) {
        Direction direction = Direction.byName(name);
        // Up and down are rejected, so every entrance, door and way names one of the four
        // horizontal sides.
        if (direction == null || direction.getAxis().isVertical()) {
            throw new IllegalArgumentException("not a side: " + name);
        }
        return direction;
    }

    private static BlockPos offset(String[] words) {
        return new BlockPos(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
    }

    private static BlockState state(String text) {
        try {
            return net.minecraft.commands.arguments.blocks.BlockStateParser
                    .parseForBlock(net.minecraft.core.registries.BuiltInRegistries.BLOCK.asLookup(), text, false)
                    .blockState();
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException ex) {
            throw new IllegalArgumentException("not a block state: " + text, ex);
        }
    }

    /** The horizontal side facing the core, along whichever axis is farther from it. */
    public static Direction sideTowardCore(BlockPos center, BlockPos core) {
        int dx = core.getX() - center.getX();
        int dz = core.getZ() - center.getZ();
        // Ties go to the x axis. Both dx 3, dz -3 and a core at the centre itself give EAST.
        if (Math.abs(dx) >= Math.abs(dz)) {
            return dx >= 0 ? Direction.EAST : Direction.WEST;
        }
        return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** The quarter turn that carries a shape's entrance to the side facing the core. */
    public static Rotation turn(Shape shape, BlockPos center, BlockPos core) {
        // A room open on every side is never turned.
        if (shape.entrance() == null) {
            return Rotation.NONE;
        }
        Direction toward = sideTowardCore(center, core);
        for (Rotation rotation : Rotation.values()) {
            // The first rotation that matches wins. Because side() allows only horizontal
            // entrances, one of the four always matches. For example, a south entrance with the
            // core to the east gives COUNTERCLOCKWISE_90.
            if (rotation.rotate(shape.entrance()) == toward) {
                return rotation;
            }
        }
        return Rotation.NONE;
    }

    /** The current room at a centre cell. */
    public static List<RoomPlacement> placements(ColonyRoomType type, BlockPos center, BlockPos core) {
        return placements(type, center, core, 5);
    }

    /** The room a version drew, turned to face the core, each cell's policy taken from its role. */
    public static List<RoomPlacement> placements(ColonyRoomType type, BlockPos center, BlockPos core, int version) {
        Shape shape = shape(type, version);
        Rotation rotation = turn(shape, center, core);
        List<RoomPlacement> placements = new ArrayList<>(shape.cells().size());
        for (Cell cell : shape.cells()) {
            // The block state is turned with its offset, so facing blocks keep pointing the same
            // way relative to the room.
            placements.add(new RoomPlacement(center.offset(cell.offset().rotate(rotation)),
                    cell.state().rotate(rotation), cell.role(), policy(cell.role())));
        }
        return placements;
    }

    public static RoomPlacement.Policy policy(RoomPlacement.Role role) {
        return switch (role) {
            case SUPPORT -> RoomPlacement.Policy.TERRAIN_SUPPORT;
            case VEIN -> RoomPlacement.Policy.GROUND;
            // Every role other than SUPPORT and VEIN must be placed.
            default -> RoomPlacement.Policy.REQUIRED;
        };
    }

    /** The current placeable room as a blueprint. */
    public static RoomBlueprint blueprint(ColonyRoomType type, BlockPos center, BlockPos core,
                                          RoomMaterialPalette palette) {
        return blueprint(type, center, core, palette, 5);
    }

    /** The room a version drew, as a blueprint. */
    public static RoomBlueprint blueprint(ColonyRoomType type, BlockPos center, BlockPos core,
                                          RoomMaterialPalette palette, int version) {
        Objects.requireNonNull(palette, "palette");
        Shape shape = shape(type, version);
        Rotation rotation = turn(shape, center, core);
        // placements resolves the same cached shape and rotation again, so its cells agree with
        // the doors turned below.
        List<RoomPlacement> placements = placements(type, center, core, version);

        // Bounds are in world coordinates after turning. Since a shape has at least one cell, they
        // never stay at the extremes.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        List<BlockPos> storage = new ArrayList<>();
        for (RoomPlacement placement : placements) {
            BlockPos pos = placement.pos();
            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX());
            maxY = Math.max(maxY, pos.getY());
            maxZ = Math.max(maxZ, pos.getZ());
            if (placement.role() == RoomPlacement.Role.STORAGE) {
                storage.add(pos);
            }
        }

        // Every horizontal side gets a door and a way. A side without a door of its own uses the
        // entrance's door and way; a missing one is an error in the shape file.
        Map<Direction, BlockPos> doors = new EnumMap<>(Direction.class);
        Map<Direction, BlockPos> ways = new EnumMap<>(Direction.class);
        for (Direction drawn : Direction.Plane.HORIZONTAL) {
            // drawn is a side as written in the file. Its door and way are turned to the world
            // side below.
            Direction from = shape.doors().containsKey(drawn) ? drawn : shape.entrance();
            if (from == null || !shape.doors().containsKey(from) || !shape.ways().containsKey(from)) {
                throw new IllegalStateException(type + ": no door or way for " + drawn);
            }
            // With a south entrance turned COUNTERCLOCKWISE_90, the drawn south door becomes the
            // east door.
            Direction turned = rotation.rotate(drawn);
            doors.put(turned, center.offset(shape.doors().get(from).rotate(rotation)));
            ways.put(turned, center.offset(shape.ways().get(from).rotate(rotation)));
        }

        return new RoomBlueprint(type, center,
                new RoomBounds(minX, minY, minZ, maxX, maxY, maxZ), doors, ways, storage,
                palette, placements, true);
    }
}
