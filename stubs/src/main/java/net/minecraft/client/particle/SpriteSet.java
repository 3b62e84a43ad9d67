// Stands in for the host's SpriteSet.
package net.minecraft.client.particle;

public class SpriteSet {
}
