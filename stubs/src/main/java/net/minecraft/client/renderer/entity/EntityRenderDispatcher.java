// Stands in for the host's EntityRenderDispatcher.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Holds a renderer for each entity type and the camera that billboards face. */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Quaternionf cameraOrientation = new Quaternionf();
    public Camera camera;

    /** Builds one renderer per registered provider. */
    public void createRenderers(Map<EntityType<?>, EntityRendererProvider<?>> providers,
                                EntityRendererProvider.Context context) {
        renderers.clear();
        providers.forEach((type, provider) -> renderers.put(type, provider.create(context)));
    }

    public Map<EntityType<?>, EntityRenderer<?>> renderers() {
        return renderers;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        // Every entity, players included, is looked up by type; the real dispatcher picks a
        // player's renderer by skin model.
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    public void prepare(Camera camera) {
        this.camera = camera;
        cameraOrientation.set(camera.rotation());
    }

    /** Draws the entity at a camera-relative position, moved by its renderer's offset. */
    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick,
                                          PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) throw new IllegalStateException("No renderer for " + entity.getType());
        // Only the offset and the renderer's own draw: the real dispatcher also draws the shadow,
        // flames on a burning entity and debug hit boxes, and reports a crash with entity details.
        Vec3 offset = renderer.getRenderOffset(entity, partialTick);
        pose.pushPose();
        pose.translate(x + offset.x, y + offset.y, z + offset.z);
        renderer.render(entity, yaw, partialTick, pose, buffers, light);
        pose.popPose();
    }

    public double distanceToSqr(Entity entity) {
        return camera.getPosition().distanceToSqr(entity.position());
    }

    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }

    public void overrideCameraOrientation(Quaternionf orientation) {
        cameraOrientation.set(orientation);
    }
}
