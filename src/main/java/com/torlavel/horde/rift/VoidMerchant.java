package com.torlavel.horde.rift;

import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.horde.kingdom.KingdomManager;
import com.torlavel.horde.loot.LootItems;
import com.torlavel.horde.merchant.WsVillagers;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.EventFeedPacket;
import com.torlavel.network.VoidMerchantPackets;
import com.torlavel.registry.ModItems;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Le Marchand du Néant : un marchand ambulant marqué {@code ws_void_merchant}, placé dans la faille. Il arrive après
 * {@code merchant_calm} vagues calmes, puis se restocke à chaque vague calme. Il n'est ouvert qu'en SIÈGE (royaume
 * inactif ou calme) et en CONTRE-ATTAQUE. Sa boutique vient de {@code merchant_items} (cap {@link #MAX}) ou, à défaut,
 * des entrées {@link #BASE_ITEM}. Paiement en éclats d'améthyste retirés de l'inventaire.
 * Stock d'une entrée :
 *  - {@code > 0} → unités PARTAGÉES entre joueurs, recomplétées à chaque restock ;
 *  - {@code < 0} → {@code |stock|} unités au TOTAL du run (non recomplété) ;
 *  - {@code = 0} → {@code merchant_limit} par JOUEUR (remis à zéro à chaque restock ; 0 = illimité).
 */
public final class VoidMerchant {
    private VoidMerchant() {}

    /** Nombre maximal d'entrées de la boutique. */
    public static final int MAX = 32;
    static final String TAG = "ws_void_merchant";

    /** Défauts INTÉGRÉS de la liste si {@code merchant_items} est absent.
     *  Une fois présente (vide = volontaire), la liste de la config fait foi. */
    public static final String[] BASE_ITEM = {
            "torlavel:fiole_neant",
            "minecraft:golden_apple",
            "torlavel:elixir_resistance",
            "torlavel:elixir_force",
            "torlavel:pierre_rappel",
            "torlavel:kit_pont",
            "torlavel:kit_engin",
            "torlavel:lanterne_vigie",
            "titan_key",
            "torlavel:poussiere_faille",
            "torlavel:relance_benediction",
            "torlavel:rift_shard"
    };
    public static final int[] BASE_COUNT = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 1, 1 };
    public static final int[] BASE_PRICE = { 3, 4, 5, 5, 4, 3, 6, 4, 24, 30, 12, 120 };
    public static final int[] BASE_STOCK = { 0, 0, 0, 0, 0, 0, 0, 0, 2, 1, 1, -1 }; // clé=2
    /** Identifiant spécial : l'entrée qui donne au joueur la CLÉ du TITAN ({@link TitanChest#key()}). */
    public static final String TITAN_KEY = "titan_key";

    private static boolean arrived;
    private static int calms;
    private static BlockPos spot;
    private static float yaw;
    private static UUID entity;
    /** Reliquat PARTAGÉ par index d'entrée (−1 si l'entrée n'a pas de stock positif) ; recomplété à chaque restock. */
    private static final int[] stock = new int[MAX];
    /** Achats cumulés du run par entrée, pour les entrées à {@code merchant_stock} < 0 ; jamais recomplété. */
    private static final int[] runBought = new int[MAX];
    /** Achats par JOUEUR et par entrée, pour les entrées à {@code merchant_stock} = 0 ; vidé à chaque restock. */
    private static final Map<UUID, int[]> personal = new HashMap<>();

    private static HordeConfigMultiData.RiftSettings rs() { return RiftManager.settingsPublic(); }

    /** La LISTE des entrées du marchand, lue en CONFIG ({@code merchant_items}). Si elle est absente, on se rabat sur
     *  les défauts {@link #BASE_ITEM} (prix/stock de {@code merchant_prices}/{@code merchant_stock}). */
    static java.util.List<HordeConfigMultiData.MerchantItem> items() {
        HordeConfigMultiData.RiftSettings s = rs();
        java.util.List<HordeConfigMultiData.MerchantItem> out = new java.util.ArrayList<>();
        if (s.merchantItems != null) {
            for (HordeConfigMultiData.MerchantItem m : s.merchantItems) {
                if (m == null || m.item == null || m.item.isBlank()) continue; // ligne blanche → IGNORÉE
                out.add(m);
                // The cap keeps every index inside the MAX-sized stock, runBought and per-player
                // arrays.
                if (out.size() >= MAX) break;
            }
            // A present list is used as is, even when empty. Only a null list falls back to the
            // defaults.
            return out; // la configuration FAIT FOI (peut être vide : le marchand ne vend rien)
        }
        for (int i = 0; i < BASE_ITEM.length; i++) { // aucun merchant_items → défauts intégrés
            // Overrides apply by position. A missing or null element keeps that entry's built-in
            // price or stock.
            int p = s.merchantPrices != null && i < s.merchantPrices.size() && s.merchantPrices.get(i) != null
                    ? s.merchantPrices.get(i) : BASE_PRICE[i];
            int st = s.merchantStock != null && i < s.merchantStock.size() && s.merchantStock.get(i) != null
                    ? s.merchantStock.get(i) : BASE_STOCK[i];
            out.add(new HordeConfigMultiData.MerchantItem(BASE_ITEM[i], BASE_COUNT[i], p, st));
        }
        return out;
    }
    static int count() { return items().size(); }
    static int price(int i) {
        java.util.List<HordeConfigMultiData.MerchantItem> l = items();
        // Price is clamped to 0..999, and an index past the list costs 0.
        return i < l.size() ? Math.max(0, Math.min(999, l.get(i).price)) : 0;
    }
    /** Réglage de stock de l'entrée [i], borné à −99..99 : > 0 = partagé, 0 = limite par joueur, < 0 = total du run. */
    static int stockSetting(int i) {
        java.util.List<HordeConfigMultiData.MerchantItem> l = items();
        // The setting is clamped to −99..99, so 150 becomes 99 and −200 becomes −99.
        return i < l.size() ? Math.max(-99, Math.min(99, l.get(i).stock)) : 0;
    }
    /** L'objet de l'entrée [i], depuis le registre — ou VIDE si identifiant inconnu. La ligne {@link #TITAN_KEY} donne la
     * CLÉ du Titan ({@link TitanChest#key()}). Quantité bornée à 1..64 et à la taille de pile maximale. */
    static ItemStack stack(int i) {
        java.util.List<HordeConfigMultiData.MerchantItem> l = items();
        if (i < 0 || i >= l.size()) return ItemStack.f_41583_;
        HordeConfigMultiData.MerchantItem m = l.get(i);
        // The count is clamped to 1..64, then to the item's maximum stack size. For example, 20
        // ender pearls give 16.
        int n = Math.max(1, Math.min(64, m.count));
        ItemStack st = TITAN_KEY.equals(m.item) ? TitanChest.key() : LootItems.resolve(m.item, n);
        if (!st.m_41619_()) st.m_41764_(Math.min(n, st.m_41741_()));
        return st;
    }
    /** Clé de lang de la description : {@code rift.merchant.desc.<k>} pour une entrée de {@link #BASE_ITEM}, sinon vide. */
    static String desc(int i) {
        java.util.List<HordeConfigMultiData.MerchantItem> l = items();
        if (i < 0 || i >= l.size()) return "";
        // The description key uses the position in BASE_ITEM, not the entry's index, so a config
        // list that reorders default ids still gets matching descriptions.
        for (int k = 0; k < BASE_ITEM.length; k++) if (BASE_ITEM[k].equals(l.get(i).item)) return "rift.merchant.desc." + k;
        return "";
    }
    /** Fixe le point d'arrivée et l'orientation du marchand. */
    static void place(BlockPos at, float facing) { spot = at; yaw = facing; }

    /** Une vague calme : compte vers l'ARRIVÉE, puis restocke s'il est là. */
    static void onSiegeCalm(ServerLevel level) {
        if (spot == null) return; // pas encore placé
        calms++;
        // A merchant_calm of 0 or less acts as 1, so the merchant arrives on the first calm wave.
        // The calms counter keeps increasing after arrival.
        if (!arrived && calms >= Math.max(1, rs().merchantCalm)) {
            arrived = true;
            spawn(level, true);
            EventFeedPacket.toAll(level.m_7654_(), Component.m_237113_(WSLang.t("rift.merchant.arrive")),
                    "minecraft:amethyst_cluster", 0xFF6FE08A, true);
        }
        // This also runs on the arrival wave, so the first stock is filled at once.
        if (arrived) restock();
    }
    /** Restock : remet chaque stock PARTAGÉ à son réglage (−1 si le réglage n'est pas positif) et efface les achats
     * par joueur. */
    private static void restock() {
        // Clearing to −1 first means entries past the current count have no leftover shared stock
        // when the config list shrinks. Stock is keyed by index, so reordering merchant_items
        // moves counts between items.
        java.util.Arrays.fill(stock, -1);
        for (int i = 0; i < count(); i++) {
            int s = stockSetting(i);
            stock[i] = s > 0 ? s : -1;
        }
        personal.clear();
    }
    /** Ouvert en SIÈGE si le royaume est inactif ou calme, et en CONTRE-ATTAQUE. */
    static boolean open() {
        if (!arrived) return false;
        RiftManager.Phase x = RiftManager.phasePublic();
        if (x == RiftManager.Phase.SIEGE) return !KingdomManager.isActive() || KingdomManager.phase() == KingdomManager.Phase.CALM;
        return x == RiftManager.Phase.COUNTER;
    }

    private static void spawn(ServerLevel level, boolean fx) {
        if (spot == null) return; // jamais placé : PAS de marchand
        // déjà présent et vivant : rien à faire
        if (entity != null && WsVillagers.find(level, entity) instanceof net.minecraft.world.entity.Mob m && m.m_6084_()) return;
        WanderingTrader t = EntityType.f_20494_.m_20615_(level);
        if (t == null) return;
        t.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, yaw, 0);
        t.m_5616_(yaw);
        t.m_5618_(yaw);
        t.m_21557_(true);
        t.m_20331_(true);
        t.m_21530_();
        t.m_35891_(0);
        t.m_6593_(Component.m_237113_("§d" + WSLang.t("rift.merchant.name")));
        t.m_20340_(true);
        t.m_20049_("ws_void_merchant");
        net.minecraft.world.entity.Entity placed = WsVillagers.summon(level, t);
        if (placed == null) return;
        // The id is kept so later ticks and clear() can find this same entity.
        entity = placed.m_20148_();
        if (fx) {
            level.m_8767_(ParticleTypes.f_123789_, t.m_20185_(), t.m_20186_() + 1, t.m_20189_(), 80, 0.5, 1, 0.5, 0.2);
            level.m_5594_(null, spot, SoundEvents.f_276532_, SoundSource.NEUTRAL, 3f, 0.7f);
        }
    }

    /** Tick serveur ; {@code now} = gameTime. Toutes les 20 ticks, s'assure que le marchand est présent et, s'il est
     *  fermé, l'entoure d'une sphère de particules. */
    static void tick(ServerLevel level, long now) {
        if (!arrived || spot == null) return; // tick inutile
        // Once per second, the trader is summoned again when the stored entity isn't found alive.
        if (now % 20 == 0) { // une fois par seconde
            spawn(level, false);
            if (!open()) { // fermé : sphère de particules
                for (int k = 0; k < 24; k++) {
                    // Taking acos(2u−1) spreads points evenly over a sphere of radius 1.8, centred
                    // 1 block above the middle of the spot.
                    double a = Math.random() * Math.PI * 2, p = Math.acos(2 * Math.random() - 1);
                    level.m_8767_(ParticleTypes.f_123809_, spot.m_123341_() + 0.5 + 1.8 * Math.sin(p) * Math.cos(a),
                            spot.m_123342_() + 1 + 1.8 * Math.cos(p), spot.m_123343_() + 0.5 + 1.8 * Math.sin(p) * Math.sin(a), 1, 0, 0, 0, 0);
                }
            }
        }
    }

    private static int amethyst(net.minecraft.server.level.ServerPlayer p) {
        int n = 0;
        // This counts over the same slot list that pay() debits, so the affordability check and
        // the debit see the same stacks.
        for (ItemStack st : p.m_150109_().f_35974_) if (st.m_150930_(Items.f_151049_)) n += st.m_41613_();
        return n;
    }
    private static void pay(net.minecraft.server.level.ServerPlayer p, int n) {
        for (ItemStack st : p.m_150109_().f_35974_) {
            // Stacks are drained in slot order until the cost is covered.
            if (n <= 0) break;
            if (!st.m_150930_(Items.f_151049_)) continue;
            int take = Math.min(n, st.m_41613_());
            st.m_41774_(take);
            n -= take;
        }
    }

    /** Achats restants de l'entrée pour le joueur (−1 = illimité, 0 = épuisé). */
    static int left(net.minecraft.server.level.ServerPlayer p, int i) {
        int s = stockSetting(i);
        // Run total: a setting of −3 with 1 already bought leaves 2. The result is never negative,
        // even if the setting was lowered below what was already bought.
        if (s < 0) return Math.max(0, -s - runBought[i]); // cumul serveur du run : non recomplété
        if (s > 0) return Math.max(0, stock[i]);          // reliquat PARTAGÉ
        int lim = Math.max(0, rs().merchantLimit);
        if (lim == 0) return -1;
        int[] mine = personal.get(p.m_20148_());
        // Per-player limit: with merchant_limit 3 and 2 bought, 1 is left. A player with no record
        // has bought 0.
        return Math.max(0, lim - (mine == null ? 0 : mine[i]));
    }

    /** Ouvre l'écran du marchand pour {@code p} (côté serveur : la liste + les améthystes du joueur). */
    static void openFor(net.minecraft.server.level.ServerPlayer p) {
        java.util.List<VoidMerchantPackets.Entry> list = new java.util.ArrayList<>();
        for (int i = 0; i < count(); i++) {
            ItemStack st = stack(i);
            // Entries whose item doesn't resolve are left out, but each keeps its original index
            // i, so the index sent back on purchase still matches items().
            if (!st.m_41619_()) list.add(new VoidMerchantPackets.Entry(i, st, price(i), left(p, i), desc(i)));
        }
        com.torlavel.network.NetworkHandler.CHANNEL.send(net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> p),
                new VoidMerchantPackets.Open(list, amethyst(p)));
    }

    /** ACHAT de l'entrée [i] : vérifie ouverture, distance, stock et améthystes AVANT le débit. */
    public static void buy(net.minecraft.server.level.ServerPlayer p, int i) {
        // An invalid index, or a player outside the rift, is dropped silently.
        if (i < 0 || i >= count() || !RiftManager.isActive() || p.m_9236_().m_46472_() != RiftManager.RIFT_DIM) return;
        if (!open()) { p.m_5661_(Component.m_237113_(WSLang.t("rift.merchant.closed")), true); return; }
        // Players farther than 12 blocks from the merchant's centre (squared distance over 144)
        // are refused without any message.
        if (spot == null || p.m_20275_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5) > 12 * 12) return; // trop loin
        int left = left(p, i);
        // The screen is reopened so the client shows the sold-out count.
        if (left == 0) { p.m_5661_(Component.m_237113_(WSLang.t("rift.merchant.sold_out")), true); openFor(p); return; }
        int cost = price(i);
        if (amethyst(p) < cost) { p.m_5661_(Component.m_237113_(WSLang.t("rift.merchant.need", cost)), true); return; }
        ItemStack st = stack(i);
        if (st.m_41619_()) return; // objet introuvable : pas de vente
        // Payment comes only after every check, including an item id that doesn't resolve, so a
        // refused purchase never costs amethyst.
        pay(p, cost);
        int s = stockSetting(i);
        // The sign of the setting at purchase time picks which single counter moves. If the
        // setting's sign changes between restocks, the other counters keep their old values.
        if (s < 0) runBought[i]++;                                                   // − reliquat commun du run
        else if (s > 0) stock[i] = Math.max(0, stock[i] - 1);                          // − reliquat partagé
        else personal.computeIfAbsent(p.m_20148_(), k -> new int[MAX])[i]++;       // − limite personnelle
        // If the item doesn't fit in the inventory, it is dropped at the player instead of being
        // lost.
        if (!p.m_150109_().m_36054_(st)) p.m_36176_(st, false);
        p.m_9236_().m_5594_(null, p.m_20183_(), net.minecraft.sounds.SoundEvents.f_144243_, net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1.2f);
        openFor(p); // écran rafraîchi : stock/compteur à jour
    }

    // ---- Persistance ----
    static CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128379_("arrived", arrived);
        t.m_128405_("calms", calms);
        if (entity != null) t.m_128362_("entity", entity);
        // Copies are stored so later purchases don't change the saved tag.
        t.m_128385_("stock", stock.clone());
        t.m_128385_("run", runBought.clone());
        CompoundTag per = new CompoundTag();
        personal.forEach((id, v) -> per.m_128385_(id.toString(), v.clone()));
        t.m_128365_("personal", per);
        return t;
    }
    static void restore(ServerLevel level, CompoundTag t) {
        arrived = t.m_128471_("arrived");
        calms = t.m_128451_("calms");
        entity = t.m_128403_("entity") ? t.m_128342_("entity") : null;
        int[] s = t.m_128465_("stock");
        int[] r = t.m_128465_("run");
        // Saved arrays may be shorter than MAX. Missing shared slots become −1 (no positive stock)
        // and missing run counts become 0, while extra values are ignored.
        for (int i = 0; i < MAX; i++) { stock[i] = i < s.length ? s[i] : -1; runBought[i] = i < r.length ? r[i] : 0; }
        personal.clear();
        CompoundTag per = t.m_128469_("personal");
        for (String k : per.m_128431_()) {
            try {
                int[] v = per.m_128465_(k);
                int[] c = new int[MAX];
                // The copy is always MAX long, so buy() can index any entry below MAX even when an
                // older save held fewer.
                System.arraycopy(v, 0, c, 0, Math.min(MAX, v.length));
                personal.put(UUID.fromString(k), c);
            } catch (IllegalArgumentException ignored) { /* uuid corrompue : ignorée */ }
        }
        // spawn() does nothing while spot is null.
        if (arrived) spawn(level, false); // rechargement : le marchand reprend sa place
    }

    static void clear(ServerLevel level) {
        // The live trader is removed before its id is forgotten.
        if (level != null && entity != null) { net.minecraft.world.entity.Entity e = level.m_8791_(entity); if (e != null) e.m_146870_(); }
        arrived = false; calms = 0; spot = null; entity = null;
        java.util.Arrays.fill(stock, -1);
        java.util.Arrays.fill(runBought, 0);
        personal.clear();
    }

    /** Ligne d'état : en attente (compteur), ouvert ou fermé. {@code ""} s'il n'est pas placé. */
    static String status() {
        if (spot == null) return ""; // marchand non placé
        return arrived
                ? (open() ? " §a☾ " : " §c☾ ") + WSLang.t(open() ? "rift.merchant.st_open" : "rift.merchant.st_closed")
                : " §8☾ " + WSLang.t("rift.merchant.st_waiting", Math.max(1, rs().merchantCalm), calms);
    }

    /** DÉBOGAGE : force l'ARRIVÉE du marchand sans attendre les vagues calmes. false s'il n'est pas placé ou déjà arrivé. */
    static boolean debugArrive(ServerLevel level) {
        if (spot == null || arrived) return false;
        arrived = true;
        spawn(level, true);
        // No calm wave triggers here, so the first stock must be filled directly.
        restock();
        return true;
    }

    /** Interactions : clic droit sur le marchand, et kit d'engin sur un engin de siège. */
    @Mod.EventBusSubscriber(modid = "torlavel", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class VoidMerchantEvents {
        private VoidMerchantEvents() {}
        /** Clic droit sur le marchand : ouvre son écran s'il est ouvert ; l'interaction normale est annulée. */
        @SubscribeEvent
        public static void onInteract(PlayerInteractEvent.EntityInteract e) {
            // This tag is the one spawn() applies (TAG).
            if (!e.getTarget().m_19880_().contains("ws_void_merchant")) return;
            handle(e.getEntity(), e.getHand());
            // The event is cancelled even when the merchant is closed, so the vanilla trading
            // screen never opens.
            e.setCanceled(true); e.setCancellationResult(InteractionResult.SUCCESS);
        }
        /** Annule l'interaction « précise » sur le marchand. */
        @SubscribeEvent
        public static void onInteractAt(PlayerInteractEvent.EntityInteractSpecific e) {
            if (!e.getTarget().m_19880_().contains("ws_void_merchant")) return;
            e.setCanceled(true); e.setCancellationResult(InteractionResult.SUCCESS);
        }
        private static void handle(net.minecraft.world.entity.player.Player player, InteractionHand hand) {
            // The interact event fires once per hand, so handling only the main hand opens the
            // screen once.
            if (!(player instanceof net.minecraft.server.level.ServerPlayer p) || hand != InteractionHand.MAIN_HAND) return;
            if (!open()) { // fermé
                boolean titan = RiftManager.phasePublic() == RiftManager.Phase.TITAN;
                p.m_5661_(Component.m_237113_(WSLang.t(titan ? "rift.merchant.closed_titan" : "rift.merchant.closed")), true);
                return;
            }
            openFor(p);
        }

        /** KIT-ENGIN : clic droit sur un engin de siège avec le kit en main → rend la moitié des PV (borné au max). */
        @SubscribeEvent
        public static void onEngineKit(PlayerInteractEvent.EntityInteract e) {
            if (!(e.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)) return;
            if (!(e.getTarget() instanceof com.torlavel.entity.SiegeEngineEntity eng)) return;
            ItemStack st = p.m_21120_(e.getHand());
            if (!st.m_150930_(ModItems.KIT_ENGIN.get())) return;
            e.setCanceled(true); e.setCancellationResult(InteractionResult.SUCCESS);
            // Requiring maxHp above 0 avoids dividing by zero below.
            if (eng.maxHp() <= 0 || eng.hp() >= eng.maxHp()) { p.m_5661_(Component.m_237113_(WSLang.t("item.kit_engin.full")), true); return; }
            // Half of max HP is added, capped at full. For example, 30/100 becomes 0.8.
            eng.setHpRatio(Math.min(1f, eng.hp() / eng.maxHp() + 0.5f));
            if (!p.m_7500_()) st.m_41774_(1);                                                   // consommé sauf en créatif
            p.m_9236_().m_5594_(null, eng.m_20183_(), SoundEvents.f_11671_, SoundSource.BLOCKS, 0.8f, 1.3f);
            ((ServerLevel) p.m_9236_()).m_8767_(ParticleTypes.f_123748_, eng.m_20185_(), eng.m_20186_() + 1.5, eng.m_20189_(), 15, 0.8, 0.8, 0.8, 0.05);
            p.m_5661_(Component.m_237113_(WSLang.t("item.kit_engin.used")), true);
        }
    }
}
