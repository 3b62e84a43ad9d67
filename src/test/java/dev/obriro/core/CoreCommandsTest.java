/*
 * Calls a Core down once for the whole class and then reads and changes it through the /obriro
 * commands. Each test builds on the state the one before it left behind. The order annotations fix
 * that sequence: biomass, then phase, then xp and days, then a save and reload.
 */
package dev.obriro.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyPhase;
import dev.obriro.colony.ColonyRequest;
import dev.obriro.colony.LoadedCoreIndex;

import launcher.Launcher;
import launcher.Session;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The Core called down by /obriro spawn, read and changed through the /obriro commands. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CoreCommandsTest {
    /**
     * This one session is shared by every test, so a test's changes carry into the next one.
     */
    static Session s;

    @BeforeAll
    static void up() {
        s = Launcher.start(false);
        // The 400 ticks let the meteor land and the Phase 1 crew start growing before any test
        // runs.
        s.run("tp -499.5 64 0.5", "/obriro spawn", "tick 400");
    }

    static CoreBlockEntity core() {
        // The Core is looked up again on each call, so after the reload this returns the new block
        // entity rather than the old one.
        return LoadedCoreIndex.nearest(s.level(), s.player.blockPosition(), 8).orElseThrow();
    }

    @Test
    @Order(1)
    void spawnedCoreReportsItsStatus() {
        String out = s.run("/obriro status");
        assertTrue(out.contains("Core at ") && out.contains("Phase 1 Rooting"), out);
        // Phase 1 brings its own crew, growing beside the Core.
        assertFalse(s.level().getEntitiesOfClass(LivingEntity.class, new AABB(core().getBlockPos()).inflate(16),
                core()::ownsUnit).isEmpty());
    }

    @Test
    @Order(2)
    void biomassCommandsChangeTheTenthsAndNeverGoBelowZero() {
        assertTrue(s.run("/obriro biomass set 40").contains("Set the nearest Core's biomass to"));
        // Biomass is kept in tenths, so setting 40 stores 400.
        assertEquals(400, core().biomass().tenths());
        s.run("/obriro biomass add 10");
        assertEquals(500, core().biomass().tenths());
        s.run("/obriro biomass remove 80");
        // 500 less 800 tenths would give -300, but the count stops at 0.
        assertEquals(0, core().biomass().tenths());
    }

    @Test
    @Order(3)
    void setPhaseMovesTheCoreAndHatchesFromPhaseFive() {
        s.run("/obriro setphase 3");
        assertEquals(3, core().phase().number());
        assertTrue(s.run("/obriro status").contains("Phase 3 Awakening"));
        s.run("/obriro setphase 5");
        // Setting phase 5 hatches the Core, so the hatch command afterwards refuses.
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
        // The check is at least rather than equal, which leaves room for ticks the command itself
        // may add beyond the two days.
        assertTrue(core().ticksInPhase() >= in + 2 * CoreBlockEntity.DAY_TICKS);
    }

    @Test
    @Order(5)
    void saveAndReloadKeepTheCore() {
        CoreBlockEntity before = core();
        s.run("/obriro biomass set 33", "/obriro setphase 6");
        // The torch and the request are put straight on the old instance, so only the save can
        // carry them over to the new one.
        before.setItem(0, new ItemStack(Items.TORCH, 7));
        before.roomTendingRow(Items.STICK, 3, ColonyRequest.Priority.DEVELOPMENT, "kept over a reload");
        s.run("save", "reload");
        CoreBlockEntity after = core();
        // The reload builds a new block entity, so every value that matches below came through the
        // saved data.
        assertNotSame(before, after);
        assertEquals(before.coreId(), after.coreId());
        assertEquals(ColonyPhase.SPREADING, after.phase());
        // The biomass set to 33 comes back as 330 tenths.
        assertEquals(330, after.biomass().tenths());
        assertEquals(before.storedXp(), after.storedXp());
        assertTrue(after.hatched());
        assertEquals(7, after.countStored(Items.TORCH));
        assertTrue(after.wantedRequests().stream().anyMatch(request -> "kept over a reload".equals(request.reason())));
        assertTrue(s.run("/obriro status").contains("Phase 6 Spreading"));
    }
}
