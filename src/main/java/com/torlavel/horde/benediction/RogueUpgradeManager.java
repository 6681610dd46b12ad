package com.torlavel.horde.benediction;

import com.google.gson.JsonObject;
import com.torlavel.horde.HordeManager;
import com.torlavel.horde.conquest.ConquestManager;
import com.torlavel.horde.conquest.ConquestSession;
import com.torlavel.horde.difficulty.Difficulty;
import com.torlavel.horde.difficulty.HordeDifficulty;
import com.torlavel.horde.editor.HordeJson;
import com.torlavel.horde.rift.RiftManager;
import com.torlavel.horde.rift.RiftSession;
import com.torlavel.i18n.WSLang;
import com.torlavel.item.RiftRelics;
import com.torlavel.network.BlessingSummaryPacket;
import com.torlavel.network.NetworkHandler;
import com.torlavel.network.OpenBenedictionListScreenPacket;
import com.torlavel.network.OpenBenedictionScreenPacket;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Bénédictions d'une partie, par joueur : niveaux possédés, tirages en attente (un écran de
 * cartes à la fois, les suivants en file), relances, bannissements et pioches en plus.
 *
 * <p>Les niveaux et les compteurs de la partie vivent sous {@code PlayerPersisted.ws_rogue}
 * (conservés à la mort et au redémarrage, pour une reprise) ; les tirages en attente restent
 * en mémoire et tombent à la déconnexion.
 */
public final class RogueUpgradeManager {

    private static final String NBT = "ws_rogue";

    /** Un tirage : la vague qui règle les raretés, le plancher imposé (-1 = aucun) et les cartes montrées. */
    private static final class Menu {
        final int wave, rarity;
        List<String> offer = new ArrayList<>();
        /** Relances / bannissements offerts par la relique pour CE tirage (dépensés en premier). */
        int freeRerolls, freeBans;
        /** Rang du tirage dans la partie (règle le plancher du Sceau du Titan). */
        int index = -1;
        boolean shown;

        Menu(int wave, int rarity) { this.wave = wave; this.rarity = rarity; }
    }

    /** État de partie d'un joueur (miroir de son NBT). */
    private static final class State {
        final Map<String, Integer> levels = new LinkedHashMap<>();
        final Set<String> banned = new LinkedHashSet<>();
        int rerolls, bans, menus, extraUsed;
    }

    private static final Map<UUID, State> STATES = new HashMap<>();
    private static final Map<UUID, Deque<Menu>> PENDING = new HashMap<>();

    private RogueUpgradeManager() {}

    // ─── État ───────────

    private static State state(ServerPlayer p) {
        return STATES.computeIfAbsent(p.m_20148_(), k -> load(p));
    }

    private static CompoundTag persisted(ServerPlayer p) {
        CompoundTag forge = p.getPersistentData();
        CompoundTag pers = forge.m_128469_("PlayerPersisted");
        forge.m_128365_("PlayerPersisted", pers);
        return pers;
    }

    private static State load(ServerPlayer p) {
        State s = new State();
        CompoundTag t = persisted(p).m_128469_(NBT);
        CompoundTag lv = t.m_128469_("levels");
        for (String id : lv.m_128431_()) if (lv.m_128451_(id) > 0) s.levels.put(id, lv.m_128451_(id));
        s.banned.addAll(t.m_128469_("banned").m_128431_());
        s.rerolls = t.m_128451_("rerolls");
        s.bans = t.m_128451_("bans");
        s.menus = t.m_128451_("menus");
        s.extraUsed = t.m_128451_("extraUsed");
        return s;
    }

