// Stands in for the host's ModConfig.
package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.Locale;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.config.ModConfigEvent;

/** One registered config of a mod: its type, spec and file name. */
public class ModConfig {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;
    private Path fullPath;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    public String getFileName() {
        return fileName;
    }

    /** Loads the file in the folder (writing it when missing) and posts Loading on the mod's bus. */
    public void load(Path folder) {
        fullPath = folder.resolve(fileName);
        spec.load(fullPath);
        container.getEventBus().post(new ModConfigEvent.Loading(this));
    }

    /** Reads the same file again and posts Reloading. */
    public void reload() {
        if (fullPath == null) {
            throw new IllegalStateException("config " + fileName + " was never loaded");
        }
        spec.load(fullPath);
        container.getEventBus().post(new ModConfigEvent.Reloading(this));
    }
}
