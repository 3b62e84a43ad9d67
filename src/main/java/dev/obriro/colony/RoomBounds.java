package dev.obriro.colony;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** Inclusive block bounds of a room or a reserved area. */
public record RoomBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    public RoomBounds {
        if (minX > maxX || minY > maxY || minZ > maxZ) {
            throw new IllegalArgumentException("Room bounds with a minimum above the maximum");
        }
    }

    public boolean contains(BlockPos pos) {
        return pos.getX() >= minX && pos.getX() <= maxX
                && pos.getY() >= minY && pos.getY() <= maxY
                && pos.getZ() >= minZ && pos.getZ() <= maxZ;
    }

    /** Overlap in X and Z, ignoring Y; touching edges count, as the bounds are inclusive. */
    public boolean intersectsHorizontally(RoomBounds other) {
        return minX <= other.maxX && other.minX <= maxX && minZ <= other.maxZ && other.minZ <= maxZ;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putIntArray("min", new int[] {minX, minY, minZ});
        tag.putIntArray("max", new int[] {maxX, maxY, maxZ});
        return tag;
    }

    /** Throws IllegalArgumentException when the tag holds no valid bounds. */
    public static RoomBounds load(CompoundTag tag) {
        if (!tag.contains("min", Tag.TAG_INT_ARRAY) || !tag.contains("max", Tag.TAG_INT_ARRAY)) {
            throw new IllegalArgumentException("Room bounds are missing");
        }
        int[] min = tag.getIntArray("min");
        int[] max = tag.getIntArray("max");
        if (min.length != 3 || max.length != 3) {
            throw new IllegalArgumentException("Room bounds need three coordinates each");
        }
        return new RoomBounds(min[0], min[1], min[2], max[0], max[1], max[2]);
    }
}
