// Stands in for the host's Node.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

// One block a path passes through.
public class Node {
    public final int x;
    public final int y;
    public final int z;

    public Node(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos asBlockPos() {
        return new BlockPos(x, y, z);
    }

    public float distanceTo(Node other) {
        float dx = other.x - x, dy = other.y - y, dz = other.z - z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Node other && other.x == x && other.y == y && other.z == z;
    }

    /**
     * These hash values differ from the game's, which packs x, y and z into bits rather than
     * mixing them by 31.
     */
    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "Node{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
