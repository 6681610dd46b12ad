/*
 * Runs a siege mode around a central block, alternating a timed calm and an assault on each server
 * tick through the Forge event handlers at the bottom. start fills the static state (server,
 * level, centre, config, phase, cycle, gate list, spawn queue), the tick and event handlers read
 * and change it, and shutdown wipes it, so start must come first and only one kingdom can run at a
 * time. Each calm opens gates up to the cycle number plus one and refills their guards and shield
 * catalysts. Each assault queues weighted random units that are released two per tick under an
 * alive cap. Players lower tracked hit points on tagged end crystals, never the entities
 * themselves.
 */
package com.torlavel.horde.kingdom;

import com.torlavel.TorlaVelMod;
import com.torlavel.altar.AltarLayout;
import com.torlavel.arena.ArenaAltar;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.entity.RoyalGuard;
import com.torlavel.horde.HordeManager;
import com.torlavel.horde.benediction.BlessingEffects;
import com.torlavel.horde.boss.BossManager;
import com.torlavel.horde.difficulty.HordeDifficulty;
import com.torlavel.horde.kingdom.vocation.Voc;
import com.torlavel.horde.kingdom.vocation.VocationFx;
import com.torlavel.horde.kingdom.vocation.VocationXp;
import com.torlavel.horde.merchant.WsVillagers;
import com.torlavel.horde.model.BossWave;
import com.torlavel.horde.model.HordeEntity;
import com.torlavel.horde.renaissance.Heritage;
import com.torlavel.horde.renaissance.RenaissanceRewards;
import com.torlavel.horde.rift.RiftIslets;
import com.torlavel.horde.rift.RiftManager;
import com.torlavel.horde.roulette.RouletteChestConfig;
import com.torlavel.horde.roulette.RouletteChestRegistry;
import com.torlavel.horde.roulette.RouletteChestSpawner;
import com.torlavel.horde.skill.DelayedActionScheduler;
import com.torlavel.horde.spawn.HordeSpawner;
import com.torlavel.horde.spawn.MobRegistry;
import com.torlavel.i18n.WSLang;
import com.torlavel.item.RelicEffects;
import com.torlavel.item.RiftRelics;
import com.torlavel.network.EventFeedPacket;
import com.torlavel.registry.ModEntities;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Le mode Royaume : autour du Monolithe, un cycle de Calmes et d'Assauts au fil des ticks du
 * serveur. Des portes ennemies s'ouvrent autour du domaine (une de plus à chaque cycle) ; à
 * l'Assaut, les unités en sortent et marchent sur le Monolithe. Au Calme, l'équipe bâtit, remplit
 * le trésor, boucle les objectifs, ferme les catalyseurs qui protègent les portes, abat leurs
 * gardes puis les portes elles-mêmes. Toutes les portes détruites, ou le dernier cycle tenu :
 * victoire. Le royaume tombe avec le Monolithe, ou quand plus aucun joueur ne tient debout.
 */
public final class KingdomManager {

    private KingdomManager() {}

    /**
     * The tick handler does nothing in HOLD, and isCalmPhase treats HOLD like CALM, so the kingdom
     * stays up without further assaults until it is stopped from outside.
     */
    public enum Phase { CALM, ASSAULT, HOLD }

    /** Vue d'une porte : position, direction (n, ne…), état, gardes vivants et bouclier. */
    public record GateView(BlockPos pos, String dir, boolean destroyed, boolean breached,
                           int guards, BlockPos guardPos, boolean shielded) {}

    /**
     * Mutable state for one gate. hp and max belong to the core, and catalystHp and catalystMax to
     * the catalyst. The crystals are only referenced by UUID, so a null UUID means not spawned or
     * already removed. breached means the gate has been opened. destroyed is never cleared once
     * set, and openGates still counts a destroyed gate as breached.
     */
    private static final class Gate {
        final BlockPos pos;
        final String dir;
        float hp, max;
        boolean destroyed, breached;
        /** Cristal du cœur de la porte (la cible). */
        UUID core;
        /** Catalyseur dont le bouclier protège la porte. */
        UUID catalyst;
        /**
         * catalystMax is recomputed as 40 + 20 × cycle each time spawnCatalyst places a fresh
         * catalyst.
         */
        float catalystHp, catalystMax;
        /**
         * Guard UUIDs can point to dead or missing entities until spawnGuards prunes them at the
         * next calm.
         */
        final List<UUID> guards = new ArrayList<>();

        /**
         * A new gate starts at full health.
         */
        Gate(BlockPos pos, String dir, float max) {
            this.pos = pos;
            this.dir = dir;
            this.hp = max;
            this.max = max;
        }
    }

    /** Une unité à faire paraître : sa fiche et sa porte. */
    private record Pending(HordeEntity template, int gate) {}

    /**
     * One shared generator for gate angles, spawn rings, unit picks, elite rolls and chained
     * catalyst closes.
     */
    private static final Random RNG = new Random();
    /** Rayon d'engagement du Monolithe : les traînards bloqués sont ramenés à son bord. */
    private static final int ENGAGE = 16;

    private static boolean active;
    private static MinecraftServer server;
    private static ServerLevel level;
    private static BlockPos center;
    private static HordeConfigMultiData horde;
    private static HordeConfigMultiData.KingdomSettings cfg;
    private static Phase phase = Phase.CALM;
    /**
     * Starts at 0 during the first calm and goes up at the start of each assault, so during a calm
     * it counts the assaults already fought.
     */
    private static int cycle;
    /**
     * Server tick count at which the calm ends. Only the CALM branch of tick compares against it.
     */
    private static long phaseEnd;
    /**
     * List order matters: openGates opens gates in this order, and Pending and GateView refer to
     * gates by position in this list.
     */
    private static final List<Gate> GATES = new ArrayList<>();
    /**
     * Filled by planAssault and drained by tickAssault, at most two entries per tick.
     */
    private static final Deque<Pending> QUEUE = new ArrayDeque<>();
    /** Marchands du marché de l'arène, retirés à la fin. */
    private static final List<UUID> MERCHANTS = new ArrayList<>();
    /**
     * Reset at every assault. Their ratio becomes the player kill share passed to the defeat
     * advice in shutdown.
     */
    private static int totalKills, playerKills;
    /** Le royaume est en train de s'éteindre (évite une double fin). */
    private static boolean ending;

