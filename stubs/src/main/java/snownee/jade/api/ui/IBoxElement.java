// Stands in for the host's IBoxElement.
package snownee.jade.api.ui;

import snownee.jade.api.ITooltip;

/** The overlay box: its lines and its icon. */
public interface IBoxElement extends IElement {
    ITooltip getTooltip();

    IElement getIcon();

    void setIcon(IElement icon);
}