    private static void save(ServerPlayer p, State s) {
        CompoundTag t = new CompoundTag();
        CompoundTag lv = new CompoundTag();
        for (var e : s.levels.entrySet()) lv.m_128405_(e.getKey(), e.getValue());
        t.m_128365_("levels", lv);
        CompoundTag b = new CompoundTag();
        for (String c : s.banned) b.m_128379_(c, true);
        t.m_128365_("banned", b);
        t.m_128405_("rerolls", s.rerolls);
        t.m_128405_("bans", s.bans);
        t.m_128405_("menus", s.menus);
        t.m_128405_("extraUsed", s.extraUsed);
        persisted(p).m_128365_(NBT, t);
    }

    /** Niveaux possédés (id → niveau), dans l'ordre d'obtention. Lecture seule. */
    public static Map<String, Integer> levels(ServerPlayer p) {
        return Collections.unmodifiableMap(state(p).levels);
    }

    public static int getLevel(ServerPlayer p, String id) {
        return state(p).levels.getOrDefault(id, 0);
    }

    /** Fixe un niveau (≤ 0 le retire), sans réappliquer : l'appelant appelle {@link #reapplyAll}. */
    public static void setLevel(ServerPlayer p, String id, int level) {
        State s = state(p);
        if (level <= 0) s.levels.remove(id);
        else s.levels.put(id, level);
        save(p, s);
    }

    /** Retire un niveau d'une bénédiction possédée et réapplique. */
    public static void removeOneLevel(ServerPlayer p, String id) {
        int lvl = getLevel(p, id);
        if (lvl <= 0) return;
        setLevel(p, id, lvl - 1);
        reapplyAll(p);
    }

    /** Catégories bannies par ce joueur pour la partie. */
    public static Set<String> banned(ServerPlayer p) {
        return Collections.unmodifiableSet(state(p).banned);
    }

    public static void addRerolls(ServerPlayer p, int n) {
        if (n <= 0) return;
        State s = state(p);
        s.rerolls += n;
        save(p, s);
        // Un écran ouvert montre le nouveau compte.
        Menu m = current(p);
        if (m != null && m.shown) send(p, m);
    }

    // ─── Partie ───────────

    /** Le joueur est-il dans une partie (horde, Faille ou conquête dont il est membre) ? */
    public static boolean inRun(ServerPlayer p) {
        return HordeManager.get().isRunning() || RiftManager.isActive()
                || (ConquestManager.active() && ConquestManager.member(p.m_20148_()));
    }

    /** Une partie figée attend une reprise : les bénédictions sont gardées en dehors d'une partie. */
    public static boolean keptForResume(MinecraftServer server) {
        if (server == null) return false;
        return RiftSession.get(server).present() || ConquestSession.get(server).present();
    }

    /** Multiplicateur de difficulté : dégâts des unités de la difficulté active (1 sans difficulté). */
    public static double difficultyMult() {
        Difficulty d = HordeDifficulty.active();
        return d == null ? 1.0 : d.unitDamage;
    }

    /** Fin de partie pour ce joueur : bénédictions, compteurs et tirages effacés, modificateurs retirés. */
    public static void clearAll(ServerPlayer p) {
        State s = new State();
        STATES.put(p.m_20148_(), s);
        save(p, s);
        PENDING.remove(p.m_20148_());
        BenedictionProtection.release(p);
        reapplyAll(p);
    }

    /** Fin de partie pour tous : les joueurs en ligne sont nettoyés, les absents le seront à leur retour. */
    public static void clearAllPlayers(MinecraftServer server) {
        if (server == null) return;
        List<ServerPlayer> online = server.m_6846_().m_11314_();
        STATES.clear();
        PENDING.clear();
        for (ServerPlayer p : online) clearAll(p);
    }

    /** Déconnexion : les tirages en attente sont perdus. */
    public static void dropPending(UUID id) {
        PENDING.remove(id);
    }

    // ─── Effets ───────────

