// Stands in for the host's EventHooks.
package net.neoforged.neoforge.event;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import org.jetbrains.annotations.Nullable;

/** Posts the loader's game events for the host's code paths. */
public final class EventHooks {
    private EventHooks() {
    }

    /** The level's mob griefing rule, unless a listener of the griefing event overrules it for this entity. */
    public static boolean canEntityGrief(Level level, @Nullable Entity entity) {
        boolean rule = mobGriefing(level);
        if (entity == null) {
            return rule;
        }
        return NeoForge.EVENT_BUS.post(new EntityMobGriefingEvent(entity, rule)).canGrief();
    }

    private static boolean mobGriefing(Level level) {
        // Mobs change the world on the server only, where the rules live.
        return level instanceof ServerLevel server && server.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
    }
}
