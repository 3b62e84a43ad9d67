package dev.obriro.item;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.debug.ColonyLens;
import dev.obriro.entity.CoreGrowthEntity;
import dev.obriro.entity.CoreHeartEntity;
import dev.obriro.entity.InfectedCarcassEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** The Colony Lens, a creative debug tool that reads out colony state. */
public class ColonyLensItem extends Item {

    /** Ticks between two overlay refreshes while the lens is held. */
    static final int OVERLAY_TICKS = 10;

    public ColonyLensItem(Item.Properties properties) {
        super(properties);
    }

    /** Whether the player holds a Colony Lens in either hand. */
    public static boolean holding(Player player) {
        return player.getMainHandItem().getItem() instanceof ColonyLensItem
                || player.getOffhandItem().getItem() instanceof ColonyLensItem;
    }

    /** Used on a Core: the Core's dump and its claim edges; on anything else, as in the air. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        if (player == null || !ColonyLens.canUse(player)) return InteractionResult.PASS;
        if (!(context.getLevel() instanceof ServerLevel level) || !(player instanceof ServerPlayer server)) {
            return InteractionResult.SUCCESS;
        }
        if (level.getBlockEntity(context.getClickedPos()) instanceof CoreBlockEntity core) {
            send(server, ColonyLens.describeCore(core));
            ColonyLens.claimEdges(server, core);
            return InteractionResult.CONSUME;
        }
        report(level, server);
        return InteractionResult.CONSUME;
    }

    /** Used in the air: the report of the colony body the player looks at. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (!ColonyLens.canUse(player)) return InteractionResultHolder.pass(held);
        if (level instanceof ServerLevel server && player instanceof ServerPlayer serverPlayer) {
            report(server, serverPlayer);
        }
        return InteractionResultHolder.sidedSuccess(held, level.isClientSide());
    }

    /** While held by a creative player: the route particles and the look line, refreshed every OVERLAY_TICKS. */
    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (!(level instanceof ServerLevel) || !(entity instanceof ServerPlayer player)
                || !ColonyLens.canUse(player) || !holding(player)) return;
        // Spread players over the interval by their entity id; a lens in each hand still runs once.
        if ((level.getGameTime() + player.getId()) % OVERLAY_TICKS != 0
                || stack != (holdsInMain(player) ? player.getMainHandItem() : player.getOffhandItem())) return;
        ColonyLens.overlay(player);
    }

    private static boolean holdsInMain(Player player) {
        return player.getMainHandItem().getItem() instanceof ColonyLensItem;
    }

    /** The looked-at creature, unit, thrall or sick body; else a Heart or Growth; else an Ascended Tree. */
    private static void report(ServerLevel level, ServerPlayer player) {
        LivingEntity looked = ColonyLens.lookedAtAny(player);
        if (looked != null) {
            send(player, ColonyLens.describeAny(level, looked));
            return;
        }
        Entity grown = lookedAt(player);
        if (grown instanceof CoreHeartEntity heart) {
            send(player, ColonyLens.describeHeart(level, heart));
            return;
        }
        if (grown instanceof CoreGrowthEntity growth) {
            send(player, ColonyLens.describeGrowth(level, growth));
            return;
        }
        if ((Object) ColonyLens.lookedAtTree(player) instanceof InfectedCarcassEntity tree) {
            send(player, ColonyLens.describeTree(level, tree));
            return;
        }
        player.sendSystemMessage(Component.literal("[Colony Lens] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal("Nothing of the colony in sight; use the lens on a Core for its numbers.")
                        .withStyle(ChatFormatting.GRAY)));
    }

    /** The Heart or Growth under the crosshair, within the lens's range. */
    @Nullable
    private static Entity lookedAt(Player player) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(ColonyLens.RANGE));
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(player, eye, end,
                player.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0),
                entity -> entity.isAlive() && (entity instanceof CoreHeartEntity || entity instanceof CoreGrowthEntity),
                ColonyLens.RANGE * ColonyLens.RANGE);
        return hit == null ? null : hit.getEntity();
    }

    private static void send(ServerPlayer player, List<Component> lines) {
        for (Component line : lines) player.sendSystemMessage(line);
    }
}
