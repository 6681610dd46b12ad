/*
 * Holds a defense building's level (1 to MAX_LEVEL), its sort filter and its storage, and saves
 * them with the block. serverTick runs every 20 game ticks and registers the position with
 * KingdomDefenses. A collector then pulls matching dropped items into the rows its level opens, a
 * tower calls towerShot, and barracks do nothing here. Registration also happens in onLoad and is
 * dropped through KingdomDefenses.unregister.
 */
package com.torlavel.horde.kingdom;

import com.torlavel.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * État d'un bâtiment de défense : niveau, filtre de tri (collecteur) et stockage (6 rangées au
 * plus ; le menu n'en montre que celles que le niveau ouvre).
 */
public class DefenseBlockEntity extends BlockEntity {

    /**
     * Six rows of nine; collect only uses the first storageRows(level) × 9 slots.
     */
    public static final int SLOTS = 54;

    private int defLevel = 1;
    private int filter = 0;
    /**
     * Forwards the container's change notification to the block entity's method of the same name,
     * so edits made through the storage also reach the entity.
     */
    private final SimpleContainer storage = new SimpleContainer(SLOTS) {
        @Override
        public void m_6596_() {
            super.m_6596_();
            DefenseBlockEntity.this.m_6596_();
        }
    };

    public DefenseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.KINGDOM_DEFENSE.get(), pos, state);
    }

    public DefenseBlock.Kind kind() {
        // Read from the current block; any other block falls back to COLLECTOR.
        return m_58900_().m_60734_() instanceof DefenseBlock d ? d.kind : DefenseBlock.Kind.COLLECTOR;
    }

    public int getDefLevel() { return defLevel; }

    public void setDefLevel(int lvl) {
        // Clamped: with MAX_LEVEL 3, a 5 becomes 3 and a 0 becomes 1.
        defLevel = Math.max(1, Math.min(DefenseBlock.MAX_LEVEL, lvl));
        m_6596_();
    }

    public int getFilter() { return filter; }

    public void setFilter(int f) {
        // Bits outside GleanerSort.ALL are dropped.
        filter = f & GleanerSort.ALL;
        m_6596_();
    }

    public SimpleContainer getStorage() { return storage; }

    @Override
    public void onLoad() {
        super.onLoad();
        if (f_58857_ instanceof ServerLevel l) KingdomDefenses.register(l, f_58858_);
    }

    @Override
    public void m_7651_() {
        if (f_58857_ instanceof ServerLevel) KingdomDefenses.unregister(f_58858_);
        super.m_7651_();
    }

    /** Toutes les secondes : le collecteur ramasse, la tour frappe. */
    public static void serverTick(ServerLevel l, BlockPos pos, BlockState state, DefenseBlockEntity be) {
        if (l.m_46467_() % 20L != 0L) return;
        // Registration repeats on every run, not only in onLoad.
        KingdomDefenses.register(l, pos);
        switch (be.kind()) {
            case COLLECTOR -> be.collect(l, pos);
            case TOWER -> KingdomDefenses.towerShot(l, pos, be.defLevel);
            default -> { }
        }
    }

    /** Ramasse les objets au sol acceptés par le filtre, dans le rayon du niveau. */
    private void collect(ServerLevel l, BlockPos pos) {
        int r = KingdomDefenses.collectRadius(defLevel);
        int rows = KingdomDefenses.storageRows(defLevel);
        AABB box = new AABB(pos).m_82400_(r);
        for (ItemEntity ie : l.m_6443_(ItemEntity.class, box, e -> e.m_6084_() && !e.m_32055_().m_41619_())) {
            ItemStack s = ie.m_32055_();
            if (!GleanerSort.accepts(filter, s)) continue;
            // A copy is passed because insert shrinks its argument. Comparing with the original
            // count tells whether anything fit.
            ItemStack rest = insert(s.m_41777_(), rows * 9);
            if (rest.m_41613_() == s.m_41613_()) continue;
            // When fully stored, the ground item is removed; when partly stored, it keeps only the
            // remainder.
            if (rest.m_41619_()) ie.m_146870_();
            else ie.m_32045_(rest);
        }
    }

    /** Range d'abord sur les piles existantes, puis dans les cases vides des {@code slots} premières cases. */
    private ItemStack insert(ItemStack s, int slots) {
        int n = Math.min(slots, storage.m_6643_());
        for (int i = 0; i < n && !s.m_41619_(); i++) {
            ItemStack d = storage.m_8020_(i);
            // The first pass tops up stacks that ItemStack's comparison treats as matching, so
            // items merge before they take empty slots.
            if (d.m_41619_() || !ItemStack.m_150942_(d, s)) continue;
            // Example: a slot holding 50 with a limit of 64 and 20 incoming leaves room for 14,
            // and the other 6 go on to the second pass.
            int room = Math.min(d.m_41741_(), storage.m_6893_()) - d.m_41613_();
            if (room > 0) { int k = Math.min(room, s.m_41613_()); d.m_41769_(k); s.m_41774_(k); }
        }
        for (int i = 0; i < n && !s.m_41619_(); i++)
            if (storage.m_8020_(i).m_41619_()) storage.m_6836_(i, s.m_41620_(Math.min(s.m_41613_(), s.m_41741_())));
        storage.m_6596_();
        return s.m_41619_() ? ItemStack.f_41583_ : s;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("level", defLevel);
        tag.m_128405_("filter", filter);
        tag.m_128365_("storage", storage.m_7927_());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Loaded values are clamped and masked as in the setters, so saved data cannot push the
        // level out of range or add filter bits.
        defLevel = Math.max(1, Math.min(DefenseBlock.MAX_LEVEL, tag.m_128451_("level")));
        filter = tag.m_128451_("filter") & GleanerSort.ALL;
        storage.m_7797_(tag.m_128437_("storage", 10));
    }
}
