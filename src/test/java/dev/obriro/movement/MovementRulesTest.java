/*
 * Checks the colony's movement, traffic, targeting and access rules on units summoned into one
 * launched world. A single Core is spawned near HERE once for the whole class, and the worker
 * helper binds each worker it summons to that Core. Each test works in its own patch offset from
 * HERE, and workers summoned by one test stay in the world for later ones. The work helper repeats
 * what the work classes do, calling CoreMovement.moveToWorkPosition once per tick and checking the
 * navigation target on every step.
 */
package dev.obriro.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.CoreTargeting;
import dev.obriro.colony.CoreTraffic;
import dev.obriro.colony.CoreWayfinder;
import dev.obriro.colony.SharedStorage;
import dev.obriro.colony.LoadedCoreIndex;
import dev.obriro.colony.UnitMind;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.entity.ai.CoreInitialSphereWork;
import dev.obriro.entity.ai.CoreMaintenanceAccess;

import java.util.Comparator;
import java.util.List;

import launcher.Launcher;
import launcher.Session;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** How units stand for work, share footings and pick foes, with units summoned in a launched world. */
class MovementRulesTest {
    /** Far from the spawn and from other tests' Cores. */
    static final BlockPos HERE = new BlockPos(-700, 64, 700);
    /**
     * Shared by every test, so all of them run in the same world and see each other's leftover
     * entities.
     */
    static Session s;
    /**
     * Spawned once in up; the targeting test changes its angry-player map and the access test
     * reads its temporary ways.
     */
    static CoreBlockEntity core;

    @BeforeAll
    static void up() {
        s = Launcher.start(false);
        // The player stands at HERE when the spawn command runs, and 200 ticks let the Core
        // appear; the output is kept for the failure message.
        String out = s.run("tp -700 64 700", "/obriro spawn", "tick 200");
        // Searches 16 blocks around HERE, where the player stood for the spawn command.
        core = LoadedCoreIndex.nearest(s.level(), HERE, 16).orElse(null);
        assertNotNull(core, out);
    }

    /** A worker summoned through the mod's entity type, standing at x, 64, z (grass top is 63). */
    static CoreWorkerEntity worker(int x, int z) {
        s.run("summon core_colony:worker " + (x + 0.5) + " 64 " + (z + 0.5));
        // Other workers may already stand inside the half-block box, so the one with the highest
        // entity id, the one summoned last, is taken.
        CoreWorkerEntity worker = s.level().getEntitiesOfClass(CoreWorkerEntity.class, new AABB(new BlockPos(x, 64, z)).inflate(0.5))
                .stream().max(Comparator.comparingInt(Mob::getId)).orElse(null);
        assertNotNull(worker);
        worker.obriRo$setCorePos(core.getBlockPos());
        return worker;
    }

    /** Calls moveToWorkPosition every tick, as the work classes do, and lets the world move the unit. */
    static void work(Mob unit, BlockPos target, int ticks) {
        for (int i = 0; i < ticks; i++) {
            CoreMovement.moveToWorkPosition(unit, target);
            // While a path is active, its end must be neither the target cell nor the cell above
            // it, so the unit never walks into or onto what it works.
            BlockPos heading = unit.getNavigation().getTargetPos();
            if (!unit.getNavigation().isDone()) {
                assertNotEquals(target, heading, "walks onto the target");
                assertNotEquals(target.above(), heading, "walks on top of the target");
            }
            // One world tick per loop lets navigation move the unit before the next call.
            s.run("tick 1");
        }
    }

