// Stands in for the host's VanillaGuiLayers.
package net.neoforged.neoforge.client.gui;

public class VanillaGuiLayers {
}
