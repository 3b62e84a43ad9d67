package dev.obriro.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.entity.CoreGuardianEntity;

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
    private static final AABB SPOT = new AABB(55, 60, -5, 65, 70, 5);

    @Test
    void colonyKillAwayFromPlayersLeavesNoDrops() {
        Session s = Launcher.start(false);
        ServerLevel level = s.level();
        // 60 blocks from the player, past the 16-block reach that keeps a colony kill's drops.
        s.run("summon minecraft:zombie 60 64 0", "summon core_colony:guardian 62 64 0");
        CoreGuardianEntity guardian = level.getEntitiesOfClass(CoreGuardianEntity.class, SPOT).get(0);
        Zombie byColony = level.getEntitiesOfClass(Zombie.class, SPOT).get(0);
        byColony.hurt(level.damageSources().mobAttack(guardian), 1000.0F);
        assertFalse(byColony.isAlive());
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, SPOT).isEmpty(), "the colony's kill left litter");

        s.run("summon minecraft:zombie 60 64 0");
        Zombie byPlayer = level.getEntitiesOfClass(Zombie.class, SPOT, Zombie::isAlive).get(0);
        byPlayer.hurt(level.damageSources().playerAttack(s.player), 1000.0F);
        assertFalse(byPlayer.isAlive());
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, SPOT);
        assertFalse(drops.isEmpty(), "the player's kill dropped nothing");
        assertTrue(drops.stream().allMatch(drop -> drop.getItem().is(Items.ROTTEN_FLESH)));
    }
}
