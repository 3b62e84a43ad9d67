// Stands in for the host's TriState.
package net.neoforged.neoforge.common.util;

public class TriState {
}
