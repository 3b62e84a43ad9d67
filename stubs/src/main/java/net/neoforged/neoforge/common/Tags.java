// Stands in for the host's Tags.
package net.neoforged.neoforge.common;

public class Tags {
}
