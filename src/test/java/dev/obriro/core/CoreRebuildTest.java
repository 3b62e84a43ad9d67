/*
 * Hatches a Core, kills its Heart, and breaks the dead Core. It then checks that a summoned Worker
 * sets the Core back up with the same id. The steps must run in order: the Root takes the dead
 * Core's memory on a tick after the Heart dies, and the rebuild happens on ticks after the break.
 */
package dev.obriro.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.entity.CoreHeartEntity;

import java.util.UUID;

import launcher.Launcher;
import launcher.Session;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** J37: the Heart dies, the dead Core (its egg) is broken, and a Worker sets it back up at its Grafting Root. */
class CoreRebuildTest {

    @Test
    void aWorkerRebuildsTheBrokenDeadCore() {
        Session s = Launcher.start(false);
        ServerLevel level = s.level();
        // The Core is moved to phase 4 and hatched so that a Heart and its Grafting Root exist.
        s.run("/obriro spawn", "tick 100", "/obriro setphase 4", "/obriro hatch", "tick 20");
        CoreHeartEntity heart = level.getEntitiesOfClass(CoreHeartEntity.class, new AABB(-20, 40, -20, 20, 100, 20)).get(0);
        BlockPos at = heart.obriRo$getCorePos();
        UUID id = heart.obriRo$getCoreId();
        CoreBlockEntity core = (CoreBlockEntity) level.getBlockEntity(at);
        assertNotNull(core.crafterForRebuilds(), "the Grafting Root grew");
        // The biomass is set high before the death.
        core.setBiomass(100_000);
        // The Worker is summoned four blocks north of the Core, on its level.
        s.run("summon core_colony:worker " + at.getX() + " " + at.getY() + " " + (at.getZ() - 4));
        s.run("/kill @e[type=core_colony:heart]");
        // The dead Core stands dormant; its memory goes to the Root once a second.
        s.run("tick 20");
        assertNotNull(core.crafterForRebuilds().deadCore(id), "the Root keeps the dead Core's memory");
        // The break is done only after the Root holds the memory; the Root's lookup by id is what
        // the rebuild can draw on.
        s.run("break " + at.getX() + " " + at.getY() + " " + at.getZ());
        // The player moves ten blocks off before the ping, and the chat line must name the Core's
        // position.
        assertTrue(s.run("tp " + (at.getX() + 10) + " " + at.getY() + " " + at.getZ(), "/obriro ping")
                .contains("[chat to Dev] The Core Tree at " + at.toShortString() + " was killed"), "the ping tells of the killed Core");
        s.run("tick 20");
        // The pattern match also requires that the rebuilt Core carries the old id.
        assertTrue(level.getBlockEntity(at) instanceof CoreBlockEntity rebuilt && rebuilt.coreId().equals(id),
                "the Core stands again with its id");
        assertFalse(ColonyWithering.get(level).death(id).isPresent(), "its death line ended");
    }
}
