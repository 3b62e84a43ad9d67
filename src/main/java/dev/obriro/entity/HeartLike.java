package dev.obriro.entity;

/** A body drawn as a beating heart: the Heart and the SubCores. */
public interface HeartLike {

    /** Heartbeat clock in ticks; one beat takes 40. */
    float beatTicks(float partialTick);

    /** Lash progress 0 to 1, or -1 when not lashing. */
    float lashProgress(float partialTick);

    /** World yaw of the lash, in degrees. */
    float lashYaw();
}
