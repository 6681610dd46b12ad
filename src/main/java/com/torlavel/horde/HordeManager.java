package com.torlavel.horde;

import com.torlavel.TorlaVelMod;
import com.torlavel.altar.AltarDefense;
import com.torlavel.altar.AltarLayout;
import com.torlavel.altar.AltarRecipes;
import com.torlavel.arena.ArenaSession;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.horde.benediction.BlessingEffects;
import com.torlavel.horde.benediction.RogueUpgradeManager;
import com.torlavel.horde.boss.BossDirector;
import com.torlavel.horde.boss.BossManager;
import com.torlavel.horde.chaos.ChaosApplier;
import com.torlavel.horde.chaos.ChaosTracker;
import com.torlavel.horde.chaos.DesertEvents;
import com.torlavel.horde.difficulty.HordeDifficulty;
import com.torlavel.horde.difficulty.HordeProgress;
import com.torlavel.horde.endless.Endless;
import com.torlavel.horde.endless.EndlessTiers;
import com.torlavel.horde.kingdom.KingdomManager;
import com.torlavel.horde.model.BossWave;
import com.torlavel.horde.model.ChaosEvent;
import com.torlavel.horde.model.HordeEntity;
import com.torlavel.horde.model.SpecialWave;
import com.torlavel.horde.mutator.HordeMutators;
import com.torlavel.horde.ready.ReadyManager;
import com.torlavel.horde.renaissance.Heritage;
import com.torlavel.horde.renaissance.RenaissanceRewards;
import com.torlavel.horde.renaissance.RenaissanceStore;
import com.torlavel.horde.rewards.RewardsDistributor;
import com.torlavel.horde.rift.RiftManager;
import com.torlavel.horde.roulette.GameChestKeys;
import com.torlavel.horde.roulette.RouletteChestSpawner;
import com.torlavel.horde.roulette.SealedKey;
import com.torlavel.horde.skill.DelayedActionScheduler;
import com.torlavel.horde.skill.IceFx;
import com.torlavel.horde.skill.SkillManager;
import com.torlavel.horde.spawn.HordeSpawner;
import com.torlavel.horde.spawn.MobRegistry;
import com.torlavel.horde.stats.PlayerStats;
import com.torlavel.i18n.WSLang;
import com.torlavel.item.RelicSets;
import com.torlavel.item.RiftRelics;
import com.torlavel.network.EventFeedPacket;
import com.torlavel.network.NetworkHandler;
import com.torlavel.network.ReadyPromptPacket;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * La horde lancée à un autel : une suite de vagues qui apparaissent autour de l'autel, une pause
 * (avec le vote « prêt ») entre deux vagues, des boss aux vagues prévues, le Chaos, puis la victoire
 * à la dernière vague gagnée — ou la défaite (tous les joueurs à terre, monolithe tombé, vies
 * d'Endless épuisées). En mode royaume, les cycles sont menés par {@link KingdomManager}.
 *
 * <p>Singleton : {@link #get()} ; ses écouteurs (tick serveur, morts, arrêt du serveur) sont des
 * méthodes d'instance à inscrire sur le bus Forge.</p>
 */
public final class HordeManager {

    /** Où en est la horde. */
    public enum State {
        /** Aucune horde. */
        IDLE,
        /** Une vague est en cours. */
        RUNNING,
        /** Pause avant la vague suivante (ou avant la première). */
        WAITING_NEXT_WAVE,
        /** Pause prolongée (vote de palier d'Endless). */
        PAUSED
    }

    private static final HordeManager INSTANCE = new HordeManager();

    public static HordeManager get() { return INSTANCE; }

    private HordeManager() {}

    /** Clé de la fenêtre « prêt » des pauses de la horde. */
    private static final Object READY_KEY = new Object();
    /** Compte à rebours avant la première vague. */
    private static final long START_DELAY = 200L;
    /** Pause par défaut entre deux vagues, en secondes. */
    private static final int DEFAULT_PAUSE = 30;
    /** Unités posées au plus par tick (les grosses vagues arrivent en quelques ticks). */
    private static final int SPAWNS_PER_TICK = 6;
    /** Portée (blocs) où un joueur prend part à la partie. */
    private static final double RANGE = 160.0;
    /** Au-delà, les dernières unités d'une vague brillent pour être retrouvées. */
    private static final long GLOW_AFTER = 20L * 90;
    private static final Random RNG = new Random();

    private State state = State.IDLE;
    private HordeConfigMultiData horde;
    private MinecraftServer server;
    private String dimension;
    private BlockPos center;
    private boolean quiet;
    private boolean kingdom;
    private int currentWave;
    private int cleared;
    private long startedAt;
    private long nextWaveAt;
    private long pauseStart;
    private long waveStartedAt;
    private int waveSpawned;
    private boolean baseRecorded;
    /** Joueurs dont cette victoire est la première sur la famille de la horde (bonus de PR). */
    private final Set<UUID> firstWins = new HashSet<>();
    /** Unités encore à poser pour la vague en cours. */
    private final Deque<Runnable> spawnQueue = new ArrayDeque<>();
    /** Événements du Chaos prévus : vague → événements. */
    private final Map<Integer, List<ChaosEvent>> chaosPlan = new HashMap<>();
    /** Événements du Chaos déjà survenus dans la partie. */
    private final List<ChaosEvent> activeChaos = new ArrayList<>();
    private ServerBossEvent bar;

    /* ================= LECTURE ================= */

    public State getState() { return state; }

    public boolean isRunning() { return state != State.IDLE; }

    /** Vague en cours (ou dernière lancée) ; 0 avant la première. */
    public int getCurrentWave() {
        if (kingdom && state != State.IDLE && KingdomManager.isActive()) return Math.max(1, KingdomManager.cycle());
        return currentWave;
    }

    /** Vagues réellement gagnées. */
    public int wavesCleared() { return cleared; }

    /** Nombre de vagues de la horde (0 sans horde). */
    public int getTotalWavesCount() {
        return horde == null || horde.configData == null ? 0 : Math.max(1, horde.configData.totalWaves);
    }

    public HordeConfigMultiData getActiveHorde() { return horde; }

    /** Tick serveur du début de la partie (0 sans horde). */
    public long getStartedAtTick() { return state == State.IDLE ? 0L : startedAt; }

    /** Événements du Chaos survenus dans la partie en cours. */
    public List<ChaosEvent> activeChaosEvents() { return new ArrayList<>(activeChaos); }

    /** Arbres et gisements : les événements qui donnent des ressources. */
    public static boolean isResourceEvent(ChaosEvent e) {
        return e != null && e.type != null
                && ("arbre".equalsIgnoreCase(e.type.trim()) || "gisement".equalsIgnoreCase(e.type.trim()));
    }

    /* ================= LANCEMENT ================= */

    /** Lance la horde à l'autel {@code pos} de la dimension {@code dim}. */
    public boolean startAt(HordeConfigMultiData h, MinecraftServer srv, BlockPos pos, String dim) {
        return start(h, srv, pos, dim, false);
    }

    /** Même lancement, sans annonces ni coffres (siège de la Faille). */
    public boolean startAtQuiet(HordeConfigMultiData h, MinecraftServer srv, BlockPos pos, String dim) {
        return start(h, srv, pos, dim, true);
    }

    private boolean start(HordeConfigMultiData h, MinecraftServer srv, BlockPos pos, String dim, boolean silent) {
        if (isRunning() || h == null || h.configData == null || srv == null || pos == null || dim == null) return false;
        ServerLevel l = levelOf(srv, dim);
        if (l == null) return false;
        HordeConfigMultiData.ConfigDataInner cd = h.configData;
        boolean king = cd.isKingdom();
        if (!king && (cd.hordeEntities == null || cd.hordeEntities.isEmpty())
                && (cd.bossWaves == null || cd.bossWaves.isEmpty())) {
            TorlaVelMod.LOGGER.warn("[Horde] '{}' n'a ni unité ni boss : lancement refusé.", h.hordeName);
            return false;
        }
        resetState();
        horde = h;
        server = srv;
        dimension = dim;
        center = pos.m_7949_();
        quiet = silent;
        kingdom = king;
        long now = srv.m_129921_();
        startedAt = now;

        // La défense du monolithe reprend là où elle est (reprise de la Faille) ; sinon elle démarre.
        if (!AltarDefense.isActiveAt(dim, center)) AltarDefense.onHordeStart(srv, h.hordeName, dim, center);
        HordeDifficulty.begin(srv);
        HordeMutators.begin(srv, !silent);
        SealedKey.resetDeaths();

        if (kingdom) {
            if (!KingdomManager.start(srv, l, center, h)) {
                TorlaVelMod.LOGGER.warn("[Horde] Royaume '{}' : lancement refusé.", h.hordeName);
                abort(srv);
                return false;
            }
            state = State.RUNNING;
        } else {
            Endless.begin(srv, h);
            state = State.WAITING_NEXT_WAVE;
            pauseStart = now;
            nextWaveAt = now + START_DELAY;
            planChaos(l);
            if (!silent) placeChests(l);
            beginReady(now);
        }
        if (!silent) {
            for (ServerPlayer p : participants()) {
                PlayerStats.add(p, "hordes_started", 1L);
                title(p, WSLang.t("horde.title", WSLang.t(h.hordeName)), WSLang.t("horde.subtitle", getTotalWavesCount()));
            }
            EventFeedPacket.toAll(srv, WSLang.c("horde.start", WSLang.t(h.hordeName)), "minecraft:bell", 0xFFFFB030, true);
        }
        TorlaVelMod.LOGGER.info("[Horde] '{}' lancée en {} ({}){}.", h.hordeName, center.m_123344_(), dim,
                kingdom ? ", mode royaume" : "");
        return true;
    }

    /** Reprend une partie sauvegardée : la vague {@code wave} suivra le compte à rebours. */
    public void resumeAt(int wave, long elapsed) {
        if (!isRunning() || kingdom || server == null) return;
        int w = Math.max(1, Math.min(wave, getTotalWavesCount()));
        currentWave = w - 1;
        cleared = w - 1;
        startedAt = server.m_129921_() - Math.max(0L, elapsed);
        // Le Chaos déjà passé ne revient pas.
        chaosPlan.keySet().removeIf(k -> k < w);
    }

    /** Prolonge la pause en cours jusqu'au tick {@code until} (vote de palier). */
    public void extendPause(long until, long now) {
        if (state != State.WAITING_NEXT_WAVE && state != State.PAUSED) return;
        ReadyManager.end(READY_KEY);
        nextWaveAt = Math.max(nextWaveAt, until);
        state = State.PAUSED;
    }

    /** Retire les unités du royaume (et leurs boss) encore en vie. */
    public void clearKingdomMobs() {
        for (Map.Entry<UUID, HordeEntity> en : MobRegistry.entries()) {
            Entity e = MobRegistry.entity(en.getKey());
            if (e != null && !e.m_213877_()) e.m_146870_();
            MobRegistry.remove(en.getKey());
        }
        BossManager.clearAll(true);
    }

    /* ================= FIN ================= */

    /** Arrête la horde : défaite (ou retrait), avec les annonces et le bilan. */
    public void stop() {
        if (isRunning()) end(false, quiet);
    }

    /** Arrête la horde sans annonce ni bilan (la Faille mène sa propre fin). */
    public void stopSilently() {
        if (isRunning()) end(false, true);
    }

    private void end(boolean victory, boolean silent) {
        MinecraftServer srv = server;
        ServerLevel l = srv == null ? null : levelOf(srv, dimension);
        HordeConfigMultiData h = horde;
        boolean rift = RiftManager.isActive();
        int wavesDone = cleared;
        state = State.IDLE;
        ReadyManager.end(READY_KEY);
        if (bar != null) { bar.m_7706_(); bar = null; }
        spawnQueue.clear();
        if (kingdom && srv != null && KingdomManager.isActive()) KingdomManager.stop(srv);

        List<ServerPlayer> team = participants(srv, l);
        if (srv != null) for (ServerPlayer p : team) sendPrompt(p, srv.m_129921_());
        if (!silent && srv != null && h != null) {
            if (victory) victory(srv, h, team);
            else defeat(srv, h, team);
        }
        if (srv != null && h != null && Endless.active())
            Endless.onEnd(srv, h.hordeName, wavesDone, !victory);
        if (srv != null && !silent) payout(srv, h, team, victory, wavesDone);
        RenaissanceRewards.consumeDefeat();
        Endless.clear();

        // Les unités et boss restants quittent le monde.
        for (Map.Entry<UUID, HordeEntity> en : MobRegistry.entries()) {
            Entity e = MobRegistry.entity(en.getKey());
            if (e != null && !e.m_213877_() && e.m_6084_()) e.m_146870_();
            SkillManager.unregister(en.getKey());
            BossDirector.forget(en.getKey());
        }
        MobRegistry.clear();
        BossManager.clearAll(true);
        if (srv != null) {
            ChaosTracker.clearAll(srv);
            DesertEvents.clearAll(srv);
            if (!silent) AltarDefense.onHordeEnd(srv, victory);
            if (!rift) {
                RouletteChestSpawner.despawnAll(srv);
                if (!silent) com.torlavel.horde.benediction.BlessingStats.recordRun(srv, victory);
                RogueUpgradeManager.clearAllPlayers(srv);
            }
        }
        if (victory && srv != null) ArenaSession.onVictory(srv);
        ArenaSession.end();
        if (!rift) {
            GameChestKeys.clear();
            HordeDifficulty.clear();
            HordeMutators.clear();
        }
        TorlaVelMod.LOGGER.info("[Horde] '{}' terminée : {} ({} vague(s) gagnée(s)).",
                h == null ? "?" : h.hordeName, victory ? "victoire" : "fin", wavesDone);
        resetState();
        // La Faille enchaîne sa phase suivante (ou sa clôture) d'après l'issue.
        if (rift) RiftManager.onHordeEnd(victory);
    }

    private void victory(MinecraftServer srv, HordeConfigMultiData h, List<ServerPlayer> team) {
        for (ServerPlayer p : team) {
            title(p, WSLang.t("horde.victory_title"), WSLang.t("horde.victory_sub", WSLang.t(h.hordeName)));
            p.m_6330_(SoundEvents.f_12275_, SoundSource.MASTER, 1f, 1f);
        }
        EventFeedPacket.toAll(srv, WSLang.c("horde.victory", WSLang.t(h.hordeName)), "minecraft:totem_of_undying", 0xFF6FE08A, true);
        // Les récompenses de la Faille sont données à sa clôture.
        if (!RiftManager.isActive()) winRewards(srv, h, team);
    }

    /**
     * Horde gagnée (dernière vague, ou base franchie en Endless) : une seule fois par partie, clé
     * scellée du sans-faute, récompenses, progression (déblocages) et statistiques.
     */
    private void winRewards(MinecraftServer srv, HordeConfigMultiData h, List<ServerPlayer> team) {
        if (baseRecorded) return;
        baseRecorded = true;
        HordeProgress progress = HordeProgress.get(srv);
        for (ServerPlayer p : team) {
            boolean first = true;
            for (String fam : AltarRecipes.familyOf(h.hordeName))
                if (progress.best(p.m_20148_(), fam) >= 0) { first = false; break; }
            if (first) firstWins.add(p.m_20148_());
        }
        SealedKey.onHordeWon(srv);
        try {
            RewardsDistributor.distribute(h, srv);
        } catch (Exception ex) {
            TorlaVelMod.LOGGER.warn("[Horde] Récompenses : {}", ex.getMessage());
        }
        for (ServerPlayer p : team) {
            String key = "won." + h.hordeName;
            if (PlayerStats.snapshotOf(p).getOrDefault(key, 0L) <= 0) {
                PlayerStats.add(p, key, 1L);
                PlayerStats.add(p, "distinct_hordes", 1L);
            }
        }
        PlayerStats.addForAll(srv, "hordes_won", 1L);
        HordeProgress.recordWin(srv, h.hordeName);
    }

    private void defeat(MinecraftServer srv, HordeConfigMultiData h, List<ServerPlayer> team) {
        boolean cash = EndlessTiers.cashedOut();
        for (ServerPlayer p : team) {
            title(p, WSLang.t(cash ? "horde.cashout_title" : "horde.defeat_title"),
                    WSLang.t("horde.defeat_sub", cleared));
            p.m_6330_(SoundEvents.f_11860_, SoundSource.MASTER, 1f, 0.6f);
        }
        EventFeedPacket.toAll(srv, WSLang.c(cash ? "horde.cashout" : "horde.defeat", WSLang.t(h.hordeName), cleared),
                "minecraft:skeleton_skull", 0xFFFF5A5A, true);
    }

    /**
     * Points de renaissance : une part par vague gagnée qui compte (une sur deux au-delà de la base
     * en Endless), un bonus de victoire, et le bonus de première victoire sur la famille de la horde
     * (noté quand la horde est gagnée, avant que la victoire n'entre dans la progression).
     */
    private void payout(MinecraftServer srv, HordeConfigMultiData h, List<ServerPlayer> team, boolean victory, int done) {
        if (h == null || RiftManager.isActive()) return;
        int base = 0;
        for (int w = 1; w <= done; w++) if (Endless.countsForPr(w)) base++;
        int bonus = victory ? 5 : 0;
        double diff = RenaissanceRewards.difficultyMult();
        double muta = Math.max(1.0, HordeMutators.multiplier());
        for (ServerPlayer p : team) {
            boolean firstWin = firstWins.contains(p.m_20148_());
            double personal = Heritage.prMultiplier(p) * RelicSets.prMultiplier(p);
            int total = (int) Math.round((base + bonus) * diff * muta * personal) + (firstWin ? 15 : 0);
            if (total <= 0) continue;
            RenaissanceStore.addPoints(p, total);
            p.m_213846_(Component.m_237113_(WSLang.t("horde.pr.earned", total, done,
                    String.format(Locale.ROOT, "%.2f", diff * muta * personal))
                    + (firstWin ? WSLang.t("pr.first", 15) : "")));
        }
    }

    /** Lancement avorté : tout ce que le départ a posé est défait. */
    private void abort(MinecraftServer srv) {
        AltarDefense.onHordeEnd(srv, false);
        HordeDifficulty.clear();
        HordeMutators.clear();
        resetState();
    }

    private void resetState() {
        state = State.IDLE;
        horde = null;
        server = null;
        dimension = null;
        center = null;
        quiet = false;
        kingdom = false;
        currentWave = 0;
        cleared = 0;
        startedAt = 0L;
        nextWaveAt = 0L;
        pauseStart = 0L;
        waveStartedAt = 0L;
        waveSpawned = 0;
        baseRecorded = false;
        firstWins.clear();
        spawnQueue.clear();
        chaosPlan.clear();
        activeChaos.clear();
        if (bar != null) { bar.m_7706_(); bar = null; }
    }

    /* ================= TICK ================= */

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        MinecraftServer srv = e.getServer();
        ChaosTracker.tick(srv);
        long now = srv.m_129921_();
        // Les unités mortes sont oubliées en fin de tick (le butin les a déjà reconnues).
        if (now % 20 == 0) MobRegistry.prune();
        if (!isRunning() || srv != server) return;
        ServerLevel l = levelOf(srv, dimension);
        if (l == null) { stopSilently(); return; }
        // Temps de jeu : chaque seconde de partie compte pour chaque participant.
        if (now % 20 == 0) for (ServerPlayer p : participants()) PlayerStats.add(p, "playtime_ticks", 20L);
        if (kingdom) { kingdomTick(now); return; }

        // Pose des unités en attente, quelques-unes par tick.
        for (int i = 0; i < SPAWNS_PER_TICK && !spawnQueue.isEmpty(); i++) spawnQueue.poll().run();

        switch (state) {
            case WAITING_NEXT_WAVE, PAUSED -> {
                if (state == State.PAUSED && !EndlessTiers.voting()) {
                    // Vote tranché : la pause reprend son cours, courte.
                    state = State.WAITING_NEXT_WAVE;
                    nextWaveAt = Math.min(nextWaveAt, now + 60L);
                }
                if (now >= nextWaveAt && !EndlessTiers.voting()) startWave(l, now);
            }
            case RUNNING -> {
                if (now % 20 != 0) break;
                int alive = MobRegistry.size() + BossManager.activeBossCount();
                if (alive == 0 && spawnQueue.isEmpty()) { waveCleared(l, now); break; }
                if (now - waveStartedAt > GLOW_AFTER && alive <= 5) glowStragglers();
                if (!quiet && !RiftManager.isActive() && allDown(l)) {
                    RenaissanceRewards.markDefeat();
                    stop();
                    return;
                }
            }
            default -> { }
        }
        if (isRunning() && now % 20 == 0) updateBar(l, now);
    }

    /** Mode royaume : l'état suit les phases du royaume ; sa fin d'elle-même est une victoire. */
    private void kingdomTick(long now) {
        if (!KingdomManager.isActive()) {
            end(true, quiet);
            return;
        }
        if (now % 20 != 0) return;
        state = KingdomManager.isCalmPhase() ? State.WAITING_NEXT_WAVE : State.RUNNING;
    }

    /* ================= VAGUES ================= */

    private void startWave(ServerLevel l, long now) {
        ReadyManager.end(READY_KEY);
        HordeConfigMultiData.ConfigDataInner cd = horde.configData;
        currentWave++;
        int wave = currentWave;
        int tw = Endless.templateWave(wave);
        state = State.RUNNING;
        waveStartedAt = now;
        waveSpawned = 0;
        List<ServerPlayer> team = participants();
        if (!quiet) for (ServerPlayer p : team) sendPrompt(p, now);
        int players = Math.max(1, team.size());
        int radius = Math.max(4, cd.spawnRadius);
        double countMult = HordeDifficulty.countMultiplier() * Endless.countFactor(wave)
                * (1.0 + 0.5 * (players - 1));

        // Vague spéciale : elle remplace la composition normale.
        SpecialWave special = null;
        if (cd.useSpecialWaves && cd.specialWaves != null && !cd.specialWaves.isEmpty()
                && RNG.nextInt(100) < cd.specialWaveChance) special = pickSpecial(cd.specialWaves, tw);
        if (special != null) {
            for (SpecialWave.SpecialWaveEntity swe : special.entities) {
                if (swe == null) continue;
                queue(l, swe.toHordeEntity(), radius, scaled(Math.max(1, swe.count), countMult), players);
            }
            EventFeedPacket.toAll(server, WSLang.c("horde.special", WSLang.t(special.name)), "minecraft:ender_eye", 0xFFB46CFF, true);
        } else if (cd.hordeEntities != null) {
            for (HordeEntity t : cd.hordeEntities) {
                if (t == null || t.entityType == null) continue;
                if (t.minWave > 0 && tw < t.minWave) continue;
                if (t.maxWave > 0 && tw > t.maxWave) continue;
                int n = t.baseCount + t.countIncrement * (tw - 1);
                if (n <= 0) continue;
                queue(l, t, radius, scaled(n, countMult), players);
            }
        }

        // Boss : ceux de la vague, puis, au-delà de la base en Endless, un boss périodique.
        List<BossWave> bosses = new ArrayList<>();
        if (Endless.extraWaves(wave) > 0) {
            BossWave b = Endless.bossFor(cd, wave);
            if (b != null) bosses.add(b);
        } else if (cd.useBossWaves && cd.bossWaves != null) {
            for (BossWave b : cd.bossWaves) if (b != null && b.waveNumber == wave) bosses.add(b);
        }
        for (BossWave b : bosses) spawnQueue.add(() -> BossManager.spawnBoss(l, b, center, radius, server));

        // Chaos prévu à cette vague.
        List<ChaosEvent> chaos = chaosPlan.remove(wave);
        if (chaos != null) for (ChaosEvent ev : chaos) applyChaos(l, ev);

        BlessingEffects.onWaveStart(server);
        RiftRelics.onWaveStart(server);
        Heritage.onWaveStart(server);
        Endless.onWaveStart(server, wave);
        if (!quiet) {
            int total = Endless.hudTotal(getTotalWavesCount(), wave);
            for (ServerPlayer p : team) {
                title(p, WSLang.t("horde.wave_title", wave), bosses.isEmpty() ? ""
                        : WSLang.t("horde.boss_wave"));
                p.m_6330_(SoundEvents.f_11860_, SoundSource.HOSTILE, 0.8f, 1.2f);
            }
            EventFeedPacket.toAll(server, WSLang.c("horde.wave_start", wave, total), "minecraft:iron_sword", 0xFFFF8A3C, false);
        }
    }

    private static int scaled(int n, double mult) {
        return Math.max(1, (int) Math.round(n * mult));
    }

    /** Met {@code count} unités de la fiche en file ; les unités posées comptent pour la vague. */
    private void queue(ServerLevel l, HordeEntity t, int radius, int count, int players) {
        for (int i = 0; i < count; i++)
            spawnQueue.add(() -> waveSpawned += HordeSpawner.spawnMobs(l, t, center, radius, 1, players).size());
    }

    private static SpecialWave pickSpecial(List<SpecialWave> pool, int wave) {
        int total = 0;
        List<SpecialWave> ok = new ArrayList<>();
        for (SpecialWave sw : pool)
            if (sw != null && sw.entities != null && !sw.entities.isEmpty() && sw.chance > 0 && sw.allowedAt(wave)) {
                ok.add(sw);
                total += sw.chance;
            }
        if (total <= 0) return null;
        int r = RNG.nextInt(total);
        for (SpecialWave sw : ok) {
            r -= sw.chance;
            if (r < 0) return sw;
        }
        return ok.get(ok.size() - 1);
    }

    private void waveCleared(ServerLevel l, long now) {
        cleared++;
        int wave = currentWave;
        List<ServerPlayer> team = participants();
        for (ServerPlayer p : team) PlayerStats.add(p, "waves_cleared", 1L);
        int total = getTotalWavesCount();
        if (wave >= total && !Endless.active()) {
            end(true, quiet);
            return;
        }
        // En Endless, la base franchie vaut victoire pour la progression.
        if (Endless.reachedBase() && !quiet && !RiftManager.isActive()) winRewards(server, horde, team);
        if (!quiet) {
            EventFeedPacket.toAll(server, WSLang.c("horde.wave_cleared", wave), "minecraft:shield", 0xFF6FE08A, false);
            for (ServerPlayer p : team) p.m_6330_(SoundEvents.f_12275_, SoundSource.MASTER, 0.6f, 1.4f);
        }
        int pause = horde.configData.timeBetweenWaves > 0 ? horde.configData.timeBetweenWaves : DEFAULT_PAUSE;
        state = State.WAITING_NEXT_WAVE;
        pauseStart = now;
        nextWaveAt = now + pause * 20L;
        // Entre deux vagues : une bénédiction à choisir.
        if (!quiet) for (ServerPlayer p : team) RogueUpgradeManager.openMenu(p, wave);
        if (!EndlessTiers.onPause(server, wave, now)) beginReady(now);
    }

    /** Fenêtre « prêt » de la pause en cours : tous prêts, la vague suivante part aussitôt. */
    private void beginReady(long now) {
        if (quiet || horde == null) return;
        ReadyManager.begin(READY_KEY, new ReadyManager.Pause() {
            @Override public List<ServerPlayer> players() { return participants(); }
            @Override public void skip() {
                if (state == State.WAITING_NEXT_WAVE && server != null) nextWaveAt = server.m_129921_();
            }
        }, horde.configData.ready, now, nextWaveAt);
        for (ServerPlayer p : participants()) sendPrompt(p, now);
    }

    /** État « prêt » du joueur vers l'écran des pauses (pas celles du royaume) ; sans fenêtre (total 0), l'écran se ferme. */
    public void sendPrompt(ServerPlayer p, long now) {
        if (horde == null || kingdom) return;
        ReadyManager.Status s = ReadyManager.status(p, now);
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), s == null
                ? new ReadyPromptPacket(false, 0, 0, "") : new ReadyPromptPacket(s.ready(), s.n(), s.total(), s.bonus()));
    }

    /* ================= CHAOS ================= */

    /**
     * Plan du Chaos de la partie : les ressources garanties tout de suite, les autres événements
     * garantis à des vagues tirées au sort, et des événements au hasard selon {@code chaosChance}.
     */
    private void planChaos(ServerLevel l) {
        HordeConfigMultiData.ConfigDataInner cd = horde.configData;
        if (cd.chaosEvents == null || cd.chaosEvents.isEmpty()) return;
        int total = getTotalWavesCount();
        List<ChaosEvent> random = new ArrayList<>();
        for (ChaosEvent ev : cd.chaosEvents) {
            if (ev == null || ev.type == null) continue;
            if (isResourceEvent(ev)) {
                for (int i = 0; i < Math.max(1, ev.guaranteed); i++) applyChaos(l, ev);
                continue;
            }
            random.add(ev);
            for (int i = 0; i < ev.guaranteed; i++)
                chaosPlan.computeIfAbsent(1 + RNG.nextInt(total), k -> new ArrayList<>()).add(ev);
        }
        if (random.isEmpty() || cd.chaosChance <= 0) return;
        for (int w = 2; w <= total; w++)
            if (RNG.nextInt(100) < cd.chaosChance)
                chaosPlan.computeIfAbsent(w, k -> new ArrayList<>()).add(random.get(RNG.nextInt(random.size())));
    }

    private void applyChaos(ServerLevel l, ChaosEvent ev) {
        try {
            ChaosApplier.apply(ev, l, center, server);
        } catch (Exception ex) {
            TorlaVelMod.LOGGER.warn("[Horde] Chaos '{}' : {}", ev.type, ex.toString());
        }
        if (!activeChaos.contains(ev)) activeChaos.add(ev);
    }

    /* ================= COFFRES ================= */

    /** Coffres roulette autour de l'autel (la Faille pose les siens). */
    private void placeChests(ServerLevel l) {
        GameChestKeys.clear();
        if (RiftManager.placeChests(l)) return;
        AltarRecipes.Zone zone = AltarRecipes.peekZone(horde.hordeName);
        int r = Math.max(6, Math.min(12, horde.configData.spawnRadius / 2));
        AltarLayout.Result layout = AltarLayout.compute(l, center, r, zone, List.of());
        RouletteChestSpawner.spawnAtSpots(l, layout.chests());
    }

    /* ================= JOUEURS ================= */

    /** Joueurs de la partie : ceux de la dimension de l'autel, à portée, hors spectateurs. */
    private List<ServerPlayer> participants() {
        return participants(server, server == null ? null : levelOf(server, dimension));
    }

    private List<ServerPlayer> participants(MinecraftServer srv, ServerLevel l) {
        List<ServerPlayer> out = new ArrayList<>();
        if (l == null || center == null) return out;
        double cx = center.m_123341_() + 0.5, cy = center.m_123342_(), cz = center.m_123343_() + 0.5;
        for (ServerPlayer p : l.m_6907_())
            if (!p.m_5833_() && p.m_20275_(cx, cy, cz) <= RANGE * RANGE) out.add(p);
        return out;
    }

    /** Tous les joueurs de la partie sont à terre (les créatifs ne comptent pas). */
    private boolean allDown(ServerLevel l) {
        int in = 0;
        for (ServerPlayer p : participants(server, l)) {
            if (p.m_7500_()) continue;
            in++;
            if (p.m_6084_()) return false;
        }
        return in > 0;
    }

    private void glowStragglers() {
        for (Map.Entry<UUID, HordeEntity> en : MobRegistry.entries()) {
            Entity e = MobRegistry.entity(en.getKey());
            if (e != null && e.m_6084_()) e.m_146915_(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public void onDeath(LivingDeathEvent e) {
        LivingEntity le = e.getEntity();
        if (!isRunning() || le.m_9236_().f_46443_ || !(le instanceof ServerPlayer p)) return;
        if (!participants().contains(p)) return;
        SealedKey.onPlayerDeath();
        PlayerStats.add(p, "deaths", 1L);
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent e) {
        // La Faille sauvegarde sa session avant de fermer (elle arrête sa horde elle-même).
        if (RiftManager.isActive()) RiftManager.shutdown(e.getServer());
        if (isRunning()) stopSilently();
        // Rien ne survit au serveur : actions différées, fenêtres « prêt », compétences, affixes.
        ReadyManager.clearAll();
        DelayedActionScheduler.clear();
        IceFx.forgetAll();
        SkillManager.clear();
        BossDirector.clear();
    }

    /* ================= AFFICHAGE ================= */

    /** Barre de la horde : vague et ennemis restants, ou compte à rebours de la pause. */
    private void updateBar(ServerLevel l, long now) {
        if (quiet) return;
        if (bar == null) {
            bar = new ServerBossEvent(Component.m_237113_(""), BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.PROGRESS);
        }
        int total = Endless.hudTotal(getTotalWavesCount(), Math.max(1, currentWave));
        if (state == State.RUNNING) {
            int left = MobRegistry.size() + spawnQueue.size();
            bar.m_6456_(Component.m_237113_(WSLang.t("horde.bar.wave", currentWave, total, left)));
            bar.m_142711_(waveSpawned <= 0 ? 1f : Math.max(0f, Math.min(1f, left / (float) Math.max(waveSpawned, left))));
        } else {
            long secs = Math.max(0L, (nextWaveAt - now + 19) / 20);
            bar.m_6456_(Component.m_237113_(WSLang.t("horde.bar.pause", currentWave + 1, total, secs)
                    + ReadyManager.hudSuffix(READY_KEY)));
            long span = Math.max(1L, nextWaveAt - pauseStart);
            bar.m_142711_(Math.max(0f, Math.min(1f, (nextWaveAt - now) / (float) span)));
        }
        List<ServerPlayer> team = participants(server, l);
        for (ServerPlayer p : new ArrayList<>(bar.m_8324_())) if (!team.contains(p)) bar.m_6539_(p);
        for (ServerPlayer p : team) if (!bar.m_8324_().contains(p)) bar.m_6543_(p);
    }

    private static void title(ServerPlayer p, String title, String sub) {
        p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 50, 15));
        p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237113_(sub)));
        p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237113_(title)));
    }

    private static ServerLevel levelOf(MinecraftServer srv, String dim) {
        if (srv == null || dim == null) return null;
        ResourceLocation id = ResourceLocation.m_135820_(dim);
        return id == null ? null : srv.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
    }
}
