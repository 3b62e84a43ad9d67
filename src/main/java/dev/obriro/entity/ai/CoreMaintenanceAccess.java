package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.CoreWorkerEntity;

import net.minecraft.core.BlockPos;

/** Access routes for maintenance work inside and around the Core's shell. */
public final class CoreMaintenanceAccess {

    private CoreMaintenanceAccess() {
    }

    /** Moves the worker toward the cell, building access where needed; true when it needs stone for that. */
    public static boolean move(CoreWorkerEntity worker, CoreBlockEntity core, BlockPos cell) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Gets a worker below the Core out of the shell; true while it is doing so. */
    public static boolean escape(CoreWorkerEntity worker, CoreBlockEntity core) {
        throw new UnsupportedOperationException("not written yet");
    }
}
