// Stands in for the host's ModelPart.
package net.minecraft.client.model.geom;

public class ModelPart {
}
