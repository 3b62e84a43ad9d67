// Stands in for the host's DefaultRandomPos.
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    // A random spot within the radius, in the quarter-turn cone pointing away from the given point.
    public static Vec3 getPosAway(PathfinderMob mob, int radius, int vertical, Vec3 from) {
        Vec3 away = mob.position().subtract(from);
        return getPosTowards(mob, radius, vertical, mob.position().add(away), Math.PI / 2.0);
    }

    // A random spot within the radius, in the half-angle cone toward the given point.
    public static Vec3 getPosTowards(PathfinderMob mob, int radius, int vertical, Vec3 towards, double halfAngle) {
        RandomSource random = mob.getRandom();
        Vec3 way = towards.subtract(mob.position());
        double yaw = Math.atan2(way.z, way.x) + (random.nextDouble() * 2.0 - 1.0) * halfAngle;
        double distance = Math.sqrt(random.nextDouble()) * radius;
        int dy = random.nextInt(2 * vertical + 1) - vertical;
        BlockPos spot = BlockPos.containing(mob.getX() + Math.cos(yaw) * distance, mob.getY() + dy,
                mob.getZ() + Math.sin(yaw) * distance);
        return Vec3.atBottomCenterOf(spot);
    }
}
