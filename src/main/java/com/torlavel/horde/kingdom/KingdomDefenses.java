package com.torlavel.horde.kingdom;

import com.torlavel.altar.AltarDefense;
import com.torlavel.entity.GisementEntity;
import com.torlavel.entity.KingdomSoldier;
import com.torlavel.horde.kingdom.vocation.Voc;
import com.torlavel.horde.kingdom.vocation.VocationXp;
import com.torlavel.horde.rift.RiftManager;
import com.torlavel.i18n.WSLang;
import com.torlavel.registry.ModEntities;

import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Les défenses du royaume : bâtiments achetés sur le trésor (collecteurs, casernes, tours), portes
 * des murs, soldats des casernes, et ruines à reconstruire quand l'ennemi les abat.
 */
public final class KingdomDefenses {

    private KingdomDefenses() {}

    private static final Random RNG = new Random();

    /** Défenses chargées (toutes dimensions confondues), par position. */
    private static final Map<BlockPos, ServerLevel> DEFENSES = new LinkedHashMap<>();
    /** Soldats levés par caserne pendant l'Assaut. */
    private static final Map<BlockPos, List<UUID>> SOLDIERS = new HashMap<>();
    /** Ruines : position de référence → ce qu'il faut reposer. */
    private static final Map<BlockPos, Ruin> RUINS = new LinkedHashMap<>();
    /** Bloc qu'un joueur est en train de casser (une porte cassée à la main n'est pas une brèche). */
    static BlockPos playerBreaking;
    /** Vrai pendant qu'on démonte ou reconstruit une porte (pas de brèche en chaîne). */
    private static boolean busy;

    /** Ce qui a été abattu : les cases et leurs états, la sorte de défense (null = porte), son niveau et son prix. */
    private record Ruin(List<BlockPos> cells, List<BlockState> states, DefenseBlock.Kind kind, int level, int price) {
        boolean covers(BlockPos p) {
            return cells.contains(p);
        }
    }

    // ------------------------------------------------------------------
    // Registre et paramètres
    // ------------------------------------------------------------------

    static void register(ServerLevel l, BlockPos p) {
        DEFENSES.put(p.m_7949_(), l);
    }

    static void unregister(BlockPos p) {
        DEFENSES.remove(p);
    }

    /** Rangées de stockage d'un collecteur : 3 au niveau 1, +1 par niveau, 6 au plus. */
    public static int storageRows(int level) {
        return Math.max(1, Math.min(6, 2 + level));
    }

    /** Rayon de ramassage d'un collecteur : 4 + 4 par niveau. */
    public static int collectRadius(int level) {
        return 4 + 4 * Math.max(1, level);
    }

    /** Remise du Bâtisseur sur les achats. */
    private static double discount() {
        return KingdomRoles.present(KingdomRoles.Role.BUILDER) ? Voc.base(KingdomRoles.Role.BUILDER, "discount", 0.10) : 0.0;
    }

    /** Prix du niveau {@code level} d'une défense. */
    public static int price(DefenseBlock.Kind k, int level) {
        return (int) Math.ceil(k.price * Math.max(1, level) * (1.0 - discount()));
    }

    /** Prix du moins cher des bâtiments à acheter. */
    public static int cheapestBuy() {
        int best = Integer.MAX_VALUE;
        for (DefenseBlock.Kind k : DefenseBlock.Kind.values()) best = Math.min(best, price(k, 1));
        return best;
    }

    /** Parcourt les défenses (celles du royaume quand il est actif). */
    public static void forEachDefense(BiConsumer<BlockPos, DefenseBlock.Kind> fn) {
        ServerLevel kl = KingdomManager.isActive() ? KingdomManager.level() : null;
        for (Map.Entry<BlockPos, ServerLevel> en : new ArrayList<>(DEFENSES.entrySet())) {
            if (kl != null && en.getValue() != kl) continue;
            if (en.getValue().m_7702_(en.getKey()) instanceof DefenseBlockEntity be) fn.accept(en.getKey(), be.kind());
        }
    }

