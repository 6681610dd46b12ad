// Stand-in for DataFixerUpper (not served here): only what the torlavel mod calls.
package com.mojang.serialization;

import java.util.function.Function;

/**
 * Turns a value into plain data (maps, lists, strings, numbers, booleans) and back.
 * The stand-in works on that plain data only, not through DynamicOps.
 */
public interface Codec<A> {
    Object encode(A value);

    A decode(Object data);

    Codec<Integer> INT = primitive(Integer.class, Number::intValue);
    Codec<Float> FLOAT = primitive(Float.class, Number::floatValue);
    Codec<String> STRING = primitive(String.class, null);

    private static <T> Codec<T> primitive(Class<T> type, Function<Number, T> fromNumber) {
        return new Codec<>() {
            @Override
            public Object encode(T value) {
                return value;
            }

            @Override
            public T decode(Object data) {
                if (fromNumber != null && data instanceof Number n) return fromNumber.apply(n);
                if (type.isInstance(data)) return type.cast(data);
                throw new IllegalArgumentException("Not a " + type.getSimpleName() + ": " + data);
            }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
    }
}
