// Stands in for the host's Accessor.
package snownee.jade.api;

public class Accessor<T> {
}
