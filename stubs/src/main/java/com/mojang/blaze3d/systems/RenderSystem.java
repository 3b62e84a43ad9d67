// Stands in for the host's RenderSystem.
package com.mojang.blaze3d.systems;

public class RenderSystem {
    private static boolean blend;

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    /**
     * Does nothing here; the real call sets the standard alpha blend function.
     */
    public static void defaultBlendFunc() {
    }

    public static boolean blendEnabled() {
        return blend;
    }
}
