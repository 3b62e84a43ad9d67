// Stands in for the host's ServerPlayer.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final PlayerAdvancements advancements = new PlayerAdvancements(this);
    public net.minecraft.server.network.ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private boolean creative;
    private boolean spectator;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, net.minecraft.core.BlockPos.ZERO, 0.0F, profile);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public void setCreative(boolean creative) {
        this.creative = creative;
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }

    /**
     * A flag set directly here; the game asks the player's game mode.
     */
    @Override
    public boolean isCreative() {
        return creative;
    }

    @Override
    public boolean isSpectator() {
        return spectator;
    }

    // The opened menu's screen is opened on the player's side too, as the host's open-screen packet does.
    @Override
    public java.util.OptionalInt openMenu(@javax.annotation.Nullable net.minecraft.world.MenuProvider provider) {
        java.util.OptionalInt id = super.openMenu(provider);
        if (id.isPresent() && containerMenu != null && connection != null) {
            connection.send(new net.minecraft.network.protocol.game.ClientboundOpenScreenPacket(id.getAsInt(),
                    containerMenu.getType(), provider.getDisplayName()));
        }
        return id;
    }

    // Chat reaches the player as one printed line.
    public void sendSystemMessage(Component message) {
        // Only printed here; the game sends a system chat packet over the player's connection.
        System.out.println("[chat to " + getGameProfile().getName() + "] " + message.getString());
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        System.out.println("[" + (actionBar ? "action bar" : "chat") + " to " + getGameProfile().getName() + "] "
                + message.getString());
        if (actionBar && connection != null) connection.overlay(message);
    }
}
