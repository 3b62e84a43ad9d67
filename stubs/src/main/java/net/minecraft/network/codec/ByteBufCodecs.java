// Stands in for the host's ByteBufCodecs.
package net.minecraft.network.codec;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.FriendlyByteBuf;

/** Codecs of plain values. */
public interface ByteBufCodecs {
    StreamCodec<FriendlyByteBuf, Boolean> BOOL = StreamCodec.of(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean);
    StreamCodec<FriendlyByteBuf, Integer> INT = StreamCodec.of(FriendlyByteBuf::writeInt, FriendlyByteBuf::readInt);
    StreamCodec<FriendlyByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    /**
     * Writes a fixed eight-byte long here; the game's VAR_LONG uses variable-length encoding, so
     * the bytes differ.
     */
    StreamCodec<FriendlyByteBuf, Long> VAR_LONG = StreamCodec.of(FriendlyByteBuf::writeLong, FriendlyByteBuf::readLong);
    StreamCodec<FriendlyByteBuf, Float> FLOAT = StreamCodec.of(FriendlyByteBuf::writeFloat, FriendlyByteBuf::readFloat);
    StreamCodec<FriendlyByteBuf, String> STRING_UTF8 = StreamCodec.of(FriendlyByteBuf::writeUtf, FriendlyByteBuf::readUtf);

    /** A list: its size, then each element. */
    static <B extends FriendlyByteBuf, V> StreamCodec.CodecOperation<B, V, StreamCodec<B, List<V>>> list() {
        return element -> StreamCodec.of((buffer, values) -> {
            buffer.writeVarInt(values.size());
            for (V value : values) element.encode(buffer, value);
        }, buffer -> {
            int size = buffer.readVarInt();
            List<V> values = new ArrayList<>(size);
            for (int i = 0; i < size; i++) values.add(element.decode(buffer));
            return values;
        });
    }
}
