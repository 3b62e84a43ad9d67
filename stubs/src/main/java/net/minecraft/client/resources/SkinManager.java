// Stands in for the host's SkinManager.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;

/** No skins are downloaded here, so every profile wears the default skin its id picks. */
public class SkinManager {
    public PlayerSkin getInsecureSkin(GameProfile profile) {
        return DefaultPlayerSkin.get(profile.getId());
    }
}
