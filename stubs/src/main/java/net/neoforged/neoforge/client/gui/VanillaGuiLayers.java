// Stands in for the host's VanillaGuiLayers.
package net.neoforged.neoforge.client.gui;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** The names of the game's own HUD layers, bottom to top. */
public final class VanillaGuiLayers {
    public static final ResourceLocation CAMERA_OVERLAYS = id("camera_overlays");
    public static final ResourceLocation CROSSHAIR = id("crosshair");
    public static final ResourceLocation HOTBAR = id("hotbar");
    public static final ResourceLocation PLAYER_HEALTH = id("player_health");
    public static final ResourceLocation FOOD_LEVEL = id("food_level");
    public static final ResourceLocation EXPERIENCE_BAR = id("experience_bar");
    public static final ResourceLocation OVERLAY_MESSAGE = id("overlay_message");
    public static final ResourceLocation TITLE = id("title");
    public static final ResourceLocation CHAT = id("chat");
    /**
     * ORDER names only these nine layers, whereas NeoForge's own VanillaGuiLayers defines many
     * more vanilla HUD layers than this stub does.
     */
    public static final List<ResourceLocation> ORDER = List.of(CAMERA_OVERLAYS, CROSSHAIR, HOTBAR, PLAYER_HEALTH,
            FOOD_LEVEL, EXPERIENCE_BAR, OVERLAY_MESSAGE, TITLE, CHAT);

    private VanillaGuiLayers() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.withDefaultNamespace(path);
    }
}
