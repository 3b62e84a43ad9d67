// Stands in for the host's ModList.
package net.neoforged.fml;

public class ModList {
}
