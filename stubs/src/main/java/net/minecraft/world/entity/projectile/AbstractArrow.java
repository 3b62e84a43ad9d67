// Stands in for the host's AbstractArrow.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** An arrow: flies with 1% drag and 0.05 gravity per tick, hurts what it hits by its speed, sticks in blocks. */
public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0;
    private boolean inGround;
    private int life;
    private ItemStack pickupItem = ItemStack.EMPTY;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickup) {
        this(type, level);
        setOwner(owner);
        this.pickupItem = pickup.copy();
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
    }

    public double getBaseDamage() {
        return baseDamage;
    }

    public void setBaseDamage(double baseDamage) {
        this.baseDamage = baseDamage;
    }

    public boolean isInGround() {
        return inGround;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.05;
    }

    @Override
    public void tick() {
        super.tick();
        // The arrow stays stuck even if its block goes away, where Minecraft lets it fall again;
        // no player can pick it up here either.
        if (inGround) {
            // Stuck arrows disappear after a minute.
            if (++life >= 1200) discard();
            return;
        }
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS) onHit(hit);
        if (isRemoved() || inGround) return;
        Vec3 motion = getDeltaMovement();
        setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
        ProjectileUtil.rotateTowardsMovement(this, 0.2F);
        setDeltaMovement(motion.scale(isInWater() ? 0.6 : 0.99));
        applyGravity();
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        // There is no critical bonus, fire, knockback or piercing as in Minecraft.
        int damage = Mth.ceil(Mth.clamp(getDeltaMovement().length() * baseDamage, 0.0, Integer.MAX_VALUE));
        Entity owner = getOwner();
        if (target.hurt(damageSources().arrow(this, owner == null ? this : owner), damage)) {
            playSound(SoundEvents.ARROW_HIT, 1.0F, 1.2F);
            discard();
        } else {
            // Bounced off: turned back and slowed.
            setDeltaMovement(getDeltaMovement().scale(-0.1));
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        Vec3 at = result.getLocation();
        setPos(at.x, at.y, at.z);
        setDeltaMovement(Vec3.ZERO);
        inGround = true;
        playSound(SoundEvents.ARROW_HIT, 1.0F, 1.2F);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putDouble("damage", baseDamage);
        tag.putBoolean("inGround", inGround);
        tag.putShort("life", (short) life);
        if (!pickupItem.isEmpty()) tag.put("item", pickupItem.save(registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        baseDamage = tag.contains("damage") ? tag.getDouble("damage") : 2.0;
        inGround = tag.getBoolean("inGround");
        life = tag.getShort("life");
        pickupItem = tag.contains("item") ? ItemStack.parseOptional(registryAccess(), tag.getCompound("item")) : ItemStack.EMPTY;
    }
}
