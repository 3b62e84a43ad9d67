/*
 * Starts one launched server for all tests, moves the player to 600, 64, 600, calls a Core down
 * there and finds it, then drives that Core's parts directly: dome geometry, shell growth,
 * tendrils, vein anger, temporary ways, unit tools, carcass trails, offerings, ore sense, carrying
 * and the grove. The session and the Core are static and shared, so each test sees whatever phase,
 * biomass, blocks and bodies the tests before it left. For that reason several tests set the phase
 * they need first and undo anger or debts they cause. After all tests the player's hand is emptied
 * and the player is put back where they stood.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.registry.ModBlocks;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import launcher.Launcher;
import launcher.Session;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The dome, the first shell, the tendrils, the temporary ways, vein anger and unit tools, in a launched world. */
class ColonyGroundworkTest {
    /** Far from the spawn, so other tests' Cores stay out of the way. */
    static final BlockPos HERE = new BlockPos(600, 64, 600);
    /**
     * Set once in up() and used by every test; all tests run against this one server.
     */
    static Session s;
    /**
     * The Core found near HERE after the spawn command; every test reads and changes this same
     * instance.
     */
    static CoreBlockEntity core;

    /** Where the player stood before, to be put back for the other tests of this JVM. */
    static net.minecraft.world.phys.Vec3 was;

    /**
     * Runs before any test: the two hundred ticks after the spawn give the Core time to appear
     * before it is looked up.
     */
    @BeforeAll
    static void up() {
        s = Launcher.start(false);
        was = s.player.position();
        String out = s.run("tp 600 64 600", "/obriro spawn", "tick 200");
        // Looks for a loaded Core within 16 blocks of HERE; orElse(null) lets the next line fail
        // with the commands' output as its message instead of a bare exception.
        core = LoadedCoreIndex.nearest(s.level(), HERE, 16).orElse(null);
        assertNotNull(core, out);
    }

    /**
     * Runs after all tests; the player is shared with other test classes in the same JVM, so their
     * hand and place are restored.
     */
    @AfterAll
    static void down() {
        // The vein test leaves herbicide in the main hand; clearing it keeps it out of later
        // tests.
        s.player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        s.run("tp " + was.x + " " + was.y + " " + was.z);
    }

    /**
     * Pure geometry around the origin, independent of the live Core.
     */
    @Test
    void domeWallEnclosesTheInsideSaveItsFourDoorways() {
        BlockPos c = BlockPos.ZERO;
        Set<BlockPos> inside = new HashSet<>(ColonyDome.insideCells(c));
        Set<BlockPos> wall = new HashSet<>(ColonyDome.wallCells(c));
        Set<BlockPos> floor = new HashSet<>(ColonyDome.floorCells(c));
        // The Core's own cell counts as neither inside nor wall.
        assertFalse(inside.contains(c));
        int doorways = 0;
        // Each face of each inside cell that touches none of inside, wall, floor or the Core must
        // be a doorway, so the only ways out of the dome are doorways.
        for (BlockPos cell : inside) {
            for (Direction side : Direction.values()) {
                BlockPos next = cell.relative(side);
                if (inside.contains(next) || wall.contains(next) || floor.contains(next) || next.equals(c)) continue;
                assertTrue(ColonyDome.doorway(next.getX(), next.getY(), next.getZ()), "open to the outside at " + next);
                doorways++;
            }
        }
        // At least one opening was found, so the check above did not pass on an empty set.
        assertTrue(doorways > 0);
        // A doorway on each axis, at the Core's height.
        for (BlockPos door : List.of(new BlockPos(8, 0, 0), new BlockPos(-8, 0, 0), new BlockPos(0, 0, 8), new BlockPos(0, 0, -8))) {
            // Eight blocks out along each horizontal axis at the Core's height is open, not wall.
            assertFalse(wall.contains(door), door.toString());
        }
        // Awakening's birth layer stands on the floor.
        for (BlockPos cell : ColonyDome.floorCells(c)) assertEquals(-1, cell.getY());
    }

