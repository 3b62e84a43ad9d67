// Stands in for the host's ModList.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** The loaded mods. get() is null until the launcher installs the list. */
public class ModList {
    private static ModList instance;

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public ModList(List<ModContainer> containers) {
        for (ModContainer container : containers) {
            mods.put(container.getModId(), container);
        }
    }

    public static ModList get() {
        return instance;
    }

    public static void install(ModList list) {
        instance = list;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public ModFileInfo getModFileById(String modId) {
        ModContainer container = mods.get(modId);
        return container == null ? null : container.getModFileInfo();
    }
}
