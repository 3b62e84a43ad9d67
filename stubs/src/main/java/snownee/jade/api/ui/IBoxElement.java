// Stands in for the host's IBoxElement.
package snownee.jade.api.ui;

public class IBoxElement {
}
