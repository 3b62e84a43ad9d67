// Stands in for the host's VoxelShape.
package net.minecraft.world.phys.shapes;

import java.util.List;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

// A shape made of boxes in block-local coordinates (0..1).
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB all = boxes.get(0);
        for (AABB box : boxes) all = all.minmax(box);
        return all;
    }

    public double min(Direction.Axis axis) {
        AABB b = bounds();
        return axis.choose(b.minX, b.minY, b.minZ);
    }

    public double max(Direction.Axis axis) {
        AABB b = bounds();
        return axis.choose(b.maxX, b.maxY, b.maxZ);
    }

    public VoxelShape move(double dx, double dy, double dz) {
        return new VoxelShape(boxes.stream().map(b -> b.move(dx, dy, dz)).toList());
    }

    // The side of a box a point on its surface lies on.
    private static Direction face(AABB box, Vec3 point) {
        double[] distances = {point.y - box.minY, box.maxY - point.y, point.z - box.minZ, box.maxZ - point.z,
                point.x - box.minX, box.maxX - point.x};
        Direction[] faces = {Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
        int nearest = 0;
        for (int i = 1; i < faces.length; i++) {
            if (Math.abs(distances[i]) < Math.abs(distances[nearest])) nearest = i;
        }
        return faces[nearest];
    }

    /**
     * The game reports a segment that starts inside the shape with inside true, facing against the
     * segment, while here inside is always false and the face is the one nearest the hit point.
     */
    @Nullable
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        Vec3 base = Vec3.atLowerCornerOf(pos);
        BlockHitResult best = null;
        double bestSq = Double.MAX_VALUE;
        for (AABB box : boxes) {
            Optional<Vec3> hit = box.move(base.x, base.y, base.z).clip(from, to);
            if (hit.isPresent() && hit.get().distanceToSqr(from) < bestSq) {
                bestSq = hit.get().distanceToSqr(from);
                best = new BlockHitResult(hit.get(), face(box.move(base.x, base.y, base.z), hit.get()), pos.immutable(), false);
            }
        }
        return best;
    }
}
