package dev.obriro.item;

import java.util.function.Supplier;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An item that washing turns into another item. */
public class WashableItem extends Item {

    /** The washed item; read only when washing, since the field behind it is assigned later. */
    private final Supplier<Item> washed;

    public WashableItem(Supplier<Item> washed, Item.Properties properties) {
        super(properties);
        this.washed = washed;
    }

    /** Used while standing in water, the whole stack is washed into the washed item, count kept. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (!player.isInWater()) return InteractionResultHolder.pass(held);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BUCKET_FILL,
                SoundSource.PLAYERS, 1.0F, 1.0F);
        return InteractionResultHolder.sidedSuccess(new ItemStack(washed.get(), held.getCount()), level.isClientSide());
    }
}
