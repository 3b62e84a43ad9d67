/*
 * Drives one launched session through its text lines and checks what the Colony Lens prints. The
 * first test spawns a Core, switches to creative and uses the lens first on the Core's block, then
 * on a summoned worker in view. The second counts action-bar readouts when one lens is worn in the
 * offhand and another sits in the pack.
 */
package dev.obriro.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.colony.LoadedCoreIndex;

import launcher.Launcher;
import launcher.Session;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** J9: what the Colony Lens reports to a creative player, typed and done through the launcher's lines. */
class ColonyLensTest {
    @Test
    void theLensDumpsTheCoreAndReportsTheBodyLookedAt() {
        Session s = Launcher.start(false);
        s.run("tp 600.5 64 0.5", "/obriro spawn", "tick 150", "/obriro setphase 3");
        // Finds the spawned Core within 8 blocks of the player; orElseThrow fails the test at once
        // if none is loaded.
        BlockPos core = LoadedCoreIndex.nearest(s.level(), s.player.blockPosition(), 8).orElseThrow().getBlockPos();
        assertTrue(s.run("/gamemode creative").contains("Set own game mode to Creative Mode"));
        s.run("hold core_colony:colony_lens");

        String out = s.run("use " + core.getX() + " " + core.getY() + " " + core.getZ());
        assertTrue(out.contains("[chat to Dev] [Colony Lens] Core Tree at " + core.getX() + " " + core.getY() + " " + core.getZ()), out);
        assertTrue(out.contains(" Status: Core at ") && out.contains(" Land: "), out);
        assertTrue(out.contains(" Dome: ") && out.contains(" Light: ") && out.contains(" Worms: "), out);
        // The pattern matches a word label followed directly by the same label again, as in "
        // Land: Land: ", so any doubled label fails.
        assertFalse(out.matches("(?s).* (\\w+): \\1: .*"), "no label stands twice: " + out);
        assertTrue(out.contains("particles minecraft:dust"), "the claim's edges are drawn: " + out);

        // The worker stands 4 blocks south of the player, who faces south at yaw 0, so a plain use
        // reads it.
        s.run("summon core_colony:worker 600.5 64 9.5", "tp 600.5 64 5.5", "look 0 0");
        out = s.run("use");
        assertTrue(out.contains("[chat to Dev] [Colony Lens] Gardener "), out);
        assertTrue(out.contains(" Route: "), out);
        assertTrue(s.run("tick 10").contains("[action bar to Dev] Gardener "), "held, it names the body looked at");
    }

    /** A lens in the offhand and another in the pack read out the body looked at once per interval, not twice. */
    @Test
    void anOffhandLensWithAnotherInThePackReadsOutOncePerInterval() {
        Session s = Launcher.start(false);
        s.run("/gamemode creative", "tp 800.5 64 0.5", "summon core_colony:worker 800.5 64 4.5", "look 0 0",
                "hold stone", "give core_colony:colony_lens", "wear core_colony:colony_lens offhand");
        String out = s.run("tick 10");
        // With limit -1 split keeps trailing empty parts, so pieces minus one is exactly the
        // number of readouts; two lenses must still give 1.
        assertEquals(1, out.split("\\[action bar to Dev\\] Gardener ", -1).length - 1, out);
    }
}
