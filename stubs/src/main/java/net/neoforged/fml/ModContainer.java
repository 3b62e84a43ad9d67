// Stands in for the host's ModContainer.
package net.neoforged.fml;

public class ModContainer {
}
