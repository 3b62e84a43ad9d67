// Stands in for the host's Input.
package net.minecraft.client.player;

/** The movement keys held this tick, as impulses. */
public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    public boolean jumping;
    public boolean shiftKeyDown;

    /** Works the impulses out from the held keys; sneaking slows them by the given factor. */
    public void tick(boolean slow, float slowFactor) {
        forwardImpulse = up == down ? 0.0f : up ? 1.0f : -1.0f;
        leftImpulse = left == right ? 0.0f : left ? 1.0f : -1.0f;
        if (slow) {
            leftImpulse *= slowFactor;
            forwardImpulse *= slowFactor;
        }
    }
}
