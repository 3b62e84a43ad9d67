// Stands in for the host's ModelLayerLocation.
package net.minecraft.client.model.geom;

public class ModelLayerLocation {
}
