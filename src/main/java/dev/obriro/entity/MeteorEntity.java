package dev.obriro.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** The arriving Core meteor. */
public class MeteorEntity extends Entity {

    /**
     * Where a called-down Core ends up: its spot, the falling meteor (null when the Core was placed
     * at once) and whether it crashes down through blocks.
     */
    public record Landing(BlockPos spot, @Nullable MeteorEntity meteor, boolean crashesThrough) {
    }

    public MeteorEntity(EntityType<? extends MeteorEntity> type, Level level) {
        super(type, level);
    }

    /** Whether a landed Core could sit in this block. */
    public static boolean canRestIn(BlockState state) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Plans and starts a meteor toward the placement, or places the Core at once. */
    public static Landing callDown(ServerLevel level, BlockPos placement) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Remembers who called it down, to report the landing. */
    public void reportTo(@Nullable ServerPlayer player, BlockPos spot) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether two positions are within one block of each other. */
    public static boolean withinABlock(BlockPos a, BlockPos b) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        throw new UnsupportedOperationException("not written yet");
    }
}
