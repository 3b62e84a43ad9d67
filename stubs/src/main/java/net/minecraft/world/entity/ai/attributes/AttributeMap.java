// Stands in for the host's AttributeMap.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, supplier::createInstance);
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute) != null || supplier.hasAttribute(attribute);
    }

    public boolean hasModifier(Holder<Attribute> attribute, net.minecraft.resources.ResourceLocation id) {
        AttributeInstance instance = attributes.get(attribute);
        // Before any instance has been made for the attribute, this gives false. Minecraft instead
        // asks the supplier whether its default instance holds the modifier.
        return instance != null ? instance.hasModifier(id) : false;
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null ? instance.getValue() : supplier.getValue(attribute);
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null ? instance.getBaseValue() : supplier.getBaseValue(attribute);
    }

}
