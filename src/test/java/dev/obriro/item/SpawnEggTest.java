/*
 * Spawns a Core with the mod's command, uses a brute spawn egg on the block at 4, 63, 4, and
 * checks that exactly one brute appears beside that spot and that its recorded Core is the one at
 * 0, 64, 0.
 */
package dev.obriro.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import dev.obriro.entity.CoreBruteEntity;

import launcher.Launcher;
import launcher.Session;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** J10: a creature hatched from its egg joins the nearest Core. */
class SpawnEggTest {
    @Test
    void aBruteFromItsEggJoinsTheNearestCore() {
        Session s = Launcher.start(false);
        s.run("/obriro spawn", "tick 150", "hold core_colony:brute_spawn_egg", "use 4 63 4", "tick 2");
        List<CoreBruteEntity> brutes = s.level().getEntitiesOfClass(CoreBruteEntity.class, new AABB(new BlockPos(4, 64, 4)).inflate(2));
        assertEquals(1, brutes.size());
        assertEquals(new BlockPos(0, 64, 0), brutes.get(0).obriRo$getCorePos());
    }
}