    /**
     * Phase 1 is Rooting, where a grow call must leave the shell untouched; phase 2 lets it grow.
     */
    @Test
    void theFirstShellGrowsOuterLayerFirstThenInner() {
        ServerLevel level = s.level();
        s.run("/obriro setphase 1");
        ColonyInitialSphere sphere = core.initialSphere();
        sphere.grow(core, level);
        assertEquals(ColonyInitialSphere.Stage.OUTER_SHELL, sphere.stage(), "nothing grows in Rooting");
        // Lifts the player six blocks above the Core's level before the shell grows.
        s.run("/obriro setphase 2", "tp 600 70 600");
        BlockPos centre = core.getBlockPos();
        // Bodies in a wall cell hold its growth up; none stands in the way here.
        level.getEntitiesOfClass(Mob.class, new AABB(centre).inflate(10)).forEach(Mob::discard);
        // An inner-layer wall cell: a wall cell that outerWall reports as not part of the outer
        // layer.
        BlockPos inner = ColonyDome.wallCells(centre).stream().filter(cell -> !ColonyDome.outerWall(centre, cell))
                .findFirst().orElseThrow();
        // At most 2000 grow steps, so a stall fails rather than hangs; before each step the inner
        // cell must still be air and still waiting on the outer shell.
        for (int i = 0; i < 2000 && sphere.stage() == ColonyInitialSphere.Stage.OUTER_SHELL; i++) {
            assertTrue(sphere.waitsForOuterShell(core, inner));
            assertTrue(level.getBlockState(inner).isAir(), "an inner cell grew before the outer shell was done");
            sphere.grow(core, level);
        }
        // Once the outer shell is done the stage is INNER_SHELL and the same cell no longer waits.
        assertEquals(ColonyInitialSphere.Stage.INNER_SHELL, sphere.stage());
        assertFalse(sphere.waitsForOuterShell(core, inner));
        for (int i = 0; i < 2000 && sphere.stage() != ColonyInitialSphere.Stage.COMPLETE; i++) sphere.grow(core, level);
        assertTrue(core.initialShellComplete());
        assertTrue(level.getBlockState(inner).is(ModBlocks.CORE_SHELL));
        // Grown shell cells are also recorded by the Core's maintenance.
        assertTrue(core.maintenance().remembersShell(level, inner));
        // A save and load into a fresh instance keeps the COMPLETE stage.
        CompoundTag saved = sphere.save();
        ColonyInitialSphere again = new ColonyInitialSphere();
        again.load(saved);
        assertEquals(ColonyInitialSphere.Stage.COMPLETE, again.stage());
    }

