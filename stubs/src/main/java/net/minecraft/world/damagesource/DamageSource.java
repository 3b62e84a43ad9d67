// Stands in for the host's DamageSource.
package net.minecraft.world.damagesource;

public class DamageSource {
}
