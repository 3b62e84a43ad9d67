// Stands in for the host's ServerStoppedEvent.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted after the server has stopped. */
public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
