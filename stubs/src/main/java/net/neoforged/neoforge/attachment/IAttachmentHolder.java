// Stands in for the host's IAttachmentHolder.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

/** Something that carries data attachments. */
public interface IAttachmentHolder {
    boolean hasData(AttachmentType<?> type);

    /** The value, creating and storing the type's default when there is none. */
    <T> T getData(AttachmentType<T> type);

    /** Stores the value and returns the previous one, or null. */
    <T> T setData(AttachmentType<T> type, T value);

    /** Removes the value and returns it, or null. */
    <T> T removeData(AttachmentType<T> type);

    default <T> boolean hasData(Supplier<AttachmentType<T>> type) {
        return hasData(type.get());
    }

    default <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    default <T> T setData(Supplier<AttachmentType<T>> type, T value) {
        return setData(type.get(), value);
    }

    default <T> T removeData(Supplier<AttachmentType<T>> type) {
        return removeData(type.get());
    }
}
