package dev.obriro.item;

import dev.obriro.ObriRoMod;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Ingredient;

import org.jetbrains.annotations.Nullable;

/** The gas mask helmet, filled or empty. */
public class GasMaskItem extends ArmorItem {

    /** The one gas mask material; its layer texture is core_colony:gas_mask. */
    private static final ArmorMaterial MATERIAL = new ArmorMaterial(
            defense(), 9, SoundEvents.ARMOR_EQUIP_LEATHER, () -> Ingredient.EMPTY,
            List.of(new ArmorMaterial.Layer(ObriRoMod.id("gas_mask"))), 0.0F, 0.0F);

    /** Worn texture borrowed from another mod; null keeps the mod's own look. */
    @Nullable
    private static ResourceLocation sporeLook;

    /** True for the filled mask. */
    private final boolean filled;

    public GasMaskItem(boolean filled, Item.Properties properties) {
        super(Holder.direct(MATERIAL), ArmorItem.Type.HELMET, properties);
        this.filled = filled;
    }

    private static Map<ArmorItem.Type, Integer> defense() {
        Map<ArmorItem.Type, Integer> defense = new EnumMap<>(ArmorItem.Type.class);
        defense.put(ArmorItem.Type.HELMET, 1);
        return defense;
    }

    /** The gas mask armor material. */
    public static ArmorMaterial material() {
        return MATERIAL;
    }

    /** Whether the body wears a working gas mask. */
    public static boolean wornIn(LivingEntity body) {
        // Only the filled mask works; the empty one is a helmet with nothing to breathe through.
        return body.getItemBySlot(EquipmentSlot.HEAD).getItem() instanceof GasMaskItem mask && mask.filled;
    }

    /** The borrowed worn texture, or null. */
    @Nullable
    public static ResourceLocation sporeLook() {
        return sporeLook;
    }

    /** Sets the borrowed worn texture; null resets to the mod's own look. */
    public static void sporeLook(@Nullable ResourceLocation texture) {
        sporeLook = texture;
    }
}
