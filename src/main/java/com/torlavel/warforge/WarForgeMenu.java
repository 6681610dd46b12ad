package com.torlavel.warforge;

import com.torlavel.i18n.WSLang;
import com.torlavel.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** The war forge GUI: one weapon slot on top of the player inventory; button 0 starts forging the placed item. */
public class WarForgeMenu extends AbstractContainerMenu {
    /**
     * Pixel positions of the slots. Inventory rows and columns step by 18, so the main grid covers
     * y 96 to 132 and the hotbar sits at 154.
     */
    public static final int SLOT_X = 80;
    public static final int SLOT_Y = 36;
    public static final int INV_X = 8;
    public static final int INV_Y = 96;
    public static final int HOT_Y = 154;

    private final BlockPos pos;
    private final Inventory inv;
    private final Container item; // 1-slot proxy bound to the forge's stored item
    private final Slot slot;
    private final ContainerData forging; // slot: 1 while forging

    public WarForgeMenu(int id, Inventory inv, BlockPos pos) {
        super(ModMenus.WAR_FORGE.get(), id);
        this.pos = pos;
        this.inv = inv;
        // The block entity is looked up only when the level's first flag is false. Otherwise, or
        // when no forge stands at pos, the menu falls back to a plain one-slot container and plain
        // data.
        WarForgeBlockEntity be = inv.f_35978_.m_9236_().f_46443_
                ? null : inv.f_35978_.m_9236_().m_7702_(pos) instanceof WarForgeBlockEntity f ? f : null;
        this.item = be == null ? new SimpleContainer(1) : new AnvilSlot(be, inv.f_35978_);
        // Derives its value live from be.busy() on each read and ignores writes, so the forge's
        // state is the only source of truth.
        this.forging = be == null ? new SimpleContainerData(1) : new ContainerData() {
            @Override
            public int m_6413_(int index) {
                return be.busy() ? 1 : 0;
            }

            @Override
            public void m_8050_(int index, int value) {
            }

            @Override
            public int m_6499_() {
                return 1;
            }
        };

        // Added first, so it is menu index 0. It holds at most one item, accepts only stacks whose
        // WarForge.kind is non-null, and only the owner per canTake may remove it.
        this.slot = m_38897_(new Slot(item, 0, SLOT_X, SLOT_Y) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return !forging() && WarForge.kind(stack) != null;
            }

            @Override
            public boolean m_8010_(Player player) {
                // Nothing may leave the slot while forging.
                return !forging() && (be == null || be.canTake(player));
            }

            @Override
            public int m_6641_() {
                return 1;
            }
        });
        // Menu indices 1–27 map to inventory slots 9–35, and 28–36 map to hotbar slots 0–8.
        for (int r = 0; r < 3; ++r)
            for (int c = 0; c < 9; ++c)
                m_38897_(new Slot(inv, c + r * 9 + 9, INV_X + c * 18, INV_Y + r * 18));
        for (int c = 0; c < 9; ++c)
            m_38897_(new Slot(inv, c, INV_X + c * 18, HOT_Y));
        // Registers the forging data so its value is sent to the client, where forging() reads it.
        m_38884_(forging);
    }

    public static WarForgeMenu fromNetwork(int id, Inventory inv, FriendlyByteBuf buf) {
        return new WarForgeMenu(id, inv, buf.m_130135_());
    }

    public ItemStack item() {
        return slot.m_7993_();
    }

    public boolean forging() {
        return forging.m_6413_(0) != 0;
    }

    private WarForgeBlockEntity forge() {
        return inv.f_35978_.m_9236_().m_7702_(pos) instanceof WarForgeBlockEntity be ? be : null;
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        // Checks run cheapest first. A button other than 0, a non-server player or an active forge
        // refuses silently. Failures after that explain themselves through an action-bar message.
        if (id != 0 || !(player instanceof ServerPlayer sp) || forging())
            return false;
        WarForgeBlockEntity be = forge();
        if (be == null || be.busy())
            return false;
        ItemStack stored = be.stored();
        if (stored.m_41619_() || WarForge.kind(stored) == null) {
            say(sp, "warforge.no_item");
            return false;
        }
        if (!be.canTake(sp)) {
            say(sp, "warforge.not_yours");
            return false;
        }
        int cost = WarForge.cost(stored);
        // When sp.m_7500_() is true, the seal check and payment are skipped and startForging
        // records a cost of 0.
        if (!sp.m_7500_() && WarForge.seals(sp) < cost) {
            say(sp, "warforge.need", cost);
            return false;
        }
        if (!sp.m_7500_())
            WarForge.pay(sp, cost);
        be.startForging(sp, sp.m_7500_() ? 0 : cost);
        sp.m_5661_(Component.m_237113_(WSLang.t("warforge.started")), true);
        // Runs sp::m_6915_ on the server executor so it happens after this button handling has
        // returned, not during it.
        sp.m_20194_().execute(sp::m_6915_);
        return true;
    }

    private static void say(ServerPlayer sp, String key, Object... a) {
        sp.m_5661_(Component.m_237113_(WSLang.t(key, a)), true);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Routes a shift-click. From slot 0 the item goes to the player slots 1–36, trying from
        // the end first. A forgeable item goes into an empty forge slot. Otherwise main-grid items
        // move to the hotbar, and hotbar items move to the main grid.
        if (forging())
            return ItemStack.f_41583_;
        Slot clicked = f_38839_.get(index);
        if (!clicked.m_6657_())
            return ItemStack.f_41583_;
        ItemStack stack = clicked.m_7993_();
        ItemStack copy = stack.m_41777_();
        if (index == 0) {
            if (!clicked.m_8010_(player) || !m_38903_(stack, 1, 37, true))
                return ItemStack.f_41583_;
        } else if (slot.m_5857_(stack) && !slot.m_6657_()) {
            if (!m_38903_(stack, 0, 1, false))
                return ItemStack.f_41583_;
        } else if (index < 28) {
            if (!m_38903_(stack, 28, 37, false))
                return ItemStack.f_41583_;
        } else if (!m_38903_(stack, 1, 28, false))
            return ItemStack.f_41583_;
        // After a partial move the remainder stays, and the slot is only marked changed. The copy
        // of the original stack is returned either way.
        if (stack.m_41619_())
            clicked.m_5852_(ItemStack.f_41583_);
        else
            clicked.m_6654_();
        return copy;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The squared distance from the block centre must be at most 64, which is 8 blocks, and
        // the block must still be a WarForgeBlock.
        return player.m_20275_(pos.m_123341_() + .5, pos.m_123342_() + .5, pos.m_123343_() + .5) <= 64
                && player.m_9236_().m_8055_(pos).m_60734_() instanceof WarForgeBlock;
    }

    /**
     * Presents the forge's one stored item as a container and writes every change straight through
     * be.put, tagged with the player.
     */
    private static final class AnvilSlot implements Container {
        private final WarForgeBlockEntity be;
        private final Player player;

        AnvilSlot(WarForgeBlockEntity be, Player player) {
            this.be = be;
            this.player = player;
        }

        @Override
        public int m_6643_() {
            return 1;
        }

        @Override
        public boolean m_7983_() {
            return be.stored().m_41619_();
        }

        @Override
        public ItemStack m_8020_(int index) {
            return be.stored();
        }

        @Override
        public ItemStack m_7407_(int index, int amount) {
            ItemStack stored = be.stored();
            // Any positive amount removes the whole stored stack, which matches the slot limit of
            // one.
            if (stored.m_41619_() || amount <= 0)
                return ItemStack.f_41583_;
            ItemStack out = stored.m_41777_();
            be.put(ItemStack.f_41583_, player);
            return out;
        }

        @Override
        public ItemStack m_8016_(int index) {
            return m_7407_(index, 1);
        }

        @Override
        public void m_6836_(int index, ItemStack stack) {
            be.put(stack, player);
        }

        @Override
        public void m_6596_() {
            be.m_6596_();
        }

        @Override
        public boolean m_6542_(Player player) {
            return true;
        }

        @Override
        public void m_6211_() {
            be.put(ItemStack.f_41583_, player);
        }
    }
}
