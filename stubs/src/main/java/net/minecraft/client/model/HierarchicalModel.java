// Stands in for the host's HierarchicalModel.
package net.minecraft.client.model;

public class HierarchicalModel<T> {
}
