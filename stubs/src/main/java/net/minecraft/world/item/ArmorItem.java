// Stands in for the host's ArmorItem.
package net.minecraft.world.item;

import net.minecraft.core.Holder;

public class ArmorItem extends Item {
    private final Holder<ArmorMaterial> material;
    private final Type type;

    /**
     * Unlike the host, this builds no armor attribute modifiers from the material and registers no
     * dispenser behavior.
     */
    public ArmorItem(Holder<ArmorMaterial> material, Type type, Item.Properties properties) {
        super(properties);
        this.material = material;
        this.type = type;
    }

    public Holder<ArmorMaterial> getMaterial() {
        return material;
    }

    public Type getType() {
        return type;
    }

    public int getDefense() {
        return material.value().getDefense(type);
    }

    public enum Type {
        HELMET("helmet"),
        CHESTPLATE("chestplate"),
        LEGGINGS("leggings"),
        BODY("body"),
        BOOTS("boots");

        private final String name;

        Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public net.minecraft.world.entity.EquipmentSlot getSlot() {
            return switch (this) {
                case HELMET -> net.minecraft.world.entity.EquipmentSlot.HEAD;
                case CHESTPLATE -> net.minecraft.world.entity.EquipmentSlot.CHEST;
                case LEGGINGS -> net.minecraft.world.entity.EquipmentSlot.LEGS;
                case BODY -> net.minecraft.world.entity.EquipmentSlot.BODY;
                case BOOTS -> net.minecraft.world.entity.EquipmentSlot.FEET;
            };
        }
    }
}