    // ==================================================================
    // Lecture
    // ==================================================================

    public static boolean isActive() { return active; }

    /**
     * True in HOLD as well as CALM, so only an assault reports false.
     */
    public static boolean isCalmPhase() { return active && phase != Phase.ASSAULT; }

    /** Assauts lancés depuis le début de la partie. */
    public static int cycle() { return cycle; }

    /**
     * The accessors below fall back to defaults when inactive, because shutdown nulls the level
     * and centre they would otherwise return.
     */
    public static Phase phase() { return active ? phase : Phase.CALM; }

    public static BlockPos center() { return active ? center : null; }

    public static ServerLevel level() { return active ? level : null; }

    public static int gateCount() { return active ? GATES.size() : 0; }

    /** Position de la porte {@code i} (ramenée dans la liste), ou null sans porte. */
    public static BlockPos gatePos(int i) {
        // floorMod wraps any index into range: with 4 gates, i = -1 gives gate 3 and i = 5 gives
        // gate 1.
        if (!active || GATES.isEmpty()) return null;
        return GATES.get(Math.floorMod(i, GATES.size())).pos;
    }

    /**
     * Builds a fresh snapshot on each call. The guard count and the first living guard's position
     * are looked up live instead of read from the stored UUID list.
     */
    public static List<GateView> gates() {
        List<GateView> out = new ArrayList<>();
        if (!active) return out;
        for (Gate g : GATES) {
            int n = 0;
            BlockPos gp = null;
            for (UUID id : g.guards) {
                Entity e = level.m_8791_(id);
                if (e != null && e.m_6084_()) { n++; if (gp == null) gp = e.m_20183_(); }
            }
            out.add(new GateView(g.pos, g.dir, g.destroyed, g.breached, n, gp, shielded(g)));
        }
        return out;
    }

    /** Catalyseurs encore ouverts. */
    public static List<Entity> catalysts() {
        List<Entity> out = new ArrayList<>();
        if (!active) return out;
        for (Gate g : GATES) {
            Entity e = g.catalyst == null ? null : level.m_8791_(g.catalyst);
            if (e != null && e.m_6084_()) out.add(e);
        }
        return out;
    }

    /**
     * A gate counts as shielded only while its catalyst entity still exists and is alive. Without
     * a level the result is false.
     */
    private static boolean shielded(Gate g) {
        Entity e = g.catalyst == null || level == null ? null : level.m_8791_(g.catalyst);
        return e != null && e.m_6084_();
    }

    private static int guardsAlive(Gate g) {
        int n = 0;
        for (UUID id : g.guards) {
            Entity e = level.m_8791_(id);
            if (e != null && e.m_6084_()) n++;
        }
        return n;
    }

