/*
 * Keeps a persistent per-player record of Rift victories in the heritage tag and turns it into
 * titles, spendable Marks and five ordered nodes. onVictory raises the counters and best title
 * level and grants Marks, and buy spends Marks in NODE_COST order to raise the node level by one;
 * both finish with Heritage.sync. The event handlers read that state back. Node 4 saves a lethal
 * hit once per run, tracked in LAST_STAND until resetRun clears it. Node 5 boosts damage against
 * bosses and Titans, and the best title level picks how many aura layers are drawn.
 */
package com.torlavel.horde.renaissance;

import com.torlavel.TorlaVelMod;
import com.torlavel.horde.boss.BossManager;
import com.torlavel.horde.rift.RiftManager;
import com.torlavel.i18n.WSLang;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Vector3f;

/**
 * Panthéon de la Faille : progression méta persistante. Vaincre un Titan
 * rapporte un titre et des Marques ; chaque Marque dépensée grave un Nœud
 * permanent. Données {@code rift_*} dans {@link Heritage#data}.
 */
public final class RiftLegacy {

    /**
     * Upper bound for the node level; node() clamps to it and buy stops once it is reached.
     */
    public static final int NODES = 5;
    /** Marques requises pour graver chacun des 5 nœuds. */
    public static final int[] NODE_COST = {1, 1, 2, 2, 3};

    public static int[] CLIENT = new int[5];

    /**
     * UUIDs of players who have already used the lethal-hit save this run; Set.add returns false
     * on a duplicate, which enforces the once-per-run limit until resetRun.
     */
    private static final Set<UUID> LAST_STAND = new HashSet<>();
    private static final DustParticleOptions CRACK =
            new DustParticleOptions(new Vector3f(0.62f, 0.2f, 0.95f), 0.9f);
    private static final DustParticleOptions SHARD =
            new DustParticleOptions(new Vector3f(0.12f, 0.04f, 0.22f), 1.3f);

    // ---------- lecture du panthéon ----------

    public static int titans(Player p) { return Heritage.data(p).m_128451_("rift_titans"); }
    public static int best(Player p) { return Heritage.data(p).m_128451_("rift_best"); }
    public static int podiums(Player p) { return Heritage.data(p).m_128451_("rift_podiums"); }
    public static int marks(Player p) { return Heritage.data(p).m_128451_("rift_marks"); }
    /**
     * Clamped to NODES so that has() comparisons and NODE_COST lookups never see a level above 5,
     * even if the stored value is larger.
     */
    public static int node(Player p) { return Math.min(NODES, Heritage.data(p).m_128451_("rift_node")); }

    /** Ce joueur a-t-il gravé le nœud {@code n} (1-5) ? */
    public static boolean has(Player p, int n) {
        // Node levels are cumulative: a player at level 4 counts as having nodes 1 through 4.
        return p != null && node(p) >= n;
    }

    /** Un joueur en ligne (hors spectateurs) porte-t-il le nœud {@code n} ? */
    public static boolean anyone(MinecraftServer s, int n) {
        if (s == null) return false;
        for (ServerPlayer p : s.m_6846_().m_11314_()) {
            if (!p.m_5833_() && has(p, n)) return true;
        }
        return false;
    }

    public static int[] state(Player p) {
        return new int[]{titans(p), best(p), podiums(p), marks(p), node(p)};
    }

    /** Clé lang du titre honorifique, niveau borné à 1-3. */
    public static String titleKey(int best) {
        // Clamps out-of-range levels, so best 0 gives the key ending in 1 and best 7 gives the key
        // ending in 3.
        return "rift.legacy.title." + Math.max(1, Math.min(3, best));
    }

    /** Couleur § du titre. */
    private static String color(int best) {
        return best >= 3 ? "§c" : best == 2 ? "§d" : "§5";
    }

    /** Préfixe « [Titre] » du nom affiché dans le monde ("" si aucun titre). */
    public static String titlePrefix(Player p) {
        int b = best(p);
        // A best of 0 or less means no Titan has been beaten yet, so no prefix is shown.
        return b <= 0 ? "" : color(b) + "[" + WSLang.t(titleKey(b)) + "] §r";
    }

