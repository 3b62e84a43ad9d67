// Stands in for the host's IConfigScreenFactory.
package net.neoforged.neoforge.client.gui;

public class IConfigScreenFactory {
}
