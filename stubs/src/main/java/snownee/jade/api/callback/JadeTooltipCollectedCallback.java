// Stands in for the host's JadeTooltipCollectedCallback.
package snownee.jade.api.callback;

import snownee.jade.api.Accessor;
import snownee.jade.api.ui.IBoxElement;

@FunctionalInterface
public interface JadeTooltipCollectedCallback {
    void onTooltipCollected(IBoxElement root, Accessor<?> accessor);
}
