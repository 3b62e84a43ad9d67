package dev.obriro.client;

import dev.obriro.ObriRoMod;
import dev.obriro.config.ColonyConfig;
import dev.obriro.item.GasMaskItem;

import java.io.InputStream;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.fml.ModList;

/**
 * Looks for the configured mod's own worn gas mask texture so the worn Gas Mask can be drawn
 * with it, and otherwise keeps our own look.
 *
 * <p>Only textures under that mod's namespace whose path contains "gas_mask", that end in
 * ".png" and that are not item textures are considered, and of those only ones shaped like a
 * worn texture.</p>
 */
final class SporeGasMaskLook implements ResourceManagerReloadListener {
    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        // Runs on every resource reload, so a change of packs or config is picked up each time;
        // null hands the Gas Mask back to our own look.
        GasMaskItem.sporeLook(find(manager));
    }

    /** The worn gas mask texture of the configured mod, or null to keep our own. */
    static ResourceLocation find(ResourceManager manager) {
        String spore = ColonyConfig.string(ColonyConfig.SPORE_MOD_ID);
        // A blank id, no mod list yet, or the mod not loaded all keep our own look without listing
        // any resources.
        if (spore.isBlank() || ModList.get() == null || !ModList.get().isLoaded(spore)) {
            return null;
        }
        Map<ResourceLocation, Resource> found = manager.listResources("textures",
                id -> id.getNamespace().equals(spore) && id.getPath().endsWith(".png")
                        && id.getPath().contains("gas_mask")
                        && !id.getPath().startsWith("textures/item/"));
        // The lowest rank wins, and ties fall to the full id string, so the choice does not depend
        // on the map's order.
        Optional<ResourceLocation> best = found.entrySet().stream()
                .filter(entry -> armourShaped(entry.getValue()))
                .map(Map.Entry::getKey)
                .min(Comparator.comparingInt(SporeGasMaskLook::rank)
                        .thenComparing((Function<ResourceLocation, String>) ResourceLocation::toString));
        if (best.isPresent()) {
            ObriRoMod.LOGGER.info("Spore is installed: the worn Gas Mask is drawn with Spore's own texture {}", best.get());
        } else {
            ObriRoMod.LOGGER.info("Spore is installed but no worn gas mask texture of its was found ({} looked at): "
                    + "the worn Gas Mask keeps our own look", found.size());
        }
        return best.orElse(null);
    }

    /**
     * Reads the width and height from the PNG header and accepts a width that is a positive
     * multiple of 64 with a height of half the width or equal to it. Anything unreadable is
     * rejected.
     */
    private static boolean armourShaped(Resource resource) {
        try (InputStream in = resource.open()) {
            // A PNG starts with an 8-byte signature, then the IHDR chunk's length and type, so
            // width and height are the big-endian ints at bytes 16 and 20.
            byte[] head = in.readNBytes(24);
            if (head.length < 24) {
                return false;
            }
            int width = (head[16] & 0xff) << 24 | (head[17] & 0xff) << 16
                    | (head[18] & 0xff) << 8 | (head[19] & 0xff);
            int height = (head[20] & 0xff) << 24 | (head[21] & 0xff) << 16
                    | (head[22] & 0xff) << 8 | (head[23] & 0xff);
            // For example 64x32, 64x64 and 128x64 pass, while 96x48 and 32x32 fail.
            return width >= 64 && width % 64 == 0 && (height * 2 == width || height == width);
        } catch (Exception unreadable) {
            return false;
        }
    }

    /** Prefer paths naming armour, then paths under models, then the rest. */
    private static int rank(ResourceLocation id) {
        String path = id.getPath();
        if (path.contains("armor") || path.contains("armour")) {
            return 0;
        }
        return path.contains("models") ? 1 : 2;
    }
}
