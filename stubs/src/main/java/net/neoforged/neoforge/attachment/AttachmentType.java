// Stands in for the host's AttachmentType.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.Codec;
import java.util.function.Function;
import java.util.function.Supplier;

/** A kind of data attached to a holder (entity, block entity, level): its default and how it is saved. */
public final class AttachmentType<T> {
    private final Function<IAttachmentHolder, T> defaultValue;
    private final Codec<T> codec;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.codec = builder.codec;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(holder -> defaultValue.get());
    }

    public static <T> Builder<T> builder(Function<IAttachmentHolder, T> defaultValue) {
        return new Builder<>(defaultValue);
    }

    /** A fresh default value for the holder. */
    public T createDefault(IAttachmentHolder holder) {
        return defaultValue.apply(holder);
    }

    /** The codec the value is saved with, or null when it is not saved. */
    public Codec<T> codec() {
        return codec;
    }

    public boolean isSerializable() {
        return codec != null;
    }

    public static final class Builder<T> {
        private final Function<IAttachmentHolder, T> defaultValue;
        private Codec<T> codec;

        private Builder(Function<IAttachmentHolder, T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Builder<T> serialize(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
