// Stands in for the host's PacketDistributor.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Sends payloads. Every payload is recorded; when the launcher has connected a client in the same process,
 * a payload to its player reaches the client handler and a payload to the server reaches the server handler.
 */
public final class PacketDistributor {
    /** One payload sent: to a player (target set) or to the server (target null). */
    public record Sent(ServerPlayer target, CustomPacketPayload payload) {
    }

    private static final List<Sent> SENT = new ArrayList<>();
    private static Player serverSide;
    private static Player clientSide;

    private PacketDistributor() {
    }

    /** Connects the in-process client: the server's player and the client's local player, or nulls. */
    public static void connect(Player serverPlayer, Player localPlayer) {
        serverSide = serverPlayer;
        clientSide = localPlayer;
    }

    public static List<Sent> sent() {
        return SENT;
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        deliverToPlayer(player, payload);
        for (CustomPacketPayload next : more) {
            deliverToPlayer(player, next);
        }
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        deliverToServer(payload);
        for (CustomPacketPayload next : more) {
            deliverToServer(next);
        }
    }

    private static void deliverToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        SENT.add(new Sent(player, payload));
        if (clientSide != null && (Object) player == serverSide) {
            handle(PayloadRegistrar.clientHandler(payload.type().id()), wire(payload, player), clientSide);
        }
    }

    private static void deliverToServer(CustomPacketPayload payload) {
        SENT.add(new Sent(null, payload));
        if (serverSide != null) {
            handle(PayloadRegistrar.serverHandler(payload.type().id()), wire(payload, serverSide), serverSide);
        }
    }

    // A payload crosses as bytes: its codec writes it and the receiver reads a new one.
    private static CustomPacketPayload wire(CustomPacketPayload payload, Player player) {
        return PayloadRegistrar.overTheWire(payload,
                new net.minecraft.network.RegistryFriendlyByteBuf(player.level().registryAccess()));
    }

    @SuppressWarnings("unchecked")
    private static void handle(IPayloadHandler<?> handler, CustomPacketPayload payload, Player receiver) {
        if (handler == null) {
            throw new IllegalStateException("no handler for payload " + payload.type().id());
        }
        ((IPayloadHandler<CustomPacketPayload>) handler).handle(payload, new Context(receiver));
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            return CompletableFuture.runAsync(work, Runnable::run);
        }
    }
}
