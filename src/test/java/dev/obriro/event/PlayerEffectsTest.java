package dev.obriro.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ChestOwnership;
import dev.obriro.colony.ColonyAdvancements;
import dev.obriro.colony.ColonyInsanity;
import dev.obriro.colony.ColonyMiasmaWarnings;
import dev.obriro.colony.CoreInfection;
import dev.obriro.colony.CoreMustGrow;
import dev.obriro.colony.SharedStorage;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.entity.CoreGuardianEntity;

import java.util.List;
import java.util.function.BooleanSupplier;

import launcher.Launcher;
import launcher.Session;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** What the colony does to players and mobs, and how it answers them, driven by the launcher's lines. */
class PlayerEffectsTest {
    static final Session s = Launcher.start(false);

    /** Sane, whole and unmarked again, back at spawn. */
    @AfterEach
    void mend() {
        s.player.getPersistentData().remove(CoreMustGrow.MARK);
        List.of(CoreMustGrow.effect(), CoreMustGrow.hidden(), ColonyInsanity.effect(), MobEffects.CONFUSION).forEach(s.player::removeEffect);
        s.player.invulnerableTime = 0;
        s.player.setHealth(s.player.getMaxHealth());
        s.run("wear air", "tp 0.5 64 0.5");
    }

    /** A Core called down at x, z once, raised to the phase; the player is left 12 blocks east of it. */
    private static CoreBlockEntity core(int x, int z, int phase) {
        BlockPos at = new BlockPos(x, 64, z);
        if (CoreEvents.findNearestCore(s.level(), at, 8).isEmpty()) {
            s.run("tp " + x + ".5 64 " + z + ".5", "/obriro spawn", "tick 200", "/obriro setphase " + phase);
        }
        s.run("tp " + (x + 12) + ".5 64 " + z + ".5");
        return CoreEvents.findNearestCore(s.level(), at, 8).orElseThrow();
    }

    private static Entity summon(String line) {
        String out = s.run("summon " + line);
        return s.level().getEntity(Integer.parseInt(out.replaceAll("(?s).*summoned \\S+ id (\\d+).*", "$1")));
    }

    private static void tickUntil(int max, BooleanSupplier done) {
        for (int i = 0; i < max && !done.getAsBoolean(); i += 10) s.run("tick 10");
    }

    /** J25: near a Seeding colony the player's fog shifts, after 30 s comes nausea, past the grace The Core Must Grow with its mark. */
    @Test
    void theMiasmaRootsInWhoeverBreathesIt() {
        CoreBlockEntity core = core(4000, 0, 7);
        s.run("tick 640");
        assertTrue(s.player.hasEffect(MobEffects.CONFUSION), "nausea after 30 s inside");
        assertFalse(CoreMustGrow.has(s.player), "still within the grace");
        assertEquals(1.0F, ColonyMiasmaWarnings.levelOf(s.player, s.level().getGameTime()));
        s.run("tick 620");
        assertTrue(CoreMustGrow.has(s.player));
        assertEquals(core.getBlockPos(), CoreMustGrow.colonyOf(s.player));
        assertTrue(ColonyAdvancements.has(s.player, ColonyAdvancements.SEEDED));
        int left = s.player.getEffect(CoreMustGrow.effect()).getDuration();
        s.run("tick 200");
        assertTrue(s.player.getEffect(CoreMustGrow.effect()).getDuration() > left, "renewed at 70 s");
    }

    /** J25: a worn gas mask keeps the miasma out, a player who stepped out starts the count over. */
    @Test
    void aGasMaskOrLeavingKeepsTheMiasmaOut() {
        core(4000, 0, 7);
        s.run("wear core_colony:gas_mask", "tick 1260");
        assertFalse(s.player.hasEffect(MobEffects.CONFUSION) || CoreMustGrow.has(s.player), "masked");
        s.run("wear air", "tick 100");
        assertFalse(CoreMustGrow.has(s.player), "the masked seconds did not count");
        s.run("tp 4100.5 64 0.5", "tick 40");
        assertEquals(0.0F, ColonyMiasmaWarnings.levelOf(s.player, s.level().getGameTime()), "out of the cloud");
        s.run("tp 4012.5 64 0.5", "tick 400");
        assertFalse(CoreMustGrow.has(s.player), "the count starts over after leaving");
    }

