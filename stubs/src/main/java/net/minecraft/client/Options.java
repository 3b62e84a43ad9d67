// Stands in for the host's Options.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    public boolean hideGui;
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    /**
     * Stays 1.0 here; the host's options load saved values when built.
     */
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>("options.screenEffectScale", 1.0);
    private final OptionInstance<Double> fovEffectScale = new OptionInstance<>("options.fovEffectScale", 1.0);

    public OptionInstance<Double> screenEffectScale() {
        return screenEffectScale;
    }

    public OptionInstance<Double> fovEffectScale() {
        return fovEffectScale;
    }
}
