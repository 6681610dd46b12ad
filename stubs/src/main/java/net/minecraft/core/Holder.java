// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.ForgeRegistries;

/** A registry value, possibly known by its key. */
public interface Holder<T> {
    T m_203334_();

    Optional<ResourceKey<T>> m_203543_();

    boolean m_203656_(TagKey<T> tag);

    static <T> Holder<T> m_205709_(T value) {
        return new Holder<>() {
            @Override
            public T m_203334_() {
                return value;
            }

            @Override
            public Optional<ResourceKey<T>> m_203543_() {
                return Optional.empty();
            }

            @Override
            public boolean m_203656_(TagKey<T> tag) {
                return false;
            }
        };
    }

    /** A value registered under a key; its tags are those of its registry. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<? extends Registry<T>> registry;
        private final ResourceKey<T> key;
        private final T value;

        /**
         * Public here, and the value is bound at once; Minecraft builds a reference through static
         * factories and binds its value and tags later.
         */
        public Reference(ResourceKey<? extends Registry<T>> registry, ResourceKey<T> key, T value) {
            this.registry = registry;
            this.key = key;
            this.value = value;
        }

        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() {
            return Optional.of(key);
        }

        @Override
        public boolean m_203656_(TagKey<T> tag) {
            // Minecraft checks the tags bound to the reference itself rather than looking up the
            // registry.
            return ForgeRegistries.byKey(registry).tags().getTag(tag).contains(value);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
