// Stands in for the host's EffectCure.
package net.neoforged.neoforge.common;

public class EffectCure {
}
