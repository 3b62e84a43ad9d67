// Stands in for the host's Monster.
package net.minecraft.world.entity.monster;

public class Monster {
}
