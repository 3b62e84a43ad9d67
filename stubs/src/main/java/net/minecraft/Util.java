// Stands in for the host's Util.
package net.minecraft;

public class Util {
}
