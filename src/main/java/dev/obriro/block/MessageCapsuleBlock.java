/*
 * Block holding a MessageCapsuleBlockEntity and drawn as a model, which reacts to an empty-handed
 * use. On the server, that use opens a MessageCapsuleMenu and reports the opening to
 * ColonyAdvancements. The client does nothing but return success.
 */
package dev.obriro.block;

import com.mojang.serialization.MapCodec;

import dev.obriro.block.entity.MessageCapsuleBlockEntity;
import dev.obriro.colony.ColonyAdvancements;
import dev.obriro.menu.MessageCapsuleMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A landed message capsule; it holds a message. */
public class MessageCapsuleBlock extends BaseEntityBlock {

    public static final MapCodec<MessageCapsuleBlock> CODEC = simpleCodec(MessageCapsuleBlock::new);

    public MessageCapsuleBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed capsule gets its own MessageCapsuleBlockEntity at that position.
        return new MessageCapsuleBlockEntity(pos, state);
    }

    /** Using the capsule opens its message, which earns the player Message Received. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Menus and advancements are server-side, so the client skips both and only returns the
        // result below.
        if (!level.isClientSide()) {
            // The menu is built from just the window id and the player's inventory; nothing from
            // this block entity is passed in. The screen title is the block's translation key.
            player.openMenu(new SimpleMenuProvider((id, inventory, opener) -> new MessageCapsuleMenu(id, inventory),
                    Component.translatable("block.core_colony.message_capsule")));
            // Advancements can only go to a ServerPlayer; the pattern match skips any Player that
            // is not one.
            if (player instanceof ServerPlayer opener) ColonyAdvancements.capsuleOpened(opener);
        }
        // sidedSuccess gives SUCCESS on the client, which swings the arm, and CONSUME on the
        // server, so both sides treat the use as handled.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
