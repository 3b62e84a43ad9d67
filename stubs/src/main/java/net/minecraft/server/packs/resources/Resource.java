// Stands in for the host's Resource.
package net.minecraft.server.packs.resources;

public class Resource {
}