    /** Collecteurs à moins de {@code range} blocs (lui compris), rangés par position. */
    public static List<BlockPos> nearbyCollectors(BlockPos pos, int range) {
        List<BlockPos> out = new ArrayList<>();
        double r2 = (double) range * range;
        for (Map.Entry<BlockPos, ServerLevel> en : DEFENSES.entrySet()) {
            BlockPos p = en.getKey();
            if (p.m_123331_(pos) > r2) continue;
            if (en.getValue().m_7702_(p) instanceof DefenseBlockEntity be && be.kind() == DefenseBlock.Kind.COLLECTOR) out.add(p);
        }
        if (!out.contains(pos)) out.add(pos.m_7949_());
        out.sort(Comparator.comparingInt(BlockPos::m_123341_).thenComparingInt(BlockPos::m_123343_)
                .thenComparingInt(BlockPos::m_123342_));
        return out;
    }

    // ------------------------------------------------------------------
    // Achat, amélioration, description
    // ------------------------------------------------------------------

    /** Amélioration d'un bâtiment (accroupi + clic droit), payée sur le trésor ou la bourse. */
    static void upgrade(ServerPlayer sp, BlockPos pos) {
        if (!(sp.m_9236_().m_7702_(pos) instanceof DefenseBlockEntity be)) return;
        int lvl = be.getDefLevel();
        if (lvl >= DefenseBlock.MAX_LEVEL) { sp.m_5661_(WSLang.c("kingdom.defense.max", lvl), true); return; }
        int cost = price(be.kind(), lvl + 1);
        if (!sp.m_7500_() && !AltarDefense.trySpend(sp, cost)) return;
        be.setDefLevel(lvl + 1);
        VocationXp.award(sp, KingdomRoles.Role.BUILDER, "defense_upgraded");
        sp.m_5661_(WSLang.c("kingdom.defense.upgraded", WSLang.t("kingdom.defense." + be.kind().id), lvl + 1), true);
        if (KingdomTreasury.active()) KingdomTreasury.sync(sp.f_8924_);
    }

    static void describe(ServerPlayer sp, BlockPos pos) {
        if (!(sp.m_9236_().m_7702_(pos) instanceof DefenseBlockEntity be)) return;
        int lvl = be.getDefLevel();
        String next = lvl >= DefenseBlock.MAX_LEVEL ? "-" : String.valueOf(price(be.kind(), lvl + 1));
        sp.m_5661_(WSLang.c("kingdom.defense.info", WSLang.t("kingdom.defense." + be.kind().id), lvl, next), true);
    }

    // ------------------------------------------------------------------
    // Tours et casernes
    // ------------------------------------------------------------------

