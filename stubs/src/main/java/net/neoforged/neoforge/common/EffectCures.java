// Stands in for the host's EffectCures.
package net.neoforged.neoforge.common;

import java.util.Set;

public final class EffectCures {
    public static final EffectCure MILK = EffectCure.get("milk");
    public static final EffectCure PROTECTED_BY_TOTEM = EffectCure.get("protected_by_totem");

    /** The cures an effect has when it does not choose its own. */
    public static final Set<EffectCure> DEFAULT_CURES = Set.of(MILK, PROTECTED_BY_TOTEM);

    private EffectCures() {
    }
}
