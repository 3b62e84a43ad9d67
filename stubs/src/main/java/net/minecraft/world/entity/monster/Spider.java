// Stands in for the host's Spider.
package net.minecraft.world.entity.monster;

public class Spider {
}
