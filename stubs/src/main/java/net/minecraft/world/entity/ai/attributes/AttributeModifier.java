// Stands in for the host's AttributeModifier.
package net.minecraft.world.entity.ai.attributes;

public class AttributeModifier {
}
