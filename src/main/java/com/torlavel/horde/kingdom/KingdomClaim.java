package com.torlavel.horde.kingdom;

import com.torlavel.horde.kingdom.vocation.Voc;
import com.torlavel.horde.rift.RiftManager;
import com.torlavel.i18n.WSLang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Le domaine du royaume : un disque de {@code claimRadius} blocs autour du Monolithe. Chaque bloc
 * qu'un joueur y pose devient un bâtiment aux PV suivis : les explosions et les unités l'usent au
 * lieu de le détruire d'un coup ; à 0 PV il tombe. Un bloc tombé est une petite brèche, rebouchée
 * seule pendant le Calme après {@code smallBreachSeconds}.
 */
public final class KingdomClaim {

    private KingdomClaim() {}

    /** PV d'un bloc suivi : {actuels, max}. */
    private static final Map<Long, float[]> HP = new HashMap<>();
    /** Brèches : position → état d'origine et tick où elle s'est ouverte. */
    private static final Map<Long, Breach> BREACHES = new HashMap<>();
    private record Breach(BlockState state, long at) {}

    private static boolean on;
    private static BlockPos center;
    private static int radius;
    private static boolean buildOnly;
    private static int breachSeconds;
    /** Bâtiments tombés depuis le début de l'Assaut en cours. */
    private static int lost;

    static void begin(BlockPos c, int r, boolean buildOnlyInClaim, int smallBreachSeconds) {
        HP.clear();
        BREACHES.clear();
        on = true;
        center = c;
        radius = Math.max(4, r);
        buildOnly = buildOnlyInClaim;
        breachSeconds = Math.max(0, smallBreachSeconds);
        lost = 0;
    }

    static void clear() {
        HP.clear();
        BREACHES.clear();
        on = false;
        center = null;
        lost = 0;
    }

    /** Rayon du domaine (0 hors royaume). */
    public static int radius() {
        return on ? radius : 0;
    }

    public static boolean inClaim(BlockPos p) {
        if (!on || center == null || p == null) return false;
        double dx = p.m_123341_() - center.m_123341_(), dz = p.m_123343_() - center.m_123343_();
        return dx * dx + dz * dz <= (double) radius * radius;
    }

    /** Bloc posé par un joueur dans le domaine (PV suivis) ? */
    public static boolean isPlaced(BlockPos p) {
        return on && p != null && HP.containsKey(p.m_121878_());
    }

    public static int trackedCount() {
        return on ? HP.size() : 0;
    }

    /** Bâtiments tombés pendant l'Assaut en cours. */
    static int lostThisAssault() {
        return lost;
    }

    static void resetLost() {
        lost = 0;
    }

    /** Multiplicateur des PV des bâtiments : +hpBonus du Bâtisseur quand il est là. */
    public static double buildingHpMult() {
        double m = 1.0;
        if (KingdomRoles.present(KingdomRoles.Role.BUILDER))
            m += Voc.base(KingdomRoles.Role.BUILDER, "hpBonus", 0.05);
        return m;
    }

    /** PV de base d'un bloc : 20 par point de dureté, entre 10 et 400. */
    private static float maxHp(ServerLevel l, BlockPos p, BlockState s) {
        float hard = s.m_60800_(l, p);
        if (hard < 0) hard = 20f;
        return (float) (Math.max(10f, Math.min(400f, hard * 20f)) * buildingHpMult());
    }

    /** Suit un bloc (bâtiment) posé dans le domaine. */
    static void track(ServerLevel l, BlockPos p) {
        BlockState s = l.m_8055_(p);
        if (s.m_60795_()) return;
        float max = maxHp(l, p, s);
        HP.put(p.m_121878_(), new float[]{max, max});
    }

    static void untrack(BlockPos p) {
        HP.remove(p.m_121878_());
    }

