// Stands in for the host's PushReaction.
package net.minecraft.world.level.material;

public class PushReaction {
}
