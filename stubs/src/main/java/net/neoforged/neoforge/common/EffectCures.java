// Stands in for the host's EffectCures.
package net.neoforged.neoforge.common;

public class EffectCures {
}
