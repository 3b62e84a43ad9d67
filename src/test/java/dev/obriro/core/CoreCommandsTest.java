package dev.obriro.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.LoadedCoreIndex;

import launcher.Launcher;
import launcher.Session;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The Core called down by /obriro spawn, read and changed through the /obriro commands. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CoreCommandsTest {
    static Session s;

    @BeforeAll
    static void up() {
        s = Launcher.start(false);
        s.run("tp 0.5 64 0.5", "/obriro spawn", "tick 400");
    }

    static CoreBlockEntity core() {
        return LoadedCoreIndex.nearest(s.level(), s.player.blockPosition(), 8).orElseThrow();
    }

    @Test
    @Order(1)
    void spawnedCoreReportsItsStatus() {
        String out = s.run("/obriro status");
        assertTrue(out.contains("Core at ") && out.contains("Phase 1 Rooting"), out);
    }

    @Test
    @Order(2)
    void biomassCommandsChangeTheTenthsAndNeverGoBelowZero() {
        assertTrue(s.run("/obriro biomass set 40").contains("Set the nearest Core's biomass to"));
        assertEquals(400, core().biomass().tenths());
        s.run("/obriro biomass add 10");
        assertEquals(500, core().biomass().tenths());
        s.run("/obriro biomass remove 80");
        assertEquals(0, core().biomass().tenths());
    }

    @Test
    @Order(3)
    void setPhaseMovesTheCoreAndHatchesFromPhaseFive() {
        s.run("/obriro setphase 3");
        assertEquals(3, core().phase().number());
        assertTrue(s.run("/obriro status").contains("Phase 3 Awakening"));
        s.run("/obriro setphase 5");
        assertTrue(core().hatched());
        assertTrue(s.run("/obriro hatch").contains("has hatched already"));
    }

    @Test
    @Order(4)
    void xpAndDaysLevers() {
        int before = core().storedXp();
        assertTrue(s.run("/obriro add_xp 30").contains("Deposited 30"));
        assertEquals(before + 30, core().storedXp());
        long in = core().ticksInPhase();
        s.run("/obriro advance_days 2");
        assertTrue(core().ticksInPhase() >= in + 2 * CoreBlockEntity.DAY_TICKS);
    }
}
