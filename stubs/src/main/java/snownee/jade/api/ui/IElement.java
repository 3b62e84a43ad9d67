// Stands in for the host's IElement.
package snownee.jade.api.ui;

/** One drawable piece of the overlay. */
public interface IElement {
}
