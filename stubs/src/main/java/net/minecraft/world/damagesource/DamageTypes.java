// Stands in for the host's DamageTypes.
package net.minecraft.world.damagesource;

public class DamageTypes {
}
