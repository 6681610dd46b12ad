/*
 * Runs the Kingdom-mode tutorial for players who have not yet finished it on the current horde,
 * through static state that onStart arms and onEnd clears. onStart picks the end tick of the first
 * Calm; onCalm and onAssault reset per-phase memory and send banners. tick refreshes each tutorial
 * player's task panel every 40 ticks, and during the Assault every 10 ticks it assigns each enemy
 * near the centre to the closest gate by angle. advice reads those counts when the kingdom falls.
 * Tips are shown once per player through stat keys, and tipAll sends each id at most once per
 * game.
 */
package com.torlavel.horde.kingdom;

import com.torlavel.TorlaVelMod;
import com.torlavel.altar.AltarDefense;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.horde.bossrush.BossRush;
import com.torlavel.horde.chaos.GisementManager;
import com.torlavel.horde.model.HordeEntity;
import com.torlavel.horde.ready.ReadyManager;
import com.torlavel.horde.rift.RiftManager;
import com.torlavel.horde.spawn.MobRegistry;
import com.torlavel.horde.stats.PlayerStats;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.EventFeedPacket;
import com.torlavel.network.KingdomTutoPackets;
import com.torlavel.network.NetworkHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Accompagnement tutoriel du mode Royaume : bandeau Calme/Assaut, panneau
 * "À faire" propre à chaque joueur, conseils après la chute du royaume et
 * tips affichés une seule fois.
 */
public final class KingdomTuto {
    private KingdomTuto() {}

    /**
     * Prefix of the completion stat, followed by the horde name, so a player can finish the
     * tutorial for one horde and still take it on another; any value above zero counts as done.
     */
    public static final String DONE = "kingdom_tuto_done:";
    /**
     * Prefix of the per-player tip stats, followed by an id from TIPS; reset removes every key
     * that starts with it.
     */
    public static final String TIP = "tip:";
    /**
     * Token passed to ReadyManager.begin and end so this class can open and close its own pause;
     * only its identity matters.
     */
    public static final Object READY_KEY = new Object();
    /** Tip id → onglet Codex où le joueur peut lire le sujet. */
    public static final Map<String, String> TIPS = new LinkedHashMap<>();
    static {
        // tip rejects any id that is not a key here, so a new tip needs an entry that names its
        // Codex tab.
        TIPS.put("first_calm", "kingdom");
        TIPS.put("first_assault", "kingdom");
        TIPS.put("gate_shield", "objectives");
        TIPS.put("catalyst", "objectives");
        TIPS.put("small_breach", "kingdom");
        TIPS.put("building_damaged", "defenses");
        TIPS.put("treasury", "treasury");
        TIPS.put("gate_destroyed", "objectives");
        TIPS.put("death", "kingdom");
        TIPS.put("omen", "omens");
    }

    /** Vrai pendant une partie tutorielle. */
    private static boolean on;
    /** Nom de la horde, suffixe de la clé {@link #DONE}. */
    private static String horde = "";
    /**
     * True while the first Calm has no timer; set in onStart and cleared by onAssault and clear.
     */
    private static boolean gentle;
    /**
     * Ready settings kept from the horde config for later Calms; when null, beginReady opens no
     * pause for a normal Calm.
     */
    private static HordeConfigMultiData.ReadySettings readyCfg;

    /** Joueurs ayant opté pour masquer le HUD. Persiste entre les parties, vidé à la déconnexion. */
    private static final Set<UUID> OPT_OUT = ConcurrentHashMap.newKeySet();
    /** Conseils déjà émis (id). */
    private static final Set<String> TIPPED = new HashSet<>();
    /** Progrès du panneau : libellé mémorisé par joueur. */
    private static final Map<UUID, LinkedHashMap<String, String>> SEEN = new HashMap<>();

    /** Ennemis arrivés près du centre pendant l'Assaut, comptés par porte d'origine. */
    private static final Map<Integer, Integer> REACHED = new HashMap<>();
    /** IDs d'ennemis ayant déjà touché la zone - un seul vote de porte par tête. */
    private static final Set<java.util.UUID> REACHED_IDS = new HashSet<>();
    /** Vie du Monolithe au début de l'Assaut (-1 si inconnue). */
    private static float monoStart = -1f;
    /** L'Assaut a commencé avec des Catalyseurs restants. */
    private static boolean catalystMissed;

