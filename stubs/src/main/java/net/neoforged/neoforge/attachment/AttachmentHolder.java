// Stands in for the host's AttachmentHolder.
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The attachment storage: a map from type to value. Holders extend it, or keep one and delegate to it.
 */
public class AttachmentHolder implements IAttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    @Override
    public boolean hasData(AttachmentType<?> type) {
        return attachments.containsKey(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        T value = (T) attachments.get(type);
        if (value == null) {
            value = type.createDefault(this);
            attachments.put(type, value);
        }
        return value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T value) {
        if (value == null) {
            throw new IllegalArgumentException("an attachment value cannot be null");
        }
        return (T) attachments.put(type, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T removeData(AttachmentType<T> type) {
        return (T) attachments.remove(type);
    }

    /** The saved attachments (those with a codec) under their registered ids. */
    @SuppressWarnings("unchecked")
    public CompoundTag serializeAttachments() {
        CompoundTag out = new CompoundTag();
        for (Map.Entry<AttachmentType<?>, Object> entry : attachments.entrySet()) {
            AttachmentType<Object> type = (AttachmentType<Object>) entry.getKey();
            if (!type.isSerializable()) {
                continue;
            }
            ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            if (id == null) {
                throw new IllegalStateException("a saved attachment type is not registered");
            }
            out.put(id.toString(), type.codec().encodeStart(NbtOps.INSTANCE, entry.getValue()).getOrThrow());
        }
        return out;
    }

    /** Reads attachments written by serializeAttachments; unknown ids are skipped. */
    @SuppressWarnings("unchecked")
    public void deserializeAttachments(CompoundTag tag) {
        for (String key : tag.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            AttachmentType<Object> type = id == null ? null : (AttachmentType<Object>) NeoForgeRegistries.ATTACHMENT_TYPES.get(id);
            if (type != null && type.isSerializable()) {
                type.codec().parse(NbtOps.INSTANCE, tag.get(key)).result().ifPresent(value -> attachments.put(type, value));
            }
        }
    }

    /** The stored values by type, for saving and for copying to another holder. */
    public Map<AttachmentType<?>, Object> attachments() {
        return attachments;
    }
}
