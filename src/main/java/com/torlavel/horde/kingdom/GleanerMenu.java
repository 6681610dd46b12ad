/*
 * Backs the chest-style screen of a defense block: a storage grid sized by the block's level, then
 * the player's inventory and hotbar. On the server, open reads the block entity at pos, derives
 * the grid rows and the nearby collector tabs, and writes them into the opening packet so
 * fromNetwork can build the same layout on the client over an empty local container. Button ids
 * reaching m_6366_ toggle filter bits, run a merge across the tab collectors, or reopen the screen
 * on another tab. Merging gathers each item kind into one collector, preferring one whose filter
 * accepts it.
 */
package com.torlavel.horde.kingdom;

import com.torlavel.i18n.WSLang;
import com.torlavel.registry.ModMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkHooks;

/**
 * The Gleaner's inventory (Minecraft-style): a chest grid sized to its level on top,
 * then the player's inventory + hotbar.
 */
public class GleanerMenu extends AbstractContainerMenu {

    private final BlockPos pos;
    private final int rows;
    private final int defLevel;
    /** Nearby collectors this one can open, and their filters. */
    private final List<BlockPos> tabs;
    /**
     * Parallel to tabs: entry i is the filter of tabs.get(i), and tabFilter falls back to 0 past
     * the end.
     */
    private final List<Integer> tabFilters;
    /**
     * Holds one value, at index 0 the filter; on the server it reads the block entity live, and
     * the client copy is filled by menu data sync through m_38884_.
     */
    private final ContainerData data;

    public static final int TAB_RANGE = 24;
    /** y of the storage grid's first row. */
    public static final int GRID_Y = 38;
    /**
     * Button id for merging, placed between the category ids (0 to 5 for six categories) and the
     * tab ids, which start at 100.
     */
    public static final int MERGE = 50;

