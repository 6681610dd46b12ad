package com.torlavel.horde.conquest;

import com.torlavel.TorlaVelMod;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.horde.benediction.RogueUpgradeManager;
import com.torlavel.horde.conquest.gen.FortressGen;
import com.torlavel.horde.conquest.gen.FortressTheme;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.ConquestPackets;
import com.torlavel.network.NetworkHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * CARTE DE PROGRESSION à CHOIX de la campagne.
 *
 * <p>L'équipe se déplace à travers une <b>carte-DAG en couches</b>. Chaque nœud porte un type
 * d'étape (forteresse, sanctuaire, trésor, marchand, malédiction, boss, camp, pacte, événement).
 * À la fin de chaque étape, un vote demande à l'équipe de choisir le prochain nœud parmi les
 * nœuds reliés.
 *
 * <h3>Génération</h3>
 * <ol>
 *   <li>Chaque couche contient 2-3 nœuds, répartis latéralement ({@code lane} ∈ [0,1]) ; une
 *       couche de boss n'en contient qu'un, toutes les {@code bossEvery} couches.</li>
 *   <li>Les connexions sont locales (lane proche) : la carte se ramifie sans se croiser.</li>
 *   <li>La distribution des types dépend de la profondeur : les étapes spéciales n'apparaissent
 *       qu'après les premières couches.</li>
 * </ol>
 *
 * <h3>Persistance</h3>
 * <p>La carte (graphe, type + thème par nœud, position courante, visités) est sérialisée via
 * {@link #save()} / {@link #load(CompoundTag)}. Les couches sont générées à l'avance ; le type
 * des nœuds lointains reste caché tant qu'il n'est pas révélé ({@link ConquestBonus#revealUntilRow}).
 *
 * <h3>Vote</h3>
 * <p>Chaque votant choisit son nœud et peut changer son choix. À la fin du {@code voteSeconds}
 * (ou immédiatement en règle {@code host}, ou quand tous ont voté), l'option majoritaire gagne
 * (les égalités sont tranchées au sort). L'écran se ferme ensuite pour tous.
 */
@Mod.EventBusSubscriber(modid = "torlavel")
public final class ConquestMap {

    private ConquestMap() {}

    /** Type d'étape posé sur un nœud. Les types jusqu'à {@code BOSS} inclus sont des forteresses. */
    public enum Type {
        /** Forteresse standard (combat). */
        COMBAT,
        /** Forteresse sanctuaire. */
        SANCTUARY,
        /** Forteresse au trésor (butin d'un palier au-dessus). */
        TREASURE,
        /** Forteresse du marchand. 1 max par couche. */
        MERCHANT,
        /** Forteresse maudite (menace aggravée). */
        CURSED,
        /** Forteresse du boss. Obligatoire à intervalles réguliers. */
        BOSS,
        /** Camp de repos (sans combat). */
        CAMP,
        /** Pacte (sans combat). */
        PACT,
        /** Événement contextuel (sans combat). */
        EVENT;

        /**
         * This depends on declaration order: every constant declared before BOSS counts as a
         * fortress. A new fortress type must go above BOSS and a new non-combat type below it.
         */
        public boolean fortress() { return ordinal() <= BOSS.ordinal(); }
        public String key() { return name().toLowerCase(Locale.ROOT); }
    }

    /** Un nœud de la carte. */
    static final class Node {
        final int id;
        final int row;
        final float lane;
        Type type;
        String theme;
        int builtN;                          // numéro réel (0 si pas encore construit)
        final List<Integer> next = new ArrayList<>();
        Node(int id, int row, float lane, Type type, String theme) {
            this.id = id; this.row = row; this.lane = lane; this.type = type; this.theme = theme;
        }
    }

    private static final Random RNG = new Random();

    private static final List<List<Node>> ROWS = new ArrayList<>();
    private static final Map<Integer, Node> BY_ID = new HashMap<>();
    private static final Set<Integer> VISITED = new HashSet<>();
    private static Node cur;
    private static int nextId;

    private static Vote vote;                // vote en cours : carte OU événement
    private static boolean mapAfterFight;    // un choix de carte se déclenchera après l'assaut en cours
    private static int base;                 // couche du premier fort de la carte

    private static final class Vote {
        final boolean event;                 // vrai = vote d'événement, faux = vote de carte
        final String eventId;                // type d'événement si event=true
        final List<Integer> options;         // ids de nœud, ou indices d'option si event=true
        final Map<UUID, Integer> votes = new LinkedHashMap<>();
        long deadline;                       // {@code server.tickCount} futur
        Vote(boolean e, String id, List<Integer> opts, long dl) {
            event = e; eventId = id; options = opts; deadline = dl;
        }
    }

    public static void reset() {
        base = 0;
        ROWS.clear(); BY_ID.clear(); VISITED.clear();
        cur = null; nextId = 0; vote = null; mapAfterFight = false;
    }

    /** Démarre la carte de la campagne par un CAMP unique qui ouvre sur trois choix de fort. */
    public static void startChoice() {
        reset();
        base = 1;
        Node camp = new Node(nextId++, 0, 0.5F, Type.CAMP, "");
        List<Node> r0 = new ArrayList<>(); r0.add(camp); ROWS.add(r0);
        BY_ID.put(camp.id, camp); cur = camp; VISITED.add(camp.id);
        List<FortressTheme> themes = new ArrayList<>(FortressTheme.all());
        Collections.shuffle(themes, RNG);
        List<Node> r1 = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // With fewer than three themes, the choices repeat. With none, the theme is "stone".
            String th = themes.isEmpty() ? "stone" : themes.get(i % themes.size()).id;
            Node x = new Node(nextId++, 1, (i + 0.5F) / 3F, Type.COMBAT, th);
            r1.add(x); BY_ID.put(x.id, x); link(camp, x);
        }
        ROWS.add(r1);
        ensureAhead();
    }

    /** Vrai quand le CAMP de départ attend le vote de l'équipe pour fixer la base. */
    public static boolean choosingStart() {
        // Only startChoice sets base to 1. Row 0 there is the opening camp.
        return cur != null && base == 1 && cur.row == 0;
    }

    /** Ouvre le vote de départ : choix parmi les forts reliés au nœud courant, sans option de sortie. */
    static void openStartVote(MinecraftServer server) {
        ensureAhead();
        vote = new Vote(false, "", new ArrayList<>(cur.next),
                now(server) + Math.max(5, ConquestRules.cfg().voteSeconds) * 20L);
        sendAll(server);
        for (ServerPlayer p : voters(server)) p.m_6330_(SoundEvents.f_11713_, SoundSource.MASTER, 1F, 0.8F);
    }

    /** Rappel : pousse l'écran aux votants qui n'ont pas encore voté (vote de départ ou vote de carte). */
    static void remindStart(MinecraftServer server) {
        if (vote == null || vote.event) return;
        // Event votes are skipped. Only players without a ballot get the screen again.
        for (ServerPlayer p : voters(server))
            if (!vote.votes.containsKey(p.m_20148_())) send(p, true);
    }

    /** Démarre la carte de la campagne par une forteresse unique (CAMP pour la carte "à choix"). */
    public static void start(String theme) {
        reset();
        Node n0 = new Node(nextId++, 0, 0.5F, Type.COMBAT, theme);
        n0.builtN = 1;
        List<Node> r0 = new ArrayList<>();
        r0.add(n0);
        ROWS.add(r0);
        BY_ID.put(n0.id, n0);
        cur = n0;
        VISITED.add(n0.id);
        ensureAhead();
    }

    /** Vrai si un vote est en cours. */
    public static boolean voting() { return vote != null; }

    /** Type du nœud courant. */
    public static Type currentType() { return cur == null ? null : cur.type; }

    /** Numéro de la forteresse courante. */
    public static int currentBuiltN() { return cur == null ? 0 : cur.builtN; }

    static int curId() { return cur == null ? -1 : cur.id; }
    static int curRow() { return cur == null ? 0 : cur.row; }

    /** Ids des nœuds forteresse (hors boss) d'une profondeur donnée.
     *
     * <p>Les couches manquantes sont générées, au plus 20 couches au-delà du nœud courant. */
    static List<Integer> lairCandidates(int row) {
        List<Integer> out = new ArrayList<>();
        // Missing rows are generated up to 20 rows past the current node. A deeper request returns
        // an empty list.
        if (cur != null) while (ROWS.size() <= row && ROWS.size() < cur.row + 20) addRow();
        if (row < 0 || row >= ROWS.size()) return out;
        for (Node x : ROWS.get(row)) if (x.type.fortress() && x.type != Type.BOSS) out.add(x.id);
        return out;
    }

    public static boolean beforeBoss() {
        if (cur == null) return false;
        for (int id : cur.next) { Node nx = BY_ID.get(id); if (nx != null && nx.type == Type.BOSS) return true; }
        return false;
    }

    // ===== GÉNÉRATION =====

    private static void ensureAhead() {
        while (ROWS.size() <= cur.row + 7) addRow();
    }

    private static void addRow() {
        HordeConfigMultiData.ConquestSettings c = ConquestRules.cfg();
        int r = ROWS.size();
        List<Node> prev = ROWS.get(r - 1);
        int every = Math.max(2, c.bossEvery);
        List<Node> row = new ArrayList<>();
        int rr = r - base;                                        // profondeur relative à la base
        int estN = 1 + rr;                                        // n estimé de cette couche

        // A row is a lone boss whenever its depth past the base is a multiple of the interval. The
        // interval is clamped to at least 2, which rules out a zero modulo and keeps at least one
        // ordinary row between bosses. Example: bossEvery 5 with base 1 puts bosses on rows 6, 11,
        // 16. Rows built by hand are never passed through here, so the depth is always at least 1.
        if (rr % every == 0) {
            // BOSS seul
            row.add(new Node(nextId++, r, 0.5F, Type.BOSS, randomTheme()));
        } else {
            int w = 2 + RNG.nextInt(2);                           // 2..3 nœuds
            boolean fortress = false;
            boolean merchant = false;
            for (int i = 0; i < w; i++) {
                Type t = pickType(estN, rr, merchant);
                if (t == Type.MERCHANT) merchant = true;
                if (t.fortress()) fortress = true;
                // Lanes are centred in equal slices: two nodes sit at 0.25 and 0.75, three at
                // about 0.17, 0.5 and 0.83.
                float ln = (i + 0.5F) / w;
                row.add(new Node(nextId++, r, ln, t, randomTheme()));
            }
            // If the draw produced no fortress, one random node is turned into COMBAT. Every
            // non-boss row therefore offers at least one fight.
            if (!fortress) row.get(RNG.nextInt(w)).type = Type.COMBAT;
        }
        for (Node x : row) BY_ID.put(x.id, x);

        // Liens descendants : chaque nœud du prev → 1 ou 2 nœuds proches latéralement.
        for (Node a : prev) {
            Node best = null;
            Node second = null;
            for (Node b : row) {
                // Tracks the nearest and second-nearest lanes. The comparison is strict, so on
                // equal distance the earlier node in the row keeps its place.
                if (best == null || Math.abs(b.lane - a.lane) < Math.abs(best.lane - a.lane)) { second = best; best = b; }
                else if (second == null || Math.abs(b.lane - a.lane) < Math.abs(second.lane - a.lane)) second = b;
            }
            link(a, best);
            // A second link is made only when that node is within half the lane width. It is
            // always made below a single-node row such as a boss or camp, and otherwise with a 55%
            // chance, so paths branch without crossing far.
            if (second != null && Math.abs(second.lane - a.lane) <= 0.5F && (prev.size() == 1 || RNG.nextDouble() < 0.55)) {
                link(a, second);
            }
        }
        // Nœuds orphelins de la nouvelle couche : on leur donne un lien amont.
        for (Node b : row) {
            boolean in = false;
            for (Node a : prev) if (a.next.contains(b.id)) { in = true; break; }
            if (!in) {
                Node best = null;
                for (Node a : prev) if (best == null || Math.abs(a.lane - b.lane) < Math.abs(best.lane - b.lane)) best = a;
                link(best, b);
            }
        }
        ROWS.add(row);
    }

    private static void link(Node a, Node b) {
        if (a == null || b == null) return;
        if (!a.next.contains(b.id)) a.next.add(b.id);
    }

    private static Type pickType(int estN, int row, boolean merchantTaken) {
        HordeConfigMultiData.ConquestSettings c = ConquestRules.cfg();
        // The order of this array must match the weight array below, because the depth rules zero
        // weights by fixed index.
        Type[] ts = { Type.COMBAT, Type.SANCTUARY, Type.TREASURE, Type.MERCHANT, Type.CURSED,
                Type.CAMP, Type.PACT, Type.EVENT };
        int[] w = {
                c.weightCombat, c.weightSanctuary, c.weightTreasure,
                merchantTaken ? 0 : c.weightMerchant,
                c.weightCursed, c.weightCamp, c.weightPact, c.weightEvent };
        // Ni trésor, ni marchand, ni événement avant n2 ; ni maudit ni pacte avant n3.
        if (estN < 2) { w[2] = 0; w[3] = 0; w[7] = 0; }
        // The parameter receives the depth relative to the base, not the absolute row. Camp, pact
        // and event are excluded on the first relative row.
        if (estN < 3) { w[4] = 0; w[6] = 0; }
        // Ni camp, ni pacte, ni événement sur les premières couches
        if (row <= 1) { w[5] = 0; w[6] = 0; w[7] = 0; }
        // Negative weights count as zero. If every weight ends up zero, the result falls back to
        // COMBAT.
        int total = 0;
        for (int x : w) total += Math.max(0, x);
        if (total <= 0) return Type.COMBAT;
        // Weighted draw. With weights 5, 2 and 1 the total is 8, and a draw of 6 lands in the
        // second bucket, which covers 5 to 6.
        int r = RNG.nextInt(total);
        int acc = 0;
        for (int i = 0; i < ts.length; i++) { acc += Math.max(0, w[i]); if (r < acc) return ts[i]; }
        return Type.COMBAT;
    }

    private static String randomTheme() {
        List<FortressTheme> all = FortressTheme.all();
        return all.isEmpty() ? "stone" : all.get(RNG.nextInt(all.size())).id;
    }

    private static int curN() {
        ConquestFortress f = ConquestManager.current();
        return f != null ? f.n : 0;
    }

    private static int nOf(Node x) {
        if (x.builtN > 0) return x.builtN;
        if (!x.type.fortress()) return 0;
        // Estimates the number of a fortress not yet built from how many rows lie ahead. Example:
        // current fort 4, node two rows ahead, estimate 6. A node at or behind the current row
        // gets current + 1. Requires a current node.
        return curN() + Math.max(1, x.row - cur.row);
    }

    private static boolean revealed(Node x) {
        // The type stays visible for bosses, visited nodes, the next two rows, and any row up to
        // the purchased reveal limit.
        return x.type == Type.BOSS || VISITED.contains(x.id)
                || x.row <= cur.row + 2 || x.row <= ConquestBonus.revealUntilRow;
    }

    /** Multiplicateur de menace d'un type de nœud. */
    static double typeThreat(Type t) {
        HordeConfigMultiData.ConquestSettings c = ConquestRules.cfg();
        return switch (t) {
            case MERCHANT -> c.merchantThreat;
            case CURSED -> c.cursedThreat;
            default -> 1.0;
        };
    }

    // ===== VOTE =====

    /** Clic sur le monolithe : rouvre le vote en cours, sinon ouvre le vote de pacte en attente,
     * sinon le vote de carte. Rien pendant qu'une îsle se bâtit ; refusé tant que l'assaut
     * d'un événement n'est pas fini. */
    public static void monolith(ServerPlayer p) {
        MinecraftServer server = p.m_20194_();
        if (cur == null) return;
        if (islandBuilding) return;                               // une îsle se bâtit
        if (mapAfterFight) { p.m_5661_(WSLang.c("conquest.map_fight"), true); return; }
        if (vote != null) {
            send(p, true);                                        // rappel du vote en cours
        } else if (ConquestPacts.pending()) {
            openEventVote(server, "camp_pact");                   // pacte en attente
        } else {
            openMapVote(server);
        }
    }

    // ===== OUVERTURE D'UN VOTE =====

    private static List<ServerPlayer> voters(MinecraftServer server) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : server.m_6846_().m_11314_())
            if (ConquestManager.member(p.m_20148_()) && ConquestManager.inDim(p)) out.add(p);
        return out;
    }

    private static long now(MinecraftServer server) { return server.m_129921_(); }

    static void openMapVote(MinecraftServer server) {
        ensureAhead();
        List<Integer> opts = new ArrayList<>(cur.next);
        // Only the map vote carries -2. The start vote and event votes have no cash-out entry.
        opts.add(-2);                                             // -2 = encaisser et quitter
        vote = new Vote(false, "",
                opts, now(server) + Math.max(5, ConquestRules.cfg().voteSeconds) * 20L);
        sendAll(server);
        for (ServerPlayer p : voters(server)) p.m_6330_(SoundEvents.f_11713_, SoundSource.MASTER, 1F, 0.8F);
    }

    static void openEventVote(MinecraftServer server, String eventId) {
        List<Integer> opts = new ArrayList<>();
        for (int i = 0; i < ConquestEvents.options(eventId).size(); i++) opts.add(i);
        vote = new Vote(true, eventId, opts, now(server) + Math.max(5, ConquestRules.cfg().voteSeconds) * 20L);
        sendAll(server);
        for (ServerPlayer p : voters(server)) p.m_6330_(SoundEvents.f_144243_, SoundSource.MASTER, 1F, 0.7F);
    }

    private static void sendAll(MinecraftServer server) { for (ServerPlayer p : voters(server)) send(p); }

    private static List<ConquestPackets.VoteView> voteViews(MinecraftServer server) {
        List<ConquestPackets.VoteView> out = new ArrayList<>();
        if (vote == null) return out;
        List<ServerPlayer> vs = voters(server);
        for (int i = 0; i < vs.size(); i++) {
            ServerPlayer q = vs.get(i);
            ConquestBanner b = ConquestStandards.bannerOf(q);
            if (b == null) b = ConquestProfile.chosen(q);
            out.add(new ConquestPackets.VoteView(q.m_36316_().getName(), i,
                    vote.votes.getOrDefault(q.m_20148_(), -9), q.m_20148_(), b.ordinal(),
                    ConquestProfile.rank(q, b), ConquestProfile.design(q, b)));
        }
        return out;
    }

    private static void send(ServerPlayer p) { send(p, false); }

    private static void send(ServerPlayer p, boolean force) {
        if (vote == null) return;
        MinecraftServer server = p.m_20194_();
        // Whole seconds left, rounded down and never negative.
        int secs = (int) Math.max(0L, (vote.deadline - now(server)) / 20L);
        int team = voters(server).size();
        // -9 marks a player who has not voted.
        int mine = vote.votes.getOrDefault(p.m_20148_(), -9);
        boolean can = ConquestManager.member(p.m_20148_());
        if (vote.event) {
            List<ConquestPackets.OptView> opts = new ArrayList<>();
            List<String> keys = ConquestEvents.options(vote.eventId);
            for (int i = 0; i < keys.size(); i++)
                opts.add(new ConquestPackets.OptView(keys.get(i), ConquestEvents.available(server, vote.eventId, i)));
            NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                    new ConquestPackets.EventOpen(vote.eventId, opts, voteViews(server), secs, team, mine, can, force));
        } else {
            NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                    new ConquestPackets.MapOpen(view(server), cur.row, curN(), ConquestManager.conquered(),
                            ConquestBonus.trophies(), (float) ConquestBonus.prMult(), ConquestBonus.discount(),
                            ConquestLives.lives(p.m_20148_()), ConquestLoot.worth(p),
                            voteViews(server), secs, team, mine, can,
                            ConquestLives.maxLives(p.m_20148_()),
                            typeBonus(), typeBless(), RogueUpgradeManager.levels(p),
                            ConquestPrisoner.mapNote(), ConquestPacts.mapNote()));
        }
    }

    /** Bonus détail par Type — affiché sous la légende de la carte. */
    private static float[] typeBonus() {
        HordeConfigMultiData.ConquestSettings c = ConquestRules.cfg();
        float[] b = new float[Type.values().length];
        b[Type.COMBAT.ordinal()] = (float) (c.bonusCombatPr * 100.0);
        b[Type.SANCTUARY.ordinal()] = c.bonusSanctuaryRerolls;
        b[Type.TREASURE.ordinal()] = (float) (c.bonusTreasurePr * 100.0);
        b[Type.MERCHANT.ordinal()] = c.bonusMerchantDiscount;
        b[Type.CURSED.ordinal()] = (float) (c.bonusCursedPr * 100.0);
        b[Type.BOSS.ordinal()] = c.bonusBossLives;
        return b;
    }

    /** Bonus de bénédiction par Type. */
    private static int[] typeBless() {
        int[] b = new int[Type.values().length];
        for (Type t : Type.values()) b[t.ordinal()] = ConquestRun.blessBoost(t);
        return b;
    }

    private static List<ConquestPackets.NodeView> view(MinecraftServer server) {
        List<ConquestPackets.NodeView> out = new ArrayList<>();
        // At least 1, so the threat reference is always a real team size.
        int team = Math.max(1, voters(server).size());
        // Référence : budget du premier fort pour un joueur
        double base = ConquestRules.budget(1, 0, 1);
        Set<Integer> sent = new HashSet<>();
        List<Node> nodes = new ArrayList<>();
        // Sends a window from one row behind to four rows ahead. The row behind contributes only
        // visited nodes, and on the current row only the current node is sent.
        for (int r = Math.max(0, cur.row - 1); r <= Math.min(ROWS.size() - 1, cur.row + 4); r++)
            for (Node x : ROWS.get(r))
                if (x.row >= cur.row || VISITED.contains(x.id))
                    if (x.row == cur.row ? (x == cur) : true) { nodes.add(x); sent.add(x.id); }
        for (Node x : nodes) {
            // State codes: 2 is current, 1 is visited, 3 is directly reachable, and 0 is anything
            // else.
            int state = (x == cur) ? 2 : (VISITED.contains(x.id) ? 1 : (cur.next.contains(x.id) ? 3 : 0));
            boolean rev = revealed(x);
            int n = nOf(x);
            float threat = 0; int tier = 0; int floors = 0;
            if (x.type.fortress() && n > 0) {
                // Threat is the team budget for this fort divided by a one-player first-fort
                // budget, times the type multiplier. Example: a ratio of 3 on a node with a 1.5
                // multiplier gives 4.5.
                threat = (float) (ConquestRules.budget(n, 0, team) / base * typeThreat(x.type));
                // The loot tier gains one on treasure nodes and is capped at 3.
                tier = Math.min(3, ConquestLoot.tier(n) + (x.type == Type.TREASURE ? 1 : 0));
                floors = (x.type == Type.BOSS) ? 1 : FortressGen.floorsFor(n);
            }
            // Edges are filtered to nodes in this view, so the client never receives a link to a
            // node it was not sent.
            int[] next = x.next.stream().filter(sent::contains).mapToInt(Integer::intValue).toArray();
            // Hidden nodes go out with type -1 and zeroed number, theme and stats.
            out.add(new ConquestPackets.NodeView(x.id, x.row, x.lane, rev ? x.type.ordinal() : -1,
                    rev ? n : 0, rev ? x.theme : "", state, next, rev ? threat : 0F, rev ? tier : 0, rev ? floors : 0,
                    ConquestNemesis.mapFlags(x.id)));
        }
        return out;
    }

    /** Invite les votants à approcher le monolithe pour rouvrir la carte. */
    private static void hintMonolith(MinecraftServer server) {
        for (ServerPlayer p : voters(server)) p.m_213846_(WSLang.c("conquest.isle.monolith_hint"));
    }

    // ===== VOTE (clic titulaire) =====

    /** Vote sur l'îsle d'un événement.
     * Vrai si un vote d'événement était ouvert et que le clic lui est adressé. */
    public static boolean postVote(ServerPlayer p, int option) {
        if (vote == null || !vote.event) return false;
        if (!ConquestEvents.available(p.m_20194_(), vote.eventId, option)) {
            p.m_5661_(WSLang.c("conquest.isle.unavailable"), true);
            return true;
        }
        p.m_5661_(WSLang.c("conquest.isle.voted", WSLang.t(ConquestEvents.options(vote.eventId).get(option))), true);
        onVote(p, 1, option);
        return true;
    }

    public static void onVote(ServerPlayer p, int kind, int value) {
        // Kind 1 targets an event vote and any other kind targets a map vote. A click of the wrong
        // kind is ignored.
        if (vote == null || (kind == 1) != vote.event) return;
        if (!ConquestManager.member(p.m_20148_())) return;
        // Only values listed as options are accepted, so a click left over from an earlier vote is
        // dropped.
        if (!vote.options.contains(value)) return;
        MinecraftServer server = p.m_20194_();
        if (vote.event) {
            // Vote événement : refuse si l'option n'est pas disponible
            if (!ConquestEvents.available(server, vote.eventId, value)) return;
        }
        // A later ballot replaces the earlier one, which lets a voter change their choice.
        vote.votes.put(p.m_20148_(), value);
        boolean host = "host".equalsIgnoreCase(ConquestRules.cfg().voteRule)
                && p.m_20148_().equals(ConquestManager.leader());
        boolean all = true;
        // Only members online in the conquest dimension are counted. Absent members do not hold
        // the vote open.
        for (ServerPlayer q : voters(server)) if (!vote.votes.containsKey(q.m_20148_())) { all = false; break; }
        if (host || all) resolve(server);
        else sendAll(server); // refait l'affichage avec les choix de chacun
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || cur == null || !ConquestManager.active()) return;
        MinecraftServer server = e.getServer();
        long t = now(server);
        // Runs every 10 ticks. The checks on multiples of 20 then fire once per second.
        if (t % 10L != 0) return;
        // Tant que personne n'a voté, l'échéance est repoussée.
        if (vote != null && vote.votes.isEmpty())
            vote.deadline = t + Math.max(5, ConquestRules.cfg().voteSeconds) * 20L;
        if (vote != null && t >= vote.deadline) resolve(server);
        else if (vote != null && t % 20L == 0) sendAll(server);   // rafraîchit compte à rebours + votes
        // Particules sur la pierre de serment tant qu'un pacte est en attente.
        BlockPos oath = EventIsle.oathStone();
        if (oath != null && ConquestPacts.pending() && t % 20L == 0) {
            ServerLevel cd = server.m_129880_(ConquestManager.DIM);
            if (cd != null) cd.m_8767_(ParticleTypes.f_123809_,
                    oath.m_123341_() + 0.5, oath.m_123342_() + 1.4, oath.m_123343_() + 0.5, 12, 0.3, 0.4, 0.3, 0.6);
        }
        if (mapAfterFight && ConquestRun.eventFightOver()) {
            mapAfterFight = false;
            if (EventIsle.center() != null) hintMonolith(server);
            else openMapVote(server);
        }
    }

    private static void resolve(MinecraftServer server) {
        // The vote is cleared before any action. This lets later steps open a fresh vote, and a
        // second resolve on the same tick returns early.
        Vote v = vote;
        if (v == null) return;
        vote = null;
        Map<Integer, Integer> count = new HashMap<>();
        for (int o : v.votes.values()) count.merge(o, 1, Integer::sum);
        int winner;
        // Under the host rule, the leader's ballot decides outright, whatever the count. Otherwise
        // the majority wins.
        if ("host".equalsIgnoreCase(ConquestRules.cfg().voteRule) && v.votes.containsKey(ConquestManager.leader()))
            winner = v.votes.get(ConquestManager.leader());
        else if (count.isEmpty()) {
            // Personne n'a voté → dernière option pour un événement,
            // nœud au hasard (hors -2) pour la carte
            if (v.event) winner = v.options.get(v.options.size() - 1);
            else {
                // The cash-out entry is removed from a random pick. Cash-out is chosen only if no
                // node is left.
                List<Integer> isles = new ArrayList<>(v.options); isles.remove(Integer.valueOf(-2));
                winner = isles.isEmpty() ? -2 : isles.get(RNG.nextInt(isles.size()));
            }
        }
        else {
            int best = -1; List<Integer> tied = new ArrayList<>();
            for (Map.Entry<Integer, Integer> en : count.entrySet()) {
                if (en.getValue() > best) { best = en.getValue(); tied.clear(); tied.add(en.getKey()); }
                else if (en.getValue() == best) tied.add(en.getKey());
            }
            // Options tied on the highest count are settled at random.
            winner = tied.get(RNG.nextInt(tied.size()));
        }
        // Ferme les écrans clients
        for (ServerPlayer p : voters(server))
            NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new ConquestPackets.Close());
        if (v.event && v.eventId.equals("camp_pact")) {
            // Pacte de camp : on applique l'option gagnante, puis on revient à la carte.
            ConquestPacts.choose(server, winner);
            openMapVote(server);
        } else if (v.event) {
            // When the event starts a fight, the map vote waits until the tick handler sees that
            // the fight is over.
            boolean fight = ConquestEvents.apply(server, v.eventId, winner);
            if (fight) mapAfterFight = true;
            else if (EventIsle.center() != null) hintMonolith(server);   // la carte se rouvre au monolithe
            else openMapVote(server);
        } else if (winner == -2) {
            // Encaissement : au nom du leader s'il est en ligne, sinon du premier votant.
            ServerPlayer who = server.m_6846_().m_11259_(ConquestManager.leader());
            // Falls back to the first voter present when the leader is offline.
            if (who == null && !voters(server).isEmpty()) who = voters(server).get(0);
            if (who != null) ConquestManager.cashOut(server, who);
        } else {
            // An unknown id yields null, which choose ignores.
            choose(server, BY_ID.get(winner));
        }
    }

    private static void choose(MinecraftServer server, Node node) {
        if (node == null) return;
        // If the fortress cannot be built, the previous node and visited set are restored and the
        // same kind of vote is reopened.
        Node from = cur;
        cur = node;
        VISITED.add(node.id);
        ensureAhead();
        for (ServerPlayer p : voters(server))
            p.m_213846_(WSLang.c("conquest.map_chosen", WSLang.t("conquest.type." + node.type.key())));
        if (node.type.fortress()) {
            if (ConquestManager.current() == null) {
                if (!ConquestManager.firstFortress(server, node.theme)) { cur = from; VISITED.remove(node.id); openStartVote(server); return; }
                // The first fortress built on this map is number 1.
                node.builtN = 1;
            } else {
                if (!ConquestManager.nextFortress(server, node.theme, node.type)) { cur = from; VISITED.remove(node.id); openMapVote(server); return; }
                ConquestFortress f = ConquestManager.current();
                // The node records the number the manager actually assigned, which may differ from
                // the estimate.
                if (f != null) node.builtN = f.n;
            }
            // Fortress nodes stop here. Only non-combat steps build an event island.
            return;
        }
        ConquestNemesis.onArrive(node.id, node.row);
        ConquestPrisoner.onArrive(server, null);
        ConquestChronicle.isle(node.id, node.type, "", 0);
        ConquestStandards.onStop(server);
        // Étape sans combat : une îsle d'événement est bâtie, puis camp ou vote d'événement.
        String evId = switch (node.type) {
            case CAMP -> "camp";
            case PACT -> "pact";
            // EVENT nodes draw an event sized for the next fortress number.
            default   -> ConquestEvents.pick(server, curN() + 1);
        };
        Runnable start = () -> {
            switch (node.type) {
                case CAMP -> {
                    ConquestEvents.apply(server, "camp", 0);
                    ConquestPacts.atCamp();
                    if (ConquestPacts.pending()) for (ServerPlayer p : voters(server))
                        p.m_213846_(WSLang.c("conquest.pact.camp_hint"));
                    hintMonolith(server);
                }
                default -> openEventVote(server, evId);
            }
        };
        ConquestFortress here = ConquestManager.current();
        ServerLevel cd = server.m_129880_(ConquestManager.DIM);
        if (here != null && cd != null) {
            // While this flag is set, the monolith does nothing and the test launcher refuses. The
            // build callback clears it.
            islandBuilding = true;
            EventIsle.build(cd, here, evId,
                    node.type == Type.CAMP ? 0 : ConquestEvents.options(evId).size(), () -> {
                islandBuilding = false;
                ConquestRun.atEventIsle(server);
                start.run();
            });
        } else start.run();
        TorlaVelMod.LOGGER.info("[Conquête] Étape sans combat : {} ({}).", node.type, evId);
    }

    /** Lance directement une îsle d'événement donnée (test). Faux si la carte, le fort courant ou
     * la dimension manquent, ou si une îsle se bâtit déjà. */
    public static boolean testEvent(MinecraftServer server, String id) {
        ConquestFortress here = ConquestManager.current();
        ServerLevel cd = server.m_129880_(ConquestManager.DIM);
        if (cur == null || here == null || cd == null || islandBuilding) return false;
        // A pending vote or post-fight map is discarded before the test island.
        vote = null; mapAfterFight = false;
        islandBuilding = true;
        boolean camp = id.equals("camp");
        EventIsle.build(cd, here, id, camp ? 0 : ConquestEvents.options(id).size(), () -> {
            islandBuilding = false;
            ConquestRun.atEventIsle(server);
            if (camp) {
                ConquestEvents.apply(server, "camp", 0);
                ConquestPacts.atCamp();
                hintMonolith(server);
            } else openEventVote(server, id);
        });
        return true;
    }

    /** Ids des événements disponibles, camp et pacte compris. */
    public static List<String> eventIds() {
        List<String> out = new ArrayList<>(List.of("camp", "pact"));
        out.addAll(ConquestEvents.ids());
        return out;
    }

    /** Avance sans vote vers le premier nœud forteresse suivant (à défaut le premier suivant),
     * en y reportant le type et le numéro du fort donné. */
    static void forceAdvance(ConquestFortress f) {
        if (cur == null) return;
        vote = null; mapAfterFight = false;
        Node pick = null;
        for (int id : cur.next) {
            Node x = BY_ID.get(id);
            if (x != null && x.type.fortress()) { pick = x; break; }
        }
        if (pick == null && !cur.next.isEmpty()) pick = BY_ID.get(cur.next.get(0));
        if (pick == null) return;
        // The chosen node takes the type and number of the fort actually running.
        pick.type = f.type; pick.builtN = f.n;                    // le nœud rend compte de ce qui s'y joue
        cur = pick; VISITED.add(pick.id);
        ensureAhead();
    }

    // ===== PERSISTANCE =====

    static CompoundTag save() {
        CompoundTag t = new CompoundTag();
        // When there is no map the tag is empty, and load rejects it.
        if (cur == null) return t;
        ListTag l = new ListTag();
        for (List<Node> row : ROWS) for (Node x : row) {
            CompoundTag n = new CompoundTag();
            n.m_128405_("id", x.id); n.m_128405_("row", x.row); n.m_128350_("lane", x.lane);
            n.m_128359_("type", x.type.name()); n.m_128359_("theme", x.theme == null ? "" : x.theme);
            n.m_128405_("built", x.builtN);
            n.m_128385_("next", x.next.stream().mapToInt(Integer::intValue).toArray());
            l.add(n);
        }
        t.m_128365_("nodes", l);
        t.m_128405_("cur", cur.id);
        t.m_128405_("nextId", nextId);
        t.m_128405_("base", base);
        t.m_128385_("visited", VISITED.stream().mapToInt(Integer::intValue).toArray());
        return t;
    }

    /** Restaure la carte. Retourne {@code false} si le tag est vide ou incohérent. */
    static boolean load(CompoundTag t) {
        reset();
        ListTag l = t.m_128437_("nodes", 10);
        if (l.isEmpty()) return false;
        for (int i = 0; i < l.size(); i++) {
            CompoundTag n = l.m_128728_(i);
            // An unknown type name loads as COMBAT instead of failing.
            Type ty; try { ty = Type.valueOf(n.m_128461_("type")); } catch (IllegalArgumentException e) { ty = Type.COMBAT; }
            Node x = new Node(n.m_128451_("id"), n.m_128451_("row"), n.m_128457_("lane"), ty, n.m_128461_("theme"));
            x.builtN = n.m_128451_("built");
            for (int id : n.m_128465_("next")) x.next.add(id);
            while (ROWS.size() <= x.row) ROWS.add(new ArrayList<>());
            ROWS.get(x.row).add(x);
            BY_ID.put(x.id, x);
        }
        cur = BY_ID.get(t.m_128451_("cur"));
        nextId = t.m_128451_("nextId");
        base = t.m_128451_("base");
        for (int id : t.m_128465_("visited")) VISITED.add(id);
        // Any missing current node or an empty row left by the padding rejects the whole tag. The
        // map is reset so no partial state remains.
        if (cur == null || ROWS.stream().anyMatch(List::isEmpty)) { reset(); return false; }
        ensureAhead();
        return true;
    }

    // ===== CARTOGRAPHIE (carte étendue) =====

    /** Révèle le type des nœuds jusqu'à quatre couches au-delà de la couche courante. */
    static void revealMore() {
        // Requires a current node.
        ConquestBonus.revealUntilRow = cur.row + 4;
    }

    // Vrai pendant qu'une îsle d'événement se bâtit.
    private static boolean islandBuilding;
}
