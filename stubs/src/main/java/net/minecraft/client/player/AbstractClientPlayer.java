// Stands in for the host's AbstractClientPlayer.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/** A player as the client sees them; the game mode is what the server last told the client. */
public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;
    private boolean creative;
    private boolean spectator;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0f, profile);
        this.clientLevel = level;
    }

    public void setGameMode(boolean creative, boolean spectator) {
        this.creative = creative;
        this.spectator = spectator;
    }

    @Override
    public boolean isCreative() {
        return creative;
    }

    @Override
    public boolean isSpectator() {
        return spectator;
    }

    public PlayerSkin getSkin() {
        Minecraft minecraft = Minecraft.getInstance();
        // Minecraft reads the skin from the player's list entry, giving the default skin when
        // there is none; this stub asks the skin manager, giving the default only when no
        // Minecraft instance exists.
        return minecraft == null ? DefaultPlayerSkin.get(getUUID()) : minecraft.getSkinManager().getInsecureSkin(getGameProfile());
    }
}
