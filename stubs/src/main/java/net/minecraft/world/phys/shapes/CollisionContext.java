// Stands in for the host's CollisionContext.
package net.minecraft.world.phys.shapes;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;

public class CollisionContext {
    private static final CollisionContext EMPTY = new CollisionContext(null);

    @Nullable
    private final Entity entity;

    protected CollisionContext(@Nullable Entity entity) {
        this.entity = entity;
    }

    /**
     * The game's empty context is an EntityCollisionContext, but this one is not.
     */
    public static CollisionContext empty() {
        return EMPTY;
    }

    public static CollisionContext of(Entity entity) {
        return new EntityCollisionContext(entity);
    }

    @Nullable
    public Entity getEntity() {
        return entity;
    }
}