    @Test
    void aWorkPositionIsNeverTheTargetCellAndAUnitInsideStepsOff() {
        int x = HERE.getX() + 30, z = HERE.getZ() + 30;
        CoreWorkerEntity unit = worker(x, z);
        // A cell to place in at feet height, six blocks away.
        BlockPos place = new BlockPos(x + 6, 64, z);
        work(unit, place, 80);
        assertNotEquals(place, CoreMovement.feet(unit));
        // A squared distance of 9 means within 3 blocks of the cell's centre.
        assertTrue(unit.distanceToSqr(place.getCenter()) <= 9.0, "ends within reach: " + unit.position());
        // A block in the ground to dig: never stood on.
        BlockPos dig = new BlockPos(x, 63, z + 5);
        work(unit, dig, 80);
        assertNotEquals(dig.above(), CoreMovement.feet(unit));
        // The dig cell lies one block lower, so up to 4 blocks (16 squared) are allowed.
        assertTrue(unit.distanceToSqr(dig.getCenter()) <= 16.0, "ends within reach: " + unit.position());
        // Standing inside the cell, the unit steps off it.
        BlockPos in = CoreMovement.feet(unit);
        // The unit's own feet cell is now the target; after 40 ticks its box must not overlap that
        // cell and it must stand where canStandForWork agrees.
        work(unit, in, 40);
        assertFalse(unit.getBoundingBox().intersects(new AABB(in)), "still in the cell: " + unit.position());
        assertTrue(CoreMovement.canStandForWork(unit, CoreMovement.feet(unit)));
    }

    @Test
    void reservationsAreExclusiveAndTwoUnitsTakeDifferentFootings() {
        int x = HERE.getX() - 30, z = HERE.getZ() + 30;
        CoreWorkerEntity a = worker(x, z);
        CoreWorkerEntity b = worker(x, z + 2);
        BlockPos footing = new BlockPos(x + 3, 64, z + 1);
        CoreTraffic.reserve(a, footing);
        // A reservation stays available to its holder and is refused to any other unit.
        assertTrue(CoreTraffic.available(a, footing));
        assertFalse(CoreTraffic.available(b, footing));
        // Taking another footing frees the first.
        CoreTraffic.reserve(a, footing.east());
        // One unit holds one footing: reserving east for a released the first one to b.
        assertTrue(CoreTraffic.available(b, footing));
        assertFalse(CoreTraffic.available(b, footing.east()));

        // Both sent to work the same block stand at different footings.
        BlockPos target = new BlockPos(x + 5, 64, z + 1);
        // Both units get the same target each tick, a before b, for 100 ticks, and must end on
        // different feet cells.
        for (int i = 0; i < 100; i++) {
            CoreMovement.moveToWorkPosition(a, target);
            CoreMovement.moveToWorkPosition(b, target);
            s.run("tick 1");
        }
        assertNotEquals(CoreMovement.feet(a), CoreMovement.feet(b));
        // A gone unit holds nothing.
        CoreTraffic.reserve(a, footing);
        // Discarding a drops its reservation without any explicit release call.
        a.discard();
        assertTrue(CoreTraffic.available(b, footing));
    }

    @Test
    void aUnitAskedToClearACellStepsAsideAndKeepsOutOfIt() {
        int x = HERE.getX() + 30, z = HERE.getZ() - 30;
        CoreWorkerEntity asker = worker(x, z);
        CoreWorkerEntity standing = worker(x + 3, z);
        // The cell asked for is the one the standing worker occupies.
        BlockPos cell = CoreMovement.feet(standing);
        CoreTraffic.requestClearance(asker, cell);
        // After requestClearance the occupant is marked in traffic at the current game time, and
        // the cell is held for the asker: refused to the occupant, available to the asker.
        assertTrue(UnitMind.inTraffic(standing, s.level().getGameTime()));
        assertFalse(CoreTraffic.available(standing, cell), "the cleared cell is kept free for the asker");
        assertTrue(CoreTraffic.available(asker, cell));
        for (int i = 0; i < 40; i++) {
            // Its own work would lead it back into the cell; the request comes first.
            CoreMovement.moveToWorkPosition(standing, cell.east());
            s.run("tick 1");
        }
        assertFalse(standing.getBoundingBox().intersects(new AABB(cell)), "still in the cell: " + standing.position());
    }

