// Stands in for the host's ResolvableProfile.
package net.minecraft.world.item.component;

public class ResolvableProfile {
}
