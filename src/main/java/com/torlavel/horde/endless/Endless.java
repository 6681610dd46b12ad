package com.torlavel.horde.endless;

import com.torlavel.altar.AltarRecipes;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.horde.HordeManager;
import com.torlavel.horde.difficulty.HordeProgress;
import com.torlavel.horde.model.BossWave;
import com.torlavel.horde.renaissance.Heritage;
import com.torlavel.horde.renaissance.RenaissanceRewards;
import com.torlavel.horde.skill.DelayedActionScheduler;
import com.torlavel.horde.stats.PlayerStats;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.EventFeedPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Mode Endless : au-delà de la dernière vague de la Horde, la partie continue à l'infini avec
 * une difficulté qui monte (cf. {@link HordeConfigMultiData.EndlessSettings}), une
 * barrière de vies partagée, une survie chronométrée, des boss périodiques et un classement.
 * Au-delà de la base, les vagues reprennent le squelette de la vague {@code totalWaves}.
 *
 * <p>Tout le module est no-op tant qu'aucun run n'a été validé par {@link #begin}.</p>
 */
public class Endless {

    /* ================= ÉTAT DU RUN ================= */

    private static boolean pending = false;  // mode coché au lancement, pas encore validé par begin
    /**
     * This is true only between a successful begin and clear. Every hook checks it first, which
     * keeps the module inert otherwise.
     */
    private static boolean active = false;   // run réellement en Endless

    private static HordeConfigMultiData.EndlessSettings cfg = new HordeConfigMultiData.EndlessSettings();
    private static int baseTotal = 0; // totalWaves de la Horde = dernier vrai squelette
    private static int lives = 0;     // partagé par tous les joueurs, décrémenté à chaque mort
    private static long startTick = 0;
    private static boolean lost = false;

    /* ================= DISPONIBILITÉ ================= */

    private static HordeConfigMultiData.EndlessSettings settingsOf(HordeConfigMultiData h) {
        // Missing horde, config data or endless block falls back to default settings and never to
        // null.
        return h != null && h.configData != null && h.configData.endless != null
                ? h.configData.endless : new HordeConfigMultiData.EndlessSettings();

    }

    /** Le mode est-il seulement proposé pour cette horde (toggle config, pas Kingdom, au moins une vague) ? */
    public static boolean available(HordeConfigMultiData h) {
        return h != null && h.configData != null && !h.configData.isKingdom()
                && h.configData.totalWaves >= 1 && settingsOf(h).enabled;
    }

    /** Le joueur a-t-il débloqué Endless sur une horde de cette famille (ou le mode ne l'exige-t-il pas) ? */
    public static boolean unlockedFor(ServerPlayer p, HordeConfigMultiData h) {
        // With no server available, the check passes. A best of 0 or more on any horde of the
        // family unlocks the mode, and a negative best counts as no record.
        if (p.m_7500_()) return true; // mode créatif : toujours débloqué
        HordeConfigMultiData.EndlessSettings s = settingsOf(h);
        if (!s.requiresCompletion) return true;
        if (p.m_20194_() == null) return true;
        HordeProgress progress = HordeProgress.get(p.m_20194_());
        for (String fam : AltarRecipes.familyOf(h.hordeName))
            if (progress.best(p.m_20148_(), fam) >= 0) return true;
        return false;
    }

    /**
     * Chaîne d'info : {@code vies;bossEvery;raison;baseTotal}. Vide = mode non proposé.
     * {@code raison} : 0 = débloqué, 1 = verrouillé.
     */
    public static String encodeFor(ServerPlayer p, HordeConfigMultiData h) {
        if (!available(h)) return "";

        HordeConfigMultiData.EndlessSettings s = settingsOf(h);
        boolean unlocked = unlockedFor(p, h);
        // Configured values are clamped for display. Lives 0 shows as 1 and bossEvery -3 as 0,
        // e.g. "1;0;1;20".
        return Math.max(1, s.lives) + ";" + Math.max(0, s.bossEvery) + ";"
                + (unlocked ? 0 : 1) + ";" + h.configData.totalWaves;
    }

    /* ================= ARME / DÉSARME / LECTURE ================= */

    public static void setPending(boolean on) { pending = on; }

    public static boolean active() { return active; }

    static HordeConfigMultiData.EndlessSettings settings() { return cfg; }

    static int baseTotal() { return baseTotal; }

    /**
     * Consomme {@code pending} : le run n'est Endless que si la case cochée au lancement est
     * validée par la config courante.
     *
     * @return {@code true} si le run part en Endless
     */
    public static boolean begin(MinecraftServer srv, HordeConfigMultiData horde) {
        // Pending is consumed even when begin fails, so a checkbox left ticked never carries over
        // into a later run.
        boolean wanted = pending;
        pending = false; // consommé une fois pour toutes
        active = false;
        // Active is reset before the checks, so a refused begin leaves the mode off.
        if (!wanted || srv == null || !available(horde)) return false;

        cfg = settingsOf(horde);
        baseTotal = horde.configData.totalWaves;
        // Une vie bonus si un joueur possède l'héritage Survivant au rang 7.
        lives = Math.max(1, cfg.lives)
                + (Heritage.anyone(srv, Heritage.Branch.SURVIVOR, 7) ? 1 : 0);
        lost = false;
        // The start tick feeds both the action-bar timer and the leaderboard time.
        startTick = srv.m_129921_();
        active = true;
        for (ServerPlayer p : srv.m_6846_().m_11314_())
            EventFeedPacket.say(p, Component.m_237113_(WSLang.t("endless.start", baseTotal, lives)));
        return true;
    }

    /** Reset complet (fin de run / nettoyage). */
    public static void clear() {
        // Lives, cfg and baseTotal are kept, but they are read only while active and begin sets
        // them all again.
        EndlessTiers.clear();
        active = false;
        pending = false;
        lost = false;
    }

    /* ================= LECTURE DE LA CADENCE ================= */

    /** Vagues au-delà des vraies ({@code totalWaves}), 0 tant qu'elles ne sont pas atteintes. */
    public static int extraWaves(int wave) {
        // With baseTotal 20, wave 23 gives 3 extra waves and wave 18 gives 0.
        return active ? Math.max(0, wave - baseTotal) : 0;
    }

    /** Numéro de vague dont on réutilise le squelette : plafonné à baseTotal pendant tout Endless. */
    public static int templateWave(int wave) {
        // With baseTotal 20, wave 23 reuses wave 20. A baseTotal of 0 is clamped to template wave
        // 1.
        return active ? Math.min(wave, Math.max(1, baseTotal)) : wave;
    }

    /** Cette vague compte-t-elle pour les records ? Au-delà de la base, une vague sur deux seulement. */
    public static boolean countsForPr(int wave) {
        // With baseTotal 20, waves 22 and 24 count while 21 and 23 do not.
        return !active || wave <= baseTotal || ((wave - baseTotal) % 2 == 0);
    }

    /** Les vagues de base ont-elles toutes été franchies ? */
    public static boolean reachedBase() {
        return active && HordeManager.get().wavesCleared() >= baseTotal;
    }

    /** Total affiché au HUD : 0 (sans fin) dès que la dernière vague de base est atteinte en Endless. */
    public static int hudTotal(int total, int wave) {
        // Because of >=, the HUD already shows 0 on the last base wave itself.
        return active && wave >= total ? 0 : total;
    }

    /** Multiplicateur du nombre d'ennemis, plafonné par {@code maxCountMultiplier}. */
    public static double countFactor(int wave) {
        int n = extraWaves(wave);
        if (n <= 0) return 1.0;
        // With countPercent 10 and max 2.0, n=5 gives 1.5, and n=15 gives 2.5, capped to 2.0. A
        // max below 1 acts as 1 and a negative percent as 0.
        return Math.min(Math.max(1.0, cfg.maxCountMultiplier), 1.0 + n * Math.max(0.0, cfg.countPercent) / 100.0);

    }

    /**
     * This growth is linear and uncapped: healthPercent 20 at n=5 gives 2.0.
     */
    private static double healthFactor(int n) {
        return 1.0 + n * Math.max(0.0, cfg.healthPercent) / 100.0;

    }

    private static double damageFactor(int n) {
        return 1.0 + n * Math.max(0.0, cfg.damagePercent) / 100.0;

    }

    /** Cycles de boss écoulés en Endless (0 si les boss périodiques sont désactivés). */
    private static int bossCycle(int wave) {
        int every = Math.max(0, cfg.bossEvery);
        // Integer division: with every=5, extra wave 12 is cycle 2.
        return every <= 0 ? 0 : extraWaves(wave) / every;
    }

    /**
     * Au-delà de la base, un boss toutes les {@code bossEvery} vagues, choisi en parcourant
     * le pool {@code bossWaves} trié par numéro de vague.
     */
    public static BossWave bossFor(HordeConfigMultiData.ConfigDataInner c, int wave) {
        if (!active || c == null || !c.useBossWaves || c.bossWaves == null || c.bossWaves.isEmpty())
            return null;
        int every = Math.max(0, cfg.bossEvery);
        int n = extraWaves(wave);
        // Bosses appear only on extra waves that are multiples of every. With every=5 and 3
        // bosses, n=5, 10, 15 and 20 pick indices 0, 1, 2 and 0.
        if (every <= 0 || n <= 0 || n % every != 0) return null;
        // The pool is sorted as a copy, so the configured list order is left alone.
        List<BossWave> pool = new ArrayList<>(c.bossWaves);
        pool.sort(Comparator.comparingInt(b -> b.waveNumber));
        return pool.get((n / every - 1) % pool.size());
    }

    /* ================= APPLICATION SUR LES CRÉATURES ================= */

    /** Multiplie la valeur de base de l'attribut (plancher 0,5). */
    private static void scale(LivingEntity le, Attribute attribute, double factor) {
        // A factor of exactly 1 leaves the attribute untouched. Otherwise the new base value is
        // floored at 0.5.
        if (factor == 1.0) return;
        AttributeInstance instance = le.m_21051_(attribute);
        if (instance != null)
            instance.m_22100_(Math.max(0.5, instance.m_22115_() * factor));
    }

    /** Durcit une créature du run Endless (PV et dégâts), une seule fois grâce à un marqueur. */
    public static void applyToUnit(Entity e) {
        if (!active || !(e instanceof LivingEntity le)) return;
        int n = extraWaves(HordeManager.get().getCurrentWave());
        if (n <= 0) return;
        CompoundTag tag = le.getPersistentData();
        // This marker in persistent data stops the factors compounding if the unit passes through
        // here again.
        if (tag.m_128471_("ws_endless")) return; // déjà durci
        tag.m_128379_("ws_endless", true);
        double hf = healthFactor(n);
        // The stored factors let applyToBoss divide out growth that was already applied.
        tag.m_128347_("ws_endless_hp", hf); // relu par applyToBoss
        tag.m_128347_("ws_endless_dmg", damageFactor(n));
        scale(le, Attributes.f_22276_, hf);
        scale(le, Attributes.f_22281_, damageFactor(n));
        // Health is refilled only when the health factor actually changed the value.
        if (hf != 1.0) le.m_21153_(le.m_21233_());
    }

    /**
     * Renforce un boss : croissance Endless et escalade propre aux boss
     * ({@code bossPowerPercent} × cycles écoulés), avec un marqueur distinct de celui des unités.
     */
    public static void applyToBoss(LivingEntity boss) {
        if (!active) return;
        int wave = HordeManager.get().getCurrentWave();
        int n = extraWaves(wave);
        if (n <= 0) return;
        CompoundTag tag = boss.getPersistentData();
        if (tag.m_128471_("ws_endless_boss")) return; // déjà renforcé
        tag.m_128379_("ws_endless_boss", true);
        // With bossPowerPercent 50 in cycle 2, the bonus is 2.0.
        double bonus = 1.0 + bossCycle(wave) * Math.max(0.0, cfg.bossPowerPercent) / 100.0;
        // Si applyToUnit est déjà passé sur ce boss, on n'applique que la croissance nette,
        // sinon les facteurs se cumuleraient.
        double prevHp = tag.m_128471_("ws_endless") ? Math.max(0.01, tag.m_128459_("ws_endless_hp")) : 1.0;
        double prevDmg = tag.m_128471_("ws_endless") ? Math.max(0.01, tag.m_128459_("ws_endless_dmg")) : 1.0;
        scale(boss, Attributes.f_22276_, healthFactor(n) * bonus / prevHp);
        scale(boss, Attributes.f_22281_, damageFactor(n) * bonus / prevDmg);
        // Unlike units, a boss is always refilled after scaling.
        boss.m_21153_(boss.m_21233_());
    }

    /* ================= HOOKS DE FLUX ================= */

    /** Vague qui démarre : entrée en Endless puis jalon toutes les 5 vagues supplémentaires. */
    public static void onWaveStart(MinecraftServer srv, int wave) {
        if (!active || srv == null) return;
        int n = extraWaves(wave);
        String key = null;
        // n=1 is the first wave past the base. Milestones fall on n=5, 10, 15 and so on.
        if (n == 1) key = "endless.begins";
        else if (n > 1 && n % 5 == 0) key = "endless.milestone";
        if (key == null) return;
        for (ServerPlayer p : srv.m_6846_().m_11314_())
            EventFeedPacket.say(p, Component.m_237113_(WSLang.t(key, wave)));
    }

    /**
     * Fin de run Endless : meilleure vague enregistrée pour chaque joueur non spectateur ;
     * en cas de défaite, classement et feuille de score diffusée.
     *
     * @param cleared vagues réellement terminées
     * @param defeat  défaite (le classement n'est enregistré que dans ce cas)
     */
    public static void onEnd(MinecraftServer srv, String hordeName, int cleared, boolean defeat) {
        if (!active || srv == null) return;
        // The duration is at least one tick, so time is never zero or negative.
        long ticks = Math.max(1, srv.m_129921_() - startTick);
        List<ServerPlayer> team = new ArrayList<>();
        StringBuilder names = new StringBuilder();
        for (ServerPlayer p : srv.m_6846_().m_11314_()) {
            if (p.m_5833_()) continue; // spectateurs exclus du classement et du record
            team.add(p);
            if (names.length() > 0) names.append(", ");
            names.append(p.m_36316_().getName());
        }
        // A negative count is stored as 0. The personal best is recorded on a win as well as on a
        // defeat.
        int score = Math.max(0, cleared);
        for (ServerPlayer p : team)
            PlayerStats.max(p, "endless_best_wave", score);
        // Seule une défaite entre au classement.
        if (!defeat) return;
        // A score of 0 is never submitted and gives rank -1. Only a positive rank is announced,
        // and spectators receive the result too.
        int rank = score > 0
                ? EndlessRecords.get(srv).submit(hordeName, names.toString(), score, ticks, Math.max(1, cfg.topSize))
                : -1;
        for (ServerPlayer p : srv.m_6846_().m_11314_()) {
            p.m_213846_(Component.m_237113_(WSLang.t("endless.result", score, formatTime(ticks))));
            if (rank > 0)
                p.m_213846_(Component.m_237113_(WSLang.t(rank == 1 ? "endless.record" : "endless.rank", rank)));
        }
    }

    /** Durée lisible (heures:minutes:secondes au-delà de l'heure). */
    public static String formatTime(long ticks) {
        long s = ticks / 20;
        // 74,500 ticks is 3,725 s and shows as "1:02:05", while 1,500 ticks shows as "1:15".
        if (s >= 3600) return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        return String.format("%d:%02d", s / 60, s % 60);
    }

    /**
     * Barrière de vies : chaque mort d'un joueur coûte une vie commune ; à zéro, la partie est
     * perdue et la horde est arrêtée sur le thread serveur (pas en plein event).
     */
    @SubscribeEvent
    public void onDeath(LivingDeathEvent e) {
        // Client-side deaths are ignored. Once the run is lost, further deaths cost nothing.
        if (!active || lost || e.getEntity().m_9236_().f_46443_) return;
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        HordeManager hm = HordeManager.get();
        if (!hm.isRunning() || p.m_20194_() == null) return;
        // Lives may go below zero internally, but messages clamp the shown value at 0.
        lives--;
        MinecraftServer srv = p.m_20194_();
        for (ServerPlayer o : srv.m_6846_().m_11314_())
            EventFeedPacket.say(o, Component.m_237113_(WSLang.t("endless.life_lost",
                    p.m_36316_().getName(), Math.max(0, lives))));
        if (lives <= 0) {
            lost = true;
            for (ServerPlayer o : srv.m_6846_().m_11314_())
                EventFeedPacket.say(o, Component.m_237113_(WSLang.t("endless.defeat")));
            RenaissanceRewards.markDefeat();
            // The stop is deferred to the next server tick instead of running inside the death event.
            DelayedActionScheduler.schedule(srv, 1, hm::stop, "endless defeat");
        }
    }

    /* ================= HUD CHRONOMÉTRÉ (1 Hz dans la barre d'action) ================= */

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent e) {
        // Tiers tick every tick. The HUD below refreshes only once every 20 ticks, and a lost run
        // stops both.
        if (e.phase != TickEvent.Phase.END || !active || lost) return;
        MinecraftServer srv = e.getServer();
        EndlessTiers.tick(srv);
        if (srv.m_129921_() % 20 != 0) return;
        HordeManager hm = HordeManager.get();
        if (!hm.isRunning()) return;

        long elapsed = srv.m_129921_() - startTick;
        int wave = Math.max(1, hm.getCurrentWave()); // la vague en cours, pas la vague « validée »
        Component bar = Component.m_237113_(WSLang.t("endless.bar",
                wave, Math.max(0, lives), formatTime(elapsed)));
        for (ServerPlayer p : srv.m_6846_().m_11314_())
            p.m_5661_(bar, true); // true = action bar (au-dessus du hotbar, fugace)
    }

    /* ================= COMMANDE : CLASSEMENT ================= */

    /** Top 5 de chaque classement, affiché dans le tchat. */
    public static int showTop(CommandSourceStack src) {
        MinecraftServer srv = src.m_81377_();
        if (srv == null) return 0;
        EndlessRecords rec = EndlessRecords.get(srv);
        // Keys are sorted for a stable order and are displayed through WSLang as translation keys.
        List<String> keys = new ArrayList<>(rec.keys());
        Collections.sort(keys);
        if (keys.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_(WSLang.t("endless.top_none")), false);
            return 1;
        }
        src.m_288197_(() -> Component.m_237113_(WSLang.t("endless.top_head")), false);
        for (String key : keys) {
            src.m_288197_(() -> Component.m_237113_("\u00a7e\u2022 " + WSLang.t(key)), false);
            List<EndlessRecords.Entry> top = rec.top(key);
            // At most 5 entries are shown per leaderboard. n and en are per-iteration locals so
            // each lambda captures its own values.
            for (int i = 0; i < Math.min(5, top.size()); i++) {
                int n = i + 1;
                EndlessRecords.Entry en = top.get(i);
                src.m_288197_(() -> Component.m_237113_("\u00a77   " + n + ". \u00a7f"
                        + WSLang.t("endless.top_line", en.waves(), formatTime(en.ticks()))
                        + " \u00a77\u2014 " + en.players()), false);
            }
        }
        return 1;
    }
}
