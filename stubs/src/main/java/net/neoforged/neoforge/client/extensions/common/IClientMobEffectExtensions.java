// Stands in for the host's IClientMobEffectExtensions.
package net.neoforged.neoforge.client.extensions.common;

public class IClientMobEffectExtensions {
}
