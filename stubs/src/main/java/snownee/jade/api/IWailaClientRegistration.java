// Stands in for the host's IWailaClientRegistration.
package snownee.jade.api;

public class IWailaClientRegistration {
}