    /** J26: a mad player drifts or is shoved away from the Core and swings at the prey beside them. */
    @Test
    void aMadPlayerIsPushedAwayAndSwingsAtPrey() {
        CoreBlockEntity core = core(5000, 0, 3);
        CoreMustGrow.give(s.player, core, 600);
        s.player.hurt(s.level().damageSources().generic(), 1000.0F);
        assertTrue(ColonyInsanity.has(s.player));
        LivingEntity sheep = (LivingEntity) summon("sheep 5013.5 64 0.5");
        double before = s.player.getX();
        s.run("tick 25");
        assertTrue(s.player.getX() > before, "pushed away from the Core");
        assertTrue(sheep.getHealth() < sheep.getMaxHealth(), "struck");
        sheep.discard();
    }

    /** J27 and J22: the Mites' infection hurts dose by dose; a survivor keeps only nausea, the dead leave a carcass to their colony. */
    @Test
    void aMiteInfectionRunsItsCourse() {
        CoreBlockEntity core = core(6000, 0, 3);
        LivingEntity big = (LivingEntity) summon("sheep 6010 64 8");
        big.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(1000.0);
        big.setHealth(1000.0F);
        LivingEntity small = (LivingEntity) summon("sheep 6010 64 -8");
        int carcasses = core.carcasses().count();
        assertTrue(CoreInfection.infect(big, core) && CoreInfection.infect(small, core));
        s.run("tick 45");
        assertTrue(big.getHealth() < 1000.0F && CoreInfection.infected(big), "dosed while infected");
        tickUntil(CoreInfection.ticks() + 20, () -> !CoreInfection.infected(big));
        assertTrue(big.hasEffect(MobEffects.CONFUSION));
        assertFalse(big.getPersistentData().contains(CoreInfection.MARK));
        assertFalse(small.isAlive());
        assertEquals(carcasses + 1, core.carcasses().count());
        assertTrue(ColonyAdvancements.has(s.player, ColonyAdvancements.ASCENSION), "the player nearby saw it rise as a tree");
        big.discard();
    }

    /** J28: a walking Guardian II shoves a body at its side out of its way. */
    @Test
    void aBruteGuardianShovesBodiesAside() {
        CoreGuardianEntity g = (CoreGuardianEntity) summon("core_colony:guardian 7000.5 64 0.5");
        CompoundTag tag = g.saveWithoutId(new CompoundTag());
        tag.putInt("GuardianLevel", 2);
        tag.putString("State", "HOME");
        g.load(tag);
        LivingEntity worker = (LivingEntity) summon("core_colony:worker 7001.5 64 1.5");
        for (int i = 0; i < 3; i++) {
            g.setDeltaMovement(0.0, 0.0, 0.3);
            s.run("tick 1");
        }
        assertTrue(worker.getX() > 7001.9, "pushed to the side, at " + worker.position());
        g.discard();
        worker.discard();
    }

