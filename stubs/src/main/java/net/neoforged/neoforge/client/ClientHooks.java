// Stands in for the host's ClientHooks.
package net.neoforged.neoforge.client;

import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.neoforge.client.extensions.common.IClientMobEffectExtensions;

public final class ClientHooks {
    private ClientHooks() {
    }

    /** Whether the effect shows in the inventory's effect list, as its client extensions say. */
    public static boolean shouldRenderEffect(MobEffectInstance instance) {
        return IClientMobEffectExtensions.of(instance.getEffect().value()).isVisibleInInventory(instance);
    }
}
