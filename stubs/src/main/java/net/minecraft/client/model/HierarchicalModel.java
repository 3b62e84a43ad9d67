// Stands in for the host's HierarchicalModel.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** A model drawn as one part tree from {@link #root()}. */
public abstract class HierarchicalModel<E extends Entity> extends EntityModel<E> {
    public HierarchicalModel() {
        this(RenderType::entityCutoutNoCull);
    }

    public HierarchicalModel(Function<ResourceLocation, RenderType> renderType) {
        super(renderType);
    }

    public abstract ModelPart root();

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer out, int light, int overlay, int color) {
        root().render(pose, out, light, overlay, color);
    }

    /**
     * Unlike the host's class, the name "root" gets no special case here, so the root itself is
     * never returned.
     */
    public Optional<ModelPart> getAnyDescendantWithName(String name) {
        return find(root(), name);
    }

    private static Optional<ModelPart> find(ModelPart part, String name) {
        if (part.hasChild(name)) return Optional.of(part.getChild(name));
        for (ModelPart child : part.children().values()) {
            Optional<ModelPart> found = find(child, name);
            if (found.isPresent()) return found;
        }
        return Optional.empty();
    }
}
