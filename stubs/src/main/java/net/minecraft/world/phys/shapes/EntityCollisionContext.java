// Stands in for the host's EntityCollisionContext.
package net.minecraft.world.phys.shapes;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;

// The collision context of one entity.
public class EntityCollisionContext extends CollisionContext {
    protected EntityCollisionContext(@Nullable Entity entity) {
        super(entity);
    }
}
