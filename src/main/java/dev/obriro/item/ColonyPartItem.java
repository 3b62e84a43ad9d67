package dev.obriro.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** A plain colony crafting part. */
public class ColonyPartItem extends Item {

    public ColonyPartItem(Item.Properties properties) {
        super(properties);
    }

    /** The shared colony lines, then the part's own line where the lang file has one. */
    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        ColonyTooltips.add(stack, tooltip);
        String key = getDescriptionId() + ".tooltip";
        if (Language.getInstance().has(key)) {
            tooltip.add(Component.translatable(key).withStyle(ChatFormatting.GRAY));
        }
    }
}