    /** J19: breaking a vein sends the nearest free Brutes to guard the breach, and they walk there; a Friend who broke it is an Enemy. */
    @Test
    void aBreachBringsBrutesToGuardIt() {
        CoreBlockEntity core = core(8000, 0, 3);
        BlockPos vein = new BlockPos(8014, 63, 6);
        core.tendrils().growRingVein(core, s.level(), vein);
        CoreBruteEntity brute = (CoreBruteEntity) summon("core_colony:brute 8004.5 64 -8.5");
        core.standing().setForTest(core, s.player.getUUID(), 300, 0);
        ColonyConfig.BREACH_ANY_VEIN.set(true);
        try {
            s.run("break 8014 63 6", "tp 8000.5 64 -40.5");
        } finally {
            ColonyConfig.BREACH_ANY_VEIN.set(false);
        }
        assertEquals(vein, core.breaches().sentTo(brute));
        assertTrue(s.run("tp 8012.5 64 0.5", "/obriro status", "tp 8000.5 64 -40.5").contains("Your standing: Enemy (gifts 96/192"),
                "a Friend who breaks a vein is an Enemy left with half the friend mark");
        // In creative the Enemy is no target, so the Brute does not leave the breach to chase and kill them.
        s.run("/gamemode creative");
        tickUntil(600, () -> brute.distanceToSqr(Vec3.atCenterOf(vein)) < 36.0);
        s.run("/gamemode survival");
        assertTrue(brute.distanceToSqr(Vec3.atCenterOf(vein)) < 36.0, "the Brute stands at " + brute.position());
        brute.discard();
    }

    /** J18: a player's filled chest on the colony's land is claimed and emptied into storage; its owner gets Finders Keepers. */
    @Test
    void theColonyTakesAPlayersChest() {
        CoreBlockEntity core = core(9000, 0, 3);
        s.run("place 9005 64 10 chest", "put 9005 64 10 iron_ingot 20");
        BlockPos chest = new BlockPos(9005, 64, 10);
        assertEquals(s.player.getUUID(), ChestOwnership.ownerId(s.level(), chest));
        summon("core_colony:worker 9003.5 64 3.5");
        tickUntil(1200, () -> core.structureLoot().claimed(chest));
        assertTrue(core.structureLoot().claimed(chest));
        tickUntil(3000, () -> ((Container) s.level().getBlockEntity(chest)).isEmpty());
        assertTrue(ColonyAdvancements.has(s.player, ColonyAdvancements.FINDERS_KEEPERS));
        tickUntil(1200, () -> SharedStorage.count(s.level(), core, Items.IRON_INGOT) == 20);
        assertEquals(20, SharedStorage.count(s.level(), core, Items.IRON_INGOT), "the loot is taken into colony storage");
    }

    /** J20: living matter a player drops by a worker is counted as the player's gift once stored; stone is not. */
    @Test
    void droppedLivingMatterStoredIsAGift() {
        CoreBlockEntity core = core(10000, 0, 3);
        s.run("tp 10005.5 64 5.5", "look 0 90");
        summon("core_colony:worker 10005.5 64 5.5");
        s.run("drop cobblestone 64", "drop rotten_flesh 32", "tick 1200");
        assertEquals(32, core.standing().gifts(s.player.getUUID()));
    }

    /** J20: a gift block placed by the dome is taken by a worker and credited once its yield is stored; one beyond reach is no gift. */
    @Test
    void aGiftBlockIsCreditedOnceItsYieldIsStored() {
        CoreBlockEntity core = core(12000, 0, 3);
        s.run("place 12003 64 3 iron_block", "place 12030 64 3 iron_block");
        summon("core_colony:worker 12005.5 64 5.5");
        tickUntil(1200, () -> core.standing().gifts(s.player.getUUID()) > 0);
        assertEquals(9, core.standing().gifts(s.player.getUUID()));
        assertEquals(9, SharedStorage.count(s.level(), core, Items.IRON_INGOT));
    }

    /** J24: a Gardener within sight range is a sighting; one farther off is not. */
    @Test
    void seeingAGardenerIsASighting() {
        s.player.getAdvancements().revoke(s.server.getAdvancements().get(ObriRoMod.id(ColonyAdvancements.SEEN_GARDENER)),
                ColonyAdvancements.CRITERION);
        s.run("tp 11000.5 64 0.5", "look -90 0");
        summon("core_colony:worker 11030.5 64 0.5");
        s.run("tick 45");
        assertFalse(ColonyAdvancements.has(s.player, ColonyAdvancements.SEEN_GARDENER), "30 blocks off");
        s.run("tp 11020.5 64 0.5", "tick 45");
        assertTrue(ColonyAdvancements.has(s.player, ColonyAdvancements.SEEN_GARDENER));
    }
}
