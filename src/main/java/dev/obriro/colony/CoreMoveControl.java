/*
 * Moves a ground mob to a target under half a block away horizontally and within its step height
 * by strafing relative to its current facing instead of turning, or stops it when almost there.
 * Any other case falls through to the normal control.
 */
package dev.obriro.colony;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;

/** Sidesteps to close targets within step height instead of turning toward them. */
public final class CoreMoveControl extends MoveControl {
    private static final double NEAR_SQR = 0.25;
    private static final float SIDEWAYS = 60;
    private static final double UNDER_SQR = 1.0E-4;

    private boolean stepped;

    public CoreMoveControl(Mob mob) {
        super(mob);
    }

    @Override
    public void tick() {
        if (stepWithoutTurning()) {
            stepped = true;
            return;
        }
        // Sideways input from the last sidestep is cleared once, so it does not carry into normal
        // movement.
        if (stepped) {
            this.mob.setXxa(0);
            stepped = false;
        }
        super.tick();
    }

    private boolean stepWithoutTurning() {
        if (this.operation != Operation.MOVE_TO || this.mob.isInWater()
                || this.mob.isInLava() || this.mob.isPassenger()) return false;
        double dx = this.wantedX - this.mob.getX();
        double dz = this.wantedZ - this.mob.getZ();
        double dy = this.wantedY - this.mob.getY();
        double horizontalSqr = dx * dx + dz * dz;
        if (horizontalSqr >= NEAR_SQR || dy > this.mob.maxUpStep()
                || horizontalSqr + dy * dy < 2.5E-7F) return false;
        this.operation = Operation.WAIT;
        float speed = (float) (this.speedModifier
                * this.mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
        if (horizontalSqr < UNDER_SQR) {
            this.mob.setSpeed(0);
            this.mob.setXxa(0);
            return true;
        }
        float turn = Mth.wrapDegrees((float) (Mth.atan2(dz, dx) * 57.295776F) - 90
                - this.mob.getYRot());
        // Only targets more than 60 degrees off the facing are strafed; a target straight to the
        // side (turn 90) gets forward cos 90 = 0 and full sideways speed. Closer to ahead, MOVE_TO
        // is restored and the normal tick turns the mob.
        if (Math.abs(turn) > SIDEWAYS) {
            turn *= 0.017453292F;
            this.mob.setSpeed(speed);
            this.mob.setZza(speed * Mth.cos(turn));
            this.mob.setXxa(-speed * Mth.sin(turn));
            return true;
        }
        this.operation = Operation.MOVE_TO;
        return false;
    }
}
