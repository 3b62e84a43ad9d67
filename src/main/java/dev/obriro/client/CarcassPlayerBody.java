package dev.obriro.client;

import com.mojang.authlib.GameProfile;

import dev.obriro.entity.InfectedCarcassEntity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.item.component.ResolvableProfile;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.util.TriState;

/**
 * A client-only player stand-in for an infected carcass, wearing the victim's skin
 * with its outer layers shown.
 */
@EventBusSubscriber(modid = "core_colony", value = Dist.CLIENT)
public final class CarcassPlayerBody extends RemotePlayer {

    /** Every skin layer except the cape. */
    static final byte LAYERS = 126;

    private final InfectedCarcassEntity tree;

    CarcassPlayerBody(ClientLevel level, InfectedCarcassEntity tree) {
        // Placeholder profile; its name tag is never drawn.
        super(level, new GameProfile(UUID.randomUUID(), "ascended_tree"));
        this.tree = tree;
        // Show the skin's outer layers.
        entityData.set(DATA_PLAYER_MODE_CUSTOMISATION, LAYERS);
    }

    /**
     * The victim's skin if the carcass holds their profile, otherwise a default skin
     * picked by the carcass's UUID.
     */
    @Override
    public PlayerSkin getSkin() {
        // The lookup runs on every call. The fallback is keyed on the carcass's UUID, so a carcass
        // keeps the same default skin from frame to frame.
        Optional<ResolvableProfile> profile = tree.victimProfile();
        if (profile.isPresent()) {
            return Minecraft.getInstance().getSkinManager()
                    .getInsecureSkin(profile.get().gameProfile());
        }
        return DefaultPlayerSkin.get(tree.getUUID());
    }

    /**
     * Hides the name tag of these stand-ins.
     */
    @SubscribeEvent
    public static void noNameTag(RenderNameTagEvent event) {
        if (event.getEntity() instanceof CarcassPlayerBody) {
            // FALSE hides the tag whatever the default decision would have been.
            event.setCanRender(TriState.FALSE);
        }
    }
}
