// Stands in for the host's ModFile.
package net.neoforged.fml;

import java.nio.file.Path;

/** The file (folder or opened jar) a mod was loaded from. */
public class ModFile {
    private final Path root;

    public ModFile(Path root) {
        this.root = root;
    }

    /** The path of a resource inside the mod file, e.g. findResource("data", "ns", "x.txt"); it may not exist. */
    public Path findResource(String... path) {
        Path found = root;
        for (String part : path) {
            found = found.resolve(part);
        }
        return found;
    }
}
