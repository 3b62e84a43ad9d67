// Stands in for the host's ResourceManagerReloadListener.
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
