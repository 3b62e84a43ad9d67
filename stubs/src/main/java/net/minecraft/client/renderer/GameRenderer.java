// Stands in for the host's GameRenderer.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    /**
     * Stays 192 until set; the game follows its render-distance option.
     */
    private float renderDistance = 12 * 16;

    public Camera getMainCamera() {
        return mainCamera;
    }

    public float getRenderDistance() {
        return renderDistance;
    }

    public void setRenderDistance(float blocks) {
        renderDistance = blocks;
    }
}
