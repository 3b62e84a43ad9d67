// Stands in for the host's NeoForge.
package net.neoforged.neoforge.common;

public class NeoForge {
}
