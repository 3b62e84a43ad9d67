/*
 * Links a colony body to a Core by block position plus Core id, and resolves the link to a loaded
 * Core only when both match. An unlinked body first gets only a position from the nearest loaded
 * Core whose colony is not over. bindIdentity or a legacy-accepting getCore then fills in that
 * Core's id.
 */
package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;

import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/** A body linked to a Core by position and identity. */
public interface CoreLinked {
    /**
     * A body carrying this entity tag is never joined to a core automatically.
     */
    String ALONE = "core_colony_alone";

    BlockPos obriRo$getCorePos();

    void obriRo$setCorePos(BlockPos pos);

    UUID obriRo$getCoreId();

    void obriRo$setCoreId(UUID id);

    /** Bodies spawned by command or spawn egg join the nearest core if still unlinked. */
    default void obriRo$joinOnSpawn(ServerLevelAccessor level, MobSpawnType reason) {
        if ((reason == MobSpawnType.COMMAND || reason == MobSpawnType.SPAWN_EGG)
                && this instanceof Entity body
                && obriRo$getCorePos() == null && obriRo$getCoreId() == null) {
            obriRo$joinNearestUnbound(level.getLevel());
        }
    }

    default void obriRo$joinNearestUnbound(ServerLevel level) {
        if (!(this instanceof Entity body) || body.getTags().contains(ALONE)
                || obriRo$getCorePos() != null || obriRo$getCoreId() != null) return;
        // Ties in distance go to the smaller core id, so the choice does not depend on list order;
        // the id is left null here.
        LoadedCoreIndex.loaded(level).stream().filter(core -> !core.colonyOver())
                .min(Comparator.<CoreBlockEntity>comparingDouble(core ->
                                core.getBlockPos().distSqr(body.blockPosition()))
                        .thenComparing((Function<CoreBlockEntity, UUID>) CoreBlockEntity::coreId))
                .ifPresent(core -> obriRo$setCorePos(core.getBlockPos()));
    }

    default void obriRo$bindIdentity(Level level) {
        // On the client, or when no Core is found at the stored position, the id is cleared to
        // null.
        obriRo$setCoreId(level instanceof ServerLevel server
                ? ColonyLookup.findCore(server, obriRo$getCorePos())
                        .map(CoreBlockEntity::coreId).orElse(null)
                : null);
    }

    default Optional<CoreBlockEntity> obriRo$getCore(ServerLevel level) {
        return ColonyLookup.findCore(level, obriRo$getCorePos()).filter(core -> {
            // A body with no id is adopted by a Core that accepts legacy links: the Core's id is
            // written into the body during this filter, so the equality check below then passes.
            if (obriRo$getCoreId() == null && core.acceptsLegacyLinks()) {
                obriRo$setCoreId(core.coreId());
            }
            return core.coreId().equals(obriRo$getCoreId());
        });
    }
}
