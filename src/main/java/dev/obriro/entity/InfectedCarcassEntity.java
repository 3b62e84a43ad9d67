package dev.obriro.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

import java.util.Optional;
import java.util.UUID;

/** An Ascended Tree: a cocoon tree grown from a dead body. */
public class InfectedCarcassEntity extends Entity {

    public InfectedCarcassEntity(EntityType<? extends InfectedCarcassEntity> type, Level level) {
        super(type, level);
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

    /** Turns a legacy infected-carcass block into a cocoon tree at pos. */
    public static InfectedCarcassEntity ofOldBlock(ServerLevel level, BlockPos pos, String name, @Nullable CompoundTag body) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The owning colony's id, or null. */
    @Nullable
    public UUID coreId() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Its name. */
    public String treeName() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Its health, 0 to 40. */
    public float health() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether it is grey (its colony withered). */
    public boolean grey() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The victim's player profile, when the victim was a player. */
    public Optional<ResolvableProfile> victimProfile() {
        throw new UnsupportedOperationException("not written yet");
    }
}
