package dev.obriro.colony;

import dev.obriro.config.ColonyConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Mob;
import net.neoforged.fml.ModList;

/** Compatibility with the companion spore mod. */
public final class SporeCompat {
    private SporeCompat() {}

    /** The companion mod's id when it is configured and loaded, else null. */
    static String loadedSporeMod() {
        String spore = ColonyConfig.string(ColonyConfig.SPORE_MOD_ID);
        return spore.isBlank() || ModList.get() == null || !ModList.get().isLoaded(spore) ? null : spore;
    }

    /**
     * Whether the unit is busy with spore work (it then neither patrols nor escorts): while the
     * companion mod is loaded, a unit with that mod's growth in or right around its cell works
     * it off first.
     */
    public static boolean busy(Mob unit) {
        String spore = loadedSporeMod();
        if (spore == null) {
            return false;
        }
        BlockPos feet = unit.blockPosition();
        for (BlockPos at : BlockPos.betweenClosed(feet.offset(-1, -1, -1), feet.offset(1, 1, 1))) {
            if (spore.equals(BuiltInRegistries.BLOCK.getKey(unit.level().getBlockState(at).getBlock()).getNamespace())) {
                return true;
            }
        }
        return false;
    }
}
