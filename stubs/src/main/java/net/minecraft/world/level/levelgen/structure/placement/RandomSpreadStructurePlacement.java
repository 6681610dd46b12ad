// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;

/** One possible start per square region of spacing chunks, at a seeded offset under spacing - separation. */
public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;
    private final int separation;
    private final int salt;

    public RandomSpreadStructurePlacement(int spacing, int separation, int salt) {
        this.spacing = spacing;
        this.separation = separation;
        this.salt = salt;
    }

    public int m_205003_() {
        return spacing;
    }

    /** The potential start chunk of the region holding chunk (x, z). */
    public ChunkPos m_227008_(long seed, int x, int z) {
        int rx = Math.floorDiv(x, spacing);
        int rz = Math.floorDiv(z, spacing);
        RandomSource r = RandomSource.m_216335_(rx * 341873128712L + rz * 132897987541L + seed + salt);
        int span = Math.max(1, spacing - separation);
        return new ChunkPos(rx * spacing + r.m_188503_(span), rz * spacing + r.m_188503_(span));
    }
}
