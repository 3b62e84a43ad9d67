/*
 * Drives Guardians and Wrapping Vines in a launcher session. Each test summons creatures through
 * summon, which records them in a shared list, moves the player with tp lines, and steps the world
 * with tick lines until a state is reached. It then checks that state through the entities'
 * accessors and Phase8Readout text. clear runs after each test: it discards every recorded
 * creature, returns the player to 0.5 64 0.5, restores health and removes Acidic Sap, so tests sit
 * at separate coordinates to keep their creatures apart. core() spawns the spawn-side Core only
 * when none is found.
 */
package dev.obriro.guardian;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.block.SilkLidBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.block.LargeSapWebBlock;
import dev.obriro.colony.AcidicSap;
import dev.obriro.colony.Stun;
import dev.obriro.colony.LoadedCoreIndex;
import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.entity.CoreVineEntity;
import dev.obriro.entity.Phase8Readout;
import dev.obriro.entity.VineHold;

import launcher.Launcher;
import launcher.Session;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Guardians and Wrapping Vines against the player, through the launcher's summon, tp and tick lines. */
class GuardianTest {
    /**
     * Shared by every test and helper; set once in up before any test runs.
     */
    static Session s;

    @BeforeAll
    static void up() {
        s = Launcher.start(false);
    }

    /**
     * Filled by summon and emptied by clear after each test; the reload test adds the entity it
     * finds by UUID after the reload, so that one is discarded too.
     */
    static final List<Entity> summoned = new ArrayList<>();

    /** Summons a creature and returns it. */
    static Entity summon(String type, int x, int y, int z) {
        // A type with no namespace is read as core_colony's, so "guardian" becomes
        // core_colony:guardian while "minecraft:zombie" passes as it is.
        String out = s.run("summon " + (type.contains(":") ? type : "core_colony:" + type) + " " + x + " " + y + " " + z);
        // Pulls the number out of the launcher's "summoned <type> id <n>" line; (?s) lets .* cross
        // line breaks in the surrounding output. With no such line the whole output is left and
        // parseInt throws.
        int id = Integer.parseInt(out.replaceAll("(?s).*summoned \\S+ id (\\d+).*", "$1"));
        Entity e = s.level().getEntity(id);
        summoned.add(e);
        return e;
    }

    @AfterEach
    void clear() {
        summoned.forEach(Entity::discard);
        summoned.clear();
        s.run("tp 0.5 64 0.5", "tick 1");
        s.player.setHealth(s.player.getMaxHealth());
        // Removes sap a bite or web left, so the next test's AcidicSap checks start without it.
        s.player.removeEffect(AcidicSap.effect());
    }

    /** A Guardian made at a level, as a saved one loads. */
    static CoreGuardianEntity guardian(int level, int x, int z) {
        CoreGuardianEntity g = (CoreGuardianEntity) summon("guardian", x, 64, z);
        // Level and state are written into the entity's own saved tag and loaded back, the path a
        // Guardian read from disk takes; State HOME moves it out of FEEDING, where a fresh summon
        // starts.
        CompoundTag tag = g.saveWithoutId(new CompoundTag());
        tag.putInt("GuardianLevel", level);
        tag.putString("State", "HOME");
        g.load(tag);
        return g;
    }

    /** The Core called down by /obriro spawn, once. */
    static BlockPos core() {
        // The 400 ticks after /obriro spawn give the Core time to appear before the lookup; on
        // later calls a Core within 96 blocks of spawn is found and none is spawned.
        if (LoadedCoreIndex.nearest(s.level(), Session.SPAWN, 96).isEmpty()) s.run("/obriro spawn", "tick 400");
        return LoadedCoreIndex.nearest(s.level(), Session.SPAWN, 96).orElseThrow().getBlockPos();
    }

    /** Ticks one at a time until the condition holds, at most max ticks. */
    static void tickUntil(int max, java.util.function.BooleanSupplier done) {
        // The condition is checked before each tick, so one that already holds runs no ticks; one
        // that never holds runs exactly max ticks.
        for (int i = 0; i < max && !done.getAsBoolean(); i++) s.run("tick 1");
    }