    @Test
    void targetingPolicy() {
        int x = HERE.getX() - 30, z = HERE.getZ() - 30;
        CoreWorkerEntity unit = worker(x, z);
        CoreWorkerEntity other = worker(x + 2, z);
        // One zombie 6 blocks east and one 3 east and 3 south (about 4.2 blocks), so the diagonal
        // one is the near one.
        s.run("summon minecraft:zombie " + (x + 6) + " 64 " + z, "summon minecraft:zombie " + (x + 3) + " 64 " + (z + 3));
        List<Zombie> zombies = s.level().getEntitiesOfClass(Zombie.class, new AABB(new BlockPos(x, 64, z)).inflate(8));
        assertEquals(2, zombies.size());
        // With AI off the zombies stay where they were summoned and choose no targets of their
        // own.
        zombies.forEach(zombie -> zombie.setNoAi(true));
        Zombie far = zombies.stream().max(Comparator.comparingDouble(unit::distanceToSqr)).orElseThrow();
        Zombie near = zombies.stream().min(Comparator.comparingDouble(unit::distanceToSqr)).orElseThrow();

        // Monsters yes; the colony's own units never.
        assertTrue(CoreTargeting.shouldAttack(unit, near));
        assertFalse(CoreTargeting.shouldAttack(unit, other));
        assertFalse(CoreTargeting.shouldAttack(unit, unit));
        // A player only while the Core is angry at them, and never in creative.
        boolean wasCreative = s.player.isCreative();
        s.player.setCreative(false);
        s.run("tp " + (x + 4) + " 64 " + (z - 2));
        assertFalse(CoreTargeting.shouldAttack(unit, s.player));
        // Recording the player as angry at the current game time is what makes them a valid
        // target.
        core.angryPlayers().put(s.player.getUUID(), s.level().getGameTime());
        assertTrue(CoreTargeting.shouldAttack(unit, s.player));
        // An angry player ranks before a nearer monster; one that hunts a unit before both.
        Comparator<LivingEntity> order = CoreTargeting.priority(unit, core);
        assertTrue(order.compare(s.player, near) < 0);
        assertTrue(CoreTargeting.outranks(unit, s.player, near));
        far.setTarget(other);
        assertTrue(order.compare(far, s.player) < 0);
        s.player.setCreative(true);
        assertFalse(CoreTargeting.shouldAttack(unit, s.player));
        s.player.setCreative(wasCreative);
        // Clears the anger so the shared Core is back to its earlier state for later tests.
        core.angryPlayers().remove(s.player.getUUID());

        // Given up: ignored for the time given, then fair again.
        CoreTargeting.giveUp(unit, near, 20);
        assertTrue(CoreTargeting.givenUp(unit, near));
        assertFalse(CoreTargeting.givenUp(unit, far));
        assertEquals(far, CoreTargeting.nearestVisibleThreat(unit).orElse(null));
        // 21 ticks pass the 20-tick span, so near is fair again and, being nearest, is the threat
        // found.
        s.run("tick 21");
        assertFalse(CoreTargeting.givenUp(unit, near));
        assertEquals(near, CoreTargeting.nearestVisibleThreat(unit).orElse(null));
        zombies.forEach(Zombie::discard);
    }

