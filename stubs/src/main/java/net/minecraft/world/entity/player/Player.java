// Stands in for the host's Player.
package net.minecraft.world.entity.player;

public class Player {
}