    /** Inflige des dégâts à un bâtiment suivi ; renvoie vrai s'il est touché. */
    static boolean damage(ServerLevel l, BlockPos p, float dmg) {
        float[] hp = HP.get(p.m_121878_());
        if (hp == null || dmg <= 0f) return false;
        hp[0] -= dmg * KingdomOmens.buildingDamageMult();
        KingdomTuto.tipAll("building_damaged");
        if (hp[0] > 0f) {
            l.m_8767_(ParticleTypes.f_123759_, p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5,
                    4, 0.3, 0.3, 0.3, 0.02);
            return true;
        }
        fall(l, p);
        return true;
    }

    /** Le bâtiment tombe : défense en ruine, sinon brèche à reboucher. */
    private static void fall(ServerLevel l, BlockPos p) {
        HP.remove(p.m_121878_());
        lost++;
        BlockState s = l.m_8055_(p);
        if (s.m_60734_() instanceof DefenseBlock) {
            KingdomDefenses.toRuin(l, p);
        } else {
            if (!(s.m_60734_() instanceof GatePartBlock))
                BREACHES.put(p.m_121878_(), new Breach(s, l.m_7654_().m_129921_()));
            l.m_46961_(p, false);
            KingdomTuto.tipAll("small_breach");
        }
    }

    /** Explosion de rayon {@code r} en {@code at} : chaque bâtiment touché perd des PV dégressifs. */
    public static int explosionDamage(BlockPos at, int r, float dmg) {
        ServerLevel l = KingdomManager.level();
        if (!on || l == null || at == null) return 0;
        int n = 0;
        double r2 = (double) r * r;
        for (Long key : new ArrayList<>(HP.keySet())) {
            BlockPos p = BlockPos.m_122022_(key);
            double d2 = p.m_123331_(at);
            if (d2 > r2) continue;
            float f = (float) (1.0 - Math.sqrt(d2) / Math.max(1, r));
            if (damage(l, p, dmg * Math.max(0.25f, f))) n++;
        }
        return n;
    }

    /** Dégâts uniformes sur le rectangle [x0..x1] × [z0..z1]. */
    public static int damageRect(double x0, double x1, double z0, double z1, float dmg) {
        ServerLevel l = KingdomManager.level();
        if (!on || l == null) return 0;
        double ax = Math.min(x0, x1), bx = Math.max(x0, x1), az = Math.min(z0, z1), bz = Math.max(z0, z1);
        int n = 0;
        for (Long key : new ArrayList<>(HP.keySet())) {
            BlockPos p = BlockPos.m_122022_(key);
            double x = p.m_123341_() + 0.5, z = p.m_123343_() + 0.5;
            if (x < ax || x > bx || z < az || z > bz) continue;
            if (damage(l, p, dmg)) n++;
        }
        return n;
    }

    /** Répare jusqu'à {@code max} bâtiments abîmés les plus proches de {@code from}, de {@code frac} de leurs PV max. */
    public static void healArea(BlockPos from, int max, float frac) {
        if (!on || from == null || max <= 0 || frac <= 0f) return;
        List<Long> hurt = new ArrayList<>();
        for (Map.Entry<Long, float[]> en : HP.entrySet()) if (en.getValue()[0] < en.getValue()[1]) hurt.add(en.getKey());
        hurt.sort((a, b) -> Double.compare(BlockPos.m_122022_(a).m_123331_(from), BlockPos.m_122022_(b).m_123331_(from)));
        for (int i = 0; i < hurt.size() && i < max; i++) {
            float[] hp = HP.get(hurt.get(i));
            hp[0] = Math.min(hp[1], hp[0] + hp[1] * frac);
        }
    }

