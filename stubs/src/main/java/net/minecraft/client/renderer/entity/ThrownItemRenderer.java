// Stands in for the host's ThrownItemRenderer.
package net.minecraft.client.renderer.entity;

public class ThrownItemRenderer<T> {
}
