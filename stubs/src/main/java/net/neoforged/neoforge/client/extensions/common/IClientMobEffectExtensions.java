// Stands in for the host's IClientMobEffectExtensions.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

public interface IClientMobEffectExtensions {
    IClientMobEffectExtensions DEFAULT = new IClientMobEffectExtensions() {
    };

    static IClientMobEffectExtensions of(MobEffect effect) {
        return RegisterClientExtensionsEvent.MOB_EFFECTS.getOrDefault(effect, DEFAULT);
    }

    default boolean isVisibleInInventory(MobEffectInstance instance) {
        return true;
    }

    default boolean isVisibleInGui(MobEffectInstance instance) {
        return true;
    }

    /** True when this drew the text itself, so the default name and duration are left out. */
    default boolean renderInventoryText(MobEffectInstance instance, EffectRenderingInventoryScreen<?> screen,
                                        GuiGraphics graphics, int x, int y, int blitOffset) {
        return false;
    }
}
