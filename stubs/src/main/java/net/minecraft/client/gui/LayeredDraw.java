// Stands in for the host's LayeredDraw.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;

/** GUI layers drawn one over the other, in the order added. */
public class LayeredDraw {
    private final List<Layer> layers = new ArrayList<>();

    public LayeredDraw add(Layer layer) {
        layers.add(layer);
        return this;
    }

    public void render(GuiGraphics graphics, DeltaTracker delta) {
        for (Layer layer : layers) layer.render(graphics, delta);
    }

    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics graphics, DeltaTracker delta);
    }
}