    public static boolean active() {
        return on;
    }

    /** Un joueur est-il en train de subir la partie tutorielle ? */
    public static boolean inTuto(ServerPlayer p) {
        // Opted-out players count as outside the tutorial, so they get no HUD, tips or advice even
        // though their stats show it unfinished.
        if (!on || p == null || OPT_OUT.contains(p.m_20148_())) return false;
        Map<String, Long> s = PlayerStats.snapshotOf(p);
        // A missing key reads as 0, so a player who never finished is in the tutorial; once onEnd
        // writes 1 they leave it for this horde only.
        return s.getOrDefault(DONE + horde, 0L) <= 0;
    }

    /** Joueurs non spectateurs du niveau du royaume. */
    private static List<ServerPlayer> players() {
        // When the kingdom level is null the list is empty, so every broadcast built on it does
        // nothing.
        ServerLevel l = KingdomManager.level();
        List<ServerPlayer> out = new ArrayList<>();
        if (l != null) for (ServerPlayer p : l.m_6907_()) if (!p.m_5833_()) out.add(p);
        return out;
    }

    /**
     * Rebuilt on every call, so players who join or opt out mid-game are handled at the next
     * broadcast.
     */
    private static List<ServerPlayer> tutoPlayers() {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players()) if (inTuto(p)) out.add(p);
        return out;
    }

    /** Masque ou réaffiche le HUD tutoriel pour ce joueur. */
    public static void setOptOut(ServerPlayer p, boolean out) {
        // Opt-out lasts until logout; opting back in sends nothing here, and the panel comes back
        // at the next 40-tick refresh in tick.
        if (out) OPT_OUT.add(p.m_20148_());
        else OPT_OUT.remove(p.m_20148_());
        if (out) send(p, KingdomTutoPackets.Hud.off());
    }

    /**
     * Arme l'accompagnement si le royaume est en mode tutoriel. Renvoie la fin
     * EFFECTIVE du 1er Calme (sans-chrono, repli sur la valeur normale si rien
     * à suivre) afin que le planificateur programme le bon tick.
     */
    public static long onStart(MinecraftServer server, HordeConfigMultiData h, long now, long defaultEnd) {
        // Old state is wiped before anything is decided, so every early return below leaves the
        // class inactive and clean.
        clear();
        HordeConfigMultiData.KingdomSettings k = h.configData.kingdom();
        // Boss rush or a kingdom siege turns the tutorial off even when the config enables it.
        on = k != null && k.tutorial && !BossRush.active() && !RiftManager.kingdomSiege();
        if (!on) return defaultEnd;
        horde = h.hordeName == null ? "" : h.hordeName;
        readyCfg = h.configData.ready;
        List<ServerPlayer> news = tutoPlayers();
        // With no unfinished player present, the tutorial disarms and the normal schedule stays.
        if (news.isEmpty()) { clear(); return defaultEnd; }
        gentle = k.tutorialGentleStart;
        // Example: tutorialGentleMaxSeconds 30 is raised to 60, giving end = now + 1200 ticks; a
        // value of 300 gives now + 6000.
        long end = gentle ? now + Math.max(60, k.tutorialGentleMaxSeconds) * 20L : defaultEnd;
        for (ServerPlayer p : news) {
            send(p, KingdomTutoPackets.Hud.cycleScreen());
            // A gentle Calm sends -1 as the timer; otherwise remaining seconds, e.g. defaultEnd -
            // now = 2400 ticks gives 120.
            send(p, KingdomTutoPackets.Hud.banner(false, gentle ? -1 : (int) ((end - now) / 20L)));
            p.m_6330_(SoundEvents.f_11699_, SoundSource.MASTER, 1f, 0.6f);
            tip(p, "first_calm");
        }
        // The gentle Calm always gets a ready pause, even when the horde config does not allow
        // one.
        if (gentle) beginReady(now, end, true);
        TorlaVelMod.LOGGER.info("[Kingdom] Tuto actif : {} joueur(s) accompagné(s){}",
                news.size(), gentle ? ", premier Calme sans chrono" : "");
        return end;
    }

    /** Clôt la partie tutorielle ; le tuto est marqué terminé si {@code cycle} >= 1. */
    public static void onEnd(MinecraftServer server, int cycle) {
        // The pause is closed before the on check, so it ends whatever state the tutorial is in.
        ReadyManager.end(READY_KEY);
        if (!on) { clear(); return; }
        for (ServerPlayer p : players()) {
            send(p, KingdomTutoPackets.Hud.off());
            // Completion needs at least one cycle; with cycle 0 the HUD closes but the tutorial
            // stays pending for the next game. Opted-out players are included here, since
            // players() does not check OPT_OUT.
            if (cycle >= 1) {
                Map<String, Long> s = PlayerStats.snapshotOf(p);
                // Written only while still zero, so the stat stays at 1 instead of growing each
                // game.
                if (s.getOrDefault(DONE + horde, 0L) <= 0) PlayerStats.add(p, DONE + horde, 1L);
            }
        }
        clear();
    }

    /** Remet l'état à zéro. */
    private static void clear() {
        // OPT_OUT is left untouched, so opt-outs carry over from one game to the next.
        on = false; gentle = false; horde = ""; readyCfg = null;
        TIPPED.clear(); SEEN.clear();
        REACHED.clear(); REACHED_IDS.clear(); monoStart = -1f; catalystMissed = false;
    }

    /** Un Calme commence : bandeau Calme, mémoire de progrès vidée, synchro Prêt. */
    public static void onCalm(long now, long phaseEnd, int seconds) {
        if (!on) return;
        // Progress memory is per Calm, so tasks finished in an earlier Calm do not show as done
        // lines.
        SEEN.clear();
        for (ServerPlayer p : tutoPlayers()) {
            send(p, KingdomTutoPackets.Hud.banner(false, seconds));
            // Called every Calm, but tip shows an id only once per player, so only the first Calm
            // displays it.
            tip(p, "first_calm");
        }
        // A normal Calm uses readyCfg, so it gets a ready pause only when the horde allows it.
        beginReady(now, phaseEnd, false);
    }

    /** L'Assaut commence : bandeau d'Assaut, compteurs d'autopsie remis à zéro. */
    public static void onAssault(int catalystsLeft) {
        // Any pending ready pause ends as soon as the Assault starts.
        ReadyManager.end(READY_KEY);
        if (!on) return;
        gentle = false;
        SEEN.clear();
        // Autopsy counters restart each Assault, so advice reflects the last one only;
        // catalystMissed is set when Catalysts were still left at its start.
        REACHED.clear(); REACHED_IDS.clear(); catalystMissed = catalystsLeft > 0;
        float[] m = AltarDefense.snapshot();
        // Index 0 of the snapshot is the life compared later in advice, where index 1 serves as
        // the maximum; -1 disables the Monolith advice.
        monoStart = m == null ? -1f : m[0];
        for (ServerPlayer p : tutoPlayers()) {
            send(p, KingdomTutoPackets.Hud.banner(true, 0));
            tip(p, "first_assault");
        }
    }

    /**
     * A gentle Calm uses fresh settings with allow true and amount 0 instead of readyCfg; the
     * pause lists every player from players(), finished or not, and its skip ends the Calm through
     * KingdomManager.skipCalm.
     */
    private static void beginReady(long now, long end, boolean gentleCalm) {
        HordeConfigMultiData.ReadySettings s = readyCfg;
        if (gentleCalm) {
            s = new HordeConfigMultiData.ReadySettings();
            s.allow = true;
            s.amount = 0;
        }
        if (s == null || !s.allow) return;
        ReadyManager.begin(READY_KEY, new ReadyManager.Pause() {
            public List<ServerPlayer> players() {
                return KingdomTuto.players();
            }
            public void skip() {
                KingdomManager.skipCalm();
            }
        }, s, now, end);
    }

    /** Le premier Calme est encore sans chrono. */
    public static boolean gentle() {
        // Both flags are required, so gentle reads false whenever the tutorial is off.
        return on && gentle;
    }

    // ------------------------------------------------------------------
    // Panneau "À faire" et autopsie de la défaite
    // ------------------------------------------------------------------

    public static void tick(MinecraftServer server, long now) {
        if (!on) return;
        ServerLevel l = KingdomManager.level();
        if (l == null) return;
        // Compteurs d'autopsie : cheap, à 2 Hz pendant l'Assaut seulement.
        if (KingdomManager.phase() == KingdomManager.Phase.ASSAULT && now % 10L == 0L) trackReached(l);
        // The panel is rebuilt and sent every 40 ticks, i.e. every 2 seconds at 20 ticks per
        // second.
        if (now % 40L != 0L) return;
        for (ServerPlayer p : tutoPlayers()) send(p, todo(p, l, now));
    }

    /** Attribue chaque ennemi proche à une porte - première apparition seulement. */
    private static void trackReached(ServerLevel l) {
        BlockPos c = KingdomManager.center();
        if (c == null) return;
        List<KingdomManager.GateView> gates = KingdomManager.gates();
        if (gates.isEmpty()) return;
        for (Map.Entry<java.util.UUID, HordeEntity> en : MobRegistry.entries()) {
            java.util.UUID id = en.getKey();
            if (REACHED_IDS.contains(id)) continue;
            Entity e = l.m_8791_(id);
            if (e == null || !e.m_6084_() || e.m_20275_(c.m_123341_() + 0.5, c.m_123342_(), c.m_123343_() + 0.5) > 64.0) continue;
            REACHED_IDS.add(id);
            // The enemy's angle around the centre is atan2(dz, dx); each gate's angle is computed
            // the same way, the difference is converted to degrees, passed through Mth and made
            // absolute, and the smallest wins. Example: enemy at 0°, gates at 90° and 10°, so the
            // 10° gate wins.
            double a = Math.atan2(e.m_20189_() - c.m_123343_(), e.m_20185_() - c.m_123341_());
            // The comparison is strict, so on a tie the gate with the lower index keeps the vote.
            int best = 0; double bd = Double.MAX_VALUE;
            for (int i = 0; i < gates.size(); i++) {
                BlockPos g = gates.get(i).pos();
                double d = Math.abs(Mth.m_14175_(Math.toDegrees(
                        Math.atan2(g.m_123343_() - c.m_123343_(), g.m_123341_() - c.m_123341_()) - a)));
                if (d < bd) { bd = d; best = i; }
            }
            // The key is the gate's index in gates() at this moment; advice reads it back against
            // the list at fall time.
            REACHED.merge(best, 1, Integer::sum);
        }
    }

    /**
     * During the Assault the panel shows live status lines; during a Calm it shows tasks, with
     * finished ones kept as done lines.
     */
    private static KingdomTutoPackets.Hud todo(ServerPlayer p, ServerLevel l, long now) {
        List<KingdomTutoPackets.Line> lines = new ArrayList<>();
        BlockPos c = KingdomManager.center();
        List<KingdomManager.GateView> gates = KingdomManager.gates();
        int gatesTotal = gates.size();
        int gatesLeft = 0;
        for (KingdomManager.GateView g : gates) if (!g.destroyed()) gatesLeft++;
        String header = null;

        if (KingdomManager.phase() == KingdomManager.Phase.ASSAULT) {
            float[] m = AltarDefense.snapshot();
            // Life values from the snapshot are rounded to whole numbers for the text.
            if (m != null) lines.add(line(WSLang.t("kingdom.tuto.todo.monolith",
                    Math.round(m[0]), Math.round(m[1])), null, false));
            lines.add(line(WSLang.t("kingdom.tuto.todo.gates", gatesLeft, gatesTotal), null, false));
            lines.add(line(WSLang.t("kingdom.tuto.todo.units", MobRegistry.size()), null, false));
            // The threat is the registered enemy closest to the centre, however far away it is.
            Entity threat = nearestThreat(l, c);
            if (threat != null) lines.add(line(WSLang.t("kingdom.tuto.todo.threat",
                    KingdomObjectives.dir8(threat.m_20185_(), threat.m_20189_())), threat.m_20183_(), false));
        } else {
            if (gentle) header = WSLang.t("kingdom.tuto.todo.gentle");
            // Tasks use stable keys so one task stays a single entry across refreshes even when
            // its text changes, such as a countdown.
            Map<String, KingdomTutoPackets.Line> cur = new LinkedHashMap<>();

            // Objectif en cours du joueur.
            KingdomObjectives.TutoView ov = KingdomObjectives.tutoView(p, now);
            if (ov != null) {
                String t = switch (ov.type()) {
                    case CONVOY -> WSLang.t("kingdom.tuto.todo.obj.convoy", ov.a(), ov.secs());
                    case CHAMPION -> WSLang.t("kingdom.tuto.todo.obj.champion", ov.secs());
                    case TREASURE -> WSLang.t("kingdom.tuto.todo.obj.treasure", ov.secs());
                    case PURIFY -> WSLang.t("kingdom.tuto.todo.obj.purify", ov.a(), ov.b(), ov.secs());
                };
                // The key is built from the type, e.g. "obj_convoy".
                cur.put("obj_" + ov.type().name().toLowerCase(), line(t, ov.target(), false));
            }

            Entity cat = nearest(p, KingdomManager.catalysts());
            if (cat != null) cur.put("catalyst", line(WSLang.t("kingdom.tuto.todo.catalyst"), cat.m_20183_(), false));

            // Portes percées : d'abord les gardes, sinon la porte si elle n'est pas protégée.
            for (KingdomManager.GateView g : gates) {
                // Only breached gates that still stand qualify: guards are shown first, otherwise
                // the gate itself if it is unshielded; a shielded gate with no guards adds
                // nothing.
                if (g.destroyed() || !g.breached()) continue;
                String dir = WSLang.t("kingdom.dir." + g.dir());
                if (g.guards() > 0 && g.guardPos() != null) {
                    cur.put("guards_" + g.dir(), line(WSLang.t("kingdom.tuto.todo.guards", dir, g.guards()), g.guardPos(), false));
                } else if (!g.shielded()) {
                    cur.put("gate_" + g.dir(), line(WSLang.t("kingdom.tuto.todo.gate", dir), g.pos(), false));
                }
            }

            int[] rq = KingdomDefenses.repairQuote(p);
            // Shown when the quote's first value is above zero, with both values put in the text.
            if (rq[0] > 0) cur.put("repair", line(WSLang.t("kingdom.tuto.todo.repair", rq[0], rq[1]), null, false));

            int money = KingdomTreasury.get(KingdomTreasury.Res.MONEY);
            // The spend task appears once money reaches the cheapest purchase.
            if (money >= KingdomDefenses.cheapestBuy()) cur.put("spend", line(WSLang.t("kingdom.tuto.todo.spend", money), null, false));

            Entity dep = nearest(p, new ArrayList<Entity>(GisementManager.deposits(l.m_7654_())));
            if (dep != null) cur.put("deposit", line(WSLang.t("kingdom.tuto.todo.deposit"), dep.m_20183_(), false));

            if (KingdomRoles.has(p, KingdomRoles.Role.AUGUR) && !KingdomOmens.options().isEmpty()
                    && KingdomOmens.chosen() == null) {
                cur.put("omen", line(WSLang.t("kingdom.tuto.todo.omen"), null, false));
            }
            ReadyManager.Status st = ReadyManager.status(p, now);
            if (st != null && !st.ready()) cur.put("ready", line(WSLang.t("kingdom.tuto.todo.ready", st.n(), st.total()), null, false));

            // seen keeps, for this Calm, every key that was ever current along with its latest
            // text; a key missing now becomes a done line. Example: once the Catalyst is gone,
            // "catalyst" shows greyed with its last text.
            LinkedHashMap<String, String> seen = SEEN.computeIfAbsent(p.m_20148_(), k -> new LinkedHashMap<>());
            for (Map.Entry<String, KingdomTutoPackets.Line> en : cur.entrySet()) seen.put(en.getKey(), en.getValue().text());
            List<KingdomTutoPackets.Line> done = new ArrayList<>();
            for (Map.Entry<String, String> en : seen.entrySet()) if (!cur.containsKey(en.getKey())) done.add(line(en.getValue(), null, true));

            // The ready line is taken out of cur so it does not count against the cap and is added
            // last. If the player turns ready after the task was seen, the seen entry makes it a
            // done line; if they were ready before any refresh, ready_done is added instead.
            KingdomTutoPackets.Line ready = cur.remove("ready");
            if (st != null && st.ready() && !seen.containsKey("ready"))
                done.add(line(WSLang.t("kingdom.tuto.todo.ready_done"), null, true));

            // Cap of four: current tasks first, then done ones; the ready line is added past the
            // cap, so a panel can hold five lines.
            for (KingdomTutoPackets.Line ln : cur.values()) if (lines.size() < 4) lines.add(ln);
            for (KingdomTutoPackets.Line ln : done) if (lines.size() < 4) lines.add(ln);
            if (ready != null) lines.add(ready);
        }
        return KingdomTutoPackets.Hud.todo(header, lines, WSLang.t("kingdom.tuto.todo.goal", gatesTotal));
    }

    /**
     * A target is centred on its block with +0.5; without one the flag is false and the
     * coordinates are 0.
     */
    private static KingdomTutoPackets.Line line(String text, BlockPos target, boolean done) {
        return new KingdomTutoPackets.Line(text, done, target != null,
                target == null ? 0.0 : target.m_123341_() + 0.5, target == null ? 0.0 : target.m_123343_() + 0.5);
    }

    /**
     * Entities that are null, fail the m_6084_ check or are in another level are skipped; with a
     * strict comparison the first one wins ties, and null comes back if none is left.
     */
    private static Entity nearest(ServerPlayer p, List<? extends Entity> list) {
        Entity best = null; double bd = Double.MAX_VALUE;
        for (Entity e : list) {
            if (e == null || !e.m_6084_() || e.m_9236_() != p.m_9236_()) continue;
            double d = e.m_20280_(p);
            if (d < bd) { bd = d; best = e; }
        }
        return best;
    }

    /**
     * Returns null when the centre is unknown or no registered enemy is found in the level.
     */
    private static Entity nearestThreat(ServerLevel l, BlockPos c) {
        if (c == null) return null;
        Entity best = null; double bd = Double.MAX_VALUE;
        for (Map.Entry<java.util.UUID, HordeEntity> en : MobRegistry.entries()) {
            Entity e = l.m_8791_(en.getKey());
            if (e == null || !e.m_6084_()) continue;
            double d = e.m_20275_(c.m_123341_() + 0.5, c.m_123342_(), c.m_123343_() + 0.5);
            if (d < bd) { bd = d; best = e; }
        }
        return best;
    }

    /**
     * Le royaume vient de tomber : segment de conseils privés, limité à deux phrases.
     * {@code playerShare} = part des kills faite par les joueurs (0..1).
     */
    static void advice(int structLost, double playerShare, int totalKills) {
        // Candidates are added in priority order (gate, Monolith, buildings, defenses, money,
        // Catalyst) and only the first two are sent.
        if (!on) return;
        List<Component> out = new ArrayList<>();
        // Porte par laquelle le plus d'ennemis sont arrivés, si au moins 3 en sont venus.
        List<KingdomManager.GateView> gates = KingdomManager.gates();
        // bestGate stays -1 when nothing was recorded; on equal counts the entry the HashMap
        // yields first is kept.
        int bestGate = -1, bestN = 0;
        for (Map.Entry<Integer, Integer> en : REACHED.entrySet())
            if (en.getValue() > bestN) { bestN = en.getValue(); bestGate = en.getKey(); }
        // The index is checked against the current list, and a gate needs at least 3 arrivals to
        // be named.
        if (bestGate >= 0 && bestGate < gates.size() && bestN >= 3)
            out.add(WSLang.c("kingdom.advice.gate", WSLang.t("kingdom.dir." + gates.get(bestGate).dir())));

        // Monolithe trop lent. Vraie seulement si on l'a vu baisser nettement (>30 % de sa vie max).
        float[] m = AltarDefense.snapshot();
        // Example: max 1000, start 900, now 500 gives a loss of 400, above 300, so the advice
        // fires; at 650 the loss of 250 does not.
        if (m != null && monoStart > 0 && monoStart - m[0] > m[1] * .3f)
            out.add(WSLang.c("kingdom.advice.monolith"));

        if (structLost > 0) out.add(WSLang.c("kingdom.advice.buildings", structLost));
        // Example: 20 kills with 80 % made by players triggers the defenses advice; fewer than 10
        // kills never does.
        if (totalKills >= 10 && playerShare > .7) out.add(WSLang.c("kingdom.advice.defenses"));

        int money = KingdomTreasury.get(KingdomTreasury.Res.MONEY);
        // Unspent money of at least 100 gives a reminder that shows the amount.
        if (money >= 100) out.add(WSLang.c("kingdom.advice.money", money));
        if (catalystMissed) out.add(WSLang.c("kingdom.advice.catalyst"));

        if (out.isEmpty()) return;
        // Deux phrases maximum.
        List<Component> top = out.subList(0, Math.min(2, out.size()));
        // Only players still in the tutorial get the header and up to two lines.
        for (ServerPlayer p : tutoPlayers()) {
            p.m_213846_(WSLang.c("kingdom.advice.head"));
            for (Component c : top) p.m_213846_(c);
        }
    }

    // ------------------------------------------------------------------
    // Tips
    // ------------------------------------------------------------------

    /** Affiche un tip UNE fois à vie (par joueur), mémorisé dans ses statistiques. */
    public static void tip(ServerPlayer p, String id) {
        // Needs an active game, a known id and a player still in the tutorial.
        if (!on || p == null || !TIPS.containsKey(id) || !inTuto(p)) return;
        Map<String, Long> s = PlayerStats.snapshotOf(p);
        if (s.getOrDefault(TIP + id, 0L) > 0) return;
        // The stat is written before the tip is shown, so each id appears once per player across
        // games until reset removes it.
        PlayerStats.add(p, TIP + id, 1L);
        // The tip text is followed by a line naming the Codex tab that TIPS maps the id to.
        Component text = Component.m_237113_("§e💡 " + WSLang.t("kingdom.tip." + id)
                + "\n§8" + WSLang.t("kingdom.tip.codex", WSLang.t("codex." + TIPS.get(id))));
        EventFeedPacket.toPlayer(p, text, "minecraft:writable_book", -7558, true);
        p.m_6330_(SoundEvents.f_11713_, SoundSource.MASTER, 1f, 1f);
    }

    /** Tip pour tous les joueurs en tuto, une seule fois par partie. */
    public static void tipAll(String id) {
        // TIPPED.add returns false for an id already sent this game; clear empties it, and tip
        // still skips players who saw the id before.
        if (!on || !TIPPED.add(id)) return;
        for (ServerPlayer p : tutoPlayers()) tip(p, id);
    }

    /**
     * Returns how many keys were removed; a null or empty hordeName clears completion for every
     * horde, otherwise only that horde, and every tip key goes either way. Returns 0 when the
     * player or its m_20194_ is null.
     */
    public static int reset(ServerPlayer p, String hordeName) {
        if (p == null || p.m_20194_() == null) return 0;
        int n = PlayerStats.removeKeys(p, k ->
                (hordeName == null || hordeName.isEmpty() ? k.startsWith(DONE) : k.equals(DONE + hordeName))
                        || k.startsWith(TIP));
        // When a game is running and the player now counts as in the tutorial, the cycle screen is
        // sent again.
        if (on && inTuto(p)) send(p, KingdomTutoPackets.Hud.cycleScreen());
        return n;
    }

    private static void send(ServerPlayer p, KingdomTutoPackets.Hud pkt) {
        // Nothing is sent while the network channel is null.
        if (p != null && NetworkHandler.CHANNEL != null) NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), pkt);
    }

    // ==================================================================
    // Bus Forge
    // ==================================================================

    @Mod.EventBusSubscriber(modid = "torlavel")
    public static final class Events {
        @SubscribeEvent
        public static void onDeath(LivingDeathEvent e) {
            // Only players who die in the kingdom level during an active tutorial get the death
            // tip.
            if (!on || !(e.getEntity() instanceof ServerPlayer p) || p.m_9236_() != KingdomManager.level()) return;
            tip(p, "death");
        }

        @SubscribeEvent
        public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
            // Logging out ends the opt-out, so the HUD is shown again after reconnecting.
            OPT_OUT.remove(e.getEntity().m_20148_());
        }
    }
}
