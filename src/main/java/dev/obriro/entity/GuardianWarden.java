package dev.obriro.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** The level III Guardian's healer state: it spits sap to heal Ascended Trees. */
final class GuardianWarden {

    /** Whether the Guardian is a level III warden. */
    static boolean is(CoreGuardianEntity guardian) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Where a spat glob leaves the Guardian. */
    static Vec3 mouth(CoreGuardianEntity guardian) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A spat glob reached its target. */
    static void landed(ServerLevel level, @Nullable CoreGuardianEntity owner, Entity target, float amount,
                       @Nullable BlockPos tree, boolean relight, @Nullable BlockPos corePos) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A spat glob hit something on its way to the target. */
    void missed(ServerLevel level, Entity target) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The body being healed now, or null. */
    @Nullable
    Entity patientNow() {
        throw new UnsupportedOperationException("not written yet");
    }
}
