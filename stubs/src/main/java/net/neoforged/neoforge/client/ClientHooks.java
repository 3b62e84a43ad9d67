// Stands in for the host's ClientHooks.
package net.neoforged.neoforge.client;

public class ClientHooks {
}
