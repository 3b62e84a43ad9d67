// Stands in for the host's ConfigurationScreen.
package net.neoforged.neoforge.client.gui;

public class ConfigurationScreen {
}
