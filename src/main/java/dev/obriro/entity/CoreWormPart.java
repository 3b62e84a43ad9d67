package dev.obriro.entity;

import dev.obriro.colony.ColonyWithering;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * One body segment hitbox of the worm. The worm places it each tick; damage is passed on to the
 * worm.
 * 
 * @see CoreWormEntity
 */
public final class CoreWormPart extends PartEntity<CoreWormEntity> {

    /**
     * Position along the body, fixed at creation.
     */
    private final int index;
    /**
     * A square box, size by size, fixed at creation.
     */
    private final EntityDimensions dimensions;

    /** True once placed at least once; until then every placement snaps. */
    private boolean placed;

    CoreWormPart(CoreWormEntity parent, int index, float size) {
        super(parent);
        this.index = index;
        this.dimensions = EntityDimensions.scalable(size, size);
        // The super constructor sized the part before dimensions was set, so it is sized again
        // now.
        refreshDimensions();
    }

    /** The part's position along the body. */
    public int index() {
        return index;
    }

    /**
     * Places the part centred on {@code floor}. A teleport or the first placement snaps without
     * interpolation; otherwise the previous position is kept for interpolation.
     */
    void place(Vec3 floor, boolean teleported) {
        // floor is the box centre: the feet go half the height lower, e.g. size 1 at y 64 puts the
        // feet at 63.5.
        double y = floor.y - getBbHeight() / 2.0;

        if (teleported || !placed) {
            setPos(floor.x, y, floor.z);
            xo = xOld = floor.x;
            yo = yOld = y;
            zo = zOld = floor.z;
            placed = true;
        } else {
            // The current position becomes the previous one before moving, so the client
            // interpolates from here to the new spot.
            xo = xOld = getX();
            yo = yOld = getY();
            zo = zOld = getZ();
            setPos(floor.x, y, floor.z);
        }
    }

    /** Centre of the part's box. */
    public Vec3 centre() {
        return position().add(0.0, getBbHeight() / 2.0, 0.0);
    }

    @Override
    public boolean isPickable() {
        // Not pickable while the worm is dead, has no body, or is withering.
        return getParent().isAlive() && getParent().hasBody() && !ColonyWithering.withering(getParent());
    }

    @Override
    public boolean hurt(DamageSource source, float damage) {
        return !isInvulnerableTo(source) && getParent().hurt(source, damage);
    }

    @Override
    public boolean is(Entity entity) {
        return this == entity || getParent() == entity;
    }

    /** Parts ignore pushes. */
    @Override
    public void push(double dx, double dy, double dz) {
        /* no-op */
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // dimensions is still null while the super constructor runs, so the default is used then.
        return dimensions == null ? super.getDimensions(pose) : dimensions;
    }

    @Override
    public boolean shouldBeSaved() {
        // Never saved; the worm places it again every tick.
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder entityData) {
        /* Nothing synced. */
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        /* Saved nowhere, nothing to restore. */
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        /* Saved nowhere, nothing to store. */
    }

    @Override
    public ItemStack getPickResult() {
        return getParent().getPickResult();
    }
}
