package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.entity.CoreMiteEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.entity.InfectedCarcassEntity;
import dev.obriro.registry.ModBlocks;

import java.util.List;

import launcher.Launcher;
import launcher.Session;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** J35 and J36: the colony's defence and hunting, and its spreading, each driven from the launcher. */
class ColonyDefenceTest {

    private static final AABB AROUND = new AABB(-80, 0, -80, 80, 128, 80);

    /** A fresh server with a Core called down at 0, 64, 0. */
    private static Session colony(String... then) {
        Session s = Launcher.start(false);
        s.run("/obriro spawn", "tick 100");
        s.run(then);
        return s;
    }

    private static CoreBlockEntity core(Session s) {
        return (CoreBlockEntity) s.level().getBlockEntity(BlockPos.ZERO.above(64));
    }

    private static <T extends Entity> List<T> all(Session s, Class<T> kind) {
        return s.level().getEntitiesOfClass(kind, AROUND);
    }

    /** J36 and J35: the player's SubCore joins the colony and grows its cord; breaking the cord sends a squad. */
    @Test
    void aBrokenSubCoreCordSendsAGuardSquad() {
        Session s = colony("/obriro setphase 4", "/obriro hatch", "tick 20",
                "summon core_colony:brute 14 64 6", "summon core_colony:barge 14 64 -6",
                "hold core_colony:sub_core_spawn_egg", "use 14 63 0");
        CoreBlockEntity core = core(s);
        assertEquals(1, core.subCores().standing(), "the SubCore stands as the colony's own");
        BlockPos cord = new BlockPos(14, 63, 0);
        for (int i = 0; i < 40 && !core.subCores().conduitAt(core, cord); i++) s.run("tick 10");
        assertTrue(core.subCores().conduitAt(core, cord), "its root grew under it");

        s.run("break 14 63 0");
        CoreBruteEntity brute = all(s, CoreBruteEntity.class).stream().filter(b -> b.getX() > 10).findFirst().orElseThrow();
        CoreBargeEntity barge = all(s, CoreBargeEntity.class).stream().filter(b -> b.getX() > 10).findFirst().orElseThrow();
        assertEquals(cord, core.breaches().sentTo(brute));
        assertEquals(cord, core.breaches().sentTo(barge));
        assertTrue(core.isAngryAt(s.player));
        // A further break beside it only keeps the same order standing.
        BlockPos beside = cord.east();
        assertTrue(core.subCores().conduitAt(core, beside));
        s.run("break 15 63 0");
        assertEquals(2, core.breaches().breaches());
        assertEquals(1, core.breaches().orders());
    }

    /**
     * J36 and J29: a SubCore egg the player sets down is adopted, cracks, ripens in a Growth, stands and lets out its
     * Mites; the Spreading (here of one SubCore) ends once it stands, not when it is set down.
     */
    @Test
    void aPlacedSubCoreEggCracksRipensAndStands() {
        Session s = colony("/obriro setphase 6", "tick 20");
        CoreBlockEntity core = core(s);
        core.subCores().holdEggsForTests(true);
        ColonyConfig.SUBCORE_MAX.set(1);
        try {
            s.run("place 5 64 0 core_colony:sub_core_egg");
            assertEquals(0, core.subCores().planted(), "too near the Core: no colony takes it");
            s.run("place 0 64 14 core_colony:sub_core_egg", "tp 0 64 -60");
            assertEquals(1, core.subCores().planted());
            s.run("tick " + (ColonySubCores.CRACK_TICKS + 20));
            assertTrue(s.level().getBlockState(new BlockPos(0, 64, 14)).isAir(), "the egg cracked open");
            assertEquals(0, core.subCores().standing());
            assertEquals(ColonyPhase.SPREADING, core.phase(), "the Spreading waits for the SubCore to stand");
            s.run("tick " + 620);
            assertEquals(1, core.subCores().standing(), "out of its Growth, the SubCore stands");
            assertTrue(core.subCores().mitesOut(core.subCores().ids().get(0)));
            assertFalse(all(s, CoreMiteEntity.class).isEmpty());
            assertEquals(ColonyPhase.SEEDING, core.phase());
        } finally {
            ColonyConfig.SUBCORE_MAX.set(ColonyConfig.SUBCORE_MAX.getDefault());
        }
    }

