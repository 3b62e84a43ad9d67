// Stands in for the host's MobSpawnType.
package net.minecraft.world.entity;

public class MobSpawnType {
}
