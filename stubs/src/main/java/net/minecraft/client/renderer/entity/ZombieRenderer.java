// Stands in for the host's ZombieRenderer.
package net.minecraft.client.renderer.entity;

public class ZombieRenderer {
}