    /**
     * Only non-spectators in the kingdom level are counted. Dead players stay in the list, which
     * is what lets allDown see them.
     */
    private static List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        if (level != null) for (ServerPlayer p : level.m_6907_()) if (!p.m_5833_()) out.add(p);
        return out;
    }

    /** Un point au sol au hasard dans l'anneau [min, max] autour de {@code c}. */
    static BlockPos ring(ServerLevel l, BlockPos c, double min, double max) {
        double a = RNG.nextDouble() * Math.PI * 2;
        double d = min + RNG.nextDouble() * Math.max(0.0, max - min);
        int x = c.m_123341_() + (int) Math.round(Math.cos(a) * d);
        int z = c.m_123343_() + (int) Math.round(Math.sin(a) * d);
        return new BlockPos(x, l.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
    }

    // ==================================================================
    // Lancement et fin
    // ==================================================================

    /** Lance le royaume autour de {@code at} ; faux si la horde ne peut pas le porter. */
    public static boolean start(MinecraftServer srv, ServerLevel l, BlockPos at, HordeConfigMultiData h) {
        // Refuses a second start while a kingdom is running.
        if (active || srv == null || l == null || at == null || h == null || h.configData == null) return false;
        HordeConfigMultiData.ConfigDataInner cd = h.configData;
        boolean units = cd.hordeEntities != null && !cd.hordeEntities.isEmpty();
        boolean bosses = cd.bossWaves != null && !cd.bossWaves.isEmpty();
        if (!units && !bosses) {
            TorlaVelMod.LOGGER.warn("[Kingdom] '{}' n'a ni unité ni boss.", h.hordeName);
            return false;
        }
        server = srv;
        level = l;
        center = at.m_7949_();
        horde = h;
        cfg = cd.kingdom();
        phase = Phase.CALM;
        cycle = 0;
        totalKills = 0;
        playerKills = 0;
        ending = false;
        GATES.clear();
        QUEUE.clear();
        active = true;

        placeGates(l);
        openMarket(l);
        KingdomTreasury.begin();
        KingdomRoles.begin(players());
        KingdomClaim.begin(center, cfg.claimRadius, cfg.buildOnlyInClaim, cfg.smallBreachSeconds);
        KingdomMarch.clear();
        KingdomStuckGuard.clear();
        KingdomOmens.clear();
        RaidManager.clear();
        VocationXp.clear();

        long now = srv.m_129921_();
        // The calm lasts at least 5 seconds (100 ticks). For example, calmSeconds = 60 gives now +
        // 1200.
        long calmEnd = now + Math.max(5, cfg.calmSeconds) * 20L;
        // KingdomTuto.onStart receives the default calm end and returns the one actually used.
        phaseEnd = KingdomTuto.onStart(srv, h, now, calmEnd);
        // first = true skips the calm announcement and tutorial hook, because start posts its own
        // start message just below.
        beginCalm(now, true);
        EventFeedPacket.toAll(srv, WSLang.c("kingdom.start", GATES.size()), "minecraft:golden_helmet", 0xFFFFD34D, true);
        TorlaVelMod.LOGGER.info("[Kingdom] '{}' : {} porte(s) autour de {}.", h.hordeName, GATES.size(), center.m_123344_());
        return true;
    }

    /** Portes fixes (celles de l'arène de l'autel, sinon {@code gatePoints}) ou réparties autour du domaine. */
    private static void placeGates(ServerLevel l) {
        float hp = (float) Math.max(1.0, cfg.portalHealth);
        List<HordeConfigMultiData.KingdomSettings.GatePoint> fixed = ArenaAltar.kingdomGates(l, center);
        if (fixed == null && "fixed".equalsIgnoreCase(cfg.gatePlacement)) fixed = cfg.gatePoints;
        if (fixed != null && !fixed.isEmpty()) {
            for (HordeConfigMultiData.KingdomSettings.GatePoint gp : fixed) {
                // Null points are skipped, so a fixed list can produce fewer gates than it has
                // entries.
                if (gp == null) continue;
                BlockPos p = new BlockPos(gp.x, gp.y, gp.z);
                GATES.add(new Gate(p, KingdomObjectives.key8(p.m_123341_() - center.m_123341_(),
                        p.m_123343_() - center.m_123343_()), hp));
            }
            return;
        }
        // At least one gate. The circle radius is at least 24 and stays 12 blocks outside the
        // claim: claimRadius 20 gives 32. Four gates are π/2 apart from a random start angle, each
        // shifted by up to ±0.2 rad.
        int n = Math.max(1, cfg.gateCount);
        double dist = Math.max(24, cfg.claimRadius + 12);
        double a0 = RNG.nextDouble() * Math.PI * 2;
        for (int i = 0; i < n; i++) {
            double a = a0 + i * Math.PI * 2 / n + (RNG.nextDouble() - 0.5) * 0.4;
            int x = center.m_123341_() + (int) Math.round(Math.cos(a) * dist);
            int z = center.m_123343_() + (int) Math.round(Math.sin(a) * dist);
            BlockPos p = new BlockPos(x, l.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            GATES.add(new Gate(p, KingdomObjectives.key8(x - center.m_123341_(), z - center.m_123343_()), hp));
        }
    }

    /** Marché d'une arène royaume : un marchand à chaque marqueur, ses coffres roulette aux leurs. */
    private static void openMarket(ServerLevel l) {
        ArenaAltar.Market m = ArenaAltar.market(l, center);
        if (m == null) return;
        for (BlockPos p : m.merchants()) {
            WanderingTrader t = EntityType.f_20494_.m_20615_(l);
            if (t == null) continue;
            t.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, 0f, 0f);
            t.m_21557_(true);
            t.m_20331_(true);
            t.m_21530_();
            t.m_35891_(0);
            Entity placed = WsVillagers.summon(l, t);
            if (placed != null) MERCHANTS.add(placed.m_20148_());
        }
        // Les coffres nommés par le plan, à tour de rôle ; sans nom valide, ceux du registre.
        List<RouletteChestConfig> pool = new ArrayList<>();
        for (String name : m.chestNames()) {
            RouletteChestConfig c = RouletteChestRegistry.getByChestName(name);
            if (c != null) pool.add(c);
        }
        if (pool.isEmpty()) pool = AltarLayout.autoChestConfigs(null);
        // Spots take configs in turn and the LinkedHashMap keeps spot order. With 5 spots and
        // configs A and B the spots get A, B, A, B, A. An empty pool places no chests.
        Map<BlockPos, RouletteChestConfig> chests = new LinkedHashMap<>();
        for (int i = 0; i < m.chestSpots().size() && !pool.isEmpty(); i++)
            chests.put(m.chestSpots().get(i), pool.get(i % pool.size()));
        RouletteChestSpawner.spawnAtSpots(l, chests);
    }

    /** Arrêt venu de l'extérieur (fin de la horde) : sur une défaite, conseils du tutoriel. */
    public static void stop(MinecraftServer srv) {
        if (!active || ending) return;
        boolean defeat = RenaissanceRewards.defeated();
        if (defeat) EventFeedPacket.toAll(srv, WSLang.c("kingdom.fallen", cycle), "minecraft:skeleton_skull", 0xFFFF5A5A, true);
        shutdown(srv != null ? srv : server, false, defeat);
    }

    /** Le royaume s'achève de lui-même : victoire. La horde le constate à son tick suivant. */
    private static void finish() {
        MinecraftServer srv = server;
        EventFeedPacket.toAll(srv, WSLang.c("kingdom.victory", cycle), "minecraft:golden_helmet", 0xFF6FE08A, true);
        for (ServerPlayer p : players()) p.m_6330_(SoundEvents.f_11699_, SoundSource.MASTER, 1f, 1.2f);
        shutdown(srv, true, false);
    }

    /**
     * ending is set first so the tick handler and stop ignore the kingdom while cleanup runs. The
     * finally block resets the shared state even if a sub-system cleanup throws, and clearing
     * ending at the end allows a later start. Example share: 12 player kills out of 30 gives 0.4.
     */
    private static void shutdown(MinecraftServer srv, boolean victory, boolean advise) {
        ending = true;
        ServerLevel l = level;
        try {
            if (advise) {
                double share = totalKills <= 0 ? 0.0 : playerKills / (double) totalKills;
                KingdomTuto.advice(KingdomClaim.lostThisAssault(), share, totalKills);
            }
            KingdomTuto.onEnd(srv, cycle);
            // Vocation XP is not settled here while a rift is active.
            if (srv != null && !RiftManager.isActive()) VocationXp.finish(srv, victory);
            VocationFx.clear();
            KingdomObjectives.end(l, false);
            if (l != null) for (Gate g : GATES) removeGate(l, g);
            if (l != null) for (UUID id : MERCHANTS) discard(l, id);
            KingdomDefenses.clear(l);
            KingdomMarch.clear();
            KingdomStuckGuard.clear();
            RaidManager.clear();
            KingdomOmens.clear();
        } finally {
            KingdomClaim.clear();
            KingdomRoles.clear();
            KingdomTreasury.clear();
            GATES.clear();
            QUEUE.clear();
            MERCHANTS.clear();
            active = false;
            level = null;
            center = null;
            horde = null;
            cfg = null;
            phase = Phase.CALM;
            ending = false;
        }
    }

    /** Retire le cœur, le catalyseur et les gardes d'une porte. */
    private static void removeGate(ServerLevel l, Gate g) {
        discard(l, g.core);
        discard(l, g.catalyst);
        for (UUID id : g.guards) discard(l, id);
        g.core = null;
        g.catalyst = null;
        g.guards.clear();
    }

    /**
     * A null UUID or an entity no longer in the level is ignored.
     */
    private static void discard(ServerLevel l, UUID id) {
        Entity e = id == null ? null : l.m_8791_(id);
        if (e != null) e.m_146870_();
    }

    // ==================================================================
    // Phases
    // ==================================================================

    /** Fin anticipée du Calme (vote « prêt »). */
    public static void skipCalm() {
        // The next CALM tick then sees now >= phaseEnd and starts the assault. Has no effect in
        // other phases.
        if (active && phase == Phase.CALM && server != null) phaseEnd = server.m_129921_();
    }

    /** Plus d'Assaut : le royaume reste debout en attente (fin de siège de la Faille). */
    public static void enterHold() {
        // Clears the pending units and the march tracking. Units already in the world are left to
        // the other sub-systems.
        if (!active) return;
        QUEUE.clear();
        phase = Phase.HOLD;
        KingdomObjectives.end(level, false);
        KingdomMarch.clear();
        KingdomStuckGuard.clear();
        KingdomDefenses.onAssaultEnd(level);
    }

    /**
     * phaseEnd must already hold the new calm end, because objectives and the announcement read
     * it. Roles are assigned before anything else. The number of open gates becomes cycle + 1,
     * capped at the gate count: with 3 gates, cycle 0 opens 1 and cycle 1 opens 2. Every open,
     * undestroyed gate then gets its guards topped up and its catalyst respawned if missing.
     */
    private static void beginCalm(long now, boolean first) {
        phase = Phase.CALM;
        List<ServerPlayer> team = players();
        KingdomRoles.assign(team);
        openGates(Math.min(GATES.size(), cycle + 1));
        for (Gate g : GATES) if (g.breached && !g.destroyed) { spawnGuards(g); spawnCatalyst(g); }
        KingdomOmens.onCalm(server);
        if (cfg.calmObjectives != null && cfg.calmObjectives.enabled)
            KingdomObjectives.begin(level, center, horde, Math.max(1, team.size()), now, phaseEnd);
        VocationFx.onCalmStart();
        interest();
        KingdomTreasury.sync(server);
        if (!first) {
            // Seconds left in the calm, floored at 0. Example: 1200 ticks gives 60.
            int secs = (int) Math.max(0, (phaseEnd - now) / 20L);
            KingdomTuto.onCalm(now, phaseEnd, secs);
            EventFeedPacket.toAll(server, WSLang.c("kingdom.calm", secs), "minecraft:clock", 0xFF7FD4FF, true);
        }
    }

    /** Intérêts du Quartier-maître sur les pièces du trésor, plafonnés. */
    private static void interest() {
        if (!KingdomRoles.present(KingdomRoles.Role.QUARTERMASTER)) return;
        double rate = Voc.base(KingdomRoles.Role.QUARTERMASTER, "interestRate", 0.03);
        int cap = (int) Voc.base(KingdomRoles.Role.QUARTERMASTER, "interestCap", 60.0);
        int gain = Math.min(cap, (int) Math.floor(KingdomTreasury.get(KingdomTreasury.Res.MONEY) * rate));
        if (gain > 0) KingdomTreasury.reward(KingdomTreasury.Res.MONEY, gain, "voc.reason.interest");
    }

    /** Ouvre des portes jusqu'à en avoir {@code n} percées (les détruites comptent). */
    private static void openGates(int n) {
        int open = 0;
        for (Gate g : GATES) if (g.breached) open++;
        for (Gate g : GATES) {
            if (open >= n) break;
            if (g.breached) continue;
            g.breached = true;
            open++;
            spawnCore(g);
            EventFeedPacket.toAll(server, WSLang.c("kingdom.gate.new", WSLang.t("kingdom.dir." + g.dir)),
                    "minecraft:crying_obsidian", 0xFFB46CFF, true);
        }
    }

    /**
     * Skipped for a destroyed gate, and when the current core entity still exists, so calling it
     * again never duplicates a core.
     */
    private static void spawnCore(Gate g) {
        if (g.destroyed || (g.core != null && level.m_8791_(g.core) != null)) return;
        g.core = target(g.pos.m_123341_() + 0.5, g.pos.m_123342_() + 1.0, g.pos.m_123343_() + 0.5);
        label(g);
    }

    /**
     * Spawns a tagged end crystal. The ws_kingdom_target tag is what onAttack checks to route a
     * hit into the tracked hit points.
     */
    private static UUID target(double x, double y, double z) {
        EndCrystal e = new EndCrystal(level, x, y, z);
        e.m_31056_(false);
        e.m_20331_(true);
        e.m_20340_(true);
        e.getPersistentData().m_128379_("ws_kingdom_target", true);
        level.m_7967_(e);
        level.m_8767_(ParticleTypes.f_123789_, x, y, z, 40, 0.6, 0.8, 0.6, 0.2);
        return e.m_20148_();
    }

    /**
     * Writes the hit points into each entity's name, clamped at 0 and rounded. Example: hp 37.6 of
     * 100 shows "❤ 38/100".
     */
    private static void label(Gate g) {
        Entity core = g.core == null ? null : level.m_8791_(g.core);
        if (core != null) core.m_6593_(Component.m_237113_(WSLang.t("kingdom.gate.name", WSLang.t("kingdom.dir." + g.dir))
                + " §c❤ " + Math.max(0, Math.round(g.hp)) + "/" + Math.round(g.max)));
        Entity cat = g.catalyst == null ? null : level.m_8791_(g.catalyst);
        if (cat != null) cat.m_6593_(Component.m_237113_(WSLang.t("kingdom.catalyst.name")
                + " §d❤ " + Math.max(0, Math.round(g.catalystHp)) + "/" + Math.round(g.catalystMax)));
    }

    /** Complète les gardes d'une porte percée ({@code guardiansPerGate}). */
    private static void spawnGuards(Gate g) {
        // Drops UUIDs whose entity is gone, not living or dead, so only survivors count toward the
        // target.
        g.guards.removeIf(id -> !(level.m_8791_(id) instanceof LivingEntity le) || !le.m_6084_());
        int want = Math.max(0, cfg.guardiansPerGate);
        // Stops early if a guard cannot be created or the level refuses it, leaving the gate short
        // until the next calm.
        while (g.guards.size() < want) {
            RoyalGuard r = ModEntities.ROYAL_GUARD.get().m_20615_(level);
            if (r == null) return;
            BlockPos at = ring(level, g.pos, 2, 5);
            r.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, RNG.nextFloat() * 360f, 0f);
            r.guard(g.pos);
            HordeDifficulty.applyToUnit(r);
            if (!level.m_7967_(r)) return;
            g.guards.add(r.m_20148_());
        }
    }

    /** Un catalyseur sur la route de la porte : tant qu'il vit, la porte est protégée. */
    private static void spawnCatalyst(Gate g) {
        if (g.catalyst != null && level.m_8791_(g.catalyst) != null) return;
        // The catalyst sits 60 % of the way from the centre to the gate. Example: centre x=0, z=0
        // and gate x=40, z=-30 give x=24, z=-18. Its max is 40 + 20 × cycle, so 80 at cycle 2.
        double x = center.m_123341_() + (g.pos.m_123341_() - center.m_123341_()) * 0.6;
        double z = center.m_123343_() + (g.pos.m_123343_() - center.m_123343_()) * 0.6;
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        g.catalystMax = 40f + 20f * cycle;
        g.catalystHp = g.catalystMax;
        g.catalyst = target(bx + 0.5, y + 1.0, bz + 0.5);
        label(g);
        KingdomTuto.tipAll("catalyst");
    }

    /**
     * cycle is raised first, so budget, template windows and boss waves all use the new assault
     * number. If no gate is open and intact, one more unbreached gate is opened so units have
     * somewhere to appear.
     */
    private static void beginAssault(long now) {
        phase = Phase.ASSAULT;
        cycle++;
        totalKills = 0;
        playerKills = 0;
        KingdomClaim.resetLost();
        KingdomObjectives.end(level, true);
        boolean anyOpen = false;
        for (Gate g : GATES) if (g.breached && !g.destroyed) anyOpen = true;
        if (!anyOpen) openGates(countBreached() + 1);
        // The catalysts still standing are counted before planning, and each one raises this
        // assault's budget by 25 %.
        int catalystsLeft = catalysts().size();
        KingdomTuto.onAssault(catalystsLeft);
        KingdomOmens.onAssault(server);
        VocationFx.onAssaultStart(server);
        RiftIslets.onAssault(server);
        KingdomDefenses.onAssaultStart(level);
        BlessingEffects.onWaveStart(server);
        RiftRelics.onWaveStart(server);
        Heritage.onWaveStart(server);
        planAssault(catalystsLeft);
        EventFeedPacket.toAll(server, WSLang.c("kingdom.assault", cycle, QUEUE.size()), "minecraft:iron_sword", 0xFFFF8A3C, true);
        for (ServerPlayer p : players()) p.m_6330_(SoundEvents.f_11860_, SoundSource.HOSTILE, 0.8f, 1.0f);
    }

    private static int countBreached() {
        int n = 0;
        for (Gate g : GATES) if (g.breached) n++;
        return n;
    }

    /** Unités prévues pour l'Assaut {@code c} (budget, croissance, difficulté, joueurs, catalyseurs, présage). */
    private static int budget(int c, int catalystsLeft) {
        int players = Math.max(1, players().size());
        double b = Math.max(1, cfg.assaultBudget) * (1.0 + Math.max(0.0, cfg.assaultGrowth) * Math.max(0, c - 1))
                * HordeDifficulty.countMultiplier() * (1.0 + 0.5 * (players - 1))
                * (1.0 + 0.25 * catalystsLeft) * KingdomOmens.budgetMult();
        return Math.max(1, (int) Math.round(b));
    }

    /** Fiches jouables à l'Assaut {@code c}, avec leur poids. */
    private static List<HordeEntity> eligible(int c) {
        List<HordeEntity> out = new ArrayList<>();
        List<HordeEntity> all = horde.configData.hordeEntities;
        if (all == null) return out;
        for (HordeEntity t : all) {
            if (t == null || t.entityType == null) continue;
            if (t.minWave > 0 && c < t.minWave) continue;
            if (t.maxWave > 0 && c > t.maxWave) continue;
            out.add(t);
        }
        if (out.isEmpty()) for (HordeEntity t : all) if (t != null && t.entityType != null) out.add(t);
        return out;
    }

    /**
     * Example: base 3, increment 2 at c = 4 gives 3 + 2 × 3 = 9. Never below 1.
     */
    private static int weight(HordeEntity t, int c) {
        return Math.max(1, t.baseCount + t.countIncrement * Math.max(0, c - 1));
    }

    /**
     * Indexes of gates that are breached but not destroyed, in list order.
     */
    private static List<Integer> openGateIndexes() {
        List<Integer> open = new ArrayList<>();
        for (int i = 0; i < GATES.size(); i++) if (GATES.get(i).breached && !GATES.get(i).destroyed) open.add(i);
        return open;
    }

    /**
     * Units are drawn by weight: roll is in [0, total) and each template's weight is subtracted
     * until roll goes negative. With weights 3 and 1, rolls 0 to 2 pick the first and roll 3 the
     * second. Gates are then dealt in turn across the open gates. Nothing is planned, bosses
     * included, when no gate is open.
     */
    private static void planAssault(int catalystsLeft) {
        QUEUE.clear();
        List<Integer> open = openGateIndexes();
        if (open.isEmpty()) return;
        List<HordeEntity> pool = eligible(cycle);
        if (!pool.isEmpty()) {
            int total = 0;
            for (HordeEntity t : pool) total += weight(t, cycle);
            int n = budget(cycle, catalystsLeft);
            for (int i = 0; i < n; i++) {
                int roll = RNG.nextInt(total);
                HordeEntity pick = pool.get(0);
                for (HordeEntity t : pool) { roll -= weight(t, cycle); if (roll < 0) { pick = t; break; } }
                QUEUE.add(new Pending(pick, open.get(i % open.size())));
            }
        }
        // Boss de l'Assaut, puis boss final au dernier cycle.
        HordeConfigMultiData.ConfigDataInner cd = horde.configData;
        boolean any = false;
        if (cd.bossWaves != null) {
            for (BossWave b : cd.bossWaves) {
                // Every boss wave numbered for this cycle spawns at a random open gate, and only
                // when useBossWaves is on.
                if (b == null || b.waveNumber != cycle || !cd.useBossWaves) continue;
                any = true;
                BlockPos at = GATES.get(open.get(RNG.nextInt(open.size()))).pos;
                BossManager.spawnBoss(level, b, at, 3, server);
            }
            // The final boss comes only when no regular boss spawned this cycle and this is the
            // last cycle. It is the wave with the highest number. This check does not read
            // useBossWaves.
            if (!any && cfg.finalBoss && cfg.maxCycles > 0 && cycle == cfg.maxCycles) {
                BossWave last = null;
                for (BossWave b : cd.bossWaves) if (b != null && (last == null || b.waveNumber > last.waveNumber)) last = b;
                if (last != null) {
                    if (cfg.raidArena) RaidManager.spawnArenaBoss(level, last, center, server);
                    else BossManager.spawnBoss(level, last, GATES.get(open.get(0)).pos, 3, server);
                }
            }
        }
    }

    /** Fait paraître une unité à sa porte et la met en marche. */
    private static void spawnPending(Pending pd) {
        Gate g = GATES.get(pd.gate());
        if (g.destroyed) {
            List<Integer> open = openGateIndexes();
            if (open.isEmpty()) return;
            g = GATES.get(open.get(RNG.nextInt(open.size())));
        }
        int players = Math.max(1, players().size());
        boolean elites = KingdomRoles.present(KingdomRoles.Role.BOUNTY_HUNTER);
        double eliteChance = Voc.base(KingdomRoles.Role.BOUNTY_HUNTER, "eliteChance", 0.10);
        for (Entity e : HordeSpawner.spawnMobs(level, pd.template(), g.pos, 3, 1, players)) {
            if (!(e instanceof Mob m)) continue;
            KingdomMarch.start(level, m, center);
            KingdomStuckGuard.addMarchGoal(m);
            KingdomOmens.applyToUnit(m);
            // With a Bounty Hunter present, each mob becomes an elite with the default 10 %
            // chance: 1.5× base max health, healed to full, plus a 12000-tick (10-minute) effect.
            // The ws_elite tag is read back in onDeath.
            if (elites && RNG.nextDouble() < eliteChance) {
                m.getPersistentData().m_128379_("ws_elite", true);
                AttributeInstance hp = m.m_21051_(Attributes.f_22276_);
                if (hp != null) { hp.m_22100_(hp.m_22115_() * 1.5); m.m_21153_(m.m_21233_()); }
                m.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 20 * 60 * 10, 0, true, false));
            }
        }
        level.m_8767_(ParticleTypes.f_123760_, g.pos.m_123341_() + 0.5, g.pos.m_123342_() + 1.0, g.pos.m_123343_() + 0.5,
                20, 0.5, 1.0, 0.5, 0.3);
    }

    /** Fin de l'Assaut : tout est tombé (ou les traînards ont été retirés). */
    private static void endAssault(long now) {
        QUEUE.clear();
        KingdomMarch.clear();
        KingdomStuckGuard.clear();
        KingdomDefenses.onAssaultEnd(level);
        VocationXp.waveSurvived(server);
        EventFeedPacket.toAll(server, WSLang.c("kingdom.assault_won", cycle), "minecraft:shield", 0xFF6FE08A, true);
        if (RiftManager.siegeAssaultsDone(cycle)) {
            enterHold();
            RiftManager.siegeCleared();
            return;
        }
        if (cfg.maxCycles > 0 && cycle >= cfg.maxCycles) {
            finish();
            return;
        }
        long bonus = RiftIslets.onCalm(server);
        phaseEnd = now + Math.max(5, cfg.calmSeconds) * 20L + bonus;
        beginCalm(now, false);
    }

    // ==================================================================
    // Tick
    // ==================================================================

    private static void tick(long now) {
        if (level == null) return;
        VocationFx.tickAll(server);
        VocationFx.tickCalm(now);
        KingdomTuto.tick(server, now);
        switch (phase) {
            case CALM -> {
                if (now % 20L == 0L) {
                    KingdomObjectives.tick(level, center, now);
                    KingdomClaim.tickCalm(level, now);
                    gateFx();
                }
                if (now >= phaseEnd) beginAssault(now);
            }
            case ASSAULT -> tickAssault(now);
            case HOLD -> { }
        }
    }

    /**
     * Releases up to two queued units per tick while fewer than aliveCap mobs are registered. The
     * march is updated every 10 ticks and everything else once per second.
     */
    private static void tickAssault(long now) {
        int cap = Math.max(1, cfg.aliveCap);
        for (int i = 0; i < 2 && !QUEUE.isEmpty() && MobRegistry.size() < cap; i++) spawnPending(QUEUE.poll());
        if (now % 10L == 0L) KingdomMarch.update(level, center);
        if (now % 20L != 0L) return;
        gateFx();
        MobRegistry.prune();
        List<Mob> units = new ArrayList<>();
        for (var en : MobRegistry.entries()) if (level.m_8791_(en.getKey()) instanceof Mob m && m.m_6084_()) units.add(m);
        KingdomClaim.unitsHitBuildings(level, units);
        // On defeat the horde stop is scheduled one tick later instead of being called inside this
        // tick.
        if (allDown()) {
            RenaissanceRewards.markDefeat();
            DelayedActionScheduler.schedule(server, 1, () -> { if (HordeManager.get().isRunning()) HordeManager.get().stop(); }, "kingdom defeat");
            return;
        }
        // The assault is won only when the queue is empty, no registered unit is alive and no boss
        // is active. The stuck guard gives a second way out once the queue is empty.
        if (QUEUE.isEmpty() && units.isEmpty() && BossManager.activeBossCount() == 0) { endAssault(now); return; }
        if (QUEUE.isEmpty() && KingdomStuckGuard.tick(level, center, ENGAGE)) endAssault(now);
    }

    /** Plus aucun joueur debout dans le royaume (hors Faille, qui mène ses propres défaites). */
    private static boolean allDown() {
        if (RiftManager.isActive()) return false;
        List<ServerPlayer> ps = players();
        if (ps.isEmpty()) return false;
        for (ServerPlayer p : ps) if (p.m_6084_()) return false;
        return true;
    }

    /** Lueur des portes percées. */
    private static void gateFx() {
        for (Gate g : GATES) {
            if (!g.breached || g.destroyed) continue;
            level.m_8767_(ParticleTypes.f_123760_, g.pos.m_123341_() + 0.5, g.pos.m_123342_() + 1.5, g.pos.m_123343_() + 0.5,
                    8, 0.6, 1.2, 0.6, 0.1);
        }
    }

    // ==================================================================
    // Coups portés aux portes et catalyseurs
    // ==================================================================

    private static void hitTarget(ServerPlayer p, Entity target) {
        AttributeInstance atk = p.m_21051_(Attributes.f_22281_);
        float dmg = Math.max(1f, atk == null ? 1f : (float) atk.m_22135_());
        for (Gate g : GATES) {
            if (target.m_20148_().equals(g.catalyst)) {
                g.catalystHp -= dmg * RelicEffects.catalystDamageMult(p);
                level.m_8767_(ParticleTypes.f_123810_, target.m_20185_(), target.m_20186_() + 1, target.m_20189_(), 10, .4, .4, .4, .05);
                if (g.catalystHp <= 0f) closeCatalyst(g, p);
                else label(g);
                return;
            }
            if (target.m_20148_().equals(g.core)) {
                if (guardsAlive(g) > 0 || shielded(g)) {
                    p.m_5661_(WSLang.c(shielded(g) ? "kingdom.gate.shielded" : "kingdom.gate.guarded"), true);
                    KingdomTuto.tip(p, "gate_shield");
                    return;
                }
                g.hp -= dmg;
                level.m_8767_(ParticleTypes.f_123760_, target.m_20185_(), target.m_20186_() + 1, target.m_20189_(), 12, .5, .5, .5, .2);
                if (g.hp <= 0f) destroyGate(g);
                else label(g);
                return;
            }
        }
    }

    /**
     * A chained close can chain again with the same chance. It never returns to a gate already
     * closed, because that gate's catalyst is null and is skipped.
     */
    private static void closeCatalyst(Gate g, ServerPlayer by) {
        Entity e = level.m_8791_(g.catalyst);
        if (e != null) {
            level.m_8767_(ParticleTypes.f_123810_, e.m_20185_(), e.m_20186_() + 1, e.m_20189_(), 60, 1.2, 1.2, 1.2, .25);
            e.m_146870_();
        }
        g.catalyst = null;
        VocationXp.awardHolder(server, KingdomRoles.Role.ARCANIST, "catalyst_closed");
        VocationFx.onCatalystClosed(server);
        EventFeedPacket.toAll(server, WSLang.c("kingdom.catalyst.closed", WSLang.t("kingdom.dir." + g.dir)),
                "minecraft:end_crystal", 0xFFB46CFF, false);
        // Résonance de l'Arcaniste : un second catalyseur peut céder avec le premier.
        if (KingdomRoles.present(KingdomRoles.Role.ARCANIST)
                && RNG.nextDouble() < Voc.base(KingdomRoles.Role.ARCANIST, "secondCatalystChance", 0.10)) {
            // The Arcanist's extra close takes the first other gate whose catalyst still exists.
            for (Gate o : GATES) if (o != g && o.catalyst != null && level.m_8791_(o.catalyst) != null) { closeCatalyst(o, by); break; }
        }
    }

    /**
     * Clears the gate's entities, marks it destroyed and pays 3 essence. When every gate is
     * destroyed, finish runs right here, inside the attack event.
     */
    private static void destroyGate(Gate g) {
        removeGate(level, g);
        g.destroyed = true;
        g.hp = 0f;
        level.m_5594_(null, g.pos, SoundEvents.f_11913_, SoundSource.HOSTILE, 3f, 0.8f);
        level.m_8767_(ParticleTypes.f_123812_, g.pos.m_123341_() + 0.5, g.pos.m_123342_() + 1, g.pos.m_123343_() + 0.5, 1, 0, 0, 0, 0);
        EventFeedPacket.toAll(server, WSLang.c("kingdom.gate.destroyed", WSLang.t("kingdom.dir." + g.dir)),
                "minecraft:crying_obsidian", 0xFFFFD34D, true);
        KingdomTuto.tipAll("gate_destroyed");
        KingdomTreasury.reward(KingdomTreasury.Res.ESSENCE, 3, "kingdom.reason.gate");
        for (Gate o : GATES) if (!o.destroyed) return;
        finish();
    }

    // ==================================================================
    // Aperçu, sauvegarde
    // ==================================================================

    /** Ce que l'on sait du prochain Assaut (tablette du désert). */
    public static List<Component> previewNextAssault() {
        List<Component> out = new ArrayList<>();
        if (!active) return out;
        int next = cycle + 1;
        int open = Math.max(1, openGateIndexes().size());
        out.add(WSLang.c("kingdom.preview.units", budget(next, catalysts().size()), open));
        for (HordeEntity t : eligible(next)) {
            String name = t.customName != null && !t.customName.isBlank() ? WSLang.t(t.customName) : t.entityType;
            out.add(WSLang.c("kingdom.preview.unit", name));
        }
        HordeConfigMultiData.ConfigDataInner cd = horde.configData;
        if (cd.useBossWaves && cd.bossWaves != null)
            for (BossWave b : cd.bossWaves)
                if (b != null && b.waveNumber == next) out.add(WSLang.c("kingdom.preview.boss",
                        b.customName != null && !b.customName.isBlank() ? WSLang.t(b.customName) : b.entityType));
        if (KingdomOmens.chosen() != null) out.add(WSLang.c("kingdom.preview.omen", WSLang.t("kingdom.omen." + KingdomOmens.chosen().id)));
        if (cfg.maxCycles > 0) out.add(WSLang.c("kingdom.preview.cycles", next, cfg.maxCycles));
        return out;
    }

    /** État de la partie (reprise de session de la Faille) ; {@code cycle} en clé de premier niveau. */
    public static CompoundTag saveState() {
        CompoundTag t = new CompoundTag();
        if (!active) return t;
        t.m_128405_("cycle", cycle);
        t.m_128359_("phase", phase.name());
        ListTag gates = new ListTag();
        for (Gate g : GATES) {
            CompoundTag o = new CompoundTag();
            // The position is packed into one long, which restoreState unpacks.
            o.m_128356_("pos", g.pos.m_121878_());
            o.m_128359_("dir", g.dir);
            o.m_128350_("hp", g.hp);
            o.m_128350_("max", g.max);
            o.m_128379_("destroyed", g.destroyed);
            o.m_128379_("breached", g.breached);
            gates.add(o);
        }
        t.m_128365_("gates", gates);
        t.m_128365_("treasury", KingdomTreasury.save());
        t.m_128365_("roles", KingdomRoles.save());
        t.m_128365_("claim", KingdomClaim.save());
        return t;
    }

    /** Reprend un état sauvegardé sur le royaume qui vient de démarrer ; la partie repart au Calme. */
    public static void restoreState(CompoundTag t, MinecraftServer srv) {
        if (!active || t == null || t.m_128456_()) return;
        cycle = Math.max(0, t.m_128451_("cycle"));
        // Type 10 selects compound entries in the list.
        ListTag list = t.m_128437_("gates", 10);
        if (!list.isEmpty()) {
            for (Gate g : GATES) removeGate(level, g);
            GATES.clear();
            for (int i = 0; i < list.size(); i++) {
                CompoundTag o = list.m_128728_(i);
                Gate g = new Gate(BlockPos.m_122022_(o.m_128454_("pos")), o.m_128461_("dir"), Math.max(1f, o.m_128457_("max")));
                g.hp = o.m_128457_("hp");
                g.destroyed = o.m_128471_("destroyed");
                g.breached = o.m_128471_("breached");
                GATES.add(g);
            }
        }
        KingdomTreasury.load(t.m_128469_("treasury"));
        KingdomRoles.load(t.m_128469_("roles"));
        KingdomClaim.load(t.m_128469_("claim"));
        long now = (srv != null ? srv : server).m_129921_();
        QUEUE.clear();
        phaseEnd = now + Math.max(5, cfg.calmSeconds) * 20L;
        for (Gate g : GATES) if (g.breached && !g.destroyed) spawnCore(g);
        beginCalm(now, false);
    }

    // ==================================================================
    // Bus Forge
    // ==================================================================

    @Mod.EventBusSubscriber(modid = "torlavel")
    public static final class Events {
        private Events() {}

        @SubscribeEvent
        public static void onServerTick(TickEvent.ServerTickEvent e) {
            // Runs once per server tick, at the END phase, and not while shutdown is in progress.
            if (!active || ending || e.phase != TickEvent.Phase.END) return;
            tick(e.getServer().m_129921_());
        }

        /** Coup sur un cœur de porte ou un catalyseur : ses PV suivis baissent (aucun dégât réel). */
        @SubscribeEvent
        public static void onAttack(AttackEntityEvent e) {
            if (!active || !(e.getEntity() instanceof ServerPlayer p)) return;
            Entity t = e.getTarget();
            if (!(t instanceof EndCrystal) || !t.getPersistentData().m_128471_("ws_kingdom_target")) return;
            e.setCanceled(true);
            hitTarget(p, t);
        }

        /** Ennemi abattu : pièces au trésor, primes, compteurs de l'autopsie. */
        @SubscribeEvent
        public static void onDeath(LivingDeathEvent e) {
            if (!active) return;
            LivingEntity dead = e.getEntity();
            KingdomObjectives.onDeath(dead, e.getSource());
            if (MobRegistry.get(dead.m_20148_()) == null) return;
            KingdomMarch.forget(dead.m_20148_());
            KingdomStuckGuard.forget(dead);
            totalKills++;
            Entity killer = e.getSource().m_7639_();
            if (killer instanceof Player) playerKills++;
            double money = 2.0 * KingdomOmens.killMoneyMult();
            // Coffre de guerre du Récupérateur : +50 % pendant l'Assaut.
            if (VocationFx.warChestActive()) money *= 1.5;
            if (KingdomRoles.present(KingdomRoles.Role.QUARTERMASTER))
                money *= 1.0 + Voc.base(KingdomRoles.Role.QUARTERMASTER, "killCoinBonus", 0.10);
            if (dead.getPersistentData().m_128471_("ws_elite") && killer instanceof ServerPlayer sp
                    && KingdomRoles.has(sp, KingdomRoles.Role.BOUNTY_HUNTER)) {
                money += 15.0 * Voc.base(KingdomRoles.Role.BOUNTY_HUNTER, "payoutMult", 0.70);
                VocationXp.award(sp, KingdomRoles.Role.BOUNTY_HUNTER, "elite_kill");
            }
            int n = (int) Math.round(money);
            KingdomTreasury.add(KingdomTreasury.Res.MONEY, n);
            VocationXp.coins(server, n);
            KingdomTreasury.sync(server);
        }

        /** Ouverture du coffre au trésor d'un objectif. */
        @SubscribeEvent
        public static void onUse(PlayerInteractEvent.RightClickBlock e) {
            // Only right-clicks in the kingdom's own level reach the objectives.
            if (!active || !(e.getLevel() instanceof ServerLevel l) || l != level) return;
            KingdomObjectives.onOpen(l, e.getPos());
        }
    }
}
