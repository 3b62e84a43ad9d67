// Stands in for the host's IConfigSpec.
package net.neoforged.fml.config;

import java.nio.file.Path;

/** A config's shape and values, bound to a file when the config loads. */
public interface IConfigSpec {
    void load(Path file);

    void save();

    boolean isLoaded();
}
