// Stands in for the host's AnimationUtils.
package net.minecraft.client.model;

public class AnimationUtils {
}
