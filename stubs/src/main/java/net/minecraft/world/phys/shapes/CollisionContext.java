// Stands in for the host's CollisionContext.
package net.minecraft.world.phys.shapes;

public class CollisionContext {
}
