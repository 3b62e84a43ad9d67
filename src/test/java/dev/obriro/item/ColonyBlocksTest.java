package dev.obriro.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.block.InfestedGroundBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.LoadedCoreIndex;
import dev.obriro.entity.InfectedCarcassEntity;
import dev.obriro.registry.ModBlocks;

import java.util.function.BooleanSupplier;

import launcher.Launcher;
import launcher.Session;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The colony's blocks, placed, used and ticked through the launcher's lines, each test in its own stretch of land. */
class ColonyBlocksTest {
    static Session s;

    @BeforeAll
    static void up() {
        s = Launcher.start(false);
    }

    /** Runs ticks in steps of 100 until the condition holds, at most max ticks. */
    static void tickUntil(int max, BooleanSupplier done) {
        for (int i = 0; i < max && !done.getAsBoolean(); i += 100) s.run("tick 100");
    }

    static int cocoonsAt(BlockPos pos) {
        return s.level().getEntitiesOfClass(InfectedCarcassEntity.class, new AABB(pos),
                cocoon -> cocoon.blockPosition().equals(pos)).size();
    }

    /** J15: an old save's carcass block becomes a carcass entity on a random tick. */
    @Test
    void anOldCarcassBlockBecomesACocoonOnARandomTick() {
        BlockPos old = new BlockPos(2000, 64, 0);
        s.run("tp 2000.5 64 3.5", "place 2000 64 0 core_colony:infected_carcass");
        assertTrue(s.level().getBlockState(old).is(ModBlocks.INFECTED_CARCASS));
        tickUntil(30000, () -> s.level().getBlockState(old).isAir());
        assertTrue(s.level().getBlockState(old).isAir(), "a random tick took the block");
        assertEquals(1, cocoonsAt(old), "and a cocoon stands in its place");
    }

    /** J15: where a cocoon already stands, the old block only goes; no second cocoon grows. */
    @Test
    void anOldCarcassBlockUnderACocoonGivesNoSecondOne() {
        BlockPos old = new BlockPos(2020, 64, 0);
        s.run("tp 2020.5 64 3.5", "summon core_colony:infected_carcass 2020.5 64 0.5", "place 2020 64 0 core_colony:infected_carcass");
        assertTrue(s.level().getBlockState(old).is(ModBlocks.INFECTED_CARCASS));
        assertEquals(1, cocoonsAt(old));
        tickUntil(30000, () -> s.level().getBlockState(old).isAir());
        assertTrue(s.level().getBlockState(old).isAir());
        assertEquals(1, cocoonsAt(old));
    }

    /** How far along x a body summoned at x 2200.5 gets in its second tick there, pushed at 0.4 a tick. */
    static double oneStep(String type, int z) {
        String out = s.run("summon " + type + " 2200.5 64 " + (z + 0.5));
        Entity body = s.level().getEntity(Integer.parseInt(out.replaceAll("(?s).*summoned \\S+ id (\\d+).*", "$1")));
        // As in the host, a block a body stands in holds back its next move, not the one that brought it in.
        s.run("tick 1");
        double from = body.getX();
        body.setDeltaMovement(0.4, 0.0, 0.0);
        s.run("tick 1");
        double step = body.getX() - from;
        body.discard();
        return step;
    }

    /** J13: a Sap Web holds back whatever walks into it, except the colony's own bodies. */
    @Test
    void aSapWebSlowsStrangersButNotTheColonysOwn() {
        s.run("tp 2200.5 64 -20.5", "place 2200 64 0 core_colony:sap_web", "place 2200 64 10 core_colony:sap_web", "tp 2260.5 64 0.5");
        double free = oneStep("minecraft:zombie", 5);
        double caught = oneStep("minecraft:zombie", 0);
        assertTrue(free > 0.1, "out of the web it moves: " + free);
        assertTrue(caught < free / 2, "in the web it is held: " + caught + " against " + free);
        double own = oneStep("core_colony:worker", 10);
        assertEquals(free, own, 0.05, "a Gardener passes through its colony's web");
    }

    /** J13, J24: a Sap Web holds a player in its sap, and being covered in the colony's sap is Goop. */
    @Test
    void aSapWebCoversAPlayerInSap() {
        String out = s.run("place 2230 64 0 core_colony:sap_web", "tp 2230.5 64 0.5", "tick 1");
        assertTrue(out.contains("[advancement] Dev has made the advancement core_colony:goop"), out);
        // Out of the web until the sap wears off, so the other tests' player can place blocks.
        s.run("tp 2230.5 64 -20.5", "tick 20");
    }

    /** J17: living ground glows, the creative tab's grey ground is placed dead and dark, and the infested chest opens as a chest. */
    @Test
    void theColonysBlocksDoWhatTheyAreFor() {
        s.run("tp 2100.5 64 3.5", "place 2100 64 0 core_colony:infested_ground");
        BlockPos living = new BlockPos(2100, 64, 0);
        assertTrue(InfestedGroundBlock.living(s.level().getBlockState(living)));
        assertEquals(ModBlocks.INFESTED_GROUND_LIGHT, s.level().getBlockState(living).getLightEmission());

        s.player.setItemInHand(InteractionHand.MAIN_HAND, ModBlocks.greyInfestedGround());
        s.run("use 2101 63 0");
        BlockPos grey = new BlockPos(2101, 64, 0);
        assertTrue(s.level().getBlockState(grey).is(ModBlocks.INFESTED_GROUND));
        assertTrue(s.level().getBlockState(grey).getValue(InfestedGroundBlock.DEAD), "grey ground is placed dead");
        assertEquals(0, s.level().getBlockState(grey).getLightEmission());

        String out = s.run("hold air", "place 2103 64 0 core_colony:infested_chest", "use 2103 64 0");
        assertTrue(out.contains("opened the container at 2103, 64, 0 (27 slots)"), out);
    }

    /** J17: a player's SubCore egg set down in a hatched Core's band becomes that Core's; too close, it does not. */
    @Test
    void aPlacedSubCoreEggIsAdoptedByAHatchedCoreInItsBand() {
        // A world of its own, so the hatched colony does not tick through the other tests.
        Session s = Launcher.start(false);
        s.run("tp 2300.5 64 0.5", "/obriro spawn", "tick 150", "/obriro setphase 5");
        CoreBlockEntity core = LoadedCoreIndex.nearest(s.level(), s.player.blockPosition(), 8).orElseThrow();
        assertTrue(core.hatched());
        BlockPos near = core.getBlockPos().offset(5, 0, 5);
        BlockPos out = core.getBlockPos().offset(20, 0, 0);
        s.run("place " + near.getX() + " " + near.getY() + " " + near.getZ() + " core_colony:sub_core_egg",
                "place " + out.getX() + " " + out.getY() + " " + out.getZ() + " core_colony:sub_core_egg");
        assertFalse(core.subCores().eggAt(near), "too close to the Core");
        assertTrue(core.subCores().eggAt(out), "in the Core's band, the egg is its own");
    }
}
