// Stands in for the host's ConfigurationScreen.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;

/** The loader's generic screen listing a mod's configs. */
public class ConfigurationScreen extends Screen {
    private final ModContainer mod;
    private final Screen parent;

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.translatable("neoforge.configuration.uitext.title", mod.getModId()));
        this.mod = mod;
        this.parent = parent;
    }

    public ModContainer mod() {
        return mod;
    }

    public Screen parent() {
        return parent;
    }
}
