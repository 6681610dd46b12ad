package com.torlavel.horde.roulette;

import com.torlavel.config.RulesConfig;
import com.torlavel.i18n.WSLang;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.NetworkHooks;

/**
 * Sac à clefs des coffres à roulette.
 *
 * <p>Stocke les clefs sous forme de vraies {@link ItemStack} dans un
 * {@link SimpleContainer} sauvegardé dans le NBT du sac.</p>
 *
 * <ul>
 *   <li><b>Auto-ramassage</b> (défaut) — chaque clef ramassée va directement
 *       dans le sac ; Shift + clic droit le bascule.</li>
 *   <li>Clic droit — ouvre le sac.</li>
 * </ul>
 *
 * Si l'option {@code keyPouchAutoPickup} est désactivée dans la config,
 * les clefs ne vont plus automatiquement dans le sac, mais le sac reste
 * utilisable comme stockage.
 */
public class KeyPouch extends Item {

    /**
     * These NBT tag names are read back from existing pouches. Renaming them makes stored keys and
     * the toggle state unreadable.
     */
    public static final String TAG_KEYS = "PouchKeys";
    public static final String TAG_AUTO = "PouchAuto";

    public KeyPouch(Properties props) {
        super(props.m_41487_(1).m_41497_(Rarity.UNCOMMON));
    }

    // ─── Helpers statiques ───────────────────────────────────────────────────────

    /** Nombre de lignes de la grille (1..6) dérivé de la config. */
    public static int rows() {
        // The configured size is rounded up to whole rows of 9 and clamped to 1..6 rows. Examples:
        // size 10 gives 2 rows, size 0 gives 1 row, size 100 gives 6 rows.
        return Math.max(1, Math.min(6, (RulesConfig.keyPouchSize() + 8) / 9));
    }

    /** Vrai si l'item est une clef de roulette éligible au sac. */
    public static boolean isKey(ItemStack s) {
        if (s.m_41619_()) return false;
        String id = BuiltInRegistries.f_257033_.m_7981_(s.m_41720_()).toString();
        // Only these two item ids qualify, and only when they carry rouletteKey = 1.
        if (!("minecraft:name_tag".equals(id) || "torlavel:roulette_key".equals(id))) return false;
        CompoundTag t = s.m_41783_();
        return t != null && t.m_128451_("rouletteKey") == 1;
    }

    public static boolean isPouch(ItemStack s) { return !s.m_41619_() && s.m_41720_() instanceof KeyPouch; }

    /** Le ramassage auto d'un sac est-il actif ? (absent = actif) */
    public static boolean autoPickup(ItemStack pouch) {
        CompoundTag t = pouch.m_41783_();
        // A missing tag or a missing entry means auto-pickup is on. Only an explicit false turns
        // it off.
        return t == null || !t.m_128441_(TAG_AUTO) || t.m_128471_(TAG_AUTO);
    }

    // ─── Stockage ────────────────────────────────────────────────────────────────

    /** Vue du contenu du sac : un {@link SimpleContainer} synchronisé vers le NBT. */
    public static class Contents extends SimpleContainer {
        private final ItemStack pouch;
        /**
         * While the constructor fills the slots from NBT, each insert triggers the change hook.
         * This flag stops the hook from writing the half-loaded grid back into the pouch.
         */
        private boolean loading = true;

        public Contents(ItemStack pouch) {
            super(rows() * 9);
            this.pouch = pouch;
            CompoundTag t = pouch.m_41783_();
            // 9 = liste, 10 = compound
            if (t != null && t.m_128425_(TAG_KEYS, 9)) {
                ListTag l = t.m_128437_(TAG_KEYS, 10);
                for (int i = 0; i < l.size(); i++) {
                    CompoundTag c = l.m_128728_(i);
                    // The slot index is stored as a byte and read as unsigned. Entries beyond the
                    // current grid size, for example after the configured size shrinks, are not
                    // loaded.
                    int slot = c.m_128445_("Slot") & 0xFF;
                    if (slot < m_6643_()) super.m_6836_(slot, ItemStack.m_41712_(c));
                }
            }
            loading = false;
        }

        @Override public boolean m_7013_(int slot, ItemStack stack) { return isKey(stack); }

        @Override
        public void m_6596_() {
            super.m_6596_();
            if (loading) return;
            // The whole list is rebuilt from the grid on every change, and each stack is saved
            // together with its slot index.
            ListTag l = new ListTag();
            for (int i = 0; i < m_6643_(); i++) {
                ItemStack s = m_8020_(i);
                if (s.m_41619_()) continue;
                CompoundTag c = new CompoundTag();
                c.m_128344_("Slot", (byte) i);
                s.m_41739_(c);
                l.add(c);
            }
            // An empty pouch loses the tag entirely instead of keeping an empty list. No tag is
            // created on a pouch that has none.
            if (l.isEmpty()) {
                if (pouch.m_41782_()) pouch.m_41783_().m_128473_(TAG_KEYS);
            } else {
                pouch.m_41784_().m_128365_(TAG_KEYS, l);
            }
        }
    }

