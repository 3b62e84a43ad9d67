// Stands in for the host's DustColorTransitionOptions.
package net.minecraft.core.particles;

public class DustColorTransitionOptions {
}