    @Test
    void aBodyCaughtInItsSapWebSetsTheGuardianHunting() {
        CoreGuardianEntity g = guardian(1, 40, 40);
        // Waits up to 900 ticks for both a spun web and the Guardian back at home.
        tickUntil(900, () -> !g.webs().isEmpty() && g.atHome());
        assertEquals(1, g.webs().size(), "it spins a Sap Web in the band round its home");
        assertFalse(g.largeWeb().isEmpty(), "and lays its large web at home");
        BlockPos web = g.webs().iterator().next();
        // One tick standing in the web's block is what sets the hunt; the launcher output becomes
        // the failure message.
        String out = s.run("tp " + (web.getX() + 0.5) + " " + web.getY() + " " + (web.getZ() + 0.5), "tick 1");
        assertTrue(AcidicSap.stuck(s.player), "the web's sap sticks to the player");
        assertEquals(CoreGuardianEntity.State.HUNT, g.state(), out);
        assertEquals(s.player, g.quarry());
        assertTrue(Phase8Readout.guardianDoing(g).contains("caught in a Sap Web"), Phase8Readout.guardianDoing(g));
        tickUntil(400, () -> g.state() == CoreGuardianEntity.State.FIGHT);
        assertEquals(s.player, g.fighting(), "it reaches the caught body and fights it");
    }

    @Test
    void steppingOnItsLidSpringsThePit() {
        CoreGuardianEntity g = guardian(2, -40, -40);
        tickUntil(1200, () -> !g.pitLid().isEmpty());
        assertEquals(4, g.pitLid().size(), "it digs its pit and spins a lid over it");
        for (BlockPos cell : g.pitLid()) assertTrue(SilkLidBlock.lid(s.level().getBlockState(cell)));
        BlockPos nw = g.pitLid().get(0);
        // Lands at the +x, +z corner of the first lid cell, one block up, so the player stands on
        // the lid.
        String out = s.run("tp " + (nw.getX() + 1.0) + " " + (nw.getY() + 1) + " " + (nw.getZ() + 1.0), "tick 2");
        assertEquals(1, g.lidsSprung(), out);
        for (BlockPos cell : g.pitLid()) assertTrue(s.level().getBlockState(cell).isAir(), "the lid opens");
        assertEquals(CoreGuardianEntity.State.HUNT, g.state());
        assertTrue(g.quarryFromPitNow());
        assertTrue(Phase8Readout.guardianDoing(g).contains("fallen in its pit"), Phase8Readout.guardianDoing(g));
        tickUntil(200, () -> g.state() == CoreGuardianEntity.State.FIGHT);
        assertEquals(s.player, g.fighting(), "it bites down into its pit");
    }

    /** A pit sprung just before a save and reload is still spun shut once its re-lid time has passed. */
    @Test
    void aPitSprungBeforeAReloadIsCoveredAgain() {
        CoreGuardianEntity g = guardian(2, -40, -120);
        tickUntil(1200, () -> !g.pitLid().isEmpty());
        List<BlockPos> lid = g.pitLid();
        String out = s.run("tp " + (lid.get(0).getX() + 1.0) + " " + (lid.get(0).getY() + 1) + " " + (lid.get(0).getZ() + 1.0), "tick 2");
        assertEquals(1, g.lidsSprung(), out);
        s.run("tp 0.5 64 0.5", "save", "reload");
        summoned.add(s.level().getEntity(g.getUUID()));
        // The lid cells are polled by position, which outlasts the reload, until every cell is a
        // lid again or 600 ticks pass.
        tickUntil(600, () -> lid.stream().allMatch(cell -> SilkLidBlock.lid(s.level().getBlockState(cell))));
        for (BlockPos cell : lid) assertTrue(SilkLidBlock.lid(s.level().getBlockState(cell)), "the reloaded Guardian spins its lid again");
    }

