/*
 * Plain block whose collision depends on what touches it. Entities that implement CoreLinked pass
 * through it, while every other entity, and any non-entity context, collides as with a normal
 * block.
 */
package dev.obriro.block;

import com.mojang.serialization.MapCodec;

import dev.obriro.colony.CoreLinked;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The see-through dome mesh of a Core: the gate its units pass, which stops everyone else. */
public class CoreMeshBlock extends Block {

    public static final MapCodec<CoreMeshBlock> CODEC = simpleCodec(CoreMeshBlock::new);

    public CoreMeshBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only an EntityCollisionContext carries an entity, so other contexts fall straight to the
        // inherited shape. An empty shape lets a CoreLinked mob through, while the outline and
        // visual shapes are left unchanged.
        return context instanceof EntityCollisionContext entity && entity.getEntity() instanceof CoreLinked
                ? Shapes.empty() : super.getCollisionShape(state, level, pos, context);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }
}
