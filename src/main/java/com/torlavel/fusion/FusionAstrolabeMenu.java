/*
 * Connects the seven-slot container of a fusion block entity to the player inventory, split into a
 * fusion tab (slots 0–3) and a separation tab (slots 4–6). On the server, box is the block
 * entity's container and data is a live view built from the tab field, the block entity's busy
 * state, the player's points and FusionConfig. On the client, both are seven-entry placeholders.
 * Button clicks reach m_6366_, which either sets the tab or runs fuse/separate; those check every
 * condition, then charge points and start the block entity's process. Shift-clicks in m_7648_ only
 * route stacks into input slots, never into outputs.
 */
package com.torlavel.fusion;

import com.torlavel.horde.renaissance.RenaissanceStore;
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
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Menu autoritaire de l'Astrolabe. Index slots : 0 slotA, 1 slotB, 2 catalyseur,
 * 3 sortie fusion (read-only), 4 relique fusionnée, 5 sortie A, 6 sortie B.
 * Onglet 0 = fusion : seuls 0,1,2,3 sont accessibles ; onglet 1 = séparation : 4,5,6. */
public class FusionAstrolabeMenu extends AbstractContainerMenu {

    /** Coordonnées écran des slots de la machine. */
    public static final int[][] POS = {
            {19, 33}, {19, 67},          // 0 slotA · 1 slotB : colonne d'entrée gauche
            {83, 24}, {83, 52},          // 2 catalyseur · 3 sortie fusion : colonne centrale
            {25, 49},                    // 4 relique fusionnée : bloc séparation isolé
            {87, 31}, {87, 67}};         // 5 sortie A · 6 sortie B : colonne droite
    /**
     * These values double as button ids 0 and 1 in m_6366_ and decide which machine slots each tab
     * shows.
     */
    public static final int TAB_FUSE = 0, TAB_SEPARATE = 1;
    /** Placement de l'inventaire joueur et de la barre rapide. */
    public static final int INV_X = 8, INV_Y = 104, HOT_Y = 162;

    /**
     * Holds the block entity's own container on the server; it is a standalone 7-slot container
     * when be is null.
     */
    private final Container box;
    private final BlockPos pos;
    private final ContainerData data;
    /**
     * Only the server-side data reads this field (index 0); client code reads tab() from data,
     * which is why setTabLocal writes to both.
     */
    private int tab = TAB_FUSE; // onglet côté serveur, relayé au client par data

    public int tab() { return data.m_6413_(0); }
    public boolean busy() { return data.m_6413_(1) != 0; }
    /** PR du joueur, relayé par ContainerData (codé sur deux mots de 15 bits). */
    public int points() { return data.m_6413_(2) | (data.m_6413_(3) << 15); }
    public int costFuse() { return data.m_6413_(4); }
    public int costSeparate() { return data.m_6413_(5); }
    public boolean catalystRequired() { return data.m_6413_(6) != 0; }
    public ItemStack item(int i) { return box.m_8020_(i); }
    public BlockPos pos() { return pos; }
    /** Change l'onglet localement, sans attendre la synchro serveur. */
    public void setTabLocal(int t) { tab = t; data.m_8050_(0, t); }

