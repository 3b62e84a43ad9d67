// Stands in for the host's CubeListBuilder.
package net.minecraft.client.model.geom.builders;

public class CubeListBuilder {
}
