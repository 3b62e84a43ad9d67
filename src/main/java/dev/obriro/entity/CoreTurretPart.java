package dev.obriro.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.Nullable;

/**
 * An extra hitbox for the turret. It sits at the turret's position and uses a box given relative
 * to it; with no box set it is empty and cannot be picked or hurt. Damage is passed on to the
 * turret.
 *
 * @see CoreTurretEntity
 */
public final class CoreTurretPart extends PartEntity<CoreTurretEntity> {

    /** Turret-relative hitbox, or null while the part has none. */
    @Nullable
    private AABB local;

    /**
     * Starts with no box, so it is neither pickable nor hurtable until set() gives it one.
     */
    CoreTurretPart(CoreTurretEntity parent) {
        super(parent);
    }

    /** Sets the local box (or clears it) and snaps the part to the turret's position. */
    void set(@Nullable AABB local) {
        this.local = local;

        CoreTurretEntity parent = getParent();
        setPos(parent.getX(), parent.getY(), parent.getZ());
        // Previous positions are set too, so the part does not interpolate from its old place.
        xo = xOld = parent.getX();
        yo = yOld = parent.getY();
        zo = zOld = parent.getZ();
    }

    /** The turret-relative hitbox, or null. */
    @Nullable
    public AABB local() {
        return local;
    }

    /** The local box moved to the part's position, or an empty box at it. */
    @Override
    protected AABB makeBoundingBox() {
        // The empty state is a zero-size box at the part's position, never null.
        return local == null ? new AABB(position(), position()) : local.move(position());
    }

    @Override
    public boolean isPickable() {
        // Pickable only with a box and only while the turret is.
        return local != null && getParent().isPickable();
    }

    @Override
    public boolean hurt(DamageSource source, float damage) {
        // Its own invulnerability is checked first; the turret's hurt then decides the result.
        return local != null && !isInvulnerableTo(source) && getParent().hurt(source, damage);
    }

    @Override
    public boolean is(Entity entity) {
        // Counts as the same entity as its turret in identity checks.
        return this == entity || getParent() == entity;
    }

    /** Parts ignore pushes. */
    @Override
    public void push(double dx, double dy, double dz) {
        // No-op.
    }

    @Override
    public boolean shouldBeSaved() {
        // Never saved; it holds only the box the turret gives it.
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder entityData) {
        // Nothing to sync.
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Saved nowhere, nothing to restore.
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Saved nowhere, nothing to store.
    }

    @Override
    public ItemStack getPickResult() {
        return getParent().getPickResult();
    }
}
