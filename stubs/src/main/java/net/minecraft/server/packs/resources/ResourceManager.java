// Stands in for the host's ResourceManager.
package net.minecraft.server.packs.resources;

public class ResourceManager {
}
