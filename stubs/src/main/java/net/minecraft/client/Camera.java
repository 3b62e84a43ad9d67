// Stands in for the host's Camera.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Where the view is and how it is turned. */
public class Camera {
    private Vec3 position;
    private float xRot, yRot;
    private final Quaternionf rotation = new Quaternionf();
    private Entity entity;
    private FogType fluidInCamera;
    private boolean detached;

    /** Places the camera; the rotation is yaw then pitch, as the view turns. */
    public void set(Entity entity, Vec3 position, float yRot, float xRot, FogType fluidInCamera, boolean detached) {
        this.entity = entity;
        this.position = position;
        this.yRot = yRot;
        this.xRot = xRot;
        this.fluidInCamera = fluidInCamera;
        this.detached = detached;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180.0f),
                -xRot * ((float) Math.PI / 180.0f), 0.0f);
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Entity getEntity() {
        return entity;
    }

    public FogType getFluidInCamera() {
        return fluidInCamera;
    }

    public boolean isDetached() {
        return detached;
    }
}
