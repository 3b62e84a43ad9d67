// Stands in for the host's GatherEffectScreenTooltipsEvent.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.bus.api.Event;

public class GatherEffectScreenTooltipsEvent extends Event {
    private final EffectRenderingInventoryScreen<?> screen;
    private final MobEffectInstance effectInstance;
    private final List<Component> tooltip;

    public GatherEffectScreenTooltipsEvent(EffectRenderingInventoryScreen<?> screen, MobEffectInstance effectInstance,
                                           List<Component> tooltip) {
        this.screen = screen;
        this.effectInstance = effectInstance;
        this.tooltip = new ArrayList<>(tooltip);
    }

    public EffectRenderingInventoryScreen<?> getScreen() {
        return screen;
    }

    public MobEffectInstance getEffectInstance() {
        return effectInstance;
    }

    public List<Component> getTooltip() {
        return tooltip;
    }
}