    public FusionAstrolabeMenu(int id, Inventory inv, BlockPos pos) {
        super((MenuType) ModMenus.FUSION_ASTROLABE.get(), id);
        this.pos = pos;
        Player player = inv.f_35978_;
        // be stays null unless the level condition holds and a FusionAstrolabeBlockEntity sits at
        // pos; null selects the placeholder container and data below.
        FusionAstrolabeBlockEntity be = !player.m_9236_().f_46443_
                && player.m_9236_().m_7702_(pos) instanceof FusionAstrolabeBlockEntity f ? f : null;
        box = be != null ? be.items : new SimpleContainer(7);
        data = be != null ? new ContainerData() {
            @Override public int m_6413_(int i) {
                // Points are fetched on every query, so the synced value follows changes made
                // outside this menu.
                int pr = RenaissanceStore.getPoints(player); // valeur live
                return switch (i) {
                    case 0 -> tab;
                    case 1 -> be.busy() ? 1 : 0;
                    // Example with 40000 points: index 2 gives 40000 & 0x7FFF = 7232, and index 3
                    // gives 40000 >> 15 = 1; points() then rebuilds 7232 | 32768 = 40000.
                    case 2 -> pr & 0x7FFF;
                    case 3 -> (pr >> 15) & 0x7FFF;
                    case 4 -> FusionConfig.costFuse();
                    case 5 -> FusionConfig.costSeparate();
                    case 6 -> FusionConfig.catalystRequired() ? 1 : 0;
                    default -> 0;
                };
            }
            // Only the tab is writable; every other index is derived from live state, so writes to
            // it are dropped.
            @Override public void m_8050_(int i, int v) { if (i == 0) tab = v; }
            // Seven entries, matching indices 0 to 6 of the switch above.
            @Override public int m_6499_() { return 7; }
        } : new SimpleContainerData(7);

        // Slots : (index box, x, y, tab d'appartenance)
        for (int i = 0; i < 7; i++) {
            final int idx = i;
            // Indices 0–3 belong to the fusion tab and 4–6 to the separation tab, as in the class
            // comment.
            final boolean fuseTab = i <= 3;
            m_38897_(new Slot(box, i, POS[i][0], POS[i][1]) {
                // A slot reports true only when the current tab is its own, so the other tab's
                // slots are inert.
                @Override public boolean m_6659_() { return tab() == (fuseTab ? TAB_FUSE : TAB_SEPARATE); }
                @Override public boolean m_5857_(ItemStack s) {
                    // Nothing may be placed while the block entity is processing.
                    if (busy()) return false;
                    return switch (idx) {
                        // Input slots accept relics that are not already fused; isRelic also
                        // receives the level's side flag.
                        case 0, 1 -> !FusedRelic.isFused(s) && FusionRules.isRelic(s, player.m_9236_().f_46443_);
                        case 2 -> FusionRules.isCatalyst(s);
                        case 4 -> FusedRelic.isFused(s);
                        default -> false; // slots de sortie : on ne pose pas dedans
                    };
                }
                // Removal is refused while busy, outputs included, so stacks cannot be pulled out
                // mid-process.
                @Override public boolean m_8010_(Player p) { return !busy(); }
                // The catalyst slot holds up to 64; every other slot holds a single item.
                @Override public int m_6641_() { return idx == 2 ? 64 : 1; }
            });
        }
        // Inventaire joueur, puis barre rapide
        for (int r = 0; r < 3; ++r)
            for (int c = 0; c < 9; ++c)
                m_38897_(new Slot(inv, c + r * 9 + 9, INV_X + c * 18, INV_Y + r * 18));
        // Player slots occupy menu indices 7–33, with the hotbar at 34–42; m_7648_ relies on this
        // through invStart 7 and invEnd 43.
        for (int c = 0; c < 9; ++c)
            m_38897_(new Slot(inv, c, INV_X + c * 18, HOT_Y));
        m_38884_(data);
    }

    public static FusionAstrolabeMenu fromNetwork(int id, Inventory inv, FriendlyByteBuf buf) {
        // Expects the buffer to begin with the block position of the astrolabe.
        return new FusionAstrolabeMenu(id, inv, buf.m_130135_());
    }

    /** Boutons 0/1 : changement d'onglet ; 2 : fusion ; 3 : séparation. */
    @Override
    public boolean m_6366_(Player player, int id) {
        // Tab changes skip the side, block entity and busy checks, so they succeed even while a
        // process runs.
        if (id == TAB_FUSE || id == TAB_SEPARATE) {
            tab = id; // le serveur obtient son onglet par ce chemin
            return true;
        }
        // Fusion and separation only proceed on the server.
        if (!(player instanceof ServerPlayer sp)) return false;
        // The block entity is looked up again from pos on each click, and nothing starts while it
        // is busy.
        if (!(sp.m_9236_().m_7702_(pos) instanceof FusionAstrolabeBlockEntity be) || be.busy()) return false;
        // This check guards both fusion (2) and separation (3).
        if (!FusionRules.curios()) { say(sp, "fusion.need_curios"); return false; }
        if (id == 2) return fuse(sp, be);
        if (id == 3) return separate(sp, be);
        return false;
    }