    @Test
    void aVineHoldsWeightlessAndStrugglesBreakTheHold() {
        CoreVineEntity v = (CoreVineEntity) summon("wrapping_vine", 80, 64, 80);
        s.run("tp 81.5 64 80.5");
        // Half the landed whips grapple; the player is healed between them so seven misses do not kill it.
        tickUntil(400, () -> {
            s.player.setHealth(s.player.getMaxHealth());
            return v.heldEntityId() == s.player.getId();
        });
        assertEquals(s.player, v.held(), "a landed whip grapples the player");
        assertTrue(VineHold.weightless(s.player));
        assertNotNull(v.syncedHoldSpot());
        float before = s.player.getHealth();
        // Runs 25 ticks past the grapple damage delay, so at least one squeeze falls inside the
        // window.
        s.run("tick " + (CoreVineEntity.grappleDamageAfterTicks() + 25));
        assertTrue(s.player.getHealth() < before, "the hold squeezes after a while");
        // Exactly struggleHits struggles are made; after them held reads null and the synced id
        // reads -1.
        for (int i = 0; i < CoreVineEntity.struggleHits(); i++) v.struggle();
        assertNull(v.held());
        assertEquals(-1, v.heldEntityId());
        assertFalse(VineHold.weightless(s.player), "released, the body gets its weight back");
    }
    @Test
    void itIsMadeFromItsMealsAndItsChrysalisGivesItsLevel() {
        CoreGuardianEntity g = (CoreGuardianEntity) summon("guardian", -80, 64, 40);
        assertEquals(CoreGuardianEntity.State.FEEDING, g.state());
        assertEquals(0, g.guardianLevel());
        summon("minecraft:zombie", -80, 64, 41);
        s.run("tick 20");
        assertEquals(1, g.eaten(), "it eats the body brought beside it");
        // target is the level it now feeds toward: with one meal eaten it reads 2.
        assertEquals(2, g.target(), "one meal meets Guardian I's goal: it feeds toward II");
        // Feeding ends within feedTicks; having only met Guardian I's goal, it enters the
        // chrysalis at level I.
        tickUntil(g.feedTicks(), () -> g.state() != CoreGuardianEntity.State.FEEDING);
        assertEquals(CoreGuardianEntity.State.CHRYSALIS, g.state());
        assertEquals(1, g.guardianLevel(), "short of II's goal, it becomes Guardian I");
        // After chrysalisTicks(1), the chrysalis length for level I, it stands at HOME and spins
        // webs.
        s.run("tick " + CoreGuardianEntity.chrysalisTicks(1));
        assertEquals(CoreGuardianEntity.State.HOME, g.state());
        assertTrue(g.spinsWebs());
    }

    /** A phase-8 Core makes a Guardian once a meal is in reach, its Gardener brings it the meal, its chrysalis gives it level I. */
    @Test
    void aGuardiansCoreMakesItsGuardianAndItsColonyFeedsIt() {
        BlockPos at = new BlockPos(3000, 64, 0);
        // Phase 8 with 800 ticks lets the Core make its Guardian; the sheep 12 blocks off is the
        // meal its Gardener later carries to it.
        s.run("tp 3000.5 64 0.5", "/obriro spawn", "tick 200", "/obriro setphase 8", "tick 800", "/gamemode creative",
                "summon minecraft:sheep 3006 64 12", "tick 40");
        CoreBlockEntity core = LoadedCoreIndex.nearest(s.level(), at, 4).orElseThrow();
        CoreGuardianEntity g = core.phase8Creatures().guardians().stream().findFirst().orElseThrow();
        assertEquals(0, g.guardianLevel(), "made by its Core, still being made");
        // Looked at from straight above, so no Gardener that grew beside the Core stands in the line.
        String lens = s.run("tp " + g.getX() + " " + (g.getY() + 3) + " " + g.getZ(), "look 0 90", "hold core_colony:colony_lens", "use");
        assertTrue(lens.contains("Meals: fed 0 of 1 toward Guardian I"), lens);
        // Up to 2400 ticks for the meal to be brought, eaten and the chrysalis to finish, ending
        // at HOME.
        tickUntil(2400, () -> g.state() == CoreGuardianEntity.State.HOME);
        assertEquals(1, g.eaten(), "its colony brought it the sheep");
        assertEquals(1, g.guardianLevel(), "its chrysalis made it Guardian I");
        // The detector is held at the Core for 40 ticks before its readout is taken; survival is
        // restored in the same call.
        String detector = s.run("tp 3000.5 64 0.5", "hold core_colony:core_detector", "tick 40", "/gamemode survival");
        assertTrue(detector.contains("Guardians: 1 guardians"), detector);
    }

