// Stands in for the host's IClientItemExtensions.
package net.neoforged.neoforge.client.extensions.common;

public class IClientItemExtensions {
}
