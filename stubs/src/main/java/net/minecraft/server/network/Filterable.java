// Stands in for the host's Filterable.
package net.minecraft.server.network;

public class Filterable<T> {
}
