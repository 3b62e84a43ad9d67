// Stands in for the host's BlockPos.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.FriendlyByteBuf, BlockPos> STREAM_CODEC =
            net.minecraft.network.codec.StreamCodec.of(net.minecraft.network.FriendlyByteBuf::writeBlockPos,
                    net.minecraft.network.FriendlyByteBuf::readBlockPos);
    public static final Codec<BlockPos> CODEC = Codec.of(new Codec.Encoder<>() {
        @Override
        public <T> DataResult<T> encode(DynamicOps<T> ops, BlockPos value) {
            return DataResult.success(ops.createIntList(new int[] {value.getX(), value.getY(), value.getZ()}));
        }
    }, new Codec.Decoder<>() {
        @Override
        public <T> DataResult<BlockPos> decode(DynamicOps<T> ops, T input) {
            return ops.getIntArray(input).flatMap(a -> a.length == 3 ? DataResult.success(new BlockPos(a[0], a[1], a[2]))
                    : DataResult.error(() -> "Input is not a list of 3 ints"));
        }
    });

    private static final int PACKED_XZ = 26;
    private static final int PACKED_Y = 12;
    private static final long MASK_XZ = (1L << PACKED_XZ) - 1L;
    private static final long MASK_Y = (1L << PACKED_Y) - 1L;
    private static final int Z_OFFSET = PACKED_Y;
    private static final int X_OFFSET = PACKED_Y + PACKED_XZ;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public BlockPos(Vec3i pos) {
        this(pos.getX(), pos.getY(), pos.getZ());
    }

    public static long offset(long packed, Direction direction) {
        return offset(packed, direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }

    public static long offset(long packed, int dx, int dy, int dz) {
        return asLong(unpackX(packed) + dx, unpackY(packed) + dy, unpackZ(packed) + dz);
    }

    private static int unpackX(long packed) {
        return (int) (packed << (64 - X_OFFSET - PACKED_XZ) >> (64 - PACKED_XZ));
    }

    private static int unpackY(long packed) {
        return (int) (packed << (64 - PACKED_Y) >> (64 - PACKED_Y));
    }

    private static int unpackZ(long packed) {
        return (int) (packed << (64 - Z_OFFSET - PACKED_XZ) >> (64 - PACKED_XZ));
    }

    public static BlockPos of(long packed) {
        return new BlockPos(unpackX(packed), unpackY(packed), unpackZ(packed));
    }

    public static long asLong(int x, int y, int z) {
        return ((x & MASK_XZ) << X_OFFSET) | ((y & MASK_Y)) | ((z & MASK_XZ) << Z_OFFSET);
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos containing(Vec3 position) {
        return containing(position.x, position.y, position.z);
    }

    public Vec3 getCenter() {
        return Vec3.atCenterOf(this);
    }

    public Vec3 getBottomCenter() {
        return Vec3.atBottomCenterOf(this);
    }

    public double distToCenterSqr(Vec3 position) {
        return distToCenterSqr(position.x, position.y, position.z);
    }

    public boolean closerToCenterThan(Vec3 position, double distance) {
        return distToCenterSqr(position) < distance * distance;
    }

    public long asLong() {
        return asLong(getX(), getY(), getZ());
    }

    @Override
    public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    public BlockPos offset(Vec3i other) {
        return offset(other.getX(), other.getY(), other.getZ());
    }

    public BlockPos subtract(Vec3i other) {
        return offset(-other.getX(), -other.getY(), -other.getZ());
    }

    @Override
    public BlockPos multiply(int factor) {
        return factor == 1 ? this : new BlockPos(getX() * factor, getY() * factor, getZ() * factor);
    }

    @Override
    public BlockPos above() {
        return relative(Direction.UP);
    }

    @Override
    public BlockPos above(int n) {
        return relative(Direction.UP, n);
    }

    @Override
    public BlockPos below() {
        return relative(Direction.DOWN);
    }

    @Override
    public BlockPos below(int n) {
        return relative(Direction.DOWN, n);
    }

    @Override
    public BlockPos north() {
        return relative(Direction.NORTH);
    }

    @Override
    public BlockPos north(int n) {
        return relative(Direction.NORTH, n);
    }

    @Override
    public BlockPos south() {
        return relative(Direction.SOUTH);
    }

    @Override
    public BlockPos south(int n) {
        return relative(Direction.SOUTH, n);
    }

    @Override
    public BlockPos west() {
        return relative(Direction.WEST);
    }

    @Override
    public BlockPos west(int n) {
        return relative(Direction.WEST, n);
    }

    @Override
    public BlockPos east() {
        return relative(Direction.EAST);
    }

    @Override
    public BlockPos east(int n) {
        return relative(Direction.EAST, n);
    }

    @Override
    public BlockPos relative(Direction direction) {
        return relative(direction, 1);
    }

    @Override
    public BlockPos relative(Direction direction, int n) {
        return n == 0 ? this
                : new BlockPos(getX() + direction.getStepX() * n, getY() + direction.getStepY() * n,
                        getZ() + direction.getStepZ() * n);
    }

    @Override
    public BlockPos relative(Direction.Axis axis, int n) {
        if (n == 0) {
            return this;
        }
        return new BlockPos(getX() + (axis == Direction.Axis.X ? n : 0), getY() + (axis == Direction.Axis.Y ? n : 0),
                getZ() + (axis == Direction.Axis.Z ? n : 0));
    }

    @Override
    public BlockPos cross(Vec3i o) {
        return new BlockPos(getY() * o.getZ() - getZ() * o.getY(), getZ() * o.getX() - getX() * o.getZ(),
                getX() * o.getY() - getY() * o.getX());
    }

    public BlockPos rotate(Rotation rotation) {
        return switch (rotation) {
            case NONE -> this;
            case CLOCKWISE_90 -> new BlockPos(-getZ(), getY(), getX());
            case CLOCKWISE_180 -> new BlockPos(-getX(), getY(), -getZ());
            case COUNTERCLOCKWISE_90 -> new BlockPos(getZ(), getY(), -getX());
        };
    }

    public BlockPos atY(int y) {
        return new BlockPos(getX(), y, getZ());
    }

    public BlockPos immutable() {
        return this;
    }

    public BlockPos.MutableBlockPos mutable() {
        return new BlockPos.MutableBlockPos(getX(), getY(), getZ());
    }

    // Every position in the box between the two corners, x fastest, then y, then z; the same mutable
    // position is handed out each step, so callers copy it with immutable() to keep it.
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        return betweenClosed(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
    }

    public static Iterable<BlockPos> betweenClosed(int x0, int y0, int z0, int x1, int y1, int z1) {
        int sx = x1 - x0 + 1;
        int sy = y1 - y0 + 1;
        int sz = z1 - z0 + 1;
        long total = (long) sx * sy * sz;
        return () -> new Iterator<>() {
            private final MutableBlockPos cursor = new MutableBlockPos();
            private long index;

            @Override
            public boolean hasNext() {
                return index < total;
            }

            @Override
            public BlockPos next() {
                if (index >= total) {
                    throw new NoSuchElementException();
                }
                int dx = (int) (index % sx);
                int dy = (int) ((index / sx) % sy);
                int dz = (int) (index / sx / sy);
                index++;
                return cursor.set(x0 + dx, y0 + dy, z0 + dz);
            }
        };
    }

    public static Stream<BlockPos> betweenClosedStream(BlockPos a, BlockPos b) {
        return StreamSupport.stream(betweenClosed(a, b).spliterator(), false);
    }

    public static List<BlockPos> withinManhattanList(BlockPos centre, int rx, int ry, int rz) {
        List<BlockPos> out = new ArrayList<>();
        for (int dist = 0; dist <= rx + ry + rz; dist++) {
            for (BlockPos p : betweenClosed(centre.offset(-rx, -ry, -rz), centre.offset(rx, ry, rz))) {
                if (p.distManhattan(centre) == dist) {
                    out.add(p.immutable());
                }
            }
        }
        return out;
    }

    /**
     * This stub overrides only the setters and immutable(). So offset, relative, multiply and
     * rotate on a mutable position run the BlockPos versions, which hand back the mutable object
     * itself for a zero step, a factor of 1 or Rotation.NONE; that object changes on the next set
     * or move. The game's MutableBlockPos wraps those calls with immutable(), so they always give
     * a separate position.
     */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            this(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        public MutableBlockPos(double x, double y, double z) {
            this((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        }

        public MutableBlockPos set(int x, int y, int z) {
            setX(x);
            setY(y);
            setZ(z);
            return this;
        }

        public MutableBlockPos set(double x, double y, double z) {
            return set((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        }

        public MutableBlockPos set(Vec3i pos) {
            return set(pos.getX(), pos.getY(), pos.getZ());
        }

        public MutableBlockPos set(long packed) {
            return set(unpackX(packed), unpackY(packed), unpackZ(packed));
        }

        public MutableBlockPos setWithOffset(Vec3i pos, Direction direction) {
            return set(pos.getX() + direction.getStepX(), pos.getY() + direction.getStepY(),
                    pos.getZ() + direction.getStepZ());
        }

        public MutableBlockPos setWithOffset(Vec3i pos, int dx, int dy, int dz) {
            return set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz);
        }

        public MutableBlockPos setWithOffset(Vec3i pos, Vec3i offset) {
            return setWithOffset(pos, offset.getX(), offset.getY(), offset.getZ());
        }

        public MutableBlockPos move(Direction direction) {
            return move(direction, 1);
        }

        public MutableBlockPos move(Direction direction, int n) {
            return set(getX() + direction.getStepX() * n, getY() + direction.getStepY() * n,
                    getZ() + direction.getStepZ() * n);
        }

        public MutableBlockPos move(int dx, int dy, int dz) {
            return set(getX() + dx, getY() + dy, getZ() + dz);
        }

        public MutableBlockPos move(Vec3i offset) {
            return move(offset.getX(), offset.getY(), offset.getZ());
        }

        @Override
        public MutableBlockPos setX(int x) {
            super.setX(x);
            return this;
        }

        @Override
        public MutableBlockPos setY(int y) {
            super.setY(y);
            return this;
        }

        @Override
        public MutableBlockPos setZ(int z) {
            super.setZ(z);
            return this;
        }

        @Override
        public BlockPos immutable() {
            return new BlockPos(getX(), getY(), getZ());
        }
    }
}
