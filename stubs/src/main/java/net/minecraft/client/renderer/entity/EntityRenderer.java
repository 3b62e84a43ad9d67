// Stands in for the host's EntityRenderer.
package net.minecraft.client.renderer.entity;

public class EntityRenderer<T> {
}
