// Stands in for the host's EnderMan.
package net.minecraft.world.entity.monster;

public class EnderMan {
}
