/*
 * Checks that a kill leaves loot only with a player close by. A zombie the guardian kills 60
 * blocks from the player drops nothing, while a zombie the player kills in the same box drops
 * rotten flesh. Of two worms the player slays, only the one near the player drops its bone.
 */
package dev.obriro.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.entity.CoreWormEntity;

import java.util.List;

import launcher.Launcher;
import launcher.Session;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** J23: a colony unit's kill away from players leaves no litter; the player's kill of the same mob drops its loot. */
class ColonyDropsTest {
    /**
     * The box runs ten blocks on each axis around 60, 64, 0, where the zombies and the guardian
     * are summoned.
     */
    private static final AABB SPOT = new AABB(55, 60, -5, 65, 70, 5);

    @Test
    void colonyKillAwayFromPlayersLeavesNoDrops() {
        Session s = Launcher.start(false);
        ServerLevel level = s.level();
        // 60 blocks from the player, past the 16-block reach that keeps a colony kill's drops.
        s.run("summon minecraft:zombie 60 64 0", "summon core_colony:guardian 62 64 0");
        CoreGuardianEntity guardian = level.getEntitiesOfClass(CoreGuardianEntity.class, SPOT).get(0);
        Zombie byColony = level.getEntitiesOfClass(Zombie.class, SPOT).get(0);
        // 1000 damage kills outright. Because the guardian is the attacker, this counts as a
        // colony kill.
        byColony.hurt(level.damageSources().mobAttack(guardian), 1000.0F);
        assertFalse(byColony.isAlive());
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, SPOT).isEmpty(), "the colony's kill left litter");

        s.run("summon minecraft:zombie 60 64 0");
        // The first zombie, now dead, may still be in the level, so only a living one is taken.
        Zombie byPlayer = level.getEntitiesOfClass(Zombie.class, SPOT, Zombie::isAlive).get(0);
        byPlayer.hurt(level.damageSources().playerAttack(s.player), 1000.0F);
        assertFalse(byPlayer.isAlive());
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, SPOT);
        assertFalse(drops.isEmpty(), "the player's kill dropped nothing");
        assertTrue(drops.stream().allMatch(drop -> drop.getItem().is(Items.ROTTEN_FLESH)));
    }

    /** A slain worm drops its loot with a player near its burrow, and nothing with none within 16 blocks. */
    @Test
    void aSlainWormDropsItsLootOnlyNearAPlayer() {
        Session s = Launcher.start(false);
        ServerLevel level = s.level();
        // One worm is two blocks from the player and the other is 60 blocks away. The 5 ticks let
        // both spawn in before they are slain.
        s.run("tp 100.5 64 0.5", "summon core_colony:worm 102.5 64 0.5", "summon core_colony:worm 160.5 64 0.5", "tick 5");
        for (CoreWormEntity worm : level.getEntitiesOfClass(CoreWormEntity.class, new AABB(90, 60, -10, 170, 70, 10))) {
            worm.hurt(level.damageSources().playerAttack(s.player), 1000.0F);
            assertFalse(worm.isAlive());
        }
        List<ItemEntity> near = level.getEntitiesOfClass(ItemEntity.class, new AABB(95, 60, -5, 110, 70, 5));
        // Exactly one drop lies near the close worm, and it must be a bone.
        assertEquals(1, near.size());
        assertTrue(near.get(0).getItem().is(Items.BONE));
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(150, 60, -5, 170, 70, 5)).isEmpty(), "a worm far from players dropped its loot");
    }
}
