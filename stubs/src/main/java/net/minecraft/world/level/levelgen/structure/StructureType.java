// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;

/** A kind of structure: how its JSON definition is read. */
public interface StructureType<S extends Structure> {
    Codec<S> m_213663_();
}
