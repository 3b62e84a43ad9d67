// Stands in for the host's TreeGrower.
package net.minecraft.world.level.block.grower;

import com.mojang.serialization.Codec;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

// A kind of tree a sapling grows into, known by its name: a trunk of <name>_log under a crown of <name>_leaves.
public final class TreeGrower {
    private static final Map<String, TreeGrower> GROWERS = new HashMap<>();
    public static final Codec<TreeGrower> CODEC = Codec.STRING.xmap(GROWERS::get, grower -> grower.name);

    public static final TreeGrower OAK = new TreeGrower("oak");
    public static final TreeGrower SPRUCE = new TreeGrower("spruce");
    public static final TreeGrower BIRCH = new TreeGrower("birch");
    public static final TreeGrower JUNGLE = new TreeGrower("jungle");
    public static final TreeGrower ACACIA = new TreeGrower("acacia");
    public static final TreeGrower CHERRY = new TreeGrower("cherry");

    public final String name;

    public TreeGrower(String name) {
        this.name = name;
        GROWERS.put(name, this);
    }

    // Replaces the sapling with a tree when the space above it is free; false when it is not.
    public boolean growTree(ServerLevel level, BlockPos pos, BlockState sapling, RandomSource random) {
        Block log = BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace(name + "_log"));
        Block leaves = BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace(name + "_leaves"));
        // Every kind grows the same small shape here, a trunk of 4 to 6 logs under a leaf crown,
        // whereas the real TreeGrower places configured tree features, including 2x2 and alternate
        // trees.
        int height = 4 + random.nextInt(3);
        for (int y = 1; y <= height; y++) {
            if (!level.getBlockState(pos.above(y)).canBeReplaced()) return false;
        }
        for (int dy = height - 2; dy <= height; dy++) {
            int radius = dy == height ? 1 : 2;
            for (BlockPos cell : BlockPos.betweenClosed(pos.offset(-radius, dy, -radius), pos.offset(radius, dy, radius))) {
                if (level.getBlockState(cell).canBeReplaced()) level.setBlock(cell, leaves.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        for (int y = 0; y < height; y++) {
            level.setBlock(pos.above(y), log.defaultBlockState(), Block.UPDATE_ALL);
        }
        return true;
    }

    @Override
    public String toString() {
        return name;
    }
}
