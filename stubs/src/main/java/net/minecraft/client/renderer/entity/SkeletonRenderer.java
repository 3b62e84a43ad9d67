// Stands in for the host's SkeletonRenderer.
package net.minecraft.client.renderer.entity;

public class SkeletonRenderer<T> {
}
