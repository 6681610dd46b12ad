// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

/** A set of registry values, as holders. */
public interface HolderSet<T> extends Iterable<Holder<T>> {
    boolean m_203333_(Holder<T> holder);

    static <T> HolderSet<T> m_205800_(List<? extends Holder<T>> holders) {
        List<Holder<T>> list = List.copyOf(holders);
        return new HolderSet<>() {
            @Override
            public boolean m_203333_(Holder<T> holder) {
                for (Holder<T> h : list) {
                    if (h == holder || h.m_203334_() == holder.m_203334_()) return true;
                }
                return false;
            }

            @Override
            public Iterator<Holder<T>> iterator() {
                return list.iterator();
            }
        };
    }
}
