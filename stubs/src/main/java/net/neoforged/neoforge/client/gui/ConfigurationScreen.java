// Stands in for the host's ConfigurationScreen.
package net.neoforged.neoforge.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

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

    /** One line a value: each config of the mod by type, then its values as path = value (default). */
    public List<String> lines() {
        List<String> lines = new ArrayList<>();
        for (ModConfig config : mod.getConfigs()) {
            lines.add(config.getType() + " config " + config.getFileName());
            if (config.getSpec() instanceof ModConfigSpec spec) {
                for (ModConfigSpec.ConfigValue<?> value : spec.getValues()) {
                    lines.add("  " + String.join(".", value.getPath()) + " = " + value.get() + " (default " + value.getDefault() + ")");
                }
            }
        }
        return lines;
    }
}
