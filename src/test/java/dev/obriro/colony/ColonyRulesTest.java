/*
 * Checks the colony rules directly on the game classes: phase numbering, biomass formatting and
 * perk marks, room layouts and relocation, death countdowns, thrall counting and remembered source
 * searches. One server session, started once before all tests, is shared by every test. Tests that
 * place blocks or mobs work at separate coordinates, so the mob counts in one test are not swelled
 * by another's zombies.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.StreamSupport;

import launcher.Launcher;
import launcher.Session;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The colony rules the jobs rest on, in a world started the way the launcher starts it. */
class ColonyRulesTest {
    /**
     * Shared by all tests; any mob summoned here stays in the level for later tests.
     */
    private static Session s;

    @BeforeAll
    static void start() {
        s = Launcher.start(false);
    }

    @Test
    void phasesRunOneToEightAndRevealFromRevelation() {
        ColonyPhase[] phases = ColonyPhase.values();
        // Phases are numbered one to eight, and byNumber(n) returns the constant at index n - 1.
        assertEquals(8, phases.length);
        for (int n = 1; n <= 8; n++) {
            assertEquals(n, ColonyPhase.byNumber(n).number());
            assertEquals(n, phases[n - 1].number());
            // Phases one to three are hidden and four onward are revealed, so phase 4 is
            // REVELATION.
            assertEquals(n >= 4, ColonyPhase.byNumber(n).revealed());
        }
        assertEquals(ColonyPhase.REVELATION, ColonyPhase.byNumber(4));
        // The DEVELOPMENT constant is shown to players as "Rooting".
        assertEquals("Rooting", ColonyPhase.DEVELOPMENT.component().getString());
    }