    // ---------- victoire du Rift → panthéon ----------

    /**
     * Inscrit la victoire sur un Titan au panthéon. {@code difficultyId} :
     * "nightmare" = titre 3, "hard" = titre 2, sinon 1 ; {@code podium} = rang
     * (1-3 compte comme podium). Renvoie les Marques gagnées.
     */
    public static int onVictory(ServerPlayer p, String difficultyId, int podium) {
        CompoundTag d = Heritage.data(p);
        d.m_128405_("rift_titans", d.m_128451_("rift_titans") + 1);
        // Any difficulty id other than nightmare or hard, null included, counts as level 1.
        int lvl = "nightmare".equals(difficultyId) ? 3 : "hard".equals(difficultyId) ? 2 : 1;
        // The best title only ever rises; beating an easier Titan later keeps the higher title and
        // skips the announcement below.
        boolean newTitle = lvl > d.m_128451_("rift_best");
        if (newTitle) d.m_128405_("rift_best", lvl);
        if (podium >= 1 && podium <= 3) d.m_128405_("rift_podiums", d.m_128451_("rift_podiums") + 1);

        // One base Mark, plus one for nightmare and one for first place; for example, nightmare
        // with podium 1 gives 3 Marks, and hard with podium 2 gives 1.
        int marks = 1 + (lvl == 3 ? 1 : 0) + (podium == 1 ? 1 : 0);
        d.m_128405_("rift_marks", d.m_128451_("rift_marks") + marks);
        p.m_213846_(Component.m_237113_(
                WSLang.t("rift.legacy.marks", marks, d.m_128451_("rift_marks"))));
        if (newTitle) {
            Component msg = Component.m_237113_(WSLang.t("rift.legacy.title_new",
                    p.m_36316_().getName(), color(lvl) + WSLang.t(titleKey(lvl))));
            // The new title is broadcast to every online player, not only to the winner.
            for (ServerPlayer q : p.f_8924_.m_6846_().m_11314_()) {
                q.m_213846_(msg);
            }
            // The display and tab names are refreshed because titlePrefix now reads the new best
            // value.
            p.refreshDisplayName();
            p.refreshTabListName();
            p.m_9236_().m_5594_(null, p.m_20183_(),
                    SoundEvents.f_12496_,
                    SoundSource.PLAYERS, 1f, 0.8f);
        }
        // Syncs only after all counters are written, so the client receives one consistent state.
        Heritage.sync(p);
        TorlaVelMod.LOGGER.info("[Faille] Panthéon : {} +{} Marque(s), meilleur titre {}",
                p.m_36316_().getName(), marks, d.m_128451_("rift_best"));
        return marks;
    }

    // ---------- les Nœuds ----------

