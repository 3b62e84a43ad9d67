package dev.obriro.entity.ai;

import dev.obriro.entity.CoreWorkerEntity;

import net.minecraft.core.BlockPos;

/** Work on the Core's initial sphere (the first shell). */
public final class CoreInitialSphereWork {

    private CoreInitialSphereWork() {
    }

    /** Walks the worker to footing from which it can cover the cell; false when it has none. */
    public static boolean walkToCoverFooting(CoreWorkerEntity worker, BlockPos cell) {
        throw new UnsupportedOperationException("not written yet");
    }
}
