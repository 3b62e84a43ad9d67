// Stands in for the host's ZombieModel.
package net.minecraft.client.model;

public class ZombieModel<T> {
}
