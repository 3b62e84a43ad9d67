// Stands in for the host's RenderType.
package net.minecraft.client.renderer;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** A named draw state; two types are equal when their name, texture and settings are. */
public class RenderType {
    /**
     * A type here is only these three values, with no vertex format, draw mode, shader or render
     * state, so asking a buffer for one sets nothing up; the real types carry all of these.
     */
    private final String name;
    private final ResourceLocation texture;
    private final String settings;

    protected RenderType(String name, ResourceLocation texture, String settings) {
        this.name = name;
        this.texture = texture;
        this.settings = settings;
    }

    public static RenderType create(String name, ResourceLocation texture) {
        return new RenderType(name, texture, "");
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return new RenderType("entity_cutout", texture, "");
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return new RenderType("entity_cutout_no_cull", texture, "");
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return new RenderType("entity_translucent", texture, "");
    }

    public static RenderType eyes(ResourceLocation texture) {
        return new RenderType("eyes", texture, "");
    }

    public static RenderType energySwirl(ResourceLocation texture, float u, float v) {
        return new RenderType("energy_swirl", texture, u + "," + v);
    }

    public static RenderType beaconBeam(ResourceLocation texture, boolean translucent) {
        return new RenderType("beacon_beam", texture, String.valueOf(translucent));
    }

    public static RenderType dragonRays() {
        return new RenderType("dragon_rays", null, "");
    }

    public static RenderType leash() {
        return new RenderType("leash", null, "");
    }

    public static RenderType text(ResourceLocation font) {
        return new RenderType("text", font, "");
    }

    public static RenderType textBackground() {
        return new RenderType("text_background", null, "");
    }

    public static RenderType lines() {
        return new RenderType("lines", null, "");
    }

    public String name() {
        return name;
    }

    public ResourceLocation texture() {
        return texture;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RenderType other && name.equals(other.name)
                && Objects.equals(texture, other.texture) && settings.equals(other.settings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, texture, settings);
    }

    @Override
    public String toString() {
        return name + (texture == null ? "" : "[" + texture + "]") + (settings.isEmpty() ? "" : "(" + settings + ")");
    }
}
