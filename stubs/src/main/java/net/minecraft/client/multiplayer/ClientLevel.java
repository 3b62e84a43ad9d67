// Stands in for the host's ClientLevel.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