    /** Une tour frappe l'ennemi le plus proche à portée ({@code 10 + 4 × niveau}) ; royaume actif seulement. */
    static void towerShot(ServerLevel l, BlockPos pos, int level) {
        if (!KingdomManager.isActive() || l != KingdomManager.level()) return;
        double r = 10 + 4 * level;
        LivingEntity best = null;
        double bd = Double.MAX_VALUE;
        for (LivingEntity e : l.m_6443_(LivingEntity.class, new AABB(pos).m_82400_(r),
                en -> en instanceof Enemy && en.m_6084_() && !(en instanceof GisementEntity))) {
            double d = e.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5);
            if (d < bd) { bd = d; best = e; }
        }
        if (best == null || bd > r * r) return;
        best.m_6469_(l.m_269111_().m_269425_(), 3f + 2f * level);
        double sx = pos.m_123341_() + 0.5, sy = pos.m_123342_() + 1.2, sz = pos.m_123343_() + 0.5;
        for (int i = 1; i <= 8; i++) {
            double t = i / 8.0;
            l.m_8767_(ParticleTypes.f_123797_, sx + (best.m_20185_() - sx) * t, sy + (best.m_20186_() + 1 - sy) * t,
                    sz + (best.m_20189_() - sz) * t, 1, 0, 0, 0, 0);
        }
    }

    /** Soldats d'une caserne : son niveau, plus ceux du Commandant au-delà du niveau requis. */
    private static int soldiersFor(int level) {
        int n = level;
        if (KingdomRoles.present(KingdomRoles.Role.COMMANDER)
                && level >= (int) Voc.base(KingdomRoles.Role.COMMANDER, "soldierMinBarracksLevel", 2.0))
            n += (int) Voc.base(KingdomRoles.Role.COMMANDER, "soldiersPerBarracks", 1.0);
        return n;
    }

    /** Début d'Assaut : chaque caserne du royaume lève ses soldats. */
    static void onAssaultStart(ServerLevel l) {
        SOLDIERS.clear();
        reviveSoldiers();
    }

    /** Fin d'Assaut : les soldats rentrent à la caserne. */
    static void onAssaultEnd(ServerLevel l) {
        for (List<UUID> ids : SOLDIERS.values())
            for (UUID id : ids) {
                Entity e = l == null ? null : l.m_8791_(id);
                if (e != null) e.m_146870_();
            }
        SOLDIERS.clear();
    }

    /** Relève les soldats tombés de chaque caserne (jusqu'à son effectif). */
    public static void reviveSoldiers() {
        ServerLevel l = KingdomManager.level();
        if (l == null) return;
        for (Map.Entry<BlockPos, ServerLevel> en : new ArrayList<>(DEFENSES.entrySet())) {
            if (en.getValue() != l || !(l.m_7702_(en.getKey()) instanceof DefenseBlockEntity be)
                    || be.kind() != DefenseBlock.Kind.BARRACKS) continue;
            List<UUID> ids = SOLDIERS.computeIfAbsent(en.getKey(), k -> new ArrayList<>());
            ids.removeIf(id -> !(l.m_8791_(id) instanceof LivingEntity le) || !le.m_6084_());
            int want = soldiersFor(be.getDefLevel());
            while (ids.size() < want) {
                KingdomSoldier s = ModEntities.KINGDOM_SOLDIER.get().m_20615_(l);
                if (s == null) break;
                BlockPos at = en.getKey().m_7494_();
                s.m_7678_(at.m_123341_() + 0.5 + RNG.nextGaussian() * 0.8, at.m_123342_(),
                        at.m_123343_() + 0.5 + RNG.nextGaussian() * 0.8, RNG.nextFloat() * 360f, 0f);
                s.setPost(en.getKey());
                if (!l.m_7967_(s)) break;
                ids.add(s.m_20148_());
            }
        }
    }

    /** Un soldat vivant au hasard, ou null. */
    public static Mob randomSoldier() {
        ServerLevel l = KingdomManager.level();
        if (l == null) return null;
        List<Mob> alive = new ArrayList<>();
        for (List<UUID> ids : SOLDIERS.values())
            for (UUID id : ids) if (l.m_8791_(id) instanceof Mob m && m.m_6084_()) alive.add(m);
        return alive.isEmpty() ? null : alive.get(RNG.nextInt(alive.size()));
    }

    // ------------------------------------------------------------------
    // Portes des murs
    // ------------------------------------------------------------------

    /** Cases de la même porte reliées à {@code pos} (même bloc, 3 × 3 au plus). */
    private static List<BlockPos> gateCells(ServerLevel l, BlockPos pos) {
        List<BlockPos> out = new ArrayList<>();
        BlockState s0 = l.m_8055_(pos);
        if (!(s0.m_60734_() instanceof GatePartBlock)) return out;
        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> todo = new ArrayDeque<>();
        todo.add(pos.m_7949_());
        while (!todo.isEmpty() && out.size() < 9) {
            BlockPos p = todo.poll();
            if (!seen.add(p) || !l.m_8055_(p).m_60713_(s0.m_60734_())) continue;
            out.add(p);
            for (Direction d : Direction.values()) todo.add(p.m_121945_(d));
        }
        return out;
    }

    /** Ouvre ou ferme toute la porte dont {@code pos} est une case. */
    public static void toggleGate(ServerPlayer sp, BlockPos pos) {
        if (!(sp.m_9236_() instanceof ServerLevel l)) return;
        if (ruinAt(pos) != null) { sp.m_5661_(WSLang.c("kingdom.gate.ruined"), true); return; }
        List<BlockPos> cells = gateCells(l, pos);
        if (cells.isEmpty()) return;
        boolean open = !l.m_8055_(pos).m_61143_(GatePartBlock.OPEN);
        busy = true;
        try {
            for (BlockPos p : cells) l.m_7731_(p, l.m_8055_(p).m_61124_(GatePartBlock.OPEN, open), 3);
        } finally {
            busy = false;
        }
        sp.m_5661_(WSLang.c(open ? "kingdom.gate.opened" : "kingdom.gate.closed"), true);
    }

    /**
     * Une case de porte a été remplacée : la porte est percée. Ses autres cases restent ouvertes et
     * la porte devient une ruine à reconstruire.
     */
    public static void gateBroken(BlockPos pos) {
        ServerLevel l = KingdomManager.level();
        if (busy || l == null || !KingdomManager.isActive()) return;
        if (pos.equals(playerBreaking)) { playerBreaking = null; return; }
        if (ruinAt(pos) != null) return;
        List<BlockPos> cells = new ArrayList<>();
        for (Direction d : Direction.values()) {
            BlockPos n = pos.m_121945_(d);
            if (l.m_8055_(n).m_60734_() instanceof GatePartBlock) {
                for (BlockPos c : gateCells(l, n)) if (!cells.contains(c)) cells.add(c);
            }
        }
        if (cells.isEmpty()) return; // porte entièrement tombée : rien à reconstruire
        BlockState ref = l.m_8055_(cells.get(0));
        List<BlockPos> all = new ArrayList<>(cells);
        List<BlockState> states = new ArrayList<>();
        for (BlockPos c : cells) states.add(l.m_8055_(c).m_61124_(GatePartBlock.OPEN, false));
        all.add(pos.m_7949_());
        states.add(cellState(ref, cells.get(0), pos));
        busy = true;
        try {
            for (BlockPos c : cells) l.m_7731_(c, l.m_8055_(c).m_61124_(GatePartBlock.OPEN, true), 3);
        } finally {
            busy = false;
        }
        RUINS.put(pos.m_7949_(), new Ruin(all, states, null, 1, 10 * all.size()));
        KingdomTuto.tipAll("small_breach");
        for (ServerPlayer p : l.m_6907_()) p.m_5661_(WSLang.c("kingdom.gate.broken"), true);
    }

    /** État d'une case manquante, déduit d'une case voisine de la même porte. */
    private static BlockState cellState(BlockState ref, BlockPos refPos, BlockPos at) {
        boolean x = ref.m_61143_(GatePartBlock.AXIS) == Direction.Axis.X;
        int dc = x ? at.m_123341_() - refPos.m_123341_() : at.m_123343_() - refPos.m_123343_();
        int dr = at.m_123342_() - refPos.m_123342_();
        int col = Math.max(0, Math.min(2, ref.m_61143_(GatePartBlock.COL) + dc));
        int row = Math.max(0, Math.min(2, ref.m_61143_(GatePartBlock.ROW) + dr));
        return ref.m_61124_(GatePartBlock.COL, col).m_61124_(GatePartBlock.ROW, row).m_61124_(GatePartBlock.OPEN, false);
    }

    // ------------------------------------------------------------------
    // Ruines
    // ------------------------------------------------------------------

    private static Ruin ruinAt(BlockPos p) {
        if (p == null) return null;
        for (Ruin r : RUINS.values()) if (r.covers(p)) return r;
        return null;
    }

    public static boolean isRuin(BlockPos p) {
        return ruinAt(p) != null;
    }

    /** Une défense abattue laisse une ruine de pierre moussue, à reconstruire. */
    static void toRuin(ServerLevel l, BlockPos p) {
        if (!(l.m_7702_(p) instanceof DefenseBlockEntity be)) { l.m_46961_(p, false); return; }
        BlockState s = l.m_8055_(p);
        DefenseBlock.Kind k = be.kind();
        int lvl = be.getDefLevel();
        l.m_46961_(p, false);
        l.m_7731_(p, Blocks.f_50079_.m_49966_(), 3);
        RUINS.put(p.m_7949_(), new Ruin(List.of(p.m_7949_()), List.of(s), k, lvl, price(k, 1) * lvl));
        for (ServerPlayer sp : l.m_6907_())
            sp.m_5661_(WSLang.c("kingdom.defense.ruined", WSLang.t("kingdom.defense." + k.id)), true);
    }

    private static int repairCost(Ruin r) {
        int pct = RiftManager.ruinRepairPercent();
        return r.price() <= 0 ? 0 : Math.max(1, r.price() * Math.max(0, pct) / 100);
    }

    /** Nombre de ruines et coût total de leur reconstruction. */
    public static int[] repairQuote(ServerPlayer p) {
        int cost = 0;
        for (Ruin r : RUINS.values()) cost += repairCost(r);
        return new int[]{RUINS.size(), cost};
    }

    /** Reconstruit la ruine qui couvre {@code pos}, payée sur le trésor ou la bourse. */
    public static void rebuild(ServerPlayer sp, BlockPos pos) {
        Ruin r = ruinAt(pos);
        if (r == null || !(sp.m_9236_() instanceof ServerLevel l)) return;
        int cost = repairCost(r);
        if (!sp.m_7500_() && !AltarDefense.trySpend(sp, cost)) return;
        RUINS.values().remove(r);
        busy = true;
        try {
            for (int i = 0; i < r.cells().size(); i++) {
                BlockPos c = r.cells().get(i);
                BlockState cur = l.m_8055_(c);
                if (r.kind() == null && !cur.m_60795_() && !(cur.m_60734_() instanceof GatePartBlock)) continue;
                l.m_7731_(c, r.states().get(i), 3);
                if (KingdomClaim.inClaim(c)) KingdomClaim.track(l, c);
            }
        } finally {
            busy = false;
        }
        if (r.kind() != null && l.m_7702_(r.cells().get(0)) instanceof DefenseBlockEntity be) be.setDefLevel(r.level());
        VocationXp.award(sp, KingdomRoles.Role.BUILDER, "rebuild");
        l.m_8767_(ParticleTypes.f_123748_, pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5,
                20, 0.6, 0.6, 0.6, 0.05);
        sp.m_5661_(WSLang.c("kingdom.rebuilt", cost), true);
        if (KingdomTreasury.active()) KingdomTreasury.sync(sp.f_8924_);
    }

    static void clear(ServerLevel l) {
        onAssaultEnd(l);
        RUINS.clear();
        playerBreaking = null;
    }

    @Mod.EventBusSubscriber(modid = "torlavel")
    public static final class Events {
        private Events() {}

        /** Une défense posée pendant le royaume s'achète sur le trésor (ou la bourse). */
        @SubscribeEvent(priority = EventPriority.HIGH)
        public static void onPlace(BlockEvent.EntityPlaceEvent e) {
            if (!(e.getPlacedBlock().m_60734_() instanceof DefenseBlock d) || !(e.getEntity() instanceof ServerPlayer sp)
                    || !KingdomManager.isActive() || sp.m_9236_() != KingdomManager.level() || sp.m_7500_()) return;
            if (!AltarDefense.trySpend(sp, price(d.kind, 1))) { e.setCanceled(true); return; }
            VocationXp.award(sp, KingdomRoles.Role.BUILDER, "defense_built");
            KingdomTreasury.sync(sp.f_8924_);
        }

        /** Hors Faille, un clic droit sur une ruine du royaume la reconstruit. */
        @SubscribeEvent
        public static void onRuinUse(PlayerInteractEvent.RightClickBlock e) {
            if (RiftManager.isActive() || e.getLevel().f_46443_ || e.getHand() != InteractionHand.MAIN_HAND) return;
            if (!KingdomManager.isActive() || !isRuin(e.getPos())) return;
            if (e.getEntity() instanceof ServerPlayer sp) rebuild(sp, e.getPos());
            e.setCanceled(true);
        }
    }
}
