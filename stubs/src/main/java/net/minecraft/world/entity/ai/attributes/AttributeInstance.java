// Stands in for the host's AttributeInstance.
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
}
