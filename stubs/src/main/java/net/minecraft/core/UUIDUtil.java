// Stands in for the host's UUIDUtil.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class UUIDUtil {
    public static final Codec<UUID> CODEC = Codec.of(new Codec.Encoder<>() {
        @Override
        public <T> DataResult<T> encode(DynamicOps<T> ops, UUID value) {
            return DataResult.success(ops.createIntList(uuidToIntArray(value)));
        }
    }, new Codec.Decoder<>() {
        @Override
        public <T> DataResult<UUID> decode(DynamicOps<T> ops, T input) {
            return ops.getIntArray(input).flatMap(a -> a.length == 4 ? DataResult.success(uuidFromIntArray(a))
                    : DataResult.error(() -> "Input is not a list of 4 ints"));
        }
    });

    private UUIDUtil() {
    }

    public static UUID uuidFromIntArray(int[] a) {
        return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }

    public static int[] uuidToIntArray(UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        return new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
    }

    public static UUID createOfflinePlayerUUID(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
