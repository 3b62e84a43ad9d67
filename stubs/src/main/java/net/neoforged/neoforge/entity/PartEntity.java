// Stands in for the host's PartEntity.
package net.neoforged.neoforge.entity;

public class PartEntity<T> {
}
