// Stands in for the host's IPluginConfig.
package snownee.jade.api.config;

public class IPluginConfig {
}
