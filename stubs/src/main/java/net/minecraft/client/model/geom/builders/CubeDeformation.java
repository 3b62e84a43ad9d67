// Stands in for the host's CubeDeformation.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
}
