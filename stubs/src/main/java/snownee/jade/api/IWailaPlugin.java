// Stands in for the host's IWailaPlugin.
package snownee.jade.api;

public interface IWailaPlugin {
}
