package dev.obriro.block;

import com.mojang.serialization.MapCodec;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import org.jetbrains.annotations.Nullable;

/**
 * The Core block. Its block entity holds the colony; STAGE follows the colony's growth (5 is the
 * heart breaking out).
 */
public class CoreBlock extends BaseEntityBlock {

    public static final MapCodec<CoreBlock> CODEC = simpleCodec(CoreBlock::new);

    /** Growth stage of the core, 0 to 8. */
    public static final IntegerProperty STAGE = IntegerProperty.create("stage", 0, 8);

    /** Light level for each STAGE value, indexed by STAGE. */
    public static final int[] LIGHT = {3, 4, 5, 6, 7, 9, 11, 13, 15};

    public CoreBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(STAGE, 0));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(STAGE);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CoreBlockEntity(pos, state);
    }

    /** The Core's block entity ticks on the server only. */
    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide() ? null : createTickerHelper(type, ModBlockEntities.CORE, CoreBlockEntity::serverTick);
    }

    /** A Core can only be hosted in the overworld. */
    public static boolean canHostCore(Level level) {
        return Level.OVERWORLD.equals(level.dimension());
    }
}
