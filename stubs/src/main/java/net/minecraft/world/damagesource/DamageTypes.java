// Stands in for the host's DamageTypes.
package net.minecraft.world.damagesource;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DamageTypes {
    public static final ResourceKey<DamageType> IN_WALL = register("in_wall");
    public static final ResourceKey<DamageType> CRAMMING = register("cramming");
    public static final ResourceKey<DamageType> DROWN = register("drown");
    public static final ResourceKey<DamageType> FALL = register("fall");
    public static final ResourceKey<DamageType> GENERIC = register("generic");
    public static final ResourceKey<DamageType> GENERIC_KILL = register("generic_kill");
    public static final ResourceKey<DamageType> MOB_ATTACK = register("mob_attack");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = register("player_attack");
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = register("indirect_magic");
    public static final ResourceKey<DamageType> ARROW = register("arrow");

    // Puts the host's own damage types into a fresh damage type registry; the data load adds the rest.
    public static void bootstrap(Registry<DamageType> registry) {
        for (ResourceKey<DamageType> key : List.of(IN_WALL, CRAMMING, DROWN, FALL, GENERIC, GENERIC_KILL, MOB_ATTACK,
                PLAYER_ATTACK, INDIRECT_MAGIC, ARROW)) {
            // Gives every type exhaustion 0 and its key path as message id; host data differs,
            // such as message id mob for mob_attack.
            Registry.register(registry, key, new DamageType(key.location().getPath(), 0.0F));
        }
    }

    private static ResourceKey<DamageType> register(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
    }
}
