package dev.obriro.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Tooltip lines shared by the colony's items. */
public final class ColonyTooltips {

    private ColonyTooltips() {
    }

    /** Adds the shared colony lines for this stack. */
    public static void add(ItemStack stack, List<Component> tooltip) {
        throw new UnsupportedOperationException("not written yet");
    }
}
