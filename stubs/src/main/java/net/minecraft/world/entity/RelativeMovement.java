// Stands in for the host's RelativeMovement.
package net.minecraft.world.entity;

public class RelativeMovement {
}
