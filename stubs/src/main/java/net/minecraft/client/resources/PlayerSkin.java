// Stands in for the host's PlayerSkin.
package net.minecraft.client.resources;

public class PlayerSkin {
}
