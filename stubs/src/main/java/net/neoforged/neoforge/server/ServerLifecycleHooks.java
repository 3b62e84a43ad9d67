// Stands in for the host's ServerLifecycleHooks.
package net.neoforged.neoforge.server;

public class ServerLifecycleHooks {
}
