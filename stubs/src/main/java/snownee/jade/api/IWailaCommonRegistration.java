// Stands in for the host's IWailaCommonRegistration.
package snownee.jade.api;

public class IWailaCommonRegistration {
}
