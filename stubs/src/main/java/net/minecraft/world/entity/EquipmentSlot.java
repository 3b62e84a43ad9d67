// Stands in for the host's EquipmentSlot.
package net.minecraft.world.entity;

public class EquipmentSlot {
}
