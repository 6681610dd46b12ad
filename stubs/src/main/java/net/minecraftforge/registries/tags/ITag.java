// Stand-in for Forge 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraftforge.registries.tags;

import java.util.stream.Stream;

/** The entries of one tag. */
public interface ITag<V> extends Iterable<V> {
    boolean contains(V value);

    Stream<V> stream();
}
