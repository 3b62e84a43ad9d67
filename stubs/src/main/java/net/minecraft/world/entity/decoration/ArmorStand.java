// Stands in for the host's ArmorStand.
package net.minecraft.world.entity.decoration;

import java.util.Arrays;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private final ItemStack[] slots = new ItemStack[EquipmentSlot.values().length];

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
        Arrays.fill(slots, ItemStack.EMPTY);
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return Arrays.asList(slots).subList(EquipmentSlot.FEET.ordinal(), EquipmentSlot.HEAD.ordinal() + 1);
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slots[slot.ordinal()];
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        // Only stores the stack, while the game's armour stand first runs its equip handling, with
        // a sound and a game event.
        slots[slot.ordinal()] = stack;
    }

    @Override
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }
}