    /** « 3x Clé de A, 1x Clé de B » — résumé du contenu, utilisé par le tooltip. */
    public static Map<String, Integer> summary(ItemStack pouch) {
        Map<String, Integer> out = new LinkedHashMap<>();
        CompoundTag t = pouch.m_41783_();
        if (t == null || !t.m_128425_(TAG_KEYS, 9)) return out;
        ListTag l = t.m_128437_(TAG_KEYS, 10);
        for (int i = 0; i < l.size(); i++) {
            ItemStack s = ItemStack.m_41712_(l.m_128728_(i));
            // Entries are grouped by display name, so different keys that share a name are summed
            // into one line.
            if (!s.m_41619_()) out.merge(s.m_41786_().getString(), s.m_41613_(), Integer::sum);
        }
        return out;
    }

    // ─── Interaction ─────────────────────────────────────────────────────────────

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The client, and any player that is not a server player, returns here without acting.
        if (level.f_46443_ || !(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }
        if (player.m_6144_()) {
            // Shift + clic droit : bascule le ramassage auto (inerte si la config l'a coupé).
            if (!RulesConfig.keyPouchAutoPickup()) {
                sp.m_5661_(Component.m_237113_(WSLang.t("pouch.auto_disabled")), true);
                return InteractionResultHolder.m_19090_(stack);
            }
            // The toggle flips the effective state. A new pouch with no tag is on, so its first
            // sneak-use stores false.
            boolean on = !autoPickup(stack);
            stack.m_41784_().m_128379_(TAG_AUTO, on);
            sp.m_5661_(Component.m_237113_(WSLang.t(on ? "pouch.auto_on" : "pouch.auto_off")), true);
            return InteractionResultHolder.m_19090_(stack);
        }
        open(sp, stack);
        return InteractionResultHolder.m_19090_(stack);
    }

    /**
     * Any row count outside 1..5 maps to the six-row menu. rows() keeps the value within 1..6.
     */
    private static MenuType<ChestMenu> type(int rows) {
        return switch (rows) {
            case 1 -> MenuType.f_39957_;
            case 2 -> MenuType.f_39958_;
            case 3 -> MenuType.f_39959_;
            case 4 -> MenuType.f_39960_;
            case 5 -> MenuType.f_39961_;
            default -> MenuType.f_39962_;
        };
    }

    public static void open(ServerPlayer sp, ItemStack pouch) {
        // The row count is read once, so the menu type, the container size and the slot loop all
        // agree even if the config changes while the menu is open.
        int rows = rows();
        Contents contents = new Contents(pouch);
        NetworkHooks.openScreen(sp, new SimpleMenuProvider(
                (id, inv, p) -> new ChestMenu(type(rows), id, inv, contents, rows) {
                    {
                        // Réinstalle les slots en mode clef-seulement : un sac n'accepte que des clefs.
                        for (int i = 0; i < rows * 9; i++) {
                            // Only the first rows*9 slots, the pouch grid, are replaced; the
                            // player inventory slots after them stay as they are. Each new slot
                            // keeps the old position and index, so clicks still map to the same
                            // container slot.
                            Slot old = this.f_38839_.get(i);
                            Slot ns = new Slot(contents, i, old.f_40220_, old.f_40221_) {
                                @Override public boolean m_5857_(ItemStack s) { return isKey(s); }
                            };
                            ns.f_40219_ = i;
                            this.f_38839_.set(i, ns);
                        }
                    }

                    /** Le menu reste valide tant que le joueur possède toujours le sac. */
                    @Override
                    public boolean m_6875_(Player pl) { return KeyPouch.contains(pl, pouch); }
                },
                net.minecraft.network.chat.Component.m_237113_(WSLang.t("pouch.title"))));
    }

    private static boolean contains(Player p, ItemStack pouch) {
        // This compares object identity. The menu stays valid only while this exact stack object
        // is in the offhand or the main inventory. Another stack with equal contents does not
        // count.
        if (p.m_21206_() == pouch) return true;
        for (ItemStack s : p.m_150109_().f_35974_) if (s == pouch) return true;
        return false;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        Map<String, Integer> sum = summary(stack);
        if (sum.isEmpty()) {
            tip.add(Component.m_237113_("§8" + WSLang.t("pouch.empty")));
        } else {
            for (var e : sum.entrySet()) {
                tip.add(Component.m_237113_("§7" + e.getKey() + " §fx" + e.getValue()));
            }
        }
        tip.add(Component.m_237113_("§8" + WSLang.t("pouch.tip_open")));
        tip.add(Component.m_237113_("§8" + WSLang.t("pouch.tip_chest")));
        if (RulesConfig.keyPouchBulk()) {
            tip.add(Component.m_237113_("§8" + WSLang.t("pouch.tip_bulk")));
        }
        if (RulesConfig.keyPouchAutoPickup()) {
            tip.add(Component.m_237113_("§8" + WSLang.t(autoPickup(stack)
                    ? "pouch.tip_auto_on" : "pouch.tip_auto_off")));
        }
    }