    public static void buy(ServerPlayer p) {
        CompoundTag d = Heritage.data(p);
        int n = node(p);
        // Once all five nodes are engraved, the call does nothing and sends no message.
        if (n >= NODES) return;
        // The current level doubles as the index of the next node; for example, at level 2 the
        // third node costs NODE_COST[2] = 2 Marks.
        int cost = NODE_COST[n];
        if (d.m_128451_("rift_marks") < cost) {
            p.m_213846_(Component.m_237113_(
                    WSLang.t("rift.legacy.not_enough", cost, d.m_128451_("rift_marks"))));
            return;
        }
        // Marks are deducted before the level is raised, and only after the balance check passes,
        // so the balance never goes negative.
        d.m_128405_("rift_marks", d.m_128451_("rift_marks") - cost);
        d.m_128405_("rift_node", n + 1);
        p.m_213846_(Component.m_237113_(
                WSLang.t("rift.legacy.bought", WSLang.t("rift.legacy.node." + (n + 1)))));
        p.m_9236_().m_5594_(null, p.m_20183_(),
                SoundEvents.f_11859_,
                SoundSource.PLAYERS, 1f, 0.8f);
        if (p.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123789_,
                    p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(), 60, 0.6, 0.8, 0.6, 0.3);
        }
        Heritage.sync(p);
    }

    public static void resetRun() {
        LAST_STAND.clear();
    }

    // ---------- mécaniques ----------

    @SubscribeEvent(priority = EventPriority.LOW)
    public void onLethal(LivingDamageEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Only hits whose amount reaches the player's current health count as lethal.
        if (p.m_7500_() || e.getAmount() < p.m_21223_()) return;
        if (!RiftManager.isActive() || p.m_9236_().m_46472_() != RiftManager.RIFT_DIM) return;
        // The node check comes first so that a player without node 4 never uses up the
        // once-per-run slot in LAST_STAND.
        if (!has(p, 4) || !LAST_STAND.add(p.m_20148_())) return;
        // Dernier souffle : une fois par run, dans la Faille, le coup fatal laisse 1 PV.
        e.setAmount(Math.max(0f, p.m_21223_() - 1f));
        // 60 ticks is three seconds at the standard 20 ticks per second, at amplifier 4.
        p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, 4, false, true));
        p.m_5661_(Component.m_237113_(WSLang.t("rift.legacy.last_stand")), true);
        p.m_9236_().m_5594_(null, p.m_20183_(),
                SoundEvents.f_12513_,
                SoundSource.PLAYERS, 0.6f, 1.4f);
    }

    /** Nœud 5 : +10 % de dégâts infligés aux boss et aux Titans de la Faille. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onHurt(LivingHurtEvent e) {
        if (!(e.getSource().m_7639_() instanceof ServerPlayer p)) return;
        if (!has(p, 5)) return;
        LivingEntity v = e.getEntity();
        if (BossManager.isBoss(v.m_20148_()) || v.getPersistentData().m_128471_("ws_rift_titan")) {
            // Multiplies the amount by 1.1; for example, a 20-damage hit becomes 22. At LOW
            // priority it runs after most other handlers have set the amount.
            e.setAmount(e.getAmount() * 1.1f);
        }
    }

    /** Aura du titre : éclats au sol (1+), éclats en orbite (2+), anneau de particules (3). */
    @SubscribeEvent
    public void onTick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        // Runs on one tick in ten (tick counts 5, 15, 25, and so on), so the aura is emitted twice
        // a second.
        if (p.f_19797_ % 10 != 5) return;
        int b = best(p);
        if (b <= 0 || p.m_5833_() || p.m_20145_()
                || !(p.m_9236_() instanceof ServerLevel sl)) return;
        for (int i = 0; i < 4; i++) {
            double a = p.m_217043_().m_188500_() * Math.PI * 2;
            // Each ground crack lands at a random angle and a radius between 0.4 and 0.8 blocks
            // around the feet.
            double r = 0.4 + p.m_217043_().m_188500_() * 0.4;
            sl.m_8767_(CRACK, p.m_20185_() + Math.cos(a) * r, p.m_20186_() + 0.05, p.m_20189_() + Math.sin(a) * r,
                    1, 0, 0, 0, 0);
        }
        if (b >= 2) {
            for (int i = 0; i < 3; i++) {
                // Three shards 120 degrees apart on a 0.9-block circle; the angle advances 0.12
                // radians per tick, so the orbit turns 1.2 radians between emissions.
                double a = p.f_19797_ * 0.12 + i * Math.PI * 2 / 3;
                sl.m_8767_(SHARD, p.m_20185_() + Math.cos(a) * 0.9, p.m_20186_() + 1.1, p.m_20189_() + Math.sin(a) * 0.9,
                        1, 0, 0, 0, 0);
            }
        }
        if (b >= 3) {
            for (int i = 0; i < 6; i++) {
                // The negative tick term turns this six-particle ring the opposite way to the
                // shards, at 0.08 radians per tick.
                double a = -p.f_19797_ * 0.08 + i * Math.PI * 2 / 6;
                sl.m_8767_(ParticleTypes.f_123789_, p.m_20185_() + Math.cos(a) * 0.7, p.m_20186_() + 0.15,
                        p.m_20189_() + Math.sin(a) * 0.7, 1, 0, 0.05, 0, 0.01);
            }
        }
    }
}
