// Stands in for the host's Zombie.
package net.minecraft.world.entity.monster;

public class Zombie {
}
