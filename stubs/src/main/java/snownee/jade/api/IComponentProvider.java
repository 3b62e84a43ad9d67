// Stands in for the host's IComponentProvider.
package snownee.jade.api;

import snownee.jade.api.config.IPluginConfig;

public interface IComponentProvider<T extends Accessor<?>> extends IJadeProvider {
    void appendTooltip(ITooltip tooltip, T accessor, IPluginConfig config);
}
