package dev.obriro.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import launcher.Launcher;
import launcher.Session;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J39: what the server sends a player reaches the client, and the client's effects act on it in the frame. */
class ClientEffectsTest {
    static Session s;

    /** Each case in a fresh world, as what one leaves on the player (madness, a hold) would colour the next. */
    @BeforeEach
    void start() {
        s = Launcher.start(true);
    }

    /** A Seeding Core's miasma shifts the fog; dying of its growth brings madness: tint, sway and heartbeat. */
    @Test
    void theMiasmaShiftsTheFogAndItsMadnessTintsAndSways() {
        s.run("tp 30000.5 64 0.5", "/obriro spawn", "tick 200", "/obriro setphase 7", "tp 30006.5 64 0.5");
        String fog = s.run("tick 60", "frame");
        assertTrue(fog.contains("[frame] fog colour 0.753 0.847 1.000 -> ") && fog.contains("[frame] fog 172.8..192.0 -> "), fog);
        String mad = s.run("tick 2300", "frame");
        assertTrue(mad.contains("[frame] gui core_colony:insanity_tint: fill 0,0..427,240"), mad);
        assertTrue(mad.matches("(?s).*\\[frame] camera yaw \\S+ pitch \\S+ roll 0.00 -> .*"), mad);
        assertTrue(mad.contains("[sound] core_colony:heartbeat PLAYERS"), mad);
        String off = s.run("/obriro miasma_fog off", "tick 80", "frame");
        assertFalse(off.contains("[frame] fog"), off);
        s.run("/obriro miasma_fog on");
    }

    /** The held Detector's readout, the ping's marker beam far off (not without a locator in hand), the phase sting in parts. */
    @Test
    void theDetectorReadoutThePingMarkerAndThePhaseSting() {
        s.run("tp 40000.5 64 0.5", "/obriro spawn", "tick 200", "hold core_colony:core_detector");
        String readout = s.run("tick 10", "frame");
        assertTrue(readout.contains("[frame] gui core_colony:detector_readout: ") && readout.contains("text \"Core Tree: right here"), readout);
        String beam = s.run("tp 40200.5 64 0.5", "/obriro ping", "tick 1", "frame");
        assertTrue(beam.contains("[frame] stage AFTER_BLOCK_ENTITIES drew level: 4 quads beacon_beam"), beam);
        assertFalse(s.run("hold minecraft:stone", "frame").contains("beacon_beam"));
        String sting = s.run("tp 40000.5 64 0.5", "/obriro setphase 2", "tick 15");
        for (String part : new String[] {"block.sculk_shrieker.shriek", "entity.warden.heartbeat", "block.sculk_catalyst.bloom"}) {
            assertTrue(sting.contains("[sound] core_colony:phase_sting BLOCKS at 40000.5, 64.5, 0.5 volume 12.5 (minecraft:" + part + ")"), sting);
        }
    }

    /** J18: a loot chest set on the colony's land is claimed and marked with roots until a Gardener rolls and empties it. */
    @Test
    void aClaimedLootChestIsMarkedUntilAGardenerEmptiesIt() {
        s.run("tp 70000.5 64 0.5", "/obriro spawn", "tick 200", "/obriro setphase 3",
                "/setblock 70006 64 10 chest{LootTable:\"core_colony:chests/fossil_core\"}", "tp 70006.5 64 14", "look 180 20");
        String marked = s.run("tick 20", "frame");
        assertTrue(marked.contains("claimed_chest/roots_side.png"), marked);
        String jobs = "";
        for (int i = 0; i < 20 && !jobs.contains("[completed"); i++) jobs = s.run("tick 100", "/obriro jobs");
        assertTrue(jobs.contains("mine minecraft:chest 1/1 [completed, unclaimed] Take the loot of a structure's chest"), jobs);
        assertFalse(s.run("tick 260", "frame").contains("claimed_chest"));
    }

    /** A vine's hold: attacks sent from the client break it, attacks with no hold do nothing. */
    @Test
    void aHeldPlayerStrugglesFreeByAttacking() {
        s.run("tp 50000.5 64 0.5", "look -90 30");
        assertTrue(s.run("attack").contains("[client] attack goes through, the hand swings"));
        s.run("summon core_colony:wrapping_vine 50002.5 64 0.5");
        String held = "";
        // Half the landed whips grapple; the player is healed between them so seven misses do not kill it.
        for (int i = 0; i < 150 && !held.contains("[overlay] holding Dev"); i++) {
            s.player.setHealth(s.player.getMaxHealth());
            held = s.run("tick 10", "overlay");
        }
        assertTrue(held.contains("[overlay] holding Dev"), held);
        s.run("attack", "attack", "attack", "attack", "attack");
        assertTrue(s.run("overlay").contains("[overlay] holding Dev"), "five struggles are not enough");
        String free = s.run("attack", "overlay");
        assertFalse(free.contains("[overlay] holding Dev"), free);
    }

    /** Guardians made from their meals: a Guardian IV's bite stuns, items dropped on a Guardian I's web are drawn there. */
    @Test
    void aGuardiansStunShakesAndTakesTheAttackAndItsStuckItemsAreDrawn() {
        s.run("tp 70039 64 9", "summon core_colony:guardian 70010.5 64 10.5", "summon minecraft:sheep 70010.5 64 10.5",
                "summon core_colony:guardian 70040.5 64 10.5");
        for (int i = 0; i < 7; i++) s.run("summon minecraft:sheep 70040.5 64 10.5");
        s.run("tick 2600");
        String stun = "";
        for (int i = 0; i < 160 && !stun.contains("[client] attack cancelled, no swing"); i++) stun += s.run("tick 5", "frame", "attack");
        assertTrue(stun.contains("[client] attack cancelled, no swing"), stun);
        assertTrue(stun.matches("(?s).*\\[frame] camera yaw \\S+ pitch \\S+ roll 0.00 -> yaw \\S+ pitch \\S+ roll -?(0\\.0[1-9]|0\\.[1-9]\\d|[1-9]\\.\\d\\d)\n.*"), stun);
        s.run("tp 70010.5 64 7.2", "look 0 0");
        assertFalse(s.run("frame").contains("textures/item/cobblestone.png"));
        String stuck = s.run("drop minecraft:cobblestone 3");
        for (int i = 0; i < 40 && !stuck.contains("cobblestone.png"); i++) stuck = s.run("tick 20", "frame");
        assertTrue(stuck.contains("[frame] stage AFTER_BLOCK_ENTITIES drew level: 2 quads entity_cutout[minecraft:textures/item/cobblestone.png]"), stuck);
    }

    /** A Core's turret: its bolt's burst sends thorns, which the client makes and draws as its own particles. */
    @Test
    void aBoltsBurstOfThornsIsDrawn() {
        s.run("tp 60000.5 64 0.5", "/obriro spawn", "tick 200", "summon core_colony:turret 60003.5 64 3.5",
                "summon minecraft:zombie 60012.5 64 3.5");
        String drawn = "";
        for (int i = 0; i < 40 && !drawn.contains("ThornParticle"); i++) drawn = s.run("tick 5", "frame");
        assertTrue(drawn.matches("(?s).*\\[frame] particles: \\d+ ThornParticle \\([1-9]\\d* quads\\).*"), drawn);
    }
}
