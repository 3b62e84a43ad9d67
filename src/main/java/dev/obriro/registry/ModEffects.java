/*
 * Registers the mod's eight mob effects in the mob effect registry, each under the location of the
 * ResourceKey its owning class declares. Seven of the effects are instances already held by those
 * classes, while the core infection effect is created here. Only the registry id comes from this
 * class.
 */
package dev.obriro.registry;

import dev.obriro.colony.AcidicSap;
import dev.obriro.colony.ColonyInsanity;
import dev.obriro.colony.CoreInfection;
import dev.obriro.colony.CoreMustGrow;
import dev.obriro.colony.PleasantSmell;
import dev.obriro.colony.Stun;

import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Mob-effect registration. */
public final class ModEffects {
    private ModEffects() {
    }

    public static void register(RegisterEvent event) {
        event.register(Registries.MOB_EFFECT, helper -> {
            // A new Infection instance is registered here. The other lines register objects held
            // in static fields of their classes.
            helper.register(CoreInfection.EFFECT.location(), new CoreInfection.Infection());
            helper.register(CoreMustGrow.EFFECT.location(), CoreMustGrow.GROWTH_EFFECT);
            helper.register(CoreMustGrow.HIDDEN.location(), CoreMustGrow.HIDDEN_EFFECT);
            helper.register(ColonyInsanity.EFFECT.location(), ColonyInsanity.INSANITY_EFFECT);
            helper.register(AcidicSap.EFFECT.location(), AcidicSap.SAP_EFFECT);
            helper.register(AcidicSap.STUCK_EFFECT.location(), AcidicSap.STUCK);
            helper.register(PleasantSmell.EFFECT.location(), PleasantSmell.SMELL);
            helper.register(Stun.EFFECT.location(), Stun.STUNNED);
        });
    }
}
