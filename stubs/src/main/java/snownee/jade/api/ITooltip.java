// Stands in for the host's ITooltip.
package snownee.jade.api;

public class ITooltip {
}
