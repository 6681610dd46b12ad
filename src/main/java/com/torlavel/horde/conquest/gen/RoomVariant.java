/*
 * Holds one fortress room template as a flat block-state array over a fixed-height volume, with
 * parallel lists of extra border positions and states. Callers fill it through set and read it
 * through get, and both ignore coordinates outside the volume. save writes a versioned NBT
 * compound with a palette and an index array. load rebuilds a template from such a compound and
 * returns null on any mismatch or exception.
 */
package com.torlavel.horde.conquest.gen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One fortress room template: an sx×{@value #H}×sz block volume, plus a list of extra border blocks
 * (positions with their states). Saved to and loaded from NBT with a block-state palette.
 */
public final class RoomVariant {
    public static final int H = 7;                                   // room height in blocks
    public final FortressGen.Kind kind;
    public final String name;
    public final int sx;
    public final int sz;
    /**
     * x is outermost, then y, then z; with sz=5, cell (1,2,3) sits at (1*7+2)*5+3 = 48.
     */
    private final BlockState[] states;                               // [(x*H + y)*sz + z]; null = air
    public final List<int[]> borderPos = new ArrayList<>();          // border block positions, parallel to borderState
    /**
     * save reads borderState at each borderPos index, so the two lists must always grow together
     * and stay the same length.
     */
    public final List<BlockState> borderState = new ArrayList<>();

    public RoomVariant(FortressGen.Kind kind, String name, int sx, int sz) {
        this.kind = kind;
        this.name = name;
        this.sx = sx;
        this.sz = sz;
        this.states = new BlockState[sx * H * sz];
    }

    private int idx(int x, int y, int z) { return (x * H + y) * sz + z; }

    /** Block at local (x,y,z) (y 0..H-1), or null for air/out-of-range. */
    public BlockState get(int x, int y, int z) {
        if (x < 0 || y < 0 || z < 0 || x >= sx || y >= H || z >= sz) return null;
        return states[idx(x, y, z)];
    }

    public void set(int x, int y, int z, BlockState s) {
        if (x < 0 || y < 0 || z < 0 || x >= sx || y >= H || z >= sz) return;
        // A null state, or one that m_60795_ flags, is stored as null, the same as an unset cell,
        // so save never adds it to the palette.
        states[idx(x, y, z)] = (s == null || s.m_60795_()) ? null : s;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128405_("version", 1);
        t.m_128359_("kind", kind.name());
        t.m_128405_("sx", sx);
        t.m_128405_("sz", sz);
        t.m_128405_("h", H);
        ListTag pal = new ListTag();
        Map<BlockState, Integer> idx = new HashMap<>();
        int[] data = new int[states.length];
        for (int i = 0; i < states.length; i++) {
            BlockState s = states[i];
            if (s == null) continue;
            Integer k = idx.get(s);
            // Palette ids start at 1 so that 0 in data marks an empty cell; the first distinct
            // state gets 1, the next 2, and repeats reuse their id.
            if (k == null) { k = pal.size() + 1; idx.put(s, k); pal.add(NbtUtils.m_129202_(s)); }
            data[i] = k;
        }
        t.m_128365_("palette", pal);
        t.m_128385_("blocks", data);
        ListTag border = new ListTag();
        for (int i = 0; i < borderPos.size(); i++) {
            CompoundTag b = new CompoundTag();
            b.m_128385_("p", borderPos.get(i));
            b.m_128365_("s", NbtUtils.m_129202_(borderState.get(i)));
            border.add(b);
        }
        // The border key is written only when there are border blocks, and load treats it as
        // optional.
        if (!border.isEmpty()) t.m_128365_("border", border);
        return t;
    }

    public static RoomVariant load(CompoundTag t, String name) {
        try {
            FortressGen.Kind kind = FortressGen.Kind.valueOf(t.m_128461_("kind"));
            int sx = t.m_128451_("sx"), sz = t.m_128451_("sz");
            // Sizes outside 1..64 or a stored height other than H are rejected before any array is
            // allocated.
            if (sx <= 0 || sz <= 0 || sx > 64 || sz > 64 || t.m_128451_("h") != H) return null;
            RoomVariant v = new RoomVariant(kind, name, sx, sz);
            ListTag pal = t.m_128437_("palette", 10);
            List<BlockState> states = new ArrayList<>();
            // Slot 0 holds null so that palette entry i lands at index i+1, matching save's
            // 1-based ids.
            states.add(null);
            for (int i = 0; i < pal.size(); i++) {
                BlockState s = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), pal.m_128728_(i));
                states.add(s.m_60713_(Blocks.f_50016_) ? null : s);
            }
            int[] data = t.m_128465_("blocks");
            // The block count must equal sx*H*sz; for a 4×4 room that is 4*7*4 = 112 entries.
            if (data.length != v.states.length) return null;
            // Zero or out-of-range ids become null instead of failing the load.
            for (int i = 0; i < data.length; i++) v.states[i] = (data[i] > 0 && data[i] < states.size()) ? states.get(data[i]) : null;
            ListTag border = t.m_128437_("border", 10);                  // optional
            for (int i = 0; i < border.size(); i++) {
                CompoundTag b = border.m_128728_(i);
                int[] bp = b.m_128465_("p");
                // Border entries without exactly three coordinates are skipped, and their state is
                // skipped with them, which keeps the lists parallel.
                if (bp.length == 3) {
                    v.borderPos.add(bp);
                    v.borderState.add(NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), b.m_128469_("s")));
                }
            }
            return v;
        } catch (Exception e) { return null; }
    }
}