    /**
     * Each check sends its own message and returns false before anything is charged. Slots 0 and 1
     * are checked first, then the result slot, the blacklist, prior fusion, identity, and a shared
     * bucket.
     */
    private boolean fuse(ServerPlayer sp, FusionAstrolabeBlockEntity be) {
        ItemStack a = be.get(0), b = be.get(1), cat = be.get(2);
        if (a.m_41619_() || b.m_41619_()) { say(sp, "fusion.need_two"); return false; }
        if (!be.get(3).m_41619_()) { say(sp, "fusion.take_result"); return false; }
        if (FusionConfig.blocked(a) || FusionConfig.blocked(b)) { say(sp, "fusion.blocked"); return false; }
        if (!FusionRules.neverFused(a, b)) { say(sp, "fusion.already"); return false; }
        if (!FusionRules.different(a, b)) { say(sp, "fusion.identical"); return false; }
        // bucket is the slot type the two relics share, and it is handed to startFuse; null means
        // they share none.
        String bucket = FusionRules.sameSlot(a, b, false);
        if (bucket == null) { say(sp, "fusion.no_slot"); return false; }

        // Coûts validés AVANT de consommer quoi que ce soit
        boolean needCat = FusionConfig.catalystRequired() && !sp.m_7500_();
        if (needCat && !FusionRules.isCatalyst(cat)) { say(sp, "fusion.need_catalyst"); return false; }
        int cost = sp.m_7500_() ? 0 : FusionConfig.costFuse();
        if (RenaissanceStore.getPoints(sp) < cost) { say(sp, "fusion.need_pr", cost); return false; }

        // The point store is only touched for a positive cost, so a zero-cost config changes
        // nothing.
        if (cost > 0) RenaissanceStore.addPoints(sp, -cost);
        if (needCat) be.items.m_7407_(2, 1);
        be.startFuse(bucket);
        return true;
    }

    private boolean separate(ServerPlayer sp, FusionAstrolabeBlockEntity be) {
        if (!FusedRelic.isFused(be.get(4))) { say(sp, "fusion.need_fused"); return false; }
        // Both output slots must be free, since separation produces two items.
        if (!be.get(5).m_41619_() || !be.get(6).m_41619_()) { say(sp, "fusion.take_outputs"); return false; }
        int cost = sp.m_7500_() ? 0 : FusionConfig.costSeparate();
        if (RenaissanceStore.getPoints(sp) < cost) { say(sp, "fusion.need_pr", cost); return false; }

        if (cost > 0) RenaissanceStore.addPoints(sp, -cost);
        be.startSeparate();
        return true;
    }

    private static void say(ServerPlayer p, String key, Object... args) {
        // The key is translated through WSLang with args, such as the cost for fusion.need_pr, and
        // sent with the flag true.
        p.m_5661_(Component.m_237113_(WSLang.t(key, args)), true);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot s = f_38839_.get(index);
        // Quick moves do nothing while the machine is busy or the slot is empty.
        if (!s.m_6657_() || busy()) return ItemStack.f_41583_;
        ItemStack st = s.m_7993_();
        ItemStack copy = st.m_41777_();
        int invStart = 7, invEnd = 7 + 36;
        if (index < 7) {
            if (!m_38903_(st, invStart, invEnd, true)) return ItemStack.f_41583_;
        } else {
            // Jamais vers une sortie : sorties prélevables uniquement à la main
            boolean moved = false;
            // In the fusion tab, catalysts go only to slot 2, and other stacks go to 0–1 only if
            // slot 0 would accept them. In the separation tab, only fused relics move, into slot
            // 4.
            if (tab() == TAB_FUSE) {
                // Catalysts are tested first, so a stack that is also a relic goes to the catalyst
                // slot.
                if (FusionRules.isCatalyst(st)) moved = m_38903_(st, 2, 3, false);
                else if (f_38839_.get(0).m_5857_(st)) moved = m_38903_(st, 0, 2, false);
            } else if (FusedRelic.isFused(st)) moved = m_38903_(st, 4, 5, false);
            if (!moved) return ItemStack.f_41583_;
        }
        if (st.m_41619_()) s.m_5852_(ItemStack.f_41583_); else s.m_6654_();
        // Returns the copy taken before the move, not the stack that is left over.
        return copy;
    }

    @Override
    public boolean m_6875_(Player p) {
        // The menu stays valid only while a FusionAstrolabeBlockEntity is still at pos and the
        // value measured to the block's centre (+.5 on each axis) is at most 64.
        return p.m_9236_().m_7702_(pos) instanceof FusionAstrolabeBlockEntity
                && p.m_20275_(pos.m_123341_() + .5, pos.m_123342_() + .5, pos.m_123343_() + .5) <= 64;
    }
}