    // ─── Consommation par les coffres ────────────────────────────────────────────

    /** Tous les sacs possédés par le joueur. */
    public static List<ItemStack> pouches(Player p) {
        List<ItemStack> out = new ArrayList<>();
        // The offhand pouch comes first, then the main inventory in slot order. take and
        // takeSealed search pouches in this order.
        if (isPouch(p.m_21206_())) out.add(p.m_21206_());
        for (ItemStack s : p.m_150109_().f_35974_) if (isPouch(s)) out.add(s);
        return out;
    }

    /**
     * Consomme des clefs d'un sac du joueur pour un coffre donné.
     *
     * @param all     true = consomme toute la pile trouvée, false = une seule clef
     * @param consume false = simple vérification, rien n'est consommé
     * @return quantité consommée (0 = aucune clef correspondante dans aucun sac ;
     *         1 sans consommation si une clef a été trouvée)
     */
    public static int take(Player p, RouletteChestConfig config, boolean all, boolean consume) {
        for (ItemStack pouch : pouches(p)) {
            // Each pouch is read fresh from its NBT. Only the first pouch that holds any matching
            // key is consumed from.
            Contents c = new Contents(pouch);
            int n = 0;
            for (int i = 0; i < c.m_6643_(); i++) {
                ItemStack s = c.m_8020_(i);
                if (s.m_41619_() || !RouletteChestManager.keyMatches(s, config)) continue;
                // In check mode this returns 1 at the first match, whatever the size of that
                // stack.
                if (!consume) return 1; // aperçu : on sait qu'il y aura une clef
                // With all set, the loop does not stop after one slot. Every matching stack in
                // this pouch is emptied, and n is their total count.
                int k = all ? s.m_41613_() : 1;
                s.m_41774_(k);
                if (s.m_41619_()) c.m_6836_(i, ItemStack.f_41583_);
                n += k;
                if (!all) break;
            }
            // Shrinking a stack in place does not trigger the change hook, so the grid is saved
            // explicitly, once, after all changes.
            if (n > 0) { c.m_6596_(); return n; }
        }
        return 0;
    }

    /** Consomme une clef scellée depuis le premier sac qui en contient une. */
    public static boolean takeSealed(Player p) {
        for (ItemStack pouch : pouches(p)) {
            Contents c = new Contents(pouch);
            for (int i = 0; i < c.m_6643_(); i++) {
                ItemStack s = c.m_8020_(i);
                if (!s.m_41619_() && SealedKey.is(s)) {
                    s.m_41774_(1);
                    if (s.m_41619_()) c.m_6836_(i, ItemStack.f_41583_);
                    // The stack was shrunk in place, so the save has to be triggered by hand.
                    c.m_6596_();
                    return true;
                }
            }
        }
        return false;
    }

    // ─── Ramassage auto des clefs ───────────────────────────────────────────────

    /** Route les clefs ramassées dans les sacs dont l'auto-ramassage est actif. */
    public static class Events {

        @SubscribeEvent
        public void onPickup(EntityItemPickupEvent e) {
            // When the config disables auto-pickup, keys go through vanilla pickup unchanged.
            if (!RulesConfig.keyPouchAutoPickup()) return;
            if (e.getEntity().m_9236_().f_46443_) return;
            ItemStack in = e.getItem().m_32055_();
            if (!KeyPouch.isKey(in)) return;
            Player p = e.getEntity();
            int before = in.m_41613_();
            for (ItemStack pouch : KeyPouch.pouches(p)) {
                if (!KeyPouch.autoPickup(pouch)) continue;
                // A pouch whose menu is open is filled through that menu's grid, which would
                // otherwise write its older contents back over the pouch at its next change.
                Contents c = p.f_36096_ instanceof ChestMenu m && m.m_39261_() instanceof Contents o
                        && o.pouch == pouch ? o : new Contents(pouch);
                // Réutilise le placement vanilla : les clefs identiques s'empilent dans le sac.
                ItemStack rest = c.m_19173_(in.m_41777_());
                in.m_41764_(rest.m_41613_());
                if (rest.m_41619_()) break;
            }
            int moved = before - in.m_41613_();
            if (moved <= 0) return;
            // Only the number of keys that went into pouches is reported to the pickup statistics.
            p.m_7938_(e.getItem(), moved); // stats vanilla (picked_up)
            p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_12019_, SoundSource.PLAYERS, 0.2F, 1.4F);
            // A fully absorbed stack removes the entity and cancels the event so vanilla does not
            // pick it up a second time. A partly absorbed stack leaves the rest for vanilla
            // pickup.
            if (in.m_41619_()) { e.getItem().m_146870_(); e.setCanceled(true); }
        }
    }
}
