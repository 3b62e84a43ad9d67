package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.CoreWorkerEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** The building of the first shell sphere around the core, outer shell before inner. */
public final class ColonyInitialSphere {
    /** Construction stages; COMPLETE is the last. */
    public enum Stage {
        OUTER_SHELL,
        INNER_SHELL,
        COMPLETE
    }

    /** The current construction stage. */
    public Stage stage() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether a shell job at this position must wait until the outer shell is done. */
    public boolean waitsForOuterShell(CoreBlockEntity core, BlockPos pos) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether a spot can be worked from these eyes, on top of the plain reach check. */
    public static boolean treadInReachFrom(CoreWorkerEntity worker, Vec3 eyes, BlockPos spot) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Leaves that grew naturally (they may be broken when in the way). */
    public static boolean naturalLeaves(BlockState state) {
        throw new UnsupportedOperationException("not written yet");
    }
}
