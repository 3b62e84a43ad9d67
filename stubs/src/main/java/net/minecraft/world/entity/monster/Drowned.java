// Stands in for the host's Drowned.
package net.minecraft.world.entity.monster;

public class Drowned {
}
