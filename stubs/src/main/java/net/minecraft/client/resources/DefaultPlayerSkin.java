// Stands in for the host's DefaultPlayerSkin.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** The built-in skins; a player without a downloaded skin gets one picked by their UUID. */
public class DefaultPlayerSkin {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    public static PlayerSkin get(UUID id) {
        int pick = Math.floorMod(id.hashCode(), NAMES.length * 2);
        PlayerSkin.Model model = pick % 2 == 0 ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE;
        String folder = model == PlayerSkin.Model.SLIM ? "slim" : "wide";
        ResourceLocation texture = ResourceLocation.withDefaultNamespace(
                "textures/entity/player/" + folder + "/" + NAMES[pick / 2] + ".png");
        return new PlayerSkin(texture, null, null, null, model, true);
    }
}
