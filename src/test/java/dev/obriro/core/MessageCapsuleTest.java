/*
 * Covers the message capsule from both ends. A capsule placed by hand opens its menu and screen
 * and grants the advancement. A crashed Core sends a capsule that comes down 22 to 34 blocks away,
 * with one scorched streak that points back at the Core. A pure check confirms that a flight path
 * starts behind and above its strike point and ends exactly on it.
 */
package dev.obriro.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.colony.ColonyAdvancements;
import dev.obriro.colony.LoadedCoreIndex;
import dev.obriro.colony.MessageCapsule;
import dev.obriro.entity.MessageCapsuleEntity;
import dev.obriro.menu.MessageCapsuleMenu;
import dev.obriro.registry.ModBlocks;

import launcher.Launcher;
import launcher.Session;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** J16: a message capsule follows a crashed Core down; landed, it opens its message when a player uses it. */
class MessageCapsuleTest {
    @Test
    void usingTheCapsuleOpensItsMenuAndScreen() {
        Session s = Launcher.start(true);
        // The capsule is placed about two and a half blocks north of the player, well within reach
        // for the use line.
        String out = s.run("tp -200.5 64 40.5", "place -200 64 43 core_colony:message_capsule", "use -200 64 43");
        assertTrue(out.contains("opened the menu"), out);
        assertInstanceOf(MessageCapsuleMenu.class, s.player.containerMenu);
        assertTrue(out.contains("[screen] MessageCapsuleScreen \"Message Capsule\""), out);
        assertTrue(ColonyAdvancements.has(s.player, ColonyAdvancements.CAPSULE), "opening it is Message Received");
    }

    @Test
    void aCrashedCoreSendsItsCapsuleAfterIt() {
        Session s = Launcher.start(false);
        String out = s.run("tp 300.5 64 0.5", "/obriro spawn", "tick 200");
        // The falling capsule's entity type shows in the output of the 200 ticks after the spawn.
        assertTrue(out.contains("core_colony:message_capsule_falling"), out);
        BlockPos core = LoadedCoreIndex.nearest(s.level(), s.player.blockPosition(), 8).orElseThrow().getBlockPos();
        BlockPos capsule = null;
        // The search box spans 81 by 5 by 81 blocks around the Core, and the last capsule found is
        // kept.
        for (BlockPos cell : BlockPos.betweenClosed(core.offset(-40, -2, -40), core.offset(40, 2, 40))) {
            if (s.level().getBlockState(cell).is(ModBlocks.MESSAGE_CAPSULE)) capsule = cell.immutable();
        }
        assertNotNull(capsule, "the capsule crashed near the Core:\n" + out);
        // This is straight-line distance, counting any height difference. The allowed 22 to 34 is
        // a wider band than the 23 to 32 named in the message.
        double away = Math.sqrt(capsule.distSqr(core));
        assertTrue(away >= 22 && away <= 34, "23 to 32 blocks out, not " + away);
        // It flew outward from the Core, so the scorched streak behind it points back at the Core.
        BlockPos ground = capsule.below();
        int scorched = 0;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (!s.level().getBlockState(ground.relative(side)).is(Blocks.COARSE_DIRT)) continue;
            scorched++;
            // This is the dot product of the side's step with the vector to the Core, and it is
            // positive when that neighbour lies toward the Core. For example, with the Core 25
            // blocks west, WEST's step of -1 times -25 gives 25.
            int toCore = side.getStepX() * (core.getX() - capsule.getX()) + side.getStepZ() * (core.getZ() - capsule.getZ());
            assertTrue(toCore > 0, "the streak runs " + side + ", away from the Core");
        }
        // Exactly one of the four neighbours may be coarse dirt.
        assertEquals(1, scorched, "one scorched streak behind it");

        out = s.run("use " + capsule.getX() + " " + capsule.getY() + " " + capsule.getZ());
        assertTrue(out.contains("opened the menu Message Capsule"), out);
        assertTrue(out.contains("core_colony:capsule"), out);
    }

    /** A spot's flight starts behind and above the strike point and ends exactly on it. */
    @Test
    void aSpotsFlightEndsOnItsStrikePoint() {
        BlockPos ground = new BlockPos(10, 63, -4);
        MessageCapsule.Spot spot = MessageCapsule.spot(ground, Direction.EAST, 3);
        Vec3 strike = Vec3.atBottomCenterOf(ground.above());
        // For an EAST spot the start sits START_BACK to the west of the strike point and START_UP
        // above it.
        assertEquals(strike.add(-MessageCapsuleEntity.START_BACK, MessageCapsuleEntity.START_UP, 0), spot.start());
        // At tick 0 the path point is the start, and at FLIGHT_TICKS it is the strike point.
        assertEquals(spot.start(), MessageCapsuleEntity.pathPoint(spot.start(), ground.above(), 0));
        assertEquals(strike, MessageCapsuleEntity.pathPoint(spot.start(), ground.above(), MessageCapsuleEntity.FLIGHT_TICKS));
    }
}