    public GleanerMenu(int id, Inventory inv, Container storage, BlockPos pos,
                       int rows, int defLevel, List<BlockPos> tabs, List<Integer> tabFilters,
                       ContainerData data) {
        super(ModMenus.GLEANER.get(), id);
        this.pos = pos;
        this.rows = rows;
        this.defLevel = defLevel;
        this.tabs = tabs;
        this.tabFilters = tabFilters;
        this.data = data;
        // Storage slots come first, so menu indices 0 to rows*9-1 are the grid; m_7648_ relies on
        // this split.
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < 9; c++)
                m_38897_(new Slot(storage, c + r * 9, 8 + c * 18, GRID_Y + r * 18));
        int invY = invY();
        // Main inventory slots 9 to 35 go below the grid, and hotbar slots 0 to 8 go 58 pixels
        // under invY.
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                m_38897_(new Slot(inv, c + r * 9 + 9, 8 + c * 18, invY + r * 18));
        for (int c = 0; c < 9; c++)
            m_38897_(new Slot(inv, c, 8 + c * 18, invY + 58));
        m_38884_(data);
    }

    /**
     * For rows = 3: 38 + 54 + 14 = 106, which puts the hotbar at 164.
     */
    public int invY() { return GRID_Y + rows * 18 + 14; }
    public int rows() { return rows; }
    public int defLevel() { return defLevel; }
    public BlockPos pos() { return pos; }
    public List<BlockPos> tabs() { return tabs; }
    public int tabFilter(int i) { return i < tabFilters.size() ? tabFilters.get(i) : 0; }
    public int filter() { return data.m_6413_(0); }

    public static void open(ServerPlayer sp, BlockPos pos) {
        // Returns without opening if pos holds no DefenseBlockEntity; the level is clamped to at
        // least 1 before sizing the grid and the title.
        if (!(sp.m_9236_().m_7702_(pos) instanceof DefenseBlockEntity be)) return;
        int lvl = Math.max(1, be.getDefLevel());
        int rows = KingdomDefenses.storageRows(lvl);
        List<BlockPos> tabs = KingdomDefenses.nearbyCollectors(pos, TAB_RANGE);
        List<Integer> filters = new ArrayList<>();
        for (BlockPos t : tabs)
            filters.add(sp.m_9236_().m_7702_(t) instanceof DefenseBlockEntity tb ? tb.getFilter() : 0);
        // The getter asks the block entity on every sync, so a toggled filter reaches the client;
        // writes are ignored.
        ContainerData d = new ContainerData() {
            @Override public int m_6413_(int i) { return i == 0 ? be.getFilter() : 0; }
            @Override public void m_8050_(int i, int v) { /* server-owned */ }
            @Override public int m_6499_() { return 1; }
        };
        Component title = Component
                .m_237115_("block.torlavel.kingdom_collector")
                .m_7220_(Component.m_237113_(WSLang.t(
                        "kingdom.collector_title", lvl, KingdomDefenses.collectRadius(lvl))));
        NetworkHooks.openScreen(sp,
                new SimpleMenuProvider((id, inv, player) ->
                        new GleanerMenu(id, inv, be.getStorage(), pos, rows, lvl, tabs, filters, d),
                        title),
                buf -> {
                    buf.m_130064_(pos); buf.m_130130_(rows); buf.m_130130_(lvl);
                    buf.m_130130_(tabs.size());
                    for (int i = 0; i < tabs.size(); i++) { buf.m_130064_(tabs.get(i)); buf.m_130130_(filters.get(i)); }
                });
    }

    public static GleanerMenu fromNetwork(int id, Inventory inv, FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        int rows = buf.m_130242_();
        int lvl = buf.m_130242_();
        int n = buf.m_130242_();
        List<BlockPos> tabs = new ArrayList<>();
        List<Integer> filters = new ArrayList<>();
        for (int i = 0; i < n; i++) { tabs.add(buf.m_130135_()); filters.add(buf.m_130242_()); }
        // The client grid starts empty with rows*9 slots and is filled by slot sync from the
        // server menu.
        return new GleanerMenu(id, inv, new SimpleContainer(rows * 9), pos, rows, lvl,
                tabs, filters, new SimpleContainerData(1));
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        // Only the server applies buttons; the client side reports false.
        if (!(player instanceof ServerPlayer sp)) return false;
        if (!(sp.m_9236_().m_7702_(pos) instanceof DefenseBlockEntity be)) return false;
        if (id >= 0 && id < GleanerSort.Category.values().length) {
            // XOR flips the bit for category ordinal id: filter 0b101 with id 1 becomes 0b111.
            // Clearing the last set bit leaves 0, which GleanerSort treats as accept-all.
            be.setFilter(be.getFilter() ^ (1 << id)); // toggle pull bit
            return true;
        }
        if (id == MERGE) {
            // Merge only the collectors on THIS gleaner's tab list (its own network), so it
            // tidies what the tabs show — not every collector in the world.
            int moved = merge(sp, tabs.isEmpty() ? List.of(pos) : tabs);
            sp.m_5661_(WSLang.c(moved > 0 ? "ui.gleaner.merged" : "ui.gleaner.merged_none", moved), true);
            if (moved > 0) sp.m_6330_(SoundEvents.f_184215_,
                    SoundSource.BLOCKS, 0.8f, 1.0f);
            return true;
        }
        if (id >= 100 && id - 100 < tabs.size()) {
            // Tab id 100 + i selects tabs.get(i); choosing this collector's own position does
            // nothing.
            BlockPos target = tabs.get(id - 100);
            if (!target.equals(pos) && sp.m_9236_().m_7702_(target) instanceof DefenseBlockEntity)
                sp.f_8924_.execute(() -> open(sp, target)); // re-open on the other collector
            return true;
        }
        return false;
    }

    /**
     * Fill-top-up merge across the collectors: for every item kind found, move everything
     * into the collector that already holds the most of it (so each stack grows toward a
     * full stack and kinds get tidied into their home), instead of just evening things
     * out. Returns how many items moved.
     */
    static int merge(ServerPlayer sp, List<BlockPos> where) {
        List<SimpleContainer> cs = new ArrayList<>();
        List<Integer> filters = new ArrayList<>();
        for (BlockPos p : where) {
            // cs and filters stay parallel; positions without a DefenseBlockEntity or storage are
            // skipped.
            if (sp.m_9236_().m_7702_(p) instanceof DefenseBlockEntity be && be.getStorage() != null) {
                cs.add(be.getStorage()); filters.add(be.getFilter());
            }
        }
        if (cs.size() < 2) return 0;
        // Every distinct kind present (count-1 representative).
        List<ItemStack> kinds = new ArrayList<>();
        for (SimpleContainer c : cs)
            for (int i = 0; i < c.m_6643_(); i++) {
                ItemStack s = c.m_8020_(i);
                if (s.m_41619_()) continue;
                boolean known = false;
                for (ItemStack k : kinds) if (ItemStack.m_150942_(k, s)) { known = true; break; }
                // Kinds are matched by item and tags, and a one-count copy stands for each kind.
                if (!known) kinds.add(s.m_255036_(1));
            }

        int moved = 0;
        for (ItemStack kind : kinds) {
            int[] have = new int[cs.size()];
            int holders = 0;
            for (int c = 0; c < cs.size(); c++) {
                have[c] = count(cs.get(c), kind);
                if (have[c] > 0) holders++;
            }
            // A kind held by a single collector is already in one place.
            if (holders < 2) continue; // nothing to merge for this kind
            // Target = the holder with the most of this kind whose filter accepts it;
            // if no holder accepts it, the holder with the most of it.
            int target = -1;
            // Pass 0 only considers holders whose filter accepts the kind; pass 1 takes any
            // holder. Strict > keeps the earliest on ties. have = [10, 30, 5] with only index 2
            // accepting picks 2; with none accepting it picks 1.
            for (int pass = 0; pass < 2 && target < 0; pass++)
                for (int c = 0; c < cs.size(); c++)
                    if (have[c] != 0 && (pass != 0 || GleanerSort.accepts(filters.get(c), kind))
                            && (target < 0 || have[c] > have[target])) target = c;
            if (target < 0) continue;
            SimpleContainer dst = cs.get(target);
            for (int c = 0; c < cs.size(); c++) {
                if (c == target) continue;
                SimpleContainer src = cs.get(c);
                for (int i = 0; i < src.m_6643_(); i++) {
                    ItemStack s = src.m_8020_(i);
                    if (s.m_41619_() || !ItemStack.m_150942_(s, kind)) continue;
                    int before = s.m_41613_();
                    // Inserting a copy leaves s unchanged until the remainder is written back, and
                    // the difference is what moved.
                    ItemStack rest = insert(dst, s.m_41777_());
                    moved += before - rest.m_41613_();
                    src.m_6836_(i, rest);
                }
                // Each source is marked changed after its slots are emptied or reduced.
                src.m_6596_();
            }
            dst.m_6596_();
        }
        return moved;
    }

    private static int count(Container c, ItemStack kind) {
        int n = 0;
        // Sums the counts of every slot with the same item and tags as kind.
        for (int i = 0; i < c.m_6643_(); i++)
            if (ItemStack.m_150942_(c.m_8020_(i), kind)) n += c.m_8020_(i).m_41613_();
        return n;
    }

    /** Put into merge-existing-stacks-first, then empty slots; returns the remainder. */
    private static ItemStack insert(Container c, ItemStack s) {
        for (int i = 0; i < c.m_6643_() && !s.m_41619_(); i++) {
            ItemStack d = c.m_8020_(i);
            if (d.m_41619_() || !ItemStack.m_150942_(d, s)) continue;
            // Room is capped by both the item's and the container's stack limit: 60 in a 64 limit
            // leaves 4.
            int room = Math.min(d.m_41741_(), c.m_6893_()) - d.m_41613_();
            if (room > 0) { int k = Math.min(room, s.m_41613_()); d.m_41769_(k); s.m_41774_(k); }
        }
        for (int i = 0; i < c.m_6643_() && !s.m_41619_(); i++)
            if (c.m_8020_(i).m_41619_()) {
                // An empty slot gets at most the smaller of the two stack limits, so a large
                // remainder can fill several slots.
                int k = Math.min(s.m_41613_(), Math.min(s.m_41741_(), c.m_6893_()));
                c.m_6836_(i, s.m_41620_(k));
            }
        return s.m_41619_() ? ItemStack.f_41583_ : s;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack s = slot.m_7993_();
        ItemStack copy = s.m_41777_();
        int grid = rows * 9;
        // Grid stacks move into the player slots, tried from the end; player stacks move into the
        // grid.
        if (index < grid) {
            if (!m_38903_(s, grid, f_38839_.size(), true)) return ItemStack.f_41583_;
        } else if (!m_38903_(s, 0, grid, false)) {
            return ItemStack.f_41583_;
        }
        // An emptied source slot is cleared; otherwise it is marked changed with the reduced
        // count.
        if (s.m_41619_()) slot.m_5852_(ItemStack.f_41583_); else slot.m_6654_();
        return copy;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The player must stay within 48 blocks of the block's centre (squared distance up to
        // 2304) and the block must still be a DefenseBlock.
        return player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 48 * 48
                && player.m_9236_().m_8055_(pos).m_60734_() instanceof DefenseBlock;
    }
}
