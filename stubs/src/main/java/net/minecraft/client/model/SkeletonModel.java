// Stands in for the host's SkeletonModel.
package net.minecraft.client.model;

public class SkeletonModel<T> {
}