    /** J36: a SubCore's Brute that gives up on a foe out of its reach takes up none beyond its chase range instead. */
    @Test
    void aSubCoreGuardTakesUpNoThreatBeyondItsChaseRange() {
        Session s = colony("/obriro setphase 4", "/obriro hatch", "tick 20", "hold core_colony:sub_core_spawn_egg", "use 0 63 -22",
                "tick 700", "tp 0 64 -24", "/kill @e[type=core_colony:mite]", "/kill @e[type=core_colony:barge,limit=1,sort=nearest]",
                // An enderman on a pillar: within the guard's chase range, out of its reach.
                "place 0 64 -32 minecraft:stone", "place 0 65 -32 minecraft:stone", "place 0 66 -32 minecraft:stone",
                "summon minecraft:enderman 0.5 67 -31.5", "tick 100", "summon minecraft:enderman 0.5 64 -44.5", "tick 500");
        CoreBlockEntity core = core(s);
        CoreBruteEntity guard = (CoreBruteEntity) s.level().getEntity(core.subCores().guardsOf(core.subCores().ids().get(0)).get(0));
        EnderMan far = all(s, EnderMan.class).stream().filter(e -> e.getZ() < -40).findFirst().orElseThrow();
        assertFalse(ColonySubCores.mayFight(guard, far), "beyond the guard's chase range");
        assertNotEquals(far, guard.getTarget());
        assertEquals(far.getMaxHealth(), far.getHealth());
    }

