// Stands in for the host's MobRenderer.
package net.minecraft.client.renderer.entity;

public class MobRenderer<T0, T1> {
}
