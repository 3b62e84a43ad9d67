package dev.obriro.colony;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Shared helpers for block-placing goals: where the unit looks, and how the
 * place shows. Breaking is handled by {@link UnitBlockBreaking}.
 */
public final class UnitBlockPlacing {
    /** Turn rate in degrees/tick, the same as breaking. */
    private static final float TURN_SPEED = 30.0F;

    private UnitBlockPlacing() {}

    /**
     * Face {@code pos} and swing the arm.
     */
    public static void placed(LivingEntity unit, BlockPos pos) {
        lookAt(unit, Vec3.atCenterOf(pos));
        unit.swing(InteractionHand.MAIN_HAND);
    }

    /**
     * Face the placement, swing the arm, and play the block's place sound.
     */
    public static void showPlacing(Mob unit, BlockPos pos, BlockState state) {
        SoundType sound = state.getSoundType();
        placed(unit, pos);
        // Louder than the hit sound in breaking: (volume + 1) / 2, against / 8 there.
        unit.level().playSound(null, pos, sound.getPlaceSound(),
                SoundSource.BLOCKS, (sound.getVolume() + 1) / 2.0F, sound.getPitch() * 0.8F);
    }

    /**
     * Snap the unit's aim at {@code point}: head yaw and pitch turn at once,
     * and a mob's body follows only when the turn exceeds its head's limit.
     */
    public static void lookAt(LivingEntity unit, Vec3 point) {
        Vec3 eyes = unit.getEyePosition();
        double dx = point.x - eyes.x;
        double dy = point.y - eyes.y;
        double dz = point.z - eyes.z;
        double flat = Math.sqrt(dx * dx + dz * dz);
        // A point straight above or below has no horizontal direction, so yaw is left as it is.
        if (flat > 1.0e-4) {
            // atan2 measures from +X, while a yaw of 0 faces +Z, hence the -90. A point due +Z
            // gives 90 - 90 = 0.
            float yaw = Mth.wrapDegrees((float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F);
            unit.setYHeadRot(yaw);
            // Mobs turn their body only when the turn outruns the head's swivel.
            if (unit instanceof Mob mob
                    && Math.abs(Mth.wrapDegrees(yaw - unit.yBodyRot)) > mob.getMaxHeadYRot()) {
                unit.setYRot(yaw);
                unit.setYBodyRot(yaw);
            }
        }
        // Positive pitch looks down, so a point above the eyes gives a negative pitch.
        unit.setXRot(Mth.clamp((float) -(Mth.atan2(dy, flat) * Mth.RAD_TO_DEG), -90.0F, 90.0F));
        // Mobs also get their look control pointed at it, so the head keeps tracking.
        if (unit instanceof Mob mob) {
            mob.getLookControl().setLookAt(point.x, point.y, point.z, TURN_SPEED, 90.0F);
        }
    }
}
