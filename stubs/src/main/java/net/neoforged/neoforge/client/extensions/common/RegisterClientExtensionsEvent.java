// Stands in for the host's RegisterClientExtensionsEvent.
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Attaches client behaviour to effects and items; {@code of(...)} on each extension reads it back. */
public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    static final Map<MobEffect, IClientMobEffectExtensions> MOB_EFFECTS = new HashMap<>();
    static final Map<Item, IClientItemExtensions> ITEMS = new HashMap<>();

    public void registerMobEffect(IClientMobEffectExtensions extensions, MobEffect... effects) {
        for (MobEffect effect : effects) {
            if (MOB_EFFECTS.putIfAbsent(effect, extensions) != null) {
                throw new IllegalStateException("Mob effect " + effect + " already has client extensions");
            }
        }
    }

    public void registerItem(IClientItemExtensions extensions, Item... items) {
        for (Item item : items) {
            if (ITEMS.putIfAbsent(item, extensions) != null) {
                throw new IllegalStateException("Item " + item + " already has client extensions");
            }
        }
    }
}
