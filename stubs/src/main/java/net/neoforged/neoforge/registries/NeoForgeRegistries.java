// Stands in for the host's NeoForgeRegistries.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.attachment.AttachmentType;

/** The loader's own registries; each is also listed in BuiltInRegistries.REGISTRY once this class loads. */
public final class NeoForgeRegistries {
    /**
     * The only registry in this stub, while NeoForge's class declares several more, built with
     * RegistryBuilder.
     */
    public static final Registry<AttachmentType<?>> ATTACHMENT_TYPES = add(new Registry<>(Keys.ATTACHMENT_TYPES));

    private NeoForgeRegistries() {
    }

    private static <T> Registry<T> add(Registry<T> registry) {
        Registry.register(BuiltInRegistries.REGISTRY, registry.key().location(), registry);
        return registry;
    }

    public static final class Keys {
        public static final ResourceKey<Registry<AttachmentType<?>>> ATTACHMENT_TYPES = key("attachment_types");

        private Keys() {
        }

        private static <T> ResourceKey<Registry<T>> key(String name) {
            return ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", name));
        }
    }
}
