// Stands in for the host's CompassItemPropertyFunction.
package net.minecraft.client.renderer.item;

public class CompassItemPropertyFunction {
}
