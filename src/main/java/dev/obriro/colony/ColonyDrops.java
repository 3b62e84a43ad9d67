package dev.obriro.colony;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/**
 * Drop handling for the colony's kills: whether a dying Part still owes its item, and rolling an
 * entity's own loot table.
 */
public final class ColonyDrops {
    private ColonyDrops() {
    }

    /**
     * Whether this Part still owes its item: never for a bare kill command, and not while its body
     * is Withered.
     */
    public static boolean partDue(LivingEntity body, DamageSource source) {
        // A plain kill command never pays out the Part's item, whatever the body's state.
        if (source.is(DamageTypes.GENERIC_KILL)) {
            return false;
        }
        // A body that is not a Withers counts as not hollow and still owes its item.
        boolean hollow = body instanceof ColonyWithering.Withers withers && withers.obriRo$wither().on();
        return !hollow;
    }

    /**
     * Rolls the entity's default loot table, spawns the drops at the body and returns the total item
     * count. Nothing drops when mob loot is off or the death came from a kill command.
     */
    public static int dropTable(ServerLevel level, Entity body, DamageSource source) {
        // Mob-loot off and a kill command both suppress the roll before the table is even looked
        // up.
        if (!level.getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT) || source.is(DamageTypes.GENERIC_KILL)) {
            return 0;
        }
        // Only the type's default table is used, never a table set on this individual entity.
        ResourceKey<LootTable> table = body.getType().getDefaultLootTable();
        LootTable loot = level.getServer().reloadableRegistries().getLootTable(table);
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.THIS_ENTITY, body)
                .withParameter(LootContextParams.ORIGIN, body.position())
                .withParameter(LootContextParams.DAMAGE_SOURCE, source)
                .withOptionalParameter(LootContextParams.ATTACKING_ENTITY, source.getEntity())
                .withOptionalParameter(LootContextParams.DIRECT_ATTACKING_ENTITY, source.getDirectEntity())
                .create(LootContextParamSets.ENTITY);
        int count = 0;
        // Returns items, not stacks: stacks of 3 and 1 give 4.
        for (ItemStack stack : loot.getRandomItems(params)) {
            count += stack.getCount();
            body.spawnAtLocation(stack);
        }
        return count;
    }

}
