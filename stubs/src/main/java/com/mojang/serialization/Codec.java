// Stands in for the host's Codec.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

// Turns a value into a data format and back: a pair of encode and decode functions.
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                return encoder.encode(ops, value);
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return decoder.decode(ops, input);
            }
        };
    }

    interface Encoder<A> {
        <T> DataResult<T> encode(DynamicOps<T> ops, A value);
    }

    interface Decoder<A> {
        <T> DataResult<A> decode(DynamicOps<T> ops, T input);
    }

    Codec<Boolean> BOOL = of(new Encoder<>() {
        @Override
        public <T> DataResult<T> encode(DynamicOps<T> ops, Boolean value) {
            return DataResult.success(ops.createBoolean(value));
        }
    }, new Decoder<>() {
        @Override
        public <T> DataResult<Boolean> decode(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }
    });

    Codec<Byte> BYTE = number(Number::byteValue, 'b');
    Codec<Short> SHORT = number(Number::shortValue, 's');
    Codec<Integer> INT = number(Number::intValue, 'i');
    Codec<Long> LONG = number(Number::longValue, 'l');
    Codec<Float> FLOAT = number(Number::floatValue, 'f');
    Codec<Double> DOUBLE = number(Number::doubleValue, 'd');

    Codec<String> STRING = of(new Encoder<>() {
        @Override
        public <T> DataResult<T> encode(DynamicOps<T> ops, String value) {
            return DataResult.success(ops.createString(value));
        }
    }, new Decoder<>() {
        @Override
        public <T> DataResult<String> decode(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }
    });

    private static <N extends Number> Codec<N> number(Function<Number, N> convert, char kind) {
        return of(new Encoder<>() {
            @Override
            public <T> DataResult<T> encode(DynamicOps<T> ops, N value) {
                return DataResult.success(switch (kind) {
                    case 'b' -> ops.createByte(value.byteValue());
                    case 's' -> ops.createShort(value.shortValue());
                    case 'i' -> ops.createInt(value.intValue());
                    case 'l' -> ops.createLong(value.longValue());
                    case 'f' -> ops.createFloat(value.floatValue());
                    default -> ops.createDouble(value.doubleValue());
                });
            }
        }, new Decoder<>() {
            @Override
            public <T> DataResult<N> decode(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(convert);
            }
        });
    }

    /**
     * Encodes as ops.empty() and decodes from any input at all, where DataFixerUpper's Codec.unit
     * is the codec of a unit MapCodec, which writes an empty map and needs a map to decode from.
     */
    static <A> Codec<A> unit(Supplier<A> value) {
        return of(new Encoder<>() {
            @Override
            public <T> DataResult<T> encode(DynamicOps<T> ops, A v) {
                return DataResult.success(ops.empty());
            }
        }, new Decoder<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, T input) {
                return DataResult.success(value.get());
            }
        });
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S value) {
                return self.encodeStart(ops, from.apply(value));
            }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).map(to);
            }
        };
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S value) {
                return self.encodeStart(ops, from.apply(value));
            }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).flatMap(a -> to.apply(a).map(s -> (S) s));
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> value) {
                List<T> out = new ArrayList<>();
                for (A element : value) {
                    DataResult<T> encoded = self.encodeStart(ops, element);
                    if (encoded.isError()) {
                        return encoded;
                    }
                    out.add(encoded.result().orElseThrow());
                }
                return DataResult.success(ops.createList(out));
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                // Fails at the first element that does not decode, with that element's message and
                // no partial list, where DataFixerUpper's list codec reads every element and gives
                // the good ones back as a partial result beside the error.
                return ops.getList(input).flatMap(list -> {
                    List<A> out = new ArrayList<>();
                    for (T element : list) {
                        DataResult<A> decoded = self.parse(ops, element);
                        if (decoded.isError()) {
                            return DataResult.error(decoded.error().orElseThrow().messageSupplier());
                        }
                        out.add(decoded.result().orElseThrow());
                    }
                    return DataResult.success(out);
                });
            }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.optionalField(name, this);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.optionalField(name, this).xmap(o -> o.orElse(defaultValue),
                a -> a.equals(defaultValue) ? Optional.empty() : Optional.of(a));
    }
}
