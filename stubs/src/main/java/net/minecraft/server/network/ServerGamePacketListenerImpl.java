// Stands in for the host's ServerGamePacketListenerImpl.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.RelativeMovement;

// A player's connection: packets sent to the player are kept in order and handed to the client side
// listener when one is attached (the client runs in the same process).
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;
    private final List<Packet<?>> sent = new ArrayList<>();
    private Consumer<Packet<?>> clientReceiver;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public void setClientReceiver(Consumer<Packet<?>> receiver) {
        this.clientReceiver = receiver;
    }

    public void send(Packet<?> packet) {
        sent.add(packet);
        if (clientReceiver != null) {
            clientReceiver.accept(packet);
        } else {
            System.out.println("[packet to " + player.getGameProfile().getName() + "] " + packet);
        }
    }

    // The action-bar text sent to the player, handed to the client side when one is attached.
    private Consumer<net.minecraft.network.chat.Component> overlayReceiver;

    public void setOverlayReceiver(Consumer<net.minecraft.network.chat.Component> receiver) {
        this.overlayReceiver = receiver;
    }

    public void overlay(net.minecraft.network.chat.Component message) {
        if (overlayReceiver != null) overlayReceiver.accept(message);
    }

    public List<Packet<?>> sentPackets() {
        return sent;
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        teleport(x, y, z, yRot, xRot, Set.of());
    }

    // Moves the player; each axis named in relative is an offset from where the player is.
    public void teleport(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> relative) {
        double nx = relative.contains(RelativeMovement.X) ? player.getX() + x : x;
        double ny = relative.contains(RelativeMovement.Y) ? player.getY() + y : y;
        double nz = relative.contains(RelativeMovement.Z) ? player.getZ() + z : z;
        float nyRot = relative.contains(RelativeMovement.Y_ROT) ? player.getYRot() + yRot : yRot;
        float nxRot = relative.contains(RelativeMovement.X_ROT) ? player.getXRot() + xRot : xRot;
        player.absMoveTo(nx, ny, nz, nyRot, nxRot);
    }
}
