package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** A core's carcasses (the ascended trees), the trails that join them to it, and their mending. */
public final class ColonyCarcasses {
    private final ColonyMending mending = new ColonyMending();

    /** The mending of cut-off carcasses. */
    public ColonyMending mending() {
        return mending;
    }

    /** Forms a carcass of the dead body for this core; its position, or null when none formed. */
    public @Nullable BlockPos form(CoreBlockEntity core, ServerLevel level, LivingEntity body) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Lays a carcass of a body that has no core; its position, or null when none formed. */
    public static @Nullable BlockPos layAlone(ServerLevel level, LivingEntity body) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the carcass is joined to the core again now. */
    public boolean joinedNow(BlockPos carcass) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The gap in the carcass's trail, or null. */
    public @Nullable BlockPos gapOf(ServerLevel level, BlockPos carcass) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The spot to stand on while mending that gap, or null. */
    public @Nullable BlockPos mendSpot(ServerLevel level, BlockPos carcass, BlockPos gap) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the cell is a gone cell of the carcass's trail. */
    public boolean goneTrailCell(ServerLevel level, BlockPos carcass, BlockPos cell) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Mends the trail within reach of a unit; returns the cells mended. */
    public int mendTrail(CoreBlockEntity core, ServerLevel level, BlockPos carcass, Vec3 from, double reach) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** How many carcasses the core has. */
    public int count() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** How many of them are joined to the core. */
    public int joinedCount() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** One status line. */
    public String status(ServerLevel level) {
        throw new UnsupportedOperationException("not written yet");
    }
}
