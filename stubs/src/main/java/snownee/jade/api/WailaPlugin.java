// Stands in for the host's WailaPlugin.
package snownee.jade.api;

public @interface WailaPlugin {
}
