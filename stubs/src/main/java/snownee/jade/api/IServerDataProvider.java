// Stands in for the host's IServerDataProvider.
package snownee.jade.api;

public interface IServerDataProvider<T> {
}
