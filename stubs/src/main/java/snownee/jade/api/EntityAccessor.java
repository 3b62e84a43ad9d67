// Stands in for the host's EntityAccessor.
package snownee.jade.api;

public interface EntityAccessor {
}