    @Test
    void aBargeDigsItsWayDownAStairAndStopsAtTheSpotsHeight() {
        int x = HERE.getX(), z = HERE.getZ() + 60;
        // The spot lies three blocks under the ground, six blocks east; the ground is dirt.
        for (BlockPos pos : BlockPos.betweenClosed(x - 2, 60, z - 2, x + 8, 62, z + 2)) {
            s.level().setBlock(pos, Blocks.DIRT.defaultBlockState(), 3);
        }
        s.run("summon core_colony:barge " + (x + 0.5) + " 64 " + (z + 0.5), "tick 5");
        CoreBargeEntity barge = s.level().getEntitiesOfClass(CoreBargeEntity.class, new AABB(new BlockPos(x, 64, z)).inflate(3)).get(0);
        BlockPos spot = new BlockPos(x + 6, 61, z);
        // Before any descend call the wayfinder holds no task for the barge.
        assertNull(CoreWayfinder.doing(barge));
        boolean going = true;
        // Calls descend once per tick, up to 1200 ticks, until it returns false; while it returns
        // true the barge must be engaged and have a task.
        for (int i = 0; i < 1200 && going; i++) {
            going = CoreWayfinder.descend(barge, core, spot);
            if (going) {
                assertTrue(CoreWayfinder.engaged(barge));
                assertNotNull(CoreWayfinder.doing(barge));
            }
            s.run("tick 1");
        }
        assertFalse(going, "still on its way at " + barge.position());
        // Once descend returns false the barge's feet must be at or below the spot's y of 61, and
        // the wayfinder must have let it go.
        assertTrue(CoreMovement.feet(barge).getY() <= 61, "stopped at " + barge.position());
        assertFalse(CoreWayfinder.engaged(barge));
        assertNull(CoreWayfinder.doing(barge));
    }

    @Test
    void aBargeTargetsAMonsterNearTheColonyAndShootsIt() {
        int x = HERE.getX() + 12, z = HERE.getZ() - 12;
        // The barge gets 20 ticks before the zombie is summoned 10 blocks east of it.
        s.run("summon core_colony:barge " + (x + 0.5) + " 64 " + (z + 0.5), "tick 20",
                "summon minecraft:zombie " + (x + 10.5) + " 64 " + (z + 0.5));
        Zombie zombie = s.level().getEntitiesOfClass(Zombie.class, new AABB(new BlockPos(x + 10, 64, z)).inflate(1)).get(0);
        String out = s.run("tick 200");
        // The shot is seen in the session output through the skeleton shoot sound's name.
        assertTrue(out.contains("entity.skeleton.shoot"), "no shot");
        // A hit counts as either dead or below full health.
        assertTrue(!zombie.isAlive() || zombie.getHealth() < zombie.getMaxHealth(), "the zombie was not hit");
        zombie.discard();
    }

    @Test
    void aShellCellOverheadIsReachedByRaisingStepsOfStone() {
        int x = HERE.getX() - 60, z = HERE.getZ();
        CoreWorkerEntity worker = worker(x, z);
        // The cell is 4 blocks above the worker's feet at 64.
        BlockPos cell = new BlockPos(x, 68, z);
        s.run("tick 2");
        // Four blocks up: no footing on the ground reaches it.
        assertFalse(CoreInitialSphereWork.walkToCoverFooting(worker, cell));
        // Without stone the access move asks for some.
        assertTrue(CoreMaintenanceAccess.move(worker, core, cell));
        worker.inventory().addItem(new ItemStack(Items.COBBLESTONE, 8));
        // With 8 cobblestone in the inventory the move no longer asks for stone.
        assertFalse(CoreMaintenanceAccess.move(worker, core, cell));
        s.run("tick 40");
        // After 40 ticks the worker stands at 65 on one placed cobblestone step, the Core lists
        // that step among its temporary ways, and 7 of the 8 stones remain.
        assertEquals(65, CoreMovement.feet(worker).getY(), "not on the step: " + worker.position());
        BlockPos step = CoreMovement.feet(worker).below();
        assertTrue(s.level().getBlockState(step).is(Blocks.COBBLESTONE));
        assertTrue(core.temporaryWays().contains(step));
        assertEquals(7, SharedStorage.count(worker.inventory(), Items.COBBLESTONE));
        // One more step up, and the cell is in reach.
        CoreMaintenanceAccess.move(worker, core, cell);
        s.run("tick 40");
        assertTrue(CoreInitialSphereWork.walkToCoverFooting(worker, cell), "out of reach at " + worker.position());
    }
}
