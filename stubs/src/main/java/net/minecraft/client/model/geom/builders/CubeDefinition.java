// Stands in for the host's CubeDefinition.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

/** One box as written by a {@link CubeListBuilder}, baked into a {@link ModelPart.Cube}. */
public record CubeDefinition(String comment, int texU, int texV, float x, float y, float z,
                             float width, float height, float depth, CubeDeformation grow, boolean mirror) {
    public ModelPart.Cube bake(int texWidth, int texHeight) {
        return new ModelPart.Cube(texU, texV, x, y, z, width, height, depth,
                grow.growX, grow.growY, grow.growZ, mirror, texWidth, texHeight);
    }
}
