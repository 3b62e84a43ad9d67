// Stands in for the host's Enchantments.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Enchantments {
    public static final ResourceKey<Enchantment> BLAST_PROTECTION = key("blast_protection");

    // The built-in enchantments, registered when the data loads.
    public static void bootstrap(net.minecraft.core.Registry<Enchantment> registry) {
        // Only blast protection is registered here; the game's bootstrap registers every vanilla
        // enchantment.
        net.minecraft.core.Registry.register(registry, BLAST_PROTECTION, new Enchantment());
    }

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(name));
    }
}
