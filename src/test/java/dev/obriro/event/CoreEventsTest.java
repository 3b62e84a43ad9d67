package dev.obriro.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.AcidicSap;
import dev.obriro.colony.ChestOwnership;
import dev.obriro.colony.ColonyAdvancements;
import dev.obriro.colony.ColonyInsanity;
import dev.obriro.colony.ColonyMiasmaWarnings;
import dev.obriro.colony.ColonyThralls;
import dev.obriro.colony.CoreMustGrow;
import dev.obriro.colony.Stun;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.ai.GrowthHuntGoal;
import dev.obriro.registry.ModBlocks;

import launcher.Launcher;
import launcher.Session;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each game event reaches its hook: the player's actions go through the launcher's lines, far from spawn. */
class CoreEventsTest {
    static Session s;

    @BeforeAll
    static void up() {
        s = Launcher.start(false);
    }

    @AfterEach
    void mend() {
        for (var effect : java.util.List.of(AcidicSap.effect(), AcidicSap.stuckEffect(), ColonyInsanity.effect(),
                CoreMustGrow.effect(), CoreMustGrow.hidden(), Stun.effect())) {
            s.player.removeEffect(effect);
        }
        if (s.player.hasData(ColonyThralls.THRALL)) s.player.removeData(ColonyThralls.THRALL);
        s.player.setHealth(s.player.getMaxHealth());
        s.player.invulnerableTime = 0;
        s.run("tp 0.5 64 0.5");
    }

    /** A Core called down at x 3000, once for the tests that need a colony; the player then stands 10 blocks off. */
    private static CoreBlockEntity core() {
        BlockPos at = new BlockPos(3000, 64, 0);
        if (CoreEvents.findNearestCore(s.level(), at, 8).isEmpty()) {
            s.run("tp 3000.5 64 0.5", "/obriro spawn", "tick 200");
        }
        s.run("tp 3010.5 64 0.5");
        return CoreEvents.findNearestCore(s.level(), at, 8).orElseThrow();
    }

    /** J19: breaking one of the colony's veins (when any vein counts) is a breach: the Core is angry at the player. */
    @Test
    void breakingAVeinAngersTheCore() {
        CoreBlockEntity core = core();
        BlockPos vein = new BlockPos(3006, 63, 0);
        core.tendrils().growRingVein(core, s.level(), vein);
        ColonyConfig.BREACH_ANY_VEIN.set(true);
        try {
            s.run("break 3006 63 0");
        } finally {
            ColonyConfig.BREACH_ANY_VEIN.set(false);
        }
        assertTrue(core.angryPlayers().containsKey(s.player.getUUID()));
    }

    /** J18: a structure's loot chest that an awake colony has claimed stays shut to the player. */
    @Test
    void aChestTheColonyClaimedStaysShut() {
        CoreBlockEntity core = core();
        BlockPos chest = new BlockPos(3005, 64, 5);
        s.run("/setblock 3005 64 5 chest{LootTable:\"core_colony:chests/fossil_core\"}", "/obriro setphase 3");
        for (int i = 0; i < 100 && !core.structureLoot().claimedLoot(s.level(), chest); i++) s.run("tick 1");
        String out = s.run("hold air", "use 3005 64 5");
        assertTrue(out.contains("chest.locked") && !out.contains("opened the container"), out);
    }

    /** J20: an iron block placed by the dome is taken as a gift. */
    @Test
    void anIronBlockByTheDomeIsAGift() {
        CoreBlockEntity core = core();
        s.run("place 3003 64 0 iron_block");
        assertTrue(core.giftBlocks().entry(new BlockPos(3003, 64, 0)).isPresent());
    }

    /** J18: placing a chest makes the placer its owner. */
    @Test
    void placingAChestMakesThePlacerItsOwner() {
        s.run("place 1000 64 0 chest");
        assertEquals(s.player.getUUID(), ChestOwnership.ownerId(s.level(), new BlockPos(1000, 64, 0)));
    }

    /** J18: opening a chest nobody placed records the opener, as an opener. */
    @Test
    void openingAnUnownedChestRecordsTheOpener() {
        BlockPos pos = new BlockPos(1002, 64, 0);
        s.run("/setblock 1002 64 0 chest");
        assertNull(ChestOwnership.ownerId(s.level(), pos));
        s.run("hold air", "use 1002 64 0");
        ChestOwnership.Owner owner = ChestOwnership.owner(s.level().getBlockEntity(pos));
        assertEquals(s.player.getUUID(), owner.player());
        assertFalse(owner.placed());
    }

