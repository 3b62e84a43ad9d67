// Stands in for the host's GameEvent.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;

// Something that happened in the world that listeners (sculk sensors, wardens) may hear.
public record GameEvent(String name, int notificationRadius) {
    public static final Holder<GameEvent> ENTITY_PLACE = Holder.direct(new GameEvent("entity_place", 16));

    @Override
    public String toString() {
        return name;
    }
}
