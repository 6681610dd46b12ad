// Stand-in for DataFixerUpper (not served here): only what the torlavel mod calls.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import com.mojang.serialization.codecs.RecordCodecBuilder;

/** Reads and writes a value as entries of a map. */
public abstract class MapCodec<A> {
    public abstract void encode(A value, Map<String, Object> out);

    public abstract A decode(Map<?, ?> in);

    static <A> MapCodec<A> field(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public void encode(A value, Map<String, Object> out) {
                out.put(name, codec.encode(value));
            }

            @Override
            public A decode(Map<?, ?> in) {
                // DataFixerUpper reports a missing key, or data that is not a map, as an error
                // DataResult, but this stub throws IllegalArgumentException.
                if (!in.containsKey(name)) throw new IllegalArgumentException("No key " + name + " in " + in);
                return codec.decode(in.get(name));
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public Object encode(A value) {
                Map<String, Object> out = new LinkedHashMap<>();
                self.encode(value, out);
                return out;
            }

            @Override
            public A decode(Object data) {
                if (!(data instanceof Map<?, ?> m)) throw new IllegalArgumentException("Not a map: " + data);
                return self.decode(m);
            }
        };
    }
}
