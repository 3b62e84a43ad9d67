package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.entity.CoreHeartEntity;
import dev.obriro.entity.CoreWorkerEntity;

import java.util.List;

import launcher.Launcher;
import launcher.Session;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** J22 and J37: the deaths the colony answers, and the death of a colony. */
class ColonyDeathsTest {

    /** J22: a mob dying with The Core Must Grow becomes a thrall, until the colony's thralls reach the cap. */
    @Test
    void dyingMobsBecomeThrallsUpToTheCap() {
        Session s = Launcher.start(false);
        ServerLevel level = s.level();
        int cap = ColonyThralls.maxAlive();
        for (int i = 0; i <= cap; i++) {
            s.run("summon minecraft:zombie " + (10 + 2 * i) + " 64 10");
        }
        List<Zombie> zombies = level.getEntitiesOfClass(Zombie.class, new AABB(10, 60, 5, 40, 70, 15));
        assertEquals(cap + 1, zombies.size());
        for (Zombie zombie : zombies) {
            zombie.addEffect(new MobEffectInstance(CoreMustGrow.effect(), 6000));
            zombie.invulnerableTime = 0;
            zombie.hurt(level.damageSources().generic(), 1000.0F);
        }
        long thralls = zombies.stream().filter(ColonyThralls::is).count();
        assertEquals(cap, thralls);
        assertEquals(cap, ColonyThralls.aliveOf(level, null, null));
        assertTrue(zombies.stream().filter(ColonyThralls::is).allMatch(Mob::isAlive));
        // The one over the cap is no thrall: with no tree to be made it simply died.
        assertTrue(zombies.stream().anyMatch(zombie -> !ColonyThralls.is(zombie) && !zombie.isAlive()));
    }

    /** J22, J29: in the Seeding its thralls' trees and a player's carcass join the colony, its tree grows and the Guardians follow. */
    @Test
    void theJoinedCarcassesGrowTheSeedingTreeAndTheGuardiansFollow() {
        Session s = Launcher.start(false);
        s.run("/obriro spawn", "tick 200", "/obriro setphase 7",
                "summon minecraft:sheep 6 64 6", "summon minecraft:sheep 6 64 -6", "summon minecraft:sheep -6 64 6", "tp 12 64 0");
        String seeding = s.run("tick 4000", "/obriro status");
        assertTrue(seeding.contains("Phase 7 Seeding, ") && seeding.contains("waits for the tree to grow (1/4 carcasses joined)"), seeding);
        String out = "";
        for (int i = 0; i < 12 && !out.contains("Phase 8 Guardians"); i++) out = s.run("tick 500", "/obriro status");
        assertTrue(out.contains("Phase 8 Guardians"), out);
    }

    /** J37: the Heart dies, the colony counts down, then its bodies wither and crumble. */
    @Test
    void aDeadColonyCountsDownThenItsUnitsWither() {
        Session s = Launcher.start(false);
        ServerLevel level = s.level();
        s.run("/obriro spawn", "tick 300", "/obriro setphase 4", "/obriro hatch", "tick 100");
        List<CoreHeartEntity> hearts = level.getEntitiesOfClass(CoreHeartEntity.class, new AABB(-20, 40, -20, 20, 100, 20));
        assertEquals(1, hearts.size(), "a Heart hatched");
        CoreHeartEntity heart = hearts.get(0);
        s.run("summon core_colony:worker 4 64 4");
        CoreWorkerEntity worker = level.getEntitiesOfClass(CoreWorkerEntity.class, new AABB(0, 60, 0, 8, 70, 8)).get(0);
        s.run("/kill @e[type=core_colony:heart]");

        ColonyWithering.Death death = ColonyWithering.get(level).death(heart.obriRo$getCoreId()).orElseThrow();
        assertTrue(death.counting());
        String status = s.run("/obriro status");
        assertTrue(status.contains("heart dead, colony over"), status);
        assertFalse(ColonyWithering.withering(heart));
        // While the line counts down, its units rush the player at the dead Core.
        assertEquals(s.player, ColonyDeathRush.target(level, worker, null));

        s.run("tick " + (death.endsAt() - level.getGameTime() + 1));
        assertFalse(ColonyWithering.get(level).death(heart.obriRo$getCoreId()).orElseThrow().counting());
        assertTrue(ColonyWithering.dieOut(level, death.core(), 32).orElseThrow().seconds()
                <= ColonyWithering.witherTicks() / 20);
        s.run("tick 20");
        assertTrue(ColonyWithering.withering(worker));
        assertEquals(null, ColonyDeathRush.target(level, worker, null));
        s.run("tick " + ColonyWithering.witherTicks());
        assertFalse(worker.isAlive());
    }
}
