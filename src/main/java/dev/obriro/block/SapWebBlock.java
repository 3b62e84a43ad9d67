package dev.obriro.block;

import com.mojang.serialization.MapCodec;

import dev.obriro.colony.AcidicSap;
import dev.obriro.colony.ColonyAdvancements;
import dev.obriro.colony.CoreLinked;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreGuardianEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Thick acidic sap around a colony.
 *
 * Slows whatever walks into it, except core-linked creatures. Living bodies that are not
 * in creative get sap stuck to them, and the guardians are told about the touch. Large
 * webs lie flat as a one-pixel sheet.
 */
public class SapWebBlock extends Block {

    /**
     * Builds small webs (large = false); the large web supplies its own codec.
     */
    public static final MapCodec<SapWebBlock> CODEC = simpleCodec(properties -> new SapWebBlock(properties, false));

    /** Cobweb's horizontal motion factor. */
    static final double COBWEB_ACROSS = 0.25;

    /** Cobweb's vertical motion factor. */
    static final double COBWEB_UP = 0.05;

    private final boolean large;

    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    public SapWebBlock(BlockBehaviour.Properties properties, boolean large) {
        super(properties);
        this.large = large;
    }

    public boolean large() {
        return large;
    }

    /**
     * Multiplier on the cobweb motion factors: the larger the configured extra slow, the
     * lower the value and the stronger the hold.
     */
    public static double hold() {
        // For example an extra slow of 0.4 gives 0.6, so the horizontal factor becomes 0.15 and
        // the vertical 0.03.
        return 1d - ColonyConfig.get(ColonyConfig.SAP_WEB_SLOW_EXTRA);
    }

    public static boolean sapWeb(BlockState state) {
        return state.getBlock() instanceof SapWebBlock;
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Checked before makeStuckInBlock, so core-linked creatures are never slowed.
        if (entity instanceof CoreLinked) {
            // Core-linked creatures pass through freely.
            return;
        }
        double hold = hold();
        // The cobweb factors scaled by hold(); this applies on both sides and to every other
        // entity, not only living ones.
        entity.makeStuckInBlock(state, new Vec3(0.25d * hold, 0.05d * hold, 0.25d * hold));

        // Sap, advancements and guardian reports happen only on the server and only for live,
        // non-spectator bodies other than armour stands.
        if (level instanceof ServerLevel server && entity instanceof LivingEntity body
                && body.isAlive() && !body.isSpectator() && !(body instanceof ArmorStand)) {

            if (body instanceof ServerPlayer caught) {
                // The advancement is granted to creative players too.
                ColonyAdvancements.caughtInWeb(caught);
            }
            // Creative players get no sap and only trigger the large web's report.
            boolean creative = body instanceof Player player && player.isCreative();

            if (!creative) {
                AcidicSap.stick(body);
            }

            // A large web reports every touch, creative included; a small web reports only
            // non-creative bodies.
            if (large) {
                CoreGuardianEntity.largeWebTouched(server, pos, body);
            } else if (!creative) {
                CoreGuardianEntity.webTouched(server, pos, body);
            }
        }
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Large webs are a flat sheet one pixel high; small webs keep the default shape.
        return large ? SHEET : super.getShape(state, level, pos, context);
    }

    /**
     * Full block width and one pixel (1/16) high.
     */
    private static final VoxelShape SHEET = box(0, 0, 0, 16, 1, 16);

    /** Tells the guardians when a large web is removed. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Changing to another state of the same block, such as a new SHOWN value, is not a removal
        // and is not reported.
        if (large && !newState.is(this) && level instanceof ServerLevel server) {
            CoreGuardianEntity.largeWebBroken(server, pos);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
