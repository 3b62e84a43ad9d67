/*
 * Sapling subclass that only adds a codec carrying its TreeGrower, so growth and placement follow
 * the inherited SaplingBlock rules.
 */
package dev.obriro.block;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A Core sapling, one per tree kind, grown by the Grafting Root. */
public class CoreSaplingBlock extends SaplingBlock {

    /**
     * Two-field codec: the TreeGrower under the key "tree", read back from the inherited
     * treeGrower field, plus the block properties, both fed to the constructor.
     */
    public static final MapCodec<CoreSaplingBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            TreeGrower.CODEC.fieldOf("tree").forGetter(block -> block.treeGrower),
            propertiesCodec()).apply(instance, CoreSaplingBlock::new));

    public CoreSaplingBlock(TreeGrower tree, BlockBehaviour.Properties properties) {
        super(tree, properties);
    }

    @Override
    public MapCodec<? extends SaplingBlock> codec() {
        return CODEC;
    }
}