    private static UUID modId(Attribute a, AttributeModifier.Operation op) {
        return UUID.nameUUIDFromBytes(("rogue_" + a.m_22087_() + "_" + op.name()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Réapplique les modificateurs d'attributs de toutes les bénédictions possédées (cumulés par
     * attribut et opération, × niveau × {@link #difficultyMult}) puis les synergies de famille.
     */
    public static void reapplyAll(ServerPlayer p) {
        record Key(Attribute attr, AttributeModifier.Operation op) {}
        Map<Key, Double> sums = new LinkedHashMap<>();
        for (var e : state(p).levels.entrySet()) {
            RogueUpgrade u = RogueUpgradeRegistry.get(e.getKey());
            if (u == null) continue;
            for (RogueUpgrade.AttributeMod m : u.modifiers())
                sums.merge(new Key(m.attribute(), m.operation()), m.amount() * e.getValue(), Double::sum);
        }
        // Les anciens modificateurs sont retirés de tous les attributs, même ceux qui ne sont plus possédés.
        for (Attribute a : ForgeRegistries.ATTRIBUTES) {
            AttributeInstance inst = p.m_21051_(a);
            if (inst == null) continue;
            for (AttributeModifier.Operation op : AttributeModifier.Operation.values()) {
                UUID id = modId(a, op);
                if (inst.m_22111_(id) != null) inst.m_22120_(id);
            }
        }
        double mult = difficultyMult();
        for (var e : sums.entrySet()) {
            AttributeInstance inst = p.m_21051_(e.getKey().attr());
            if (inst == null || e.getValue() == 0) continue;
            inst.m_22118_(new AttributeModifier(modId(e.getKey().attr(), e.getKey().op()),
                    "rogue_blessing", e.getValue() * mult, e.getKey().op()));
        }
        BlessingSynergy.apply(p);
        if (p.m_21223_() > p.m_21233_()) p.m_21153_(p.m_21233_());
    }

    // ─── Tirages ───────────

    private static JsonObject settings() { return BlessingCatalog.settings(); }

    private static JsonObject child(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject();
    }

    private static int choices() { return Math.max(1, HordeJson.num(settings(), "choices", 3)); }

    private static Menu current(ServerPlayer p) {
        Deque<Menu> q = PENDING.get(p.m_20148_());
        return q == null ? null : q.peekFirst();
    }

    /** Ouvre un tirage de bénédiction pour cette vague. */
    public static void openMenu(ServerPlayer p, int wave) {
        openMenu(p, wave, -1);
    }

    /**
     * Ouvre un tirage dont chaque carte vaut au moins {@code rarity} (index de
     * {@link BlessingCatalog#RARITIES}, -1 = sans plancher). Si un tirage est déjà à l'écran,
     * celui-ci attend son tour (et l'écran en cours est renvoyé).
     */
    public static void openMenu(ServerPlayer p, int wave, int rarity) {
        if (p == null || RogueUpgradeRegistry.all().isEmpty()) return;
        Deque<Menu> q = PENDING.computeIfAbsent(p.m_20148_(), k -> new ArrayDeque<>());
        q.addLast(new Menu(Math.max(1, wave), rarity));
        if (q.size() == 1) showNext(p);
        else if (q.peekFirst().shown) send(p, q.peekFirst());
    }

    /** Montre le premier tirage de la file (en sautant ceux qui ne donnent aucune carte). */
    private static void showNext(ServerPlayer p) {
        Deque<Menu> q = PENDING.get(p.m_20148_());
        while (q != null && !q.isEmpty()) {
            Menu m = q.peekFirst();
            State s = state(p);
            int index = s.menus;
            m.index = index;
            drawOffer(p, m);
            if (m.offer.isEmpty()) { q.pollFirst(); continue; }
            // Relances et bannissements : dotation de départ, puis tous les « every » tirages.
            JsonObject rr = child(settings(), "rerolls"), bb = child(settings(), "bans");
            s.rerolls += grant(rr, index, 1, 3, 1);
            s.bans += grant(bb, index, 0, 5, 1);
            s.menus++;
            save(p, s);
            m.freeRerolls = RiftRelics.bonusRerolls(p);
            m.freeBans = RiftRelics.bonusBans(p);
            m.shown = true;
            BlessingStats.offered(p.m_20194_(), m.offer);
            if (BenedictionProtection.needed(p.m_20194_())) BenedictionProtection.protect(p);
            send(p, m);
            return;
        }
        PENDING.remove(p.m_20148_());
        BenedictionProtection.release(p);
    }

    private static int grant(JsonObject o, int index, int start, int every, int grant) {
        if (index == 0) return Math.max(0, HordeJson.num(o, "start", start));
        int ev = HordeJson.num(o, "every", every);
        return ev > 0 && index % ev == 0 ? Math.max(0, HordeJson.num(o, "grant", grant)) : 0;
    }

    /** Tire les cartes d'un tirage : plancher imposé, plancher du Sceau du Titan, puis peut-être une malédiction. */
    private static void drawOffer(ServerPlayer p, Menu m) {
        List<String> ids = new ArrayList<>(BlessingDraw.draw(p, choices(), m.wave, List.of(), null));
        if (m.rarity >= 0) BlessingDraw.forceRarity(p, ids, m.rarity);
        int seal = m.index >= 0 ? RiftRelics.sealRarity(RiftRelics.seal(p), m.index) : -1;
        if (seal >= 0) BlessingDraw.guarantee(p, ids, seal, m.wave);
        // Les cartes portées par un plancher ne sont pas remplacées par une malédiction.
        int floor = Math.max(m.rarity, seal);
        List<Integer> replaceable = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            RogueUpgrade u = RogueUpgradeRegistry.get(ids.get(i));
            if (floor < 0 || u == null || u.rarity() < floor) replaceable.add(i);
        }
        BlessingDraw.maybeCurse(p, ids, replaceable, m.wave);
        m.offer = ids;
    }

    private static int rerollsLeft(ServerPlayer p, Menu m) { return state(p).rerolls + m.freeRerolls; }

    private static int bansLeft(ServerPlayer p, Menu m) { return state(p).bans + m.freeBans; }

    private static int extraLeft(ServerPlayer p) {
        return Math.max(0, RiftRelics.destinyUses(RiftRelics.destiny(p)) - state(p).extraUsed);
    }

    private static void send(ServerPlayer p, Menu m) {
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new OpenBenedictionScreenPacket(new ArrayList<>(m.offer), m.wave, (float) difficultyMult(),
                        rerollsLeft(p, m), bansLeft(p, m), new LinkedHashMap<>(state(p).levels), extraLeft(p)));
    }

    /** Catégories des cartes du tirage (la remplaçante en vient d'une autre). */
    private static List<String> categories(List<String> offer) {
        List<String> out = new ArrayList<>();
        for (String id : offer) {
            RogueUpgrade u = RogueUpgradeRegistry.get(id);
            if (u != null) out.add(u.category());
        }
        return out;
    }

    /** Remplace une carte par une autre d'une catégorie absente du tirage ; faux si aucune n'existe. */
    private static boolean replaceCard(ServerPlayer p, Menu m, String id) {
        int i = m.offer.indexOf(id);
        List<String> fresh = BlessingDraw.draw(p, 1, m.wave, categories(m.offer), null);
        if (i < 0 || fresh.isEmpty()) return false;
        m.offer.set(i, fresh.get(0));
        BlessingStats.offered(p.m_20194_(), fresh);
        return true;
    }

    /** Relance : {@code arg} vide = tout le tirage, sinon la seule carte de cet id. */
    public static void reroll(ServerPlayer p, String arg) {
        Menu m = current(p);
        if (m == null || !m.shown) return;
        if (rerollsLeft(p, m) <= 0) {
            p.m_5661_(Component.m_237113_("§c" + WSLang.t("bless.no_reroll")), true);
            return;
        }
        if (arg != null && !arg.isBlank() && m.offer.contains(arg)) {
            if (!replaceCard(p, m, arg)) return;
        } else {
            drawOffer(p, m);
            if (m.offer.isEmpty()) { finish(p); return; }
            BlessingStats.offered(p.m_20194_(), m.offer);
        }
        spendReroll(p, m);
        send(p, m);
    }

    private static void spendReroll(ServerPlayer p, Menu m) {
        if (m.freeRerolls > 0) { m.freeRerolls--; return; }
        State s = state(p);
        s.rerolls = Math.max(0, s.rerolls - 1);
        save(p, s);
    }

    /** Bannit la catégorie de la carte {@code id} pour la partie, et la remplace dans le tirage. */
    public static void ban(ServerPlayer p, String id) {
        Menu m = current(p);
        if (m == null || !m.shown || !m.offer.contains(id)) return;
        RogueUpgrade u = RogueUpgradeRegistry.get(id);
        if (u == null) return;
        if (bansLeft(p, m) <= 0) {
            p.m_5661_(Component.m_237113_("§c" + WSLang.t("bless.no_ban")), true);
            return;
        }
        State s = state(p);
        s.banned.add(u.category());
        if (m.freeBans > 0) m.freeBans--;
        else s.bans = Math.max(0, s.bans - 1);
        save(p, s);
        BlessingStats.banned(p.m_20194_(), u.category());
        // Sans remplaçant, la carte bannie quitte simplement le tirage.
        if (!replaceCard(p, m, id)) m.offer.remove(id);
        if (m.offer.isEmpty()) { finish(p); return; }
        send(p, m);
    }

    /** Pioche en plus (Éclat du Destin) : prend la carte {@code id} sans clore le tirage. */
    public static void takeExtra(ServerPlayer p, String id) {
        Menu m = current(p);
        if (m == null || !m.shown || !m.offer.contains(id)) return;
        if (extraLeft(p) <= 0) {
            p.m_5661_(Component.m_237113_("§c" + WSLang.t("bless.no_extra")), true);
            return;
        }
        State s = state(p);
        s.extraUsed++;
        save(p, s);
        apply(p, id);
        m.offer.remove(id);
        if (m.offer.isEmpty()) { finish(p); return; }
        send(p, m);
    }

    /** Choix d'une carte du tirage à l'écran : le niveau est pris et le tirage suivant s'ouvre. */
    public static void choose(ServerPlayer p, String id) {
        Menu m = current(p);
        if (m == null || !m.shown || !m.offer.contains(id)) return;
        apply(p, id);
        finish(p);
    }

    /** Clôt le tirage en cours et passe au suivant. */
    private static void finish(ServerPlayer p) {
        Deque<Menu> q = PENDING.get(p.m_20148_());
        if (q != null) q.pollFirst();
        showNext(p);
    }

    /** +1 niveau, soin immédiat du palier, modificateurs réappliqués. */
    private static void apply(ServerPlayer p, String id) {
        RogueUpgrade u = RogueUpgradeRegistry.get(id);
        if (u == null) return;
        setLevel(p, id, getLevel(p, id) + 1);
        reapplyAll(p);
        if (u.healOnApply() > 0) p.m_5634_(u.healOnApply());
        BlessingStats.chosen(p.m_20194_(), id);
        p.m_5661_(Component.m_237113_(u.color() + "✦ " + WSLang.t("bless.chosen", u.name(), getLevel(p, id))), true);
        p.m_6330_(SoundEvents.f_12275_, SoundSource.MASTER, 0.6f, 1.4f);
    }

    /** Envoie au client le récapitulatif des bénédictions possédées. */
    public static void sendSummary(ServerPlayer p) {
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new BlessingSummaryPacket(new LinkedHashMap<>(state(p).levels), (float) difficultyMult()));
    }

    /** Envoie au client la liste des bénédictions avec les statistiques des tirages. */
    public static void sendList(ServerPlayer p) {
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new OpenBenedictionListScreenPacket((float) difficultyMult(), BlessingStats.get(p.m_20194_()).snapshot()));
    }
}
