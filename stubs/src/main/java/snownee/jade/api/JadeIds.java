// Stands in for the host's JadeIds.
package snownee.jade.api;

public class JadeIds {
}
