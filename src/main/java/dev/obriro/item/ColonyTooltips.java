package dev.obriro.item;

import dev.obriro.colony.StackData;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Tooltip lines shared by the colony's items. */
public final class ColonyTooltips {

    /** Lang key of the line naming the Core a stack is bound to. */
    public static final String BOUND_KEY = "tooltip.core_colony.bound";

    private ColonyTooltips() {
    }

    /** Adds the shared colony lines for this stack: the Core it is bound to, if any. */
    public static void add(ItemStack stack, List<Component> tooltip) {
        // A stack a colony marked as its own carries that Core's identity in its custom data.
        if (!StackData.has(stack) || !StackData.read(stack).hasUUID("CoreIdentity")) return;
        String id = StackData.read(stack).getUUID("CoreIdentity").toString();
        tooltip.add(Component.translatable(BOUND_KEY, id.substring(0, 8)).withStyle(ChatFormatting.DARK_PURPLE));
    }
}