    @Test
    void biomassPricesAndMarks() {
        // Biomass is kept in tenths: 70 prints as "7" with no trailing ".0", and 65 as "6.5".
        assertEquals("7", ColonyBiomass.whole(70));
        assertEquals("6.5", ColonyBiomass.whole(65));
        // 12345678 tenths gives 1,234,567.8, grouped by thousands.
        assertEquals("1,234,567.8", ColonyBiomass.grouped(12345678));
        // The first perk mark is 1000 tenths, that is 100 biomass.
        assertEquals(1000, ColonyBiomass.fastRoadsMark());
        assertTrue(ColonyBiomass.fastRoadsMark() < ColonyBiomass.moreHealthMark()
                && ColonyBiomass.moreHealthMark() < ColonyBiomass.healingMark()
                && ColonyBiomass.healingMark() < ColonyBiomass.quickMiasmaMark());
        ColonyBiomass account = new ColonyBiomass();
        // One tenth below the mark is 5999 tenths, shown as "599.9", so quick miasma sits at 6000
        // tenths.
        account.set(ColonyBiomass.quickMiasmaMark() - 1);
        assertFalse(account.quickMiasma());
        assertTrue(account.status().startsWith("599.9 (perks: fast roads, more health, healing ground; next: quick miasma at 600"),
                account.status());
        account.set(ColonyBiomass.quickMiasmaMark());
        assertTrue(account.quickMiasma());
        // A negative amount is clamped to zero.
        account.set(-5);
        assertEquals(0, account.tenths());
        assertTrue(ColonyBiomass.isLivingMatter(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.OAK_SAPLING)));
        assertTrue(ColonyBiomass.isLivingMatter(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.ROTTEN_FLESH)));
        assertFalse(ColonyBiomass.isLivingMatter(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.COBBLESTONE)));
    }

    @Test
    void roomLayoutsFromTheirShapes() {
        BlockPos center = new BlockPos(0, 64, 0);
        // Layout counts around one centre: seven beds, nine tree spots and eighty farm cells.
        assertEquals(7, ColonyStructurePlanner.bedroomBeds(center).size());
        assertEquals(9, StreamSupport.stream(ColonyStructurePlanner.treeFarmSpots(center).spliterator(), false).count());
        assertEquals(80, StreamSupport.stream(ColonyStructurePlanner.farmCells(center).spliterator(), false).count());
        BlockPos foot = ColonyStructurePlanner.bedroomBeds(center).get(0);
        // For a default-state bed, the head lies one block north of the foot.
        assertEquals(foot.north(), ColonyStructurePlanner.bedHead(foot,
                Blocks.RED_BED.defaultBlockState()));
    }

    @Test
    void aBlockedRoomMovesAwayFromItsBlockerAndTheOtherRooms() {
        ServerLevel level = s.level();
        BlockPos core = new BlockPos(0, 64, 0);
        // The farm lies 8 blocks north of the storage room's centre, so a replanned farm must keep
        // clear of it.
        ColonyRoomProject farm = ColonyStructurePlanner.baseBlueprint(ColonyRoomType.FARM, new BlockPos(0, 64, -30),
                RoomMaterialPalette.CORE, 5, core).createProject(core);
        ColonyRoomProject storage = ColonyStructurePlanner.baseBlueprint(ColonyRoomType.STORAGE,
                new BlockPos(0, 64, -38), RoomMaterialPalette.CORE, 5, core).createProject(core);
        // Bedrock in a farm cell: it can't be grown over, so the farm must move.
        BlockPos blocker = new BlockPos(2, 63, -30);
        // Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(blocker, Blocks.BEDROCK.defaultBlockState(), 3);
        assertFalse(ColonyStructurePlanner.growsOver(level, blocker, level.getBlockState(blocker)));
        // The project must be marked with its blocker before it is replanned.
        farm.markRelocating(blocker);

        ColonyStructurePlanner.RelocationResult result =
                ColonyStructurePlanner.replanRoom(level, farm, List.of(), List.of(storage));
        assertTrue(result.relocated());
        // The farm project itself is moved, and the replacement blueprint carries the same new
        // centre.
        assertNotEquals(new BlockPos(0, 64, -30), farm.center());
        assertEquals(farm.center(), result.replacement().orElseThrow().center());
        assertFalse(farm.bounds().contains(blocker));
        assertFalse(farm.bounds().intersectsHorizontally(storage.bounds()));
        // The old blueprint keeps the first centre, so the caller can still tell where the room
        // stood.
        assertEquals(new BlockPos(0, 64, -30), result.oldBlueprint().center());
    }

    @Test
    void aDeathLineCountsDownAndARebuildEndsIt() {
        ServerLevel level = s.level();
        UUID id = UUID.randomUUID();
        BlockPos core = new BlockPos(40, 64, 40);
        long now = level.getGameTime();
        ColonyWithering.Death death = ColonyWithering.died(level, id, core);
        assertTrue(death.counting());
        // The countdown starts at the game time of the death.
        assertEquals(now + ColonyWithering.countdownTicks(), death.endsAt());
        assertFalse(death.over(now));
        // over() is true from endsAt itself, not only after it.
        assertTrue(death.over(death.endsAt()));
        // A search 3 blocks east, within range 16, finds the death; the answer in seconds is the
        // countdown plus the withering, at 20 ticks a second.
        long seconds = ColonyWithering.dieOut(level, core.east(3), 16).orElseThrow().seconds();
        assertEquals((ColonyWithering.countdownTicks() + ColonyWithering.witherTicks()) / 20, seconds);
        // At 40 blocks east the death lies outside range 16.
        assertTrue(ColonyWithering.dieOut(level, core.east(40), 16).isEmpty());
        // While a death counts down, the chunk residency keeps waiting on that Core id.
        assertTrue(CoreChunkResidency.get(level).waits(id));

        // A rebuild returns the pending death and clears it from the level's record.
        assertEquals(Optional.of(death), ColonyWithering.rebuilt(level, id));
        assertTrue(ColonyWithering.get(level).death(id).isEmpty());
    }

    @Test
    void thrallsAreCountedPerColonyAgainstTheirCap() {
        ServerLevel level = s.level();
        assertEquals(6, ColonyThralls.maxAlive());
        BlockPos core = new BlockPos(20, 64, 20);
        UUID id = UUID.randomUUID();
        // The box of 40 around (20, 64, 20) spans x from -20 to 61, so it holds these two zombies
        // and none at x 90 or above.
        s.run("summon minecraft:zombie 5 64 5", "summon minecraft:zombie 6 64 5");
        List<Mob> mobs = level.getEntitiesOfClass(Mob.class, new net.minecraft.world.phys.AABB(core).inflate(40));
        assertEquals(2, mobs.size());
        assertTrue(ColonyThralls.mayBecome(mobs.get(0)));
        ColonyThralls.make(level, mobs.get(0), core, id);
        assertTrue(ColonyThralls.is(mobs.get(0)));
        assertFalse(ColonyThralls.is(mobs.get(1)));
        // Thralls count per Core id: a fresh id sees none.
        assertEquals(1, ColonyThralls.aliveOf(level, core, id));
        assertEquals(0, ColonyThralls.aliveOf(level, core, UUID.randomUUID()));
        // One thrall of a cap of six leaves room for more.
        assertTrue(ColonyThralls.treeRoom(level, core, id));
        // A new thrall turns at a game time still ahead.
        assertTrue(ColonyThralls.of(mobs.get(0)).turnsAt() > level.getGameTime());
    }
    /** A search's answer is reused for 40 ticks; a "none" speaks near where it was found, or while the asker's own is fresh. */
    @Test
    void sourceSearchesAreRememberedBriefly() {
        s.run("summon minecraft:zombie 90 64 90", "summon minecraft:zombie 110 64 90");
        List<Mob> mobs = s.level().getEntitiesOfClass(Mob.class, new net.minecraft.world.phys.AABB(new BlockPos(100, 64, 90)).inflate(15));
        Mob here = mobs.stream().filter(mob -> mob.getX() < 100).findFirst().orElseThrow();
        Mob there = mobs.stream().filter(mob -> mob.getX() > 100).findFirst().orElseThrow();
        ColonySourceSearches searches = new ColonySourceSearches();
        // An answer stored at tick 1000 is reused through tick 1039 and dropped at 1040, and by
        // another asker too.
        searches.put("ground", here, net.minecraft.world.item.Items.OAK_LOG, new BlockPos(95, 64, 90), true, 1000);
        assertEquals(new BlockPos(95, 64, 90), searches.get("ground", there, net.minecraft.world.item.Items.OAK_LOG, 1039).pos());
        assertEquals(null, searches.get("ground", there, net.minecraft.world.item.Items.OAK_LOG, 1040));
        // Answers are kept per item: a stone search finds nothing remembered.
        assertEquals(null, searches.get("ground", there, net.minecraft.world.item.Items.STONE, 1000));
        // A null position records that no source was found.
        searches.put("ground", here, net.minecraft.world.item.Items.COAL, null, true, 1000);
        ColonySourceSearches.Found none = searches.get("ground", there, net.minecraft.world.item.Items.COAL, 1010);
        // The "none" holds for the asker near where it was found, but not for the one about 15
        // blocks off.
        assertTrue(none.noneFor(here, null, 1010));
        assertFalse(none.noneFor(there, null, 1010));
        // For the far asker, the second argument decides: at tick 1010, 500 keeps the "none" and
        // 400 does not.
        assertTrue(none.noneFor(there, 500L, 1010));
        assertFalse(none.noneFor(there, 400L, 1010));
    }
}
