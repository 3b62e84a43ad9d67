// Stands in for the host's IWailaClientRegistration.
package snownee.jade.api;

import net.minecraft.world.entity.Entity;

import snownee.jade.api.callback.JadeTooltipCollectedCallback;

/**
 * Declares only two methods; Jade's interface declares many more.
 */
public interface IWailaClientRegistration {
    void registerEntityComponent(IEntityComponentProvider provider, Class<? extends Entity> entityClass);

    void addTooltipCollectedCallback(JadeTooltipCollectedCallback callback);
}
