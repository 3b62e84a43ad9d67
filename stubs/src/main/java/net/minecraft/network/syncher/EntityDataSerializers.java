// Stands in for the host's EntityDataSerializers.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

/**
 * These only copy values; the game's serializers also encode them for the network and are
 * registered with ids.
 */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = EntityDataSerializer.immutable();
    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.immutable();
    public static final EntityDataSerializer<Long> LONG = EntityDataSerializer.immutable();
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.immutable();
    public static final EntityDataSerializer<String> STRING = EntityDataSerializer.immutable();
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.immutable();
    public static final EntityDataSerializer<Component> COMPONENT = EntityDataSerializer.immutable();
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = EntityDataSerializer.copying(ItemStack::copy);
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = EntityDataSerializer.immutable();
    public static final EntityDataSerializer<Optional<BlockPos>> OPTIONAL_BLOCK_POS = EntityDataSerializer.immutable();
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = EntityDataSerializer.immutable();
    public static final EntityDataSerializer<Vector3f> VECTOR3 = EntityDataSerializer.copying(Vector3f::new);

    private EntityDataSerializers() {
    }
}
