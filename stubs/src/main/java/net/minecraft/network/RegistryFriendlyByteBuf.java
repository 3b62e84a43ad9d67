// Stands in for the host's RegistryFriendlyByteBuf.
package net.minecraft.network;

import net.minecraft.core.RegistryAccess;

/** A play-phase buffer, which also knows the registries. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
