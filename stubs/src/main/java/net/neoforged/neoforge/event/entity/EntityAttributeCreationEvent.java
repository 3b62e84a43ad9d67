// Stands in for the host's EntityAttributeCreationEvent.
package net.neoforged.neoforge.event.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Collects the attribute sets of new living entity types; the launcher reads them after the post. */
public class EntityAttributeCreationEvent extends Event implements IModBusEvent {
    private final Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new HashMap<>();

    public void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        if (attributes.putIfAbsent(type, supplier) != null) {
            throw new IllegalStateException("attributes of " + type + " are already set");
        }
    }

    public Map<EntityType<? extends LivingEntity>, AttributeSupplier> getAttributes() {
        return attributes;
    }
}
