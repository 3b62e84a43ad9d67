// Stands in for the host's PayloadRegistrar.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Registers payload types with their handlers. Payloads stay in the process, so the tables map a payload id
 * to the handler of the receiving side.
 */
public class PayloadRegistrar {
    private static final Map<ResourceLocation, IPayloadHandler<?>> CLIENT_HANDLERS = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, IPayloadHandler<?>> SERVER_HANDLERS = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, StreamCodec<? super RegistryFriendlyByteBuf, ?>> CODECS = new ConcurrentHashMap<>();

    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public String version() {
        return version;
    }

    /** A server-to-client payload handled on the client. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        add(CLIENT_HANDLERS, type, handler);
        CODECS.put(type.id(), codec);
        return this;
    }

    /** A client-to-server payload handled on the server. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        add(SERVER_HANDLERS, type, handler);
        CODECS.put(type.id(), codec);
        return this;
    }

    /** The payload as the receiving side reads it: written with its codec and read back. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> T overTheWire(T payload, RegistryFriendlyByteBuf buffer) {
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec =
                (StreamCodec<? super RegistryFriendlyByteBuf, T>) CODECS.get(payload.type().id());
        if (codec == null) throw new IllegalStateException("payload " + payload.type().id() + " is not registered");
        codec.encode(buffer, payload);
        T read = codec.decode(buffer);
        if (buffer.readableBytes() != 0) {
            throw new IllegalStateException("payload " + payload.type().id() + " left " + buffer.readableBytes() + " bytes unread");
        }
        return read;
    }

    private static void add(Map<ResourceLocation, IPayloadHandler<?>> table, CustomPacketPayload.Type<?> type,
            IPayloadHandler<?> handler) {
        if (table.putIfAbsent(type.id(), handler) != null) {
            throw new IllegalStateException("payload " + type.id() + " is registered twice");
        }
    }

    /** The client's handler of a payload id, or null. */
    public static IPayloadHandler<?> clientHandler(ResourceLocation id) {
        return CLIENT_HANDLERS.get(id);
    }

    /** The server's handler of a payload id, or null. */
    public static IPayloadHandler<?> serverHandler(ResourceLocation id) {
        return SERVER_HANDLERS.get(id);
    }
}
