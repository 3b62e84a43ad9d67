// Stands in for the host's ModFileInfo.
package net.neoforged.fml;

/** What the loader knows about one mod file. */
public class ModFileInfo {
    private final ModFile file;

    public ModFileInfo(ModFile file) {
        this.file = file;
    }

    public ModFile getFile() {
        return file;
    }
}
