// Stands in for the host's PartEntity.
package net.neoforged.neoforge.entity;

import net.minecraft.world.entity.Entity;

/** A hitbox part of a bigger entity; hits on it are handed to the parent by the part itself. */
public abstract class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    public PartEntity(T parent) {
        super(parent.getType(), parent.level());
        this.parent = parent;
    }

    public T getParent() {
        return parent;
    }
}
