// Stands in for the host's ProjectileUtil.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;

import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    // The first block or entity on the way of this tick's motion.
    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> filter) {
        Level level = projectile.level();
        Vec3 from = projectile.position();
        Vec3 to = from.add(projectile.getDeltaMovement());
        HitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (hit.getType() != HitResult.Type.MISS) to = hit.getLocation();
        AABB sweep = projectile.getBoundingBox().expandTowards(projectile.getDeltaMovement()).inflate(1.0);
        EntityHitResult entityHit = getEntityHitResult(projectile, from, to, sweep, filter, Double.MAX_VALUE);
        return entityHit != null ? entityHit : hit;
    }

    // The nearest entity whose box the segment passes through, within the given squared distance.
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB area,
                                                     Predicate<Entity> filter, double maxDistanceSqr) {
        Level level = shooter.level();
        double best = maxDistanceSqr;
        Entity found = null;
        Vec3 foundAt = null;
        for (Entity each : level.getEntities(shooter, area, filter)) {
            var at = each.getBoundingBox().inflate(0.3).clip(from, to);
            if (at.isPresent() && from.distanceToSqr(at.get()) < best) {
                best = from.distanceToSqr(at.get());
                found = each;
                foundAt = at.get();
            }
        }
        return found == null ? null : new EntityHitResult(found, foundAt);
    }

    /** An arrow shot by the mob from its weapon, at the power the draw gave it. */
    public static AbstractArrow getMobArrow(LivingEntity shooter, net.minecraft.world.item.ItemStack arrowStack,
                                            float power, net.minecraft.world.item.ItemStack weapon) {
        Arrow arrow = new Arrow(shooter.level(), shooter, arrowStack.copyWithCount(1), weapon);
        // A full draw adds two points of damage; a weaker one less.
        arrow.setBaseDamage(arrow.getBaseDamage() + power * 2.0 * 0.5);
        return arrow;
    }

    public static InteractionHand getWeaponHoldingHand(LivingEntity entity, Item weapon) {
        return entity.getMainHandItem().is(weapon) ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
    }

    // Turns the entity's rotation toward its motion by the given share.
    public static void rotateTowardsMovement(Entity entity, float share) {
        Vec3 motion = entity.getDeltaMovement();
        if (motion.lengthSqr() == 0.0) return;
        double horizontal = motion.horizontalDistance();
        float yaw = (float) (Mth.atan2(motion.z, motion.x) * 180.0F / (float) Math.PI) + 90.0F;
        float pitch = (float) (Mth.atan2(horizontal, motion.y) * 180.0F / (float) Math.PI) - 90.0F;
        entity.setYRot(Mth.rotLerp(share, entity.getYRot(), yaw));
        entity.setXRot(Mth.rotLerp(share, entity.getXRot(), pitch));
    }
}