    /** Calme : les brèches ouvertes depuis {@code smallBreachSeconds} se rebouchent. */
    static void tickCalm(ServerLevel l, long now) {
        if (!on || breachSeconds <= 0 || BREACHES.isEmpty()) return;
        Iterator<Map.Entry<Long, Breach>> it = BREACHES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Breach> en = it.next();
            if (now - en.getValue().at() < breachSeconds * 20L) continue;
            it.remove();
            BlockPos p = BlockPos.m_122022_(en.getKey());
            if (!l.m_8055_(p).m_60795_()) continue; // la place a été reprise
            l.m_7731_(p, en.getValue().state(), 3);
            track(l, p);
            l.m_8767_(ParticleTypes.f_123748_, p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5,
                    6, 0.3, 0.3, 0.3, 0.02);
        }
    }

    /** Les unités de l'Assaut collées à un bâtiment le frappent (toutes les secondes). */
    static void unitsHitBuildings(ServerLevel l, List<net.minecraft.world.entity.Mob> units) {
        if (!on || HP.isEmpty()) return;
        for (net.minecraft.world.entity.Mob m : units) {
            if (!m.m_6084_()) continue;
            // Une unité qui se bat contre quelqu'un ne s'en prend pas aux murs.
            if (m.m_5448_() != null && m.m_5448_().m_20280_(m) < 9.0) continue;
            BlockPos base = m.m_20183_();
            var atk = m.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_);
            float dmg = Math.max(1f, atk == null ? 2f : (float) atk.m_22135_());
            outer:
            for (int dy = 0; dy <= 1; dy++)
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos p = base.m_7918_(dx, dy, dz);
                        if (HP.containsKey(p.m_121878_())) { damage(l, p, dmg); break outer; }
                    }
        }
    }

    static CompoundTag save() {
        CompoundTag t = new CompoundTag();
        ListTag list = new ListTag();
        for (Map.Entry<Long, float[]> en : HP.entrySet()) {
            CompoundTag b = new CompoundTag();
            b.m_128356_("p", en.getKey());
            b.m_128350_("hp", en.getValue()[0]);
            b.m_128350_("max", en.getValue()[1]);
            list.add(b);
        }
        t.m_128365_("blocks", list);
        return t;
    }

    static void load(CompoundTag t) {
        HP.clear();
        ListTag list = t.m_128437_("blocks", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag b = list.m_128728_(i);
            HP.put(b.m_128454_("p"), new float[]{b.m_128457_("hp"), b.m_128457_("max")});
        }
    }

    @Mod.EventBusSubscriber(modid = "torlavel")
    public static final class Events {
        private Events() {}

        /** Bloc posé par un joueur : suivi dans le domaine ; refusé hors du domaine si la horde l'exige. */
        @SubscribeEvent(priority = EventPriority.LOW)
        public static void onPlace(BlockEvent.EntityPlaceEvent e) {
            if (!on || e.isCanceled() || !(e.getEntity() instanceof Player pl)
                    || !(e.getLevel() instanceof ServerLevel l) || l != KingdomManager.level()) return;
            BlockPos p = e.getPos();
            if (inClaim(p)) {
                // Posé à la fin de l'événement : on lit l'état placé plutôt que le monde.
                BlockState s = e.getPlacedBlock();
                float max = maxHp(l, p, s);
                HP.put(p.m_121878_(), new float[]{max, max});
                BREACHES.remove(p.m_121878_());
            } else if (buildOnly && !pl.m_7500_() && !RiftManager.freeBuild(p, false)) {
                e.setCanceled(true);
                if (pl instanceof ServerPlayer sp) sp.m_5661_(WSLang.c("kingdom.claim.outside", radius), true);
            }
        }

        @SubscribeEvent(priority = EventPriority.LOW)
        public static void onBreak(BlockEvent.BreakEvent e) {
            if (!on || e.isCanceled() || e.getLevel() != KingdomManager.level()) return;
            KingdomDefenses.playerBreaking = e.getPos();
            untrack(e.getPos());
        }

        /** Les bâtiments suivis résistent aux explosions : ils perdent des PV au lieu de sauter. */
        @SubscribeEvent
        public static void onDetonate(ExplosionEvent.Detonate e) {
            if (!on || !(e.getLevel() instanceof ServerLevel l) || l != KingdomManager.level()) return;
            List<BlockPos> hit = new ArrayList<>();
            e.getAffectedBlocks().removeIf(p -> {
                if (!HP.containsKey(p.m_121878_())) return false;
                hit.add(p.m_7949_());
                return true;
            });
            for (BlockPos p : hit) damage(l, p, 40f);
        }
    }
}
