package dev.obriro.block;

import com.mojang.serialization.MapCodec;

import dev.obriro.colony.ColonyCarry;
import dev.obriro.colony.ColonyThralls;
import dev.obriro.colony.CoreLinked;
import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.registry.ModBlocks;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.MapColor;

import org.jetbrains.annotations.Nullable;

/**
 * Silk lid: a trap laid over the ground.
 *
 * A living body that stands with its whole footprint on lids springs it and the guardians
 * are told. The lid sounds like the ground it was laid on, and the guardians are also told
 * when one is removed.
 */
public final class SilkLidBlock extends Block {

    public static final MapCodec<SilkLidBlock> CODEC = simpleCodec(SilkLidBlock::new);

    /** The ground the lid was laid on; sets its sound. */
    public static final EnumProperty<Ground> GROUND = EnumProperty.create("ground", Ground.class);

    /** Which corner of a multi-tile lid this tile is. */
    public static final EnumProperty<Corner> CORNER = EnumProperty.create("corner", Corner.class);

    public enum Corner implements StringRepresentable {
        NW, NE, SW, SE;
        private final String id = name().toLowerCase(Locale.ROOT);

        @Override
        public String getSerializedName() {
            return id;
        }

        /** The corner for an offset from the lid's centre; a zero offset counts as north or west. */
        public static Corner at(int dx, int dz) {
            // For example at(0, 0) gives NW, at(1, 0) gives NE and at(0, 1) gives SW.
            return dz <= 0 ? (dx <= 0 ? NW : NE) : (dx <= 0 ? SW : SE);
        }
    }

    public enum Ground implements StringRepresentable {
        GRASS(MapColor.GRASS, SoundType.GRASS),
        DIRT(MapColor.DIRT, SoundType.GRAVEL),
        STONE(MapColor.STONE, SoundType.STONE),
        SAND(MapColor.SAND, SoundType.SAND),
        GRAVEL(MapColor.STONE, SoundType.GRAVEL),
        INFESTED_GROUND(MapColor.COLOR_PURPLE, SoundType.SCULK),
        /** Any ground not listed above. */
        OTHER(MapColor.DIRT, SoundType.ROOTED_DIRT);

        public final MapColor map;
        public final SoundType sound;
        private final String id = name().toLowerCase(Locale.ROOT);

        Ground(MapColor map, SoundType sound) {
            this.map = map;
            this.sound = sound;
        }

        @Override
        public String getSerializedName() {
            return id;
        }

        /** The kind of ground a block state is; anything unlisted is OTHER. */
        public static Ground of(BlockState state) {
            // Checks run in order and the first match wins; only the exact blocks listed count,
            // everything else is OTHER.
            if (state.is(Blocks.GRASS_BLOCK)) return GRASS;
            if (state.is(Blocks.DIRT) || state.is(Blocks.COARSE_DIRT) || state.is(Blocks.ROOTED_DIRT)) return DIRT;
            if (state.is(Blocks.STONE)) return STONE;
            if (state.is(Blocks.SAND) || state.is(Blocks.SUSPICIOUS_SAND)) return SAND;
            if (state.is(Blocks.GRAVEL) || state.is(Blocks.SUSPICIOUS_GRAVEL)) return GRAVEL;
            if (state.is(ModBlocks.INFESTED_GROUND)) return INFESTED_GROUND;
            return OTHER;
        }
    }

    /** Inset from the hitbox edge when checking which blocks a body stands on. */
    static final double EDGE = 0.15d;

    static final double WEIGHT_SPAN = 1.6d;

    public SilkLidBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A lid placed without lid() defaults to OTHER ground and the NW corner.
        registerDefaultState(stateDefinition.any()
                .setValue(GROUND, Ground.OTHER)
                .setValue(CORNER, Corner.NW));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(GROUND, CORNER);
    }

    public static BlockState lid(Ground ground, Corner corner) {
        return ModBlocks.SILK_LID.defaultBlockState()
                .setValue(GROUND, ground)
                .setValue(CORNER, corner);
    }

    public static boolean lid(BlockState state) {
        return state.getBlock() instanceof SilkLidBlock;
    }

    /** Sounds like the ground it covers. */
    @Override
    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos,
                                  @Nullable Entity entity) {
        // The sound comes from the stored GROUND value, not the block underneath, so it stays the
        // same if that ground later changes.
        return state.getValue(GROUND).sound;
    }

    /**
     * Whether a body can spring a lid: a living, non-spectator body that is not an armour
     * stand, core-linked, a thrall, a pet, captured, tied, riding, or a flying player.
     */
    public static boolean springs(Entity entity) {
        if (!(entity instanceof LivingEntity body)) return false;
        // A qualifying body must pass every one of these checks; failing any single one means no
        // spring.
        return body.isAlive() && !body.isSpectator() && !(body instanceof ArmorStand)
                && !(body instanceof CoreLinked) && !ColonyThralls.is(body) && !ColonyThralls.pet(body)
                && !ColonyCarry.captured(body)
                && !ColonyCarry.isTied(body)
                && !body.isPassenger()
                && !(body instanceof Player flyer && flyer.getAbilities().flying);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        // Springs only when a qualifying body stands with its whole footprint on lids.
        if (level instanceof ServerLevel server && springs(entity) && weightOn(level, entity)) {
            // springs has already confirmed the entity is a LivingEntity.
            CoreGuardianEntity.lidStepped(server, pos, (LivingEntity) entity);
        }
        // Vanilla step handling runs whether or not the lid springs.
        super.stepOn(level, pos, state, entity);
    }

    /**
     * Whether all four corners of the body's footprint, inset by EDGE and kept between
     * 0.05 and 0.8 from its centre, stand on lid blocks.
     */
    public static boolean weightOn(Level level, Entity body) {
        // For example width 0.6 gives 0.15, width 2.0 gives 0.85 capped to 0.8, and width 0.2
        // gives -0.05 raised to 0.05.
        double half = Math.max(0.05d, Math.min(body.getBbWidth() * 0.5d - EDGE, 0.8d));
        // Sampling 0.2 below the feet reads the block the body stands on.
        int y = Mth.floor(body.getY() - 0.2d);
        for (int corner = 0; corner < 4; corner++) {
            // Bit 0 picks the x side and bit 1 the z side, so 0..3 cover all four corners.
            double x = body.getX() + ((corner & 1) == 0 ? -half : half);
            double z = body.getZ() + ((corner & 2) == 0 ? -half : half);
            // Mth.floor rounds negative coordinates down, for example -0.3 to -1, where a cast
            // would give 0.
            if (!lid(level.getBlockState(new BlockPos(Mth.floor(x), y, Mth.floor(z))))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells the guardians when a lid is removed.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Changing to another state of the same block is not a removal and is not reported.
        if (!newState.is(this) && level instanceof ServerLevel server) {
            CoreGuardianEntity.lidBroken(server, pos);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
