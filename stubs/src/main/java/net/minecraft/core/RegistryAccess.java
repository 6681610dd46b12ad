// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** Gives the registries by key. */
public interface RegistryAccess {
    /** No registries at all. */
    RegistryAccess f_243945_ = new RegistryAccess() {
        @Override
        public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
            throw new IllegalStateException("Missing registry: " + key);
        }
    };

    /** The game's registries (the built-in ones and those the game fills from data). */
    RegistryAccess GAME = new RegistryAccess() {
        @Override
        @SuppressWarnings("unchecked")
        public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
            return (Registry<E>) BuiltInRegistries.byKey((ResourceKey<Registry<Object>>) (ResourceKey<?>) key);
        }
    };

    <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key);
}