    /**
     * Traced from the asserts: dirt with the last argument true is eaten into vein; the same cell
     * again is passed; an open pocket is passed when the fourth argument is false and bridged when
     * it is true; the colony's own shell is passed.
     */
    @Test
    void tendrilsEatGroundBridgeOnlyDeepAndPassTheColonysOwn() {
        ServerLevel level = s.level();
        BlockPos dirt = HERE.offset(20, -2, 20);
        // An open pocket underground.
        BlockPos air = HERE.offset(20, -5, 20);
        // Shell beside the pocket, to show the tendril leaves colony blocks alone.
        BlockPos shell = HERE.offset(21, -5, 20);
        level.setBlock(air, Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(shell, ModBlocks.CORE_SHELL.defaultBlockState(), 3);
        ColonyTendrils tendrils = core.tendrils();
        assertEquals(ColonyTendrils.EATEN, tendrils.growOutlying(core, level, dirt, false, true));
        assertTrue(level.getBlockState(dirt).is(ModBlocks.INFESTED_GROUND));
        assertTrue(tendrils.grew(dirt));
        assertEquals(ColonyTendrils.PASSED, tendrils.growOutlying(core, level, dirt, true, true), "already vein");
        assertEquals(ColonyTendrils.PASSED, tendrils.growOutlying(core, level, air, false, false));
        assertEquals(ColonyTendrils.BRIDGED, tendrils.growOutlying(core, level, air, true, false));
        assertEquals(ColonyTendrils.PASSED, tendrils.growOutlying(core, level, shell, true, false));
        // Every depth from 1 to rootDepth along the root axis lies in the root, and one block
        // below that depth does not.
        for (int depth = 1; depth <= ColonyTendrils.rootDepth(); depth++) {
            assertTrue(ColonyTendrils.inRoot(centre(), core.coreId(), ColonyTendrils.rootAxis(centre(), core.coreId(), depth)));
        }
        assertFalse(ColonyTendrils.inRoot(centre(), core.coreId(), centre().below(ColonyTendrils.rootDepth() + 1)));
    }

    /**
     * The live Core's position, which can differ from HERE because the Core was found by a search
     * within 16 blocks.
     */
    private static BlockPos centre() {
        return core.getBlockPos();
    }

    @Test
    void sprayingTheVeinsWarnsFirstAndAngersTheColonyTheSecondTime() {
        // Clears any anger left by earlier tests so the first spray can be a mere warning.
        core.angryPlayers().remove(s.player.getUUID());
        // Stands inside the vein patch, looks down at pitch 60 and holds two herbicide, one per
        // spray.
        s.run("tp 603 64 603", "look 0 60", "hold core_colony:herbicide 2");
        layVeins();
        String first = s.run("use", "tick 40");
        assertTrue(first.contains("The colony felt that: you sprayed Herbicide on its veins"), first);
        assertFalse(core.isAngryAt(s.player));
        assertFalse(ColonyAdvancements.has(s.player, ColonyAdvancements.VEIN_ANGER), "a warning is no anger");
        // Veins are laid again so the second spray also lands on living vein.
        layVeins();
        String second = s.run("use", "tick 40");
        assertTrue(second.contains("The colony is angry"), second);
        // The same output must also report the vein_anger advancement, which the first spray must
        // not have granted.
        assertTrue(second.contains("[advancement] Dev has made the advancement core_colony:vein_anger"), second);
        assertTrue(core.isAngryAt(s.player));
        // Anger is undone and the player returned so later tests start with a calm colony.
        core.angryPlayers().remove(s.player.getUUID());
        s.run("tp 600 64 600");
    }

    /** Living vein where the spray comes down. */
    private static void layVeins() {
        // A four by four patch one block below ground, sixteen cells in all.
        for (BlockPos vein : BlockPos.betweenClosed(HERE.offset(1, -1, 2), HERE.offset(4, -1, 5))) {
            s.level().setBlock(vein, ModBlocks.INFESTED_GROUND.defaultBlockState(), 3);
        }
    }

    @Test
    void temporaryWaysKeepTheirBlocksAndTheUnitsDebts() {
        ServerLevel level = s.level();
        s.run("summon minecraft:zombie 610 64 610");
        Mob unit = level.getEntitiesOfClass(Mob.class, new AABB(HERE.offset(10, 0, 10)).inflate(2)).get(0);
        ColonyTemporaryWays ways = core.temporaryWays();
        BlockPos step = HERE.offset(12, 0, 12);
        level.setBlock(step, Blocks.COBBLESTONE.defaultBlockState(), 3);
        // Records the cobblestone step as a temporary way owned by the zombie's UUID; the
        // following line checks it is kept, standing and owed back.
        ways.record(core, step, Blocks.COBBLESTONE, unit.getUUID(), true, step.above(3), false);
        assertTrue(ways.contains(step) && ways.standing(level, step) && ways.owedBack(step));
        // Owing 3 and repaying 1 leaves 2.
        ways.owe(unit, Items.COBBLESTONE, 3);
        ways.repay(unit, Items.COBBLESTONE, 1);
        assertEquals(2, ways.owed(unit, Items.COBBLESTONE));
        SimpleContainer carried = new SimpleContainer(4);
        carried.setItem(0, new ItemStack(Items.COBBLESTONE, 1));
        // With 2 owed and 1 carried, settling leaves 1 owed: a debt is only kept up to what the
        // unit carries.
        ways.settle(unit, carried);
        assertEquals(1, ways.owed(unit, Items.COBBLESTONE), "no debt beyond what is carried");
        // The way and the remaining debt both survive a save and load.
        ColonyTemporaryWays again = new ColonyTemporaryWays();
        again.load(ways.save());
        assertTrue(again.contains(step) && again.owedBack(step));
        assertEquals(1, again.owed(unit, Items.COBBLESTONE));
        ways.forget(core, step);
        assertFalse(ways.contains(step));
        // Pays off the last cobblestone so the shared Core carries no debt for this unit into
        // later tests.
        ways.repay(unit, Items.COBBLESTONE, 1);
    }

    @Test
    void unitsWorkWithTheRightToolWhichBreaksFasterAndWears() {
        ServerLevel level = s.level();
        s.run("summon minecraft:zombie 590 64 590");
        Mob unit = level.getEntitiesOfClass(Mob.class, new AABB(HERE.offset(-10, 0, -10)).inflate(2)).get(0);
        ItemStack pick = new ItemStack(Items.STONE_PICKAXE);
        ItemStack axe = new ItemStack(Items.STONE_AXE);
        unit.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, pick);
        unit.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND, axe);
        // Stone takes the main-hand pickaxe, an oak log takes the off-hand axe, and dirt finds no
        // tool, giving an empty stack.
        assertSame(unit.getMainHandItem(), UnitTools.forBlock(unit, Blocks.STONE.defaultBlockState()));
        assertSame(unit.getOffhandItem(), UnitTools.forBlock(unit, Blocks.OAK_LOG.defaultBlockState()));
        assertTrue(UnitTools.forBlock(unit, Blocks.DIRT.defaultBlockState()).isEmpty());
        BlockPos rock = HERE.offset(-10, -1, -12);
        level.setBlock(rock, Blocks.STONE.defaultBlockState(), 3);
        // The same stone at the same place, timed bare-handed and with the pickaxe.
        int bare = UnitBlockBreaking.ticksToBreak(level, rock, Blocks.STONE.defaultBlockState(), ItemStack.EMPTY);
        int withPick = UnitBlockBreaking.ticksToBreak(level, rock, Blocks.STONE.defaultBlockState(), unit.getMainHandItem());
        assertTrue(withPick < bare, withPick + " vs " + bare);
        int ticks = 0;
        // Calls ready once per game tick, up to 400 ticks, until the unit has finished breaking
        // the rock.
        while (!UnitBlockBreaking.ready(unit, rock, unit.getMainHandItem()) && ticks < 400) {
            s.run("tick 1");
            ticks++;
        }
        // The real break time lies between the pickaxe's estimate and the bare-handed one.
        assertTrue(ticks >= withPick && ticks < bare, "broke after " + ticks);
        // One use of the tool adds one point of damage.
        UnitTools.wear(unit, unit.getMainHandItem());
        assertEquals(1, unit.getMainHandItem().getDamageValue());
    }

    @Test
    void aCarcassLaysATrailToTheColonyAndACutTrailIsMended() {
        ServerLevel level = s.level();
        s.run("/obriro setphase 1", "summon minecraft:zombie 630 64 600");
        Mob body = level.getEntitiesOfClass(Mob.class, new AABB(HERE.offset(30, 0, 0)).inflate(2)).get(0);
        ColonyCarcasses carcasses = core.carcasses();
        int before = carcasses.count();
        // Turns the zombie into a carcass and returns its position; the count grows by one.
        BlockPos carcass = carcasses.form(core, level, body);
        assertNotNull(carcass);
        assertEquals(before + 1, carcasses.count());
        // One tick of the carcass logic lays the trail, after which the carcass is joined and has
        // no gap.
        carcasses.tick(core, level);
        assertTrue(carcasses.joinedNow(carcass));
        assertNull(carcasses.gapOf(level, carcass));
        // Cut the trail under the carcass.
        BlockPos cut = carcass.below();
        // Dirt under the carcass breaks its trail; the next tick finds the gap at exactly that
        // cell.
        level.setBlock(cut, Blocks.DIRT.defaultBlockState(), 3);
        carcasses.tick(core, level);
        assertFalse(carcasses.joinedNow(carcass));
        assertEquals(cut, carcasses.gapOf(level, carcass));
        assertTrue(carcasses.goneTrailCell(level, carcass, cut));
        // Biomass is set so the mend can be paid; one mend from the cut's centre within six blocks
        // restores one cell, and the next tick joins the carcass again.
        s.run("/obriro biomass set 100");
        assertEquals(1, carcasses.mendTrail(core, level, carcass, net.minecraft.world.phys.Vec3.atCenterOf(cut), 6.0));
        carcasses.tick(core, level);
        assertTrue(carcasses.joinedNow(carcass));
    }

    /** A chest on a carcass's way to the colony is left out of its trail, so the carcass joins and the chest stays. */
    @Test
    void aCarcassTrailPassesAChestOnItsWayAndStillJoins() {
        ServerLevel level = s.level();
        // The chest at 572, 63, 600 lies between the carcass at x 570 and the Core.
        s.run("/obriro setphase 1", "/setblock 572 63 600 chest", "summon minecraft:zombie 570 64 600");
        Mob body = level.getEntitiesOfClass(Mob.class, new AABB(HERE.offset(-30, 0, 0)).inflate(2)).get(0);
        BlockPos carcass = core.carcasses().form(core, level, body);
        assertNotNull(carcass);
        // Twenty ticks give the Core's carcass check time to run.
        s.run("tick 20");
        assertTrue(core.carcasses().joinedNow(carcass), "gap at " + core.carcasses().gapOf(level, carcass));
        assertTrue(level.getBlockState(new BlockPos(572, 63, 600)).is(Blocks.CHEST));
    }

    @Test
    void anOfferingIsHeldUpUntilTheTendrilTakesItThenFedToTheCore() {
        ServerLevel level = s.level();
        // A zombie three blocks from the Core stands in as the unit making the offering.
        s.run("/obriro setphase 1", "summon minecraft:zombie 603 64 603");
        Mob unit = level.getEntitiesOfClass(Mob.class, new AABB(HERE.offset(3, 0, 3)).inflate(1)).get(0);
        long fed = core.phase1Fed();
        assertFalse(ColonyOffering.holding(unit));
        // Two rotten flesh offered: the unit then holds them and is held up until a tendril takes
        // them.
        assertTrue(ColonyOffering.offer(level, core, unit, new ItemStack(Items.ROTTEN_FLESH, 2)));
        assertTrue(ColonyOffering.holding(unit) && ColonyOffering.holdUp(unit));
        // After twenty ticks the tendril has taken the offering; after twenty more the unit holds
        // nothing and the Core's fed count has grown.
        s.run("tick 20");
        assertFalse(ColonyOffering.holdUp(unit), "the tendril took it");
        s.run("tick 20");
        assertFalse(ColonyOffering.holding(unit));
        assertTrue(core.phase1Fed() > fed);
    }

    @Test
    void theCoreSensesOresUnderItAndDigEffortCountsTheRock() {
        ServerLevel level = s.level();
        BlockPos ore = HERE.offset(5, -10, 5);
        // Iron ore ten blocks below the Core's level, five blocks out on x and z.
        level.setBlock(ore, Blocks.IRON_ORE.defaultBlockState(), 3);
        assertEquals(ColonyWorldSense.Kind.IRON, ColonyWorldSense.kindOf(Blocks.IRON_ORE.defaultBlockState()));
        assertNull(ColonyWorldSense.kindOf(Blocks.STONE.defaultBlockState()));
        ColonyWorldSense sense = new ColonyWorldSense();
        // Sensing is repeated 200 times from HERE before the ore must appear; the summary is the
        // failure message.
        for (int i = 0; i < 200; i++) sense.sense(level, HERE);
        assertTrue(java.util.stream.StreamSupport.stream(sense.sensed(ColonyWorldSense.Kind.IRON).spliterator(), false)
                .anyMatch(ore::equals), sense.summary(level, HERE));
        // Through the ground it costs more than the same way through the air.
        assertTrue(ColonyWorldSense.digEffort(level, HERE, ore) > ColonyWorldSense.digEffort(level, HERE.above(20), HERE.above(10)));
    }

    @Test
    void aBodyRidingAColonyUnitIsItsTiedCaptive() {
        ServerLevel level = s.level();
        // A worker and a zombie one block apart, to test riding.
        s.run("summon core_colony:worker 620 64 580", "summon minecraft:zombie 621 64 580");
        Mob worker = level.getEntitiesOfClass(dev.obriro.entity.CoreWorkerEntity.class, new AABB(HERE.offset(20, 0, -20)).inflate(1)).get(0);
        Mob body = level.getEntitiesOfClass(net.minecraft.world.entity.monster.Zombie.class, new AABB(HERE.offset(21, 0, -20)).inflate(1)).get(0);
        assertFalse(ColonyCarry.captured(body) || ColonyCarry.isTied(body));
        assertNull(ColonyCarry.carried(worker));
        // Riding the worker is what makes the zombie captured and tied, and the worker reports it
        // as carried.
        assertTrue(body.startRiding(worker));
        assertTrue(ColonyCarry.captured(body) && ColonyCarry.isTied(body));
        assertSame(body, ColonyCarry.carried(worker));
        assertFalse(ColonyCarry.captured(worker), "a unit is never the colony's captive");
        body.stopRiding();
        assertNull(ColonyCarry.carried(worker));
        // Both bodies are discarded so later tests' entity searches do not find them.
        body.discard();
        worker.discard();
    }

    @Test
    void theRevealedColonyLaysOutAGroveOfTheLeavesNearIt() {
        ServerLevel level = s.level();
        // Phase 1 comes before the Revelation, so laying out the grove must not start it.
        s.run("/obriro setphase 1");
        ColonyGrove grove = core.grove();
        grove.layOut(core, level);
        assertFalse(ColonyGrove.growing(core), "no grove before the Revelation");
        // Eighteen birch leaves set near the Core before phase 4, from which the grove takes its
        // sapling kind.
        for (BlockPos leaf : BlockPos.betweenClosed(HERE.offset(5, 3, -12), HERE.offset(7, 4, -10))) {
            level.setBlock(leaf, Blocks.BIRCH_LEAVES.defaultBlockState(), 3);
        }
        s.run("/obriro setphase 4");
        grove.layOut(core, level);
        assertTrue(ColonyGrove.growing(core));
        assertSame(Items.BIRCH_SAPLING, grove.kind());
        // The survey finds spots still to plant; one tree spot is 14 blocks out on z, and the cell
        // three blocks above the Core's position has no owner.
        assertTrue(grove.survey(level).toPlant() > 0, grove.status());
        assertNotNull(grove.owner(HERE.offset(0, 3, 14)), "a tree of the grove stands over its spot");
        assertNull(grove.owner(HERE.offset(0, 3, 0)));
        // The chosen sapling kind survives a save and load.
        ColonyGrove again = new ColonyGrove();
        again.load(grove.save());
        assertSame(Items.BIRCH_SAPLING, again.kind());
    }
}
