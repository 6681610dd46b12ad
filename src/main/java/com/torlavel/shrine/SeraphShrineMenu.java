/*
 * Runs a shrine's menu. Five one-slot containers (offer, fusion input, fusion output, forge
 * equipment and forge fragment) sit in front of the player's 36 inventory slots, and fourteen
 * synced integers are read from a ContainerData. A button id that reaches m_6366_ either switches
 * the tab or runs an action. The tab sets which shrine slots are active and where m_7648_ sends
 * stacks. An action changes the slot stacks, the shrine block entity or the equipment's upgrades,
 * then sends a message and calls m_38946_. Mini shrines (mini 1 or 2) build their own data, open
 * on the fusion tab, allow only fusion and forge, and accept only items of their camp.
 */
package com.torlavel.shrine;

import com.torlavel.registry.ModItems;
import com.torlavel.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Shrine menu with tabs for offering, harvest, fusion, forge and crafting.
 * Tab switches and action buttons arrive through {@link #m_6366_}; the actions
 * run on the server.
 */
public class SeraphShrineMenu extends AbstractContainerMenu {
    /**
     * Ids 0 to 4 are also button ids: m_6366_ treats any id in that range as a tab switch, and
     * action ids start at 10 so they never collide with tabs.
     */
    public static final int TAB_OFFER = 0, TAB_HARVEST = 1, TAB_FUSION = 2, TAB_FORGE = 3, TAB_CRAFT = 4;
    /**
     * BTN_CRAFT is a base: id 20 + n selects entry n of the craft list, so on a full shrine every
     * id from 20 up is read as a craft request.
     */
    public static final int BTN_OFFER = 10, BTN_HARVEST = 11, BTN_FUSE = 12,
            BTN_INSERT = 13, BTN_REMOVE = 14, BTN_CRAFT = 20;

    /**
     * Pixel positions of the shrine slots; the equipment and fragment slots share an x and stack
     * vertically.
     */
    public static final int OFFER_X = 25, OFFER_Y = 65;
    public static final int FUSE_IN_X = 37, FUSE_OUT_X = 109, FUSE_Y = 65;
    public static final int FORGE_X = 15, EQUIP_Y = 53, FRAG_Y = 85;
    /**
     * Inventory rows step 18 pixels from INV_Y, giving rows at 149, 167 and 185, with the hotbar
     * apart at 207.
     */
    public static final int INV_X = 8, INV_Y = 149, HOT_Y = 207;

    /**
     * Menu slot indices: shrine slots 0 to 4 in the order they are added, main inventory 5 to 31,
     * hotbar from HOT_START 32 up to END 41 exclusive.
     */
    private static final int FIRST_INV = 5, HOT_START = 32, END = 41;

    /**
     * Fourteen integers read by the accessors below; index 13 is the fusion cost.
     */
    private final ContainerData data;
    private final BlockPos pos;
    /**
     * Each shrine slot has its own container owned by this menu instance, and all five are passed
     * to m_150411_ when the menu is removed on the server.
     */
    private final Container offer = new SimpleContainer(1);
    private final Container fuseIn = new SimpleContainer(1);
    private final Container fuseOut = new SimpleContainer(1);
    private final Container forgeEquip = new SimpleContainer(1);
    private final Container forgeFrag = new SimpleContainer(1);
    private final Slot offerSlot, fuseInSlot, fuseOutSlot, equipSlot, fragSlot;
    /**
     * The current tab; it decides which shrine slots report active and which slot m_7648_ tries
     * first.
     */
    public int tab = TAB_OFFER;
    /** 0 = full shrine; 1 = consecrated mini shrine, 2 = profaned mini shrine. */
    public final int mini;

    public SeraphShrineMenu(int id, Inventory inv, SeraphShrineBlockEntity be) {
        // A full shrine takes the block entity's own data and has mini 0.
        this(id, inv, be.m_58899_(), be.menuData(), 0);
    }

    /** Mini shrine menu; {@code mini} 1 = consecrated, 2 = profaned. */
    public SeraphShrineMenu(int id, Inventory inv, BlockPos pos, int mini) {
        this(id, inv, pos, miniData(), mini);
    }

    /**
     * Only index 13 is filled, with the configured fusion cost; the other thirteen fields stay 0,
     * which maxFaith and stockCap read as 1.
     */
    private static ContainerData miniData() {
        net.minecraft.world.inventory.SimpleContainerData d =
                new net.minecraft.world.inventory.SimpleContainerData(14);
        d.m_8050_(13, ShrineConfig.fusionCost());
        return d;
    }

    /** Client-side factory reading the shrine position and the optional mini flag. */
    public static SeraphShrineMenu fromNetwork(int id, Inventory inv, FriendlyByteBuf buf) {
        BlockPos p = buf.m_130135_();
        // A buffer that ends after the position gives 0, so a full shrine needs no extra byte.
        int mini = buf.isReadable() ? buf.readByte() : 0; // optional trailing byte
        // The client builds its own zeroed fourteen fields rather than receiving the server's
        // object.
        return new SeraphShrineMenu(id, inv, p,
                new net.minecraft.world.inventory.SimpleContainerData(14), mini);
    }

    private SeraphShrineMenu(int id, Inventory inv, BlockPos pos, ContainerData data, int mini) {
        super(ModMenus.SERAPH_SHRINE.get(), id);
        this.pos = pos;
        this.data = data;
        this.mini = mini;
        // The order of the m_38897_ calls below fixes the slot indices that FIRST_INV, HOT_START
        // and the ranges in m_7648_ depend on; adding a slot here shifts them all.
        if (mini > 0) tab = TAB_FUSION; // mini shrines open on the fusion tab
        // Offer: only items with an offer value.
        offerSlot = m_38897_(new Slot(offer, 0, OFFER_X, OFFER_Y) {
            // Positive and negative values are both accepted; the sign picks the direction later
            // in offer().
            @Override public boolean m_5857_(ItemStack st) { return ShrineConfig.offerValue(st) != 0; }
            @Override public boolean m_6659_() { return tab == TAB_OFFER; }
        });
        // Fusion: fusible items of the allowed camp only.
        fuseInSlot = m_38897_(new Slot(fuseIn, 0, FUSE_IN_X, FUSE_Y) {
            @Override public boolean m_5857_(ItemStack st) {
                // On the full shrine campOk is always true, so only the ladder matters; on a mini
                // shrine the item's camp must also match.
                return nextLevel(st.m_41720_()) != null && campOk(st.m_41720_());
            }
            @Override public boolean m_6659_() { return tab == TAB_FUSION; }
        });
        fuseOutSlot = m_38897_(new Slot(fuseOut, 0, FUSE_OUT_X, FUSE_Y) {
            // Nothing can be placed here; fuse() fills this container directly.
            @Override public boolean m_5857_(ItemStack st) { return false; }
            @Override public boolean m_6659_() { return tab == TAB_FUSION; }
        });
        // Forge: a single piece of equipment that some shrine upgrade can affect;
        // the camp and tier are decided by the fragment.
        equipSlot = m_38897_(new Slot(forgeEquip, 0, FORGE_X, EQUIP_Y) {
            @Override public boolean m_5857_(ItemStack st) { return !ShrineGear.typesOf(st).isEmpty(); }
            // Holds a single item, and m_7648_ also skips this slot when it is occupied.
            @Override public int m_6641_() { return 1; }
            @Override public boolean m_6659_() { return tab == TAB_FORGE; }
        });
        fragSlot = m_38897_(new Slot(forgeFrag, 0, FORGE_X, FRAG_Y) {
            @Override public boolean m_5857_(ItemStack st) {
                // Any item with a camp passes here; insertUpgrade reads that camp and its tier.
                return ShrineGear.campOf(st.m_41720_()) != null && campOk(st.m_41720_());
            }
            @Override public boolean m_6659_() { return tab == TAB_FORGE; }
        });
        // Container index c + r*9 + 9 covers 9 to 35; for example r=1, c=2 gives index 20 at x 44,
        // y 167.
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                m_38897_(new Slot(inv, c + r * 9 + 9, INV_X + c * 18, INV_Y + r * 18));
        // Hotbar container indices 0 to 8 become menu slots 32 to 40.
        for (int c = 0; c < 9; c++) m_38897_(new Slot(inv, c, INV_X + c * 18, HOT_Y));
        m_38884_(data);
    }

    // --- synced fields ---
    public int faith() { return data.m_6413_(0); }
    public int lastDelta() { return data.m_6413_(1); }
    public int stage() { return data.m_6413_(2); }
    /**
     * maxFaith, stockCap and fusionCost never return below 1, so a zero field, as in fresh client
     * or mini data, reads as 1; the other accessors return the raw value.
     */
    public int maxFaith() { return Math.max(1, data.m_6413_(3)); }
    public int thrPure() { return data.m_6413_(4); }
    public int thrCalm() { return data.m_6413_(5); }
    public int thrSoiled() { return data.m_6413_(6); }
    public int thrCorrupted() { return data.m_6413_(7); }
    public int graceStock() { return data.m_6413_(8); }
    public int taintStock() { return data.m_6413_(9); }
    public int progressSeconds() { return data.m_6413_(10); }
    public int intervalSeconds() { return data.m_6413_(11); }
    public int stockCap() { return Math.max(1, data.m_6413_(12)); }
    public int fusionCost() { return Math.max(1, data.m_6413_(13)); }

    public ItemStack offered() { return offerSlot.m_7993_(); }
    public ItemStack fusionInput() { return fuseInSlot.m_7993_(); }
    public ItemStack fusionOutput() { return fuseOutSlot.m_7993_(); }
    public ItemStack forgeEquipment() { return equipSlot.m_7993_(); }
    public ItemStack forgeFragment() { return fragSlot.m_7993_(); }

    /** The next item in the fusion ladder, or null if the item cannot be fused. */
    public static Item nextLevel(Item it) {
        // Two three-step ladders, shard to fragment to heart, for grace and for taint; a heart
        // returns null, so it cannot enter the fusion slot.
        if (it == ModItems.GRACE_SHARD.get()) return ModItems.GRACE_FRAGMENT.get();
        if (it == ModItems.GRACE_FRAGMENT.get()) return ModItems.GRACE_HEART.get();
        if (it == ModItems.TAINT_SHARD.get()) return ModItems.TAINT_FRAGMENT.get();
        if (it == ModItems.TAINT_FRAGMENT.get()) return ModItems.TAINT_HEART.get();
        return null;
    }

    /** @return "consecrated"/"profaned" for mini shrines, null for the full shrine. */
    public String miniCamp() { return mini == 1 ? "consecrated" : mini == 2 ? "profaned" : null; }

    private boolean campOk(net.minecraft.world.item.Item it) {
        // The full shrine gets null here and lets any camp pass; a mini shrine needs an exact
        // match, so an item whose campOf is null is refused.
        String c = miniCamp();
        return c == null || c.equals(ShrineGear.campOf(it));
    }

    /**
     * Mini shrines may use only fusion and forge; the full shrine allows all five tabs.
     */
    public boolean tabAllowed(int t) { return mini == 0 || t == TAB_FUSION || t == TAB_FORGE; }

    @Override
    public boolean m_6366_(Player player, int id) {
        // A refused tab leaves tab unchanged and returns false.
        if (id >= TAB_OFFER && id <= TAB_CRAFT) {
            if (!tabAllowed(id)) return false;
            tab = id;
            return true;
        }
        // Mini shrines never reach the craft or block-entity branches, so offer, harvest and craft
        // ids fall to default and return false.
        if (mini > 0) { // mini shrines only fuse and forge
            if (!(player instanceof ServerPlayer msp)) return false;
            switch (id) {
                case BTN_FUSE -> fuse(msp);
                case BTN_INSERT -> insertUpgrade(msp);
                case BTN_REMOVE -> removeUpgrade(msp);
                default -> { return false; }
            }
            return true;
        }
        if (id >= BTN_CRAFT) { // craft buttons index into the craft list
            var list = com.torlavel.craft.CraftConfig.crafts();
            // Example: id 22 gives n = 2, the third craft; an n past the end of the list returns
            // false.
            int n = id - BTN_CRAFT;
            if (!(player instanceof ServerPlayer csp) || n >= list.size()) return false;
            var c = list.get(n);
            // The result's name is read from the preview before craft runs.
            String made = com.torlavel.craft.CraftRecipes.preview(csp, c)
                    .m_41786_().getString();
            // On failure the message depends on whether the entry is an upgrade whose target is
            // empty; m_38946_ is not called.
            if (!com.torlavel.craft.CraftRecipes.craft(csp, c)) {
                // An upgrade without a target item gets its own message;
                // otherwise the materials are missing.
                say(csp, c.upgrade() && com.torlavel.craft.CraftRecipes
                                .target(csp, c).m_41619_()
                        ? "rift_armor.no_target" : "shrine.craft_need");
                return false;
            }
            csp.m_9236_().m_5594_(null, pos, net.minecraft.sounds.SoundEvents.f_11671_,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.7F, 1.3F);
            say(csp, "shrine.craft_done", made);
            m_38946_();
            return true;
        }
        // Full-shrine actions need a SeraphShrineBlockEntity at pos; if none is found, the button
        // does nothing and returns false.
        if (!(player instanceof ServerPlayer sp)
                || !(player.m_9236_().m_7702_(pos) instanceof SeraphShrineBlockEntity be)) return false;
        switch (id) {
            case BTN_OFFER -> offer(sp, be);
            case BTN_HARVEST -> be.harvest(sp);
            case BTN_FUSE -> fuse(sp);
            case BTN_INSERT -> insertUpgrade(sp);
            case BTN_REMOVE -> removeUpgrade(sp);
            // Ids 5 to 9 and 15 to 19 end here and are refused.
            default -> { return false; }
        }
        return true;
    }

    private void offer(ServerPlayer sp, SeraphShrineBlockEntity be) {
        ItemStack st = offer.m_8020_(0);
        int v = ShrineConfig.offerValue(st);
        // Nothing happens for an empty slot or an offer value of 0.
        if (st.m_41619_() || v == 0) return;
        int max = ShrineConfig.maxFaith();
        int faith = be.getFaith();
        // room is how far faith can still move in the offer's direction on a scale from -max to
        // max: up to max for positive values, down to -max for negative ones.
        int room = v > 0 ? max - faith : faith + max;
        // Uses only enough units to reach the bound, rounded up; with max 100, faith 90 and v 4,
        // room 10 gives ceil(10/4) = 3, so a stack of 16 gives 3 units and adds 12 faith.
        int units = Math.min(st.m_41613_(), (int) Math.ceil((double) room / Math.abs(v)));
        // units is 0 or below once faith already sits at or past the bound in that direction.
        if (units <= 0) {
            sp.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                    com.torlavel.i18n.WSLang.t(v > 0 ? "shrine.full_pure" : "shrine.full_corrupt")), true);
            return;
        }
        st.m_41774_(units);
        offer.m_6596_();
        be.offerFeedback(v > 0);
        // Faith changes by v*units, which is negative for corrupt offerings; the stat counts one
        // per offer action, not per unit.
        be.addFaith(v * units);
        com.torlavel.horde.stats.PlayerStats.add(sp, "shrine_offerings", 1L);
        m_38946_();
    }

    private void fuse(ServerPlayer sp) {
        ItemStack in = fuseIn.m_8020_(0);
        var next = nextLevel(in.m_41720_());
        // Empty input and hearts return without a message.
        if (in.m_41619_() || next == null) return;
        int cost = ShrineConfig.fusionCost();
        // Only whole batches count: 10 inputs at cost 4 give n = 2; fewer than cost gives 0 and a
        // message naming the cost.
        int n = in.m_41613_() / cost;
        if (n <= 0) {
            sp.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                    com.torlavel.i18n.WSLang.t("shrine.fuse_need", cost)), true);
            return;
        }
        ItemStack out = fuseOut.m_8020_(0);
        // The output must be empty or already hold the next level, so grace and taint results
        // never mix in one slot.
        if (!out.m_41619_() && out.m_41720_() != next) {
            sp.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                    com.torlavel.i18n.WSLang.t("shrine.fuse_busy")), true);
            return;
        }
        int room = new ItemStack(next).m_41741_() - out.m_41613_();
        // n is capped by the room left in the output stack; for example, 62 already held of a max
        // of 64 with n 5 leaves 2 batches, using 8 inputs.
        n = Math.min(n, room);
        if (n <= 0) {
            sp.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                    com.torlavel.i18n.WSLang.t("shrine.fuse_busy")), true);
            return;
        }
        // n*cost is passed to m_41774_ on the input, so leftovers below one batch stay in the
        // slot.
        in.m_41774_(n * cost);
        if (out.m_41619_()) fuseOut.m_6836_(0, new ItemStack(next, n));
        else out.m_41769_(n);
        fuseIn.m_6596_();
        fuseOut.m_6596_();
        sp.m_9236_().m_5594_(null, pos, net.minecraft.sounds.SoundEvents.f_144243_,
                net.minecraft.sounds.SoundSource.BLOCKS, 1.0F, 1.0F);
        m_38946_();
    }

    /**
     * Translates key with its args through WSLang and passes the text to m_5661_ with true, the
     * same form as the inline messages above.
     */
    private void say(ServerPlayer sp, String key, Object... args) {
        sp.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                com.torlavel.i18n.WSLang.t(key, args)), true);
    }

    /**
     * Draws a random upgrade the equipment can still take and applies it with the
     * fragment's camp and tier, spending fragments by the number of used slots.
     */
    private void insertUpgrade(ServerPlayer sp) {
        ItemStack eq = forgeEquip.m_8020_(0);
        ItemStack fr = forgeFrag.m_8020_(0);
        // Checks run in order and stop at the first failure, each with its own message, except the
        // type, camp and tier check, which returns silently.
        if (eq.m_41619_()) { say(sp, "shrine.forge_no_item"); return; }
        if (fr.m_41619_()) { say(sp, "shrine.forge_no_frag"); return; }
        java.util.Set<String> types = ShrineGear.typesOf(eq);
        String camp = ShrineGear.campOf(fr.m_41720_());
        int tier = ShrineGear.tierOf(fr.m_41720_());
        if (types.isEmpty() || camp == null || tier <= 0) return;
        String align = ShrineGear.alignOf(eq);
        // Equipment that already has an alignment accepts only fragments of that camp; unaligned
        // equipment takes either camp.
        if (align != null && !align.equals(camp)) {
            say(sp, "shrine.forge_align", com.torlavel.i18n.WSLang.t("shrine.align." + align));
            return;
        }
        java.util.List<ShrineGear.Applied> cur = ShrineGear.upgradesOf(eq);
        if (cur.size() >= ShrineUpgrades.maxSlots()) { say(sp, "shrine.forge_full"); return; }
        // The cost depends on how many upgrades are already present; the check above keeps that
        // count below maxSlots.
        int cost = ShrineUpgrades.slotCost(cur.size());
        if (fr.m_41613_() < cost) { say(sp, "shrine.forge_need", cost); return; }
        // The ids already on the equipment go to draw along with its types and camp; a null result
        // means no upgrade is left to take.
        java.util.List<String> owned = new java.util.ArrayList<>();
        for (ShrineGear.Applied a : cur) owned.add(a.id());
        ShrineUpgrades.Def d = ShrineGear.draw(types, camp, owned, sp.m_217043_());
        if (d == null) { say(sp, "shrine.forge_none"); return; } // nothing it can take
        // Fragments are passed to m_41774_ only after a successful draw, so a failed draw costs
        // nothing.
        fr.m_41774_(cost); // the fragments are spent on success
        ShrineGear.add(eq, camp, d.id(), tier);
        forgeEquip.m_6596_();
        forgeFrag.m_6596_();
        // Consecrated and profaned camps use different sounds, volumes and pitches.
        sp.m_9236_().m_5594_(null, pos, camp.equals("consecrated")
                        ? net.minecraft.sounds.SoundEvents.f_144243_
                        : net.minecraft.sounds.SoundEvents.f_12563_,
                net.minecraft.sounds.SoundSource.BLOCKS,
                camp.equals("consecrated") ? 1.2F : 0.35F,
                camp.equals("consecrated") ? 1.0F : 1.6F);
        say(sp, "shrine.forge_done", com.torlavel.i18n.WSLang.t("shrine.up." + d.id()),
                ShrineGear.roman(tier));
        // The equipment changed in place; refresh the player's gear now.
        ShrineGear.refresh(sp);
        m_38946_();
    }

    /** Removes the last upgrade, paid with fragments of the equipment's camp. */
    private void removeUpgrade(ServerPlayer sp) {
        ItemStack eq = forgeEquip.m_8020_(0);
        ItemStack fr = forgeFrag.m_8020_(0);
        // Needs equipment with at least one upgrade.
        if (eq.m_41619_() || ShrineGear.upgradesOf(eq).isEmpty()) {
            say(sp, "shrine.forge_nothing");
            return;
        }
        String align = ShrineGear.alignOf(eq);
        int cost = ShrineUpgrades.removeCost();
        // The fragment must match the equipment's camp, with at least removeCost items; unlike
        // insertion, this cost does not depend on the slot count.
        if (fr.m_41619_() || align == null || !align.equals(ShrineGear.campOf(fr.m_41720_()))
                || fr.m_41613_() < cost) {
            say(sp, "shrine.forge_remove_need", cost,
                    com.torlavel.i18n.WSLang.t("shrine.align." + align));
            return;
        }
        fr.m_41774_(cost);
        ShrineGear.removeLast(eq);
        forgeEquip.m_6596_();
        forgeFrag.m_6596_();
        sp.m_9236_().m_5594_(null, pos, net.minecraft.sounds.SoundEvents.f_11998_,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.8F, 1.0F);
        say(sp, "shrine.forge_removed");
        ShrineGear.refresh(sp);
        m_38946_();
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // The index follows the layout: below 5 is a shrine slot, 5 to 31 the main inventory, 32
        // to 40 the hotbar.
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack s = slot.m_7993_();
        ItemStack copy = s.m_41777_();
        // From a shrine slot the stack goes back into the player's range 5 to 41, with the true
        // flag.
        if (index < FIRST_INV) {
            if (!m_38903_(s, FIRST_INV, END, true)) return ItemStack.f_41583_;
        } else if (tab == TAB_OFFER && offerSlot.m_5857_(s) && !offerSlot.m_6657_()) {
            if (!m_38903_(s, 0, 1, false)) return ItemStack.f_41583_;
        } else if (tab == TAB_FUSION && fuseInSlot.m_5857_(s)) {
            if (!m_38903_(s, 1, 2, false)) return ItemStack.f_41583_;
        } else if (tab == TAB_FORGE && equipSlot.m_5857_(s) && !equipSlot.m_6657_()) {
            if (!m_38903_(s, 3, 4, false)) return ItemStack.f_41583_;
        } else if (tab == TAB_FORGE && fragSlot.m_5857_(s)) {
            if (!m_38903_(s, 4, 5, false)) return ItemStack.f_41583_;
        } else if (index < HOT_START) {
            if (!m_38903_(s, HOT_START, END, false)) return ItemStack.f_41583_;
        } else if (!m_38903_(s, FIRST_INV, HOT_START, false)) return ItemStack.f_41583_;
        // copy holds the stack as it was before the move; the empty stack is returned whenever a
        // move fails.
        if (s.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        return copy;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        // Only when the player's level is not client-side are the five shrine containers passed to
        // m_150411_.
        if (!player.m_9236_().f_46443_) {
            m_150411_(player, offer);
            m_150411_(player, fuseIn);
            m_150411_(player, fuseOut);
            m_150411_(player, forgeEquip);
            m_150411_(player, forgeFrag);
        }
    }

    @Override
    public boolean m_6875_(Player player) {
        // Checks a distance to the block centre against 64.0, and accepts either shrine block type
        // at pos, so one check serves full and mini shrines.
        return player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0
                && (player.m_9236_().m_8055_(pos).m_60734_() instanceof SeraphShrineBlock
                || player.m_9236_().m_8055_(pos).m_60734_() instanceof MiniShrineBlock);
    }
}