    /** J26: a mad player may not break the colony's blocks; once sane again, they may. */
    @Test
    void aMadPlayerCannotBreakTheColonysBlocks() {
        s.level().setBlock(new BlockPos(1004, 64, 0), ModBlocks.CORE_SHELL.defaultBlockState(), 3);
        s.player.addEffect(new MobEffectInstance(ColonyInsanity.effect(), 200));
        assertTrue(s.run("break 1004 64 0").contains("could not break core_colony:core_shell"));
        s.player.removeEffect(ColonyInsanity.effect());
        assertTrue(s.run("break 1004 64 0").contains("broke core_colony:core_shell"));
    }

    /** J21: a player stuck in sap places nothing. */
    @Test
    void aPlayerStuckInSapCannotPlaceBlocks() {
        s.player.addEffect(new MobEffectInstance(AcidicSap.stuckEffect(), 100));
        assertTrue(s.run("place 1006 64 0 oak_log").contains("FAIL (now minecraft:air)"));
    }

    /** J21: milk halves the sap instead of clearing it. */
    @Test
    void milkHalvesTheSap() {
        s.player.addEffect(new MobEffectInstance(AcidicSap.effect(), 400));
        s.run("hold milk_bucket", "use", "tick 32");
        MobEffectInstance sap = s.player.getEffect(AcidicSap.effect());
        assertTrue(sap != null && sap.getDuration() > 150 && sap.getDuration() < 200, "sap left: " + sap);
    }

    /** J28: a stuck attacker's direct hits deal half damage. */
    @Test
    void aStuckAttackerHitsForHalf() {
        Zombie zombie = (Zombie) summon("zombie 1008 64 0");
        s.player.addEffect(new MobEffectInstance(AcidicSap.stuckEffect(), 100));
        float before = zombie.getHealth();
        zombie.hurt(s.level().damageSources().playerAttack(s.player), 6.0F);
        assertEquals(before - 3.0F, zombie.getHealth(), 0.001F);
        zombie.discard();
    }

    /** J22 and J24: dying of The Core Must Grow brings madness (and its advancement) instead of death. */
    @Test
    void dyingOfTheCoreMustGrowBringsMadnessInstead() {
        s.player.addEffect(new MobEffectInstance(CoreMustGrow.effect(), 600));
        s.player.hurt(s.level().damageSources().generic(), 1000.0F);
        assertTrue(s.player.isAlive());
        assertTrue(ColonyInsanity.has(s.player));
        assertTrue(ColonyAdvancements.has(s.player, ColonyAdvancements.MADNESS));
    }

    /** J10: a monster joining the level learns to hunt the Growth. */
    @Test
    void aMonsterJoiningTheLevelHuntsGrowths() {
        Zombie zombie = (Zombie) summon("zombie 1010 64 0");
        assertTrue(zombie.targetSelector.getAvailableGoals().stream()
                .anyMatch(goal -> goal.getGoal() instanceof GrowthHuntGoal));
        zombie.discard();
    }

    /** J28: the level tick holds a stunned body's look where the stun caught it. */
    @Test
    void theLevelTickHoldsAStunnedLook() {
        Zombie zombie = (Zombie) summon("zombie 1012 64 0");
        float yaw = zombie.getYRot();
        assertTrue(Stun.stun(zombie));
        zombie.setYRot(yaw + 90.0F);
        s.run("tick 1");
        assertEquals(yaw, zombie.getYRot(), 0.01F);
        zombie.discard();
    }

    /** J25: leaving the server forgets that the player stood in the miasma. */
    @Test
    void loggingOutForgetsTheMiasma() {
        long now = s.level().getGameTime();
        ColonyMiasmaWarnings.inside(s.player, now);
        assertEquals(1.0F, ColonyMiasmaWarnings.levelOf(s.player, now));
        s.server.getPlayerList().remove(s.player);
        s.server.getPlayerList().addPlayer(s.player);
        assertEquals(0.0F, ColonyMiasmaWarnings.levelOf(s.player, now));
    }

    private static Entity summon(String line) {
        String out = s.run("summon " + line);
        return s.level().getEntity(Integer.parseInt(out.replaceAll("(?s).*summoned \\S+ id (\\d+).*", "$1")));
    }
}