    @Test
    void aLethalBlowDownsItAndUntendedItDies() {
        BlockPos core = core();
        CoreGuardianEntity g = guardian(1, core.getX() + 40, core.getZ());
        assertEquals(core, g.obriRo$getCorePos(), "summoned, it joins the nearest Core");
        // A 1000-point player blow, far past its health, downs it rather than killing it.
        g.hurt(s.player.damageSources().playerAttack(s.player), 1000.0F);
        assertTrue(g.isAlive());
        assertEquals(CoreGuardianEntity.State.DOWNED, g.state());
        assertTrue(Phase8Readout.guardianDoing(g).startsWith("dead-curled: revive within"), Phase8Readout.guardianDoing(g));
        // One tick past the revive window with no one tending it ends its life.
        s.run("tick " + (g.reviveWindowTicks() + 1));
        assertFalse(g.isAlive(), "nobody tended it in its window: " + g.state() + " " + g.reviveBegun());
    }
    @Test
    void touchingItsLargeWebShowsItAndWakesIt() {
        CoreGuardianEntity g = guardian(1, 40, -80);
        tickUntil(900, g::lyingInWait);
        // offset(2, 0, 2) is a corner of the 5x5 web centred on home, two blocks out on each axis.
        BlockPos rim = g.home().offset(2, 0, 2);
        assertTrue(g.largeWeb().contains(rim), "its 5x5 large web lies round its home");
        assertTrue(g.lyingInWait(), "hidden on its web");
        s.run("tp " + (rim.getX() + 0.5) + " " + rim.getY() + " " + (rim.getZ() + 0.5), "tick 1");
        assertTrue(g.webShown());
        assertTrue(s.level().getBlockState(rim).getValue(LargeSapWebBlock.SHOWN));
        assertFalse(g.lyingInWait());
        // Woken, it may already have closed in, so either POUNCE or FIGHT passes.
        assertTrue(g.state() == CoreGuardianEntity.State.POUNCE || g.state() == CoreGuardianEntity.State.FIGHT, g.state().name());
    }

    @Test
    void itsBiteDosesSapAtLevelOneAndStunsAtLevelFour() {
        guardian(1, 120, 0);
        s.run("tp 121.5 64 0.5");
        // The player stands a block from the Guardian, so a bite should land within 60 ticks.
        tickUntil(60, () -> AcidicSap.has(s.player));
        assertTrue(AcidicSap.has(s.player), "Guardian I: an acidic bite");
        assertFalse(Stun.stunned(s.player));
        // clear is called by hand between the halves, discarding the level I Guardian and its sap
        // so the level IV check starts without either.
        clear();
        CoreGuardianEntity g = guardian(4, 120, 40);
        s.run("tp 121.5 64 40.5");
        tickUntil(60, () -> Stun.stunned(s.player));
        assertTrue(Stun.stunned(s.player), "Guardian IV: a stunning bite");
        assertFalse(AcidicSap.has(s.player));
    }
    @Test
    void theWardenSpitsSapThatHealsItsColonysHurt() {
        BlockPos core = core();
        CoreVineEntity v = (CoreVineEntity) summon("wrapping_vine", core.getX() - 40, 64, core.getZ());
        // Bound by hand to the same Core that the level III Guardian joins when summoned near it.
        v.obriRo$setCorePos(core);
        // Ten health is taken away so a healing glob has room to show.
        v.setHealth(v.getMaxHealth() - 10.0F);
        CoreGuardianEntity g = guardian(3, core.getX() - 46, core.getZ());
        float hurt = v.getHealth();
        tickUntil(200, () -> v.getHealth() > hurt);
        assertTrue(v.getHealth() > hurt, "a glob of its sap lands and heals the vine");
        assertTrue(Phase8Readout.guardianDoing(g).startsWith("spitting sap to heal"), Phase8Readout.guardianDoing(g));
    }
}
