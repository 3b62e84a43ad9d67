/*
 * Turns a use of the bottle into a thrown canister. The throw sound plays on both sides, but the
 * canister entity is created and launched only on the server. Both sides then count the use and
 * take one bottle unless the player is in creative mode.
 */
package dev.obriro.item;

import dev.obriro.entity.HerbicideEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** The Herbicide Sprayer bottle: using it throws a {@link HerbicideEntity} where the player looks. */
public class HerbicideItem extends Item {

    /** Throwing speed, in blocks per tick. */
    static final float SPEED = 0.75F;
    /** Spread of the throw. */
    static final float INACCURACY = 1.0F;

    public HerbicideItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // Pitch is 0.4 divided by a value from 0.8 up to 1.2, so it falls between about 0.33 and
        // 0.5; a random draw of 0.5 gives 0.4 / 1.0 = 0.4.
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SPLASH_POTION_THROW,
                SoundSource.PLAYERS, 0.5F, 0.4F / (level.getRandom().nextFloat() * 0.4F + 0.8F));
        if (level instanceof ServerLevel) {
            HerbicideEntity canister = new HerbicideEntity(level, player);
            // The canister is handed the held stack before the shrink further down.
            canister.setItem(held);
            Vec3 look = player.getLookAngle();
            canister.shoot(look.x, look.y, look.z, SPEED, INACCURACY);
            level.addFreshEntity(canister);
        }
        player.awardStat(Stats.ITEM_USED.get(this));
        // Creative players keep the bottle.
        if (!player.getAbilities().instabuild) held.shrink(1);
        return InteractionResultHolder.sidedSuccess(held, level.isClientSide());
    }
}