    /** J35: the turret's bolts hit a monster coming at the colony. */
    @Test
    void theTurretBoltsAMonster() {
        Session s = colony("tp 0 64 -40", "summon core_colony:turret 2 64 2", "summon minecraft:zombie 14 64 2", "tick 60");
        Zombie zombie = all(s, Zombie.class).get(0);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "a bolt struck it");
    }

    /** J35: an idle Brute strayed far from its Core patrols straight back to it. */
    @Test
    void aStrayBrutePatrolsBackToItsCore() {
        Session s = colony("summon core_colony:brute 60 64 0", "tick 60");
        CoreBruteEntity brute = all(s, CoreBruteEntity.class).stream().filter(b -> b.getX() > 40).findFirst().orElseThrow();
        assertTrue(brute.getX() < 59, "it walks");
        assertEquals(BlockPos.ZERO.above(65), brute.getNavigation().getTargetPos(), "home to the Core");
    }

    /** J35: a Worker far out is at risk, and a Brute goes to escort it. */
    @Test
    void aBruteEscortsAWorkerFarOut() {
        Session s = colony("/obriro setphase 4", "summon core_colony:brute 20 64 0", "summon core_colony:worker 0 64 60");
        CoreWorkerEntity worker = all(s, CoreWorkerEntity.class).stream().filter(w -> w.getZ() > 50).findFirst().orElseThrow();
        CoreBruteEntity brute = all(s, CoreBruteEntity.class).stream().filter(b -> b.getX() > 15).findFirst().orElseThrow();
        s.run("tick 300");
        assertTrue(brute.distanceTo(worker) < 40, "at " + brute.position());
    }

    /** J35: at night three healthy Brutes hunt an enderman for a wanted pearl; the others leave it alone. */
    @Test
    void aBrutePartyHuntsAnEndermanForAWantedPearl() {
        Session s = colony("tp 0 64 -40", "summon core_colony:brute 3 64 3", "summon core_colony:brute -3 64 3",
                "summon core_colony:brute 3 64 -3", "summon core_colony:brute -3 64 -3");
        CoreBlockEntity core = core(s);
        ColonyPearlHunt hunt = core.pearlHunt();
        s.run("tick 120");
        assertEquals("waits for night", hunt.status());
        s.run("/time set night", "tick 120");
        assertEquals("no ender pearl wanted now", hunt.status());
        core.roomTendingRow(Items.ENDER_PEARL, 1, ColonyRequest.Priority.CONVENIENCE, "a pearl");
        s.run("tick 120");
        assertEquals("waits for an enderman in the colony's land", hunt.status());
        s.run("summon minecraft:enderman 8 64 8", "tick 120");
        assertEquals(ColonyPearlHunt.PARTY, hunt.party().size());
        EnderMan enderman = all(s, EnderMan.class).get(0);
        assertEquals(enderman, hunt.quarry());
        for (CoreBruteEntity brute : all(s, CoreBruteEntity.class)) {
            assertEquals(hunt.party().contains(brute.getUUID()), CoreTargeting.shouldAttack(brute, enderman));
        }
        for (int i = 0; i < 1000 && enderman.isAlive(); i++) s.run("tick 1");
        assertFalse(enderman.isAlive(), "the party killed it");
        // The hunt notes the death on its next update, which may be the tick after the killing blow.
        for (int i = 0; i < 5 && hunt.quarry() != null; i++) s.run("tick 1");
        assertEquals("the enderman is dead: the party fetches its pearl", hunt.status());
    }

    /** J35: a harmless mob is hunted only while it drops what an open request wants. */
    @Test
    void aMobIsHuntedOnlyForARequestedDrop() {
        Session s = colony("tp 0 64 -40", "summon core_colony:brute 3 64 3", "summon minecraft:sheep 6 64 6");
        CoreBlockEntity core = core(s);
        CoreBruteEntity brute = all(s, CoreBruteEntity.class).stream().filter(b -> b.getX() > 1).findFirst().orElseThrow();
        Sheep sheep = all(s, Sheep.class).get(0);
        assertFalse(CoreTargeting.shouldAttack(brute, sheep));
        core.roomTendingRow(Items.WHITE_WOOL, 3, ColonyRequest.Priority.CONVENIENCE, "wool");
        assertTrue(CoreTargeting.shouldAttack(brute, sheep));
        sheep.setSheared(true);
        assertFalse(CoreTargeting.shouldAttack(brute, sheep), "a shorn sheep has no wool to give");
        sheep.setSheared(false);
        s.run("tick 200");
        assertFalse(sheep.isAlive());
        assertEquals(brute, sheep.getLastHurtByMob());
    }

    /** J36: a worm's head bites what it passes as it rises from its burrow. */
    @Test
    void aWormBitesWhatItsHeadPasses() {
        Session s = Launcher.start(false);
        s.run("tp 40 64 40", "summon core_colony:worm 30 64 30", "summon minecraft:zombie 30 64 30", "tick 12");
        Zombie zombie = all(s, Zombie.class).get(0);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
    }

    /** J36: a mob the Mites kill becomes the colony's Ascended Tree, joined to it by a trail of its ground, and grows. */
    @Test
    void aMobTheMitesKillBecomesTheColonysTree() {
        Session s = colony("tp 0 64 -60", "summon minecraft:zombie 12 64 0");
        CoreBlockEntity core = core(s);
        LivingEntity zombie = all(s, Zombie.class).get(0);
        assertTrue(CoreInfection.infect(zombie, core));
        zombie.setHealth(2.0F);
        s.run("tick " + (CoreInfection.DOSE_TICKS + 1));
        assertFalse(zombie.isAlive());
        assertEquals(1, core.carcasses().count());
        InfectedCarcassEntity tree = all(s, InfectedCarcassEntity.class).get(0);
        assertEquals(core.coreId(), tree.coreId());
        assertTrue(s.level().getBlockState(tree.blockPosition().below()).is(ModBlocks.INFESTED_GROUND));
        float young = tree.grown();
        s.run("tick 100");
        assertTrue(tree.grown() > young);
        assertNull(ColonyThralls.is(zombie) ? zombie : null, "a carcass, not a thrall");
        assertNotNull(tree.tree());
    }

    /** J35: a carcass cut off from the colony draws a Worker that mends its trail, paid from the biomass. */
    @Test
    void aCutOffCarcassIsMendedByAWorker() {
        Session s = colony("tp 0 64 -60", "summon minecraft:zombie 12 64 0");
        CoreBlockEntity core = core(s);
        LivingEntity zombie = all(s, Zombie.class).get(0);
        CoreInfection.infect(zombie, core);
        zombie.setHealth(2.0F);
        s.run("tick " + (CoreInfection.DOSE_TICKS + 1));
        BlockPos carcass = all(s, InfectedCarcassEntity.class).get(0).blockPosition();
        BlockPos cut = new BlockPos(7, 63, 0);
        s.run("summon core_colony:worker 3 64 3", "break 7 63 0", "tick 100");
        assertEquals(cut, core.carcasses().gapOf(s.level(), carcass));
        assertFalse(s.level().getBlockState(cut).is(ModBlocks.INFESTED_GROUND), "no biomass, no mending");
        s.run("/obriro biomass add 50");
        for (int i = 0; i < 20 && core.carcasses().gapOf(s.level(), carcass) != null; i++) s.run("tick 20");
        // The Core looks at its carcasses once a second.
        s.run("tick 20");
        assertTrue(s.level().getBlockState(cut).is(ModBlocks.INFESTED_GROUND));
        assertTrue(core.carcasses().joinedNow(carcass));
    }
}
