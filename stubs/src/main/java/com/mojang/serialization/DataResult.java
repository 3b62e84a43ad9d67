// Stands in for the host's DataResult.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

// Either a value or an error message.
public final class DataResult<R> {
    private final R value;
    private final Supplier<String> error;

    private DataResult(R value, Supplier<String> error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message);
    }

    public boolean isSuccess() {
        return error == null;
    }

    public boolean isError() {
        return error != null;
    }

    public Optional<R> result() {
        return error == null ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<Error<R>> error() {
        return error == null ? Optional.empty() : Optional.of(new Error<>(error));
    }

    /**
     * An error here never holds a partial value, so this reports the message and gives empty,
     * whereas DataFixerUpper returns the error's partial result when it has one.
     */
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (error != null) {
            onError.accept(error.get());
            return Optional.empty();
        }
        return Optional.ofNullable(value);
    }

    /**
     * On error this gives empty, whereas DataFixerUpper's version returns a partial result if one
     * is present.
     */
    public Optional<R> resultOrPartial() {
        return result();
    }

    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (error != null) {
            throw exception.apply(error.get());
        }
        return value;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        return error == null ? success(function.apply(value)) : error(error);
    }

    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
        return error == null ? function.apply(value) : error(error);
    }

    public DataResult<R> mapError(Function<String, String> function) {
        if (error == null) {
            return this;
        }
        Supplier<String> old = error;
        return error(() -> function.apply(old.get()));
    }

    @Override
    public String toString() {
        return error == null ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + error.get() + "']";
    }

    /**
     * In DataFixerUpper, Error is itself a DataResult and can carry a partial value, but here it
     * only wraps the message supplier.
     */
    public record Error<R>(Supplier<String> messageSupplier) {
        public String message() {
            return messageSupplier.get();
        }
    }
}
