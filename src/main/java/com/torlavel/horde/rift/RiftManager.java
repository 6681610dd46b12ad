/*
 * Runs a multi-phase horde campaign in a separate rift dimension opened from an altar. open() (or
 * resumeSaved()) prepares the island, forces chunks and opens a gate. The server tick handler then
 * drives flow() through portal, lobby countdown, horde, interludes, siege, counter-attack, Titan
 * and a closing pause, and stop() sends everyone home. All state is static and shared by the Forge
 * event handlers, so only one rift can run at a time and stop() has to reset what the run changed.
 * The siege rewrites the horde's config (spawn radius, wave count, mode, entity lists) and
 * restoreSpawnRadius() puts it back. Progress is captured into a RiftSession so a run can be
 * rebuilt after a server restart.
 */
package com.torlavel.horde.rift;

import com.google.gson.Gson;
import com.torlavel.TorlaVelMod;
import com.torlavel.altar.AltarDefense;
import com.torlavel.altar.AltarLayout;
import com.torlavel.altar.AltarRecipes;
import com.torlavel.altar.MonolithParts;
import com.torlavel.config.ModConfig;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.entity.SiegeEngineEntity;
import com.torlavel.horde.HordeManager;
import com.torlavel.horde.benediction.RogueUpgradeManager;
import com.torlavel.horde.boss.BossManager;
import com.torlavel.horde.difficulty.Difficulty;
import com.torlavel.horde.difficulty.HordeDifficulty;
import com.torlavel.horde.difficulty.HordeProgress;
import com.torlavel.horde.kingdom.KingdomDefenses;
import com.torlavel.horde.kingdom.KingdomManager;
import com.torlavel.horde.kingdom.KingdomRoles;
import com.torlavel.horde.kingdom.vocation.VocationFx;
import com.torlavel.horde.kingdom.vocation.VocationXp;
import com.torlavel.horde.model.BossWave;
import com.torlavel.horde.model.ChaosEvent;
import com.torlavel.horde.model.HordeEntity;
import com.torlavel.horde.model.SpecialWave;
import com.torlavel.horde.mutator.HordeMutators;
import com.torlavel.horde.mutator.Mutator;
import com.torlavel.horde.renaissance.Heritage;
import com.torlavel.horde.renaissance.RenaissanceRewards;
import com.torlavel.horde.renaissance.RenaissanceStore;
import com.torlavel.horde.renaissance.RiftLegacy;
import com.torlavel.horde.rewards.KillTracker;
import com.torlavel.horde.rewards.RewardsDistributor;
import com.torlavel.horde.roulette.RouletteChestSpawner;
import com.torlavel.horde.spawn.HordeSpawner;
import com.torlavel.horde.stats.PlayerStats;
import com.torlavel.i18n.WSLang;
import com.torlavel.item.RelicSets;
import com.torlavel.item.RiftRelics;
import com.torlavel.network.EventFeedPacket;
import com.torlavel.network.NetworkHandler;
import com.torlavel.network.RiftSkyPacket;
import com.torlavel.network.ShakePacket;
import com.torlavel.registry.ModBlocks;
import com.torlavel.registry.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.network.PacketDistributor;

/**
 * Faille du Chaos : l'autel ouvre un portail vers la dimension Faille, où la horde
 * se déroule sur une île flottante (horde, siège, contre-attaque, Titan), puis les
 * joueurs sont renvoyés à l'autel d'origine.
 */
public final class RiftManager {

    /**
     * Compared by identity (==) with each level's dimension key throughout the class. The location
     * torlavel:rift has to match a dimension data file, otherwise the server lookup returns null
     * and open() refuses with rift.no_dim.
     */
    public static final ResourceKey<Level> RIFT_DIM = ResourceKey.m_135785_(
            Registries.f_256858_, new ResourceLocation("torlavel", "rift"));

    /**
     * Persistent string "dimension|x|y|z" of where the player stood before entering. enter()
     * writes it only when the player comes from outside the rift, sendHome() reads it as its
     * second choice, and sendHome() and onRespawn() remove it.
     */
    private static final String RETURN_TAG = "ws_rift_return";
    /** Autel d'origine du joueur (dimension|x|y|z), pour le rapatrier à la sortie. */
    private static final String ALTAR_TAG = "ws_rift_altar";
    /**
     * Anchor of the whole layout: the island surface sits at its y, arrivals land at y + 1, the
     * void check triggers 40 blocks below, and the exit portal, the arrival spread and the ring
     * growth are all measured from it.
     */
    public static final BlockPos CENTER = new BlockPos(0, 100, 0);
    /**
     * Derived from CENTER. HordeManager, AltarDefense and placeMonolith all use it as the monolith
     * and spawn anchor, and placeChests lays chests out around it.
     */
    public static final BlockPos MONOLITH = CENTER.m_7494_();
    /**
     * One shared generator for arrival jitter, template picks, special-group rolls and guard
     * angles.
     */
    private static final Random RNG = new Random();

    /**
     * Master flag checked first by nearly every public hook and event handler. It is set only by
     * open() and resumeSaved() and cleared only by stop().
     */
    private static boolean active;
    private static HordeConfigMultiData horde;
    /**
     * Its server is also how siegeCleared() and onHordeEnd() reach the MinecraftServer, so both do
     * nothing once stop() has cleared it.
     */
    private static ServerLevel world;      // dimension de l'autel d'origine
    private static BlockPos home;          // autel d'origine (cible du retour)
    /**
     * Null during a resumed session, because resumeSaved() pulls players in directly instead of
     * opening a gate.
     */
    private static RiftGate gate;

    // ── Orchestration de la faille ──
    // Flux : PORTAL → LOBBY → HORDE → INTERLUDE → SIEGE → INTERLUDE → COUNTER → INTERLUDE → TITAN → ENDING.
    enum Phase { NONE, PORTAL, LOBBY, HORDE, INTERLUDE, SIEGE, COUNTER, TITAN, ENDING }
    /**
     * inCombat() treats HORDE, SIEGE, COUNTER and TITAN as combat. Only PORTAL, LOBBY, INTERLUDE
     * and ENDING are quiet phases.
     */
    private static Phase phase = Phase.NONE;
    /** Ciel de la faille : horde, siege, contre, titan, victoire. Envoyé via RiftSkyPacket. */
    private static String sky = "horde";
    /**
     * Set by toEnding(true), so skyWanted() returns the victory sky during ENDING. stop() resets
     * it.
     */
    private static boolean skyWon = false;
    /**
     * While non-null, skyNow() reports it instead of the phase sky, and syncSky() stops pushing
     * phase changes to players.
     */
    private static String skyForced = null;
    /**
     * A negative value means no countdown. The LOBBY branch of flow() returns early until enter()
     * or resumeSaved() sets it.
     */
    private static long startAt = -1;         // tick auquel la horde doit se lancer
    private static long endAt = -1;           // tick de fin de la pause de clôture
    /** Dernière vague vue par waveWatch. */
    private static int lastWave;
    /**
     * Rebuilt by startHorde() from the players present. It feeds the all-down defeat check and
     * playerCount(), and onDeath() only turns players in it into timed spectators.
     */
    private static final Set<UUID> registered = new HashSet<>(); // joueurs engagés dans le combat
    /**
     * Players here are excluded from registration and from participants() until promoteWaiting()
     * moves them into registered.
     */
    private static final Set<UUID> waiting = new HashSet<>();    // entrés trop tard : spectateurs jusqu'à la vague suivante
    /**
     * Only ever added to during a run and cleared by open, resume and stop. A late joiner
     * therefore keeps a claim on rewards even after a defeat-time respawn.
     */
    private static final Set<UUID> joined = new HashSet<>();     // joueurs ayant affronté la Faille (récompenses)
    /**
     * UUID to the server tick at which the spectator is put back on the island. flow() scans it
     * every 10 ticks.
     */
    private static final Map<UUID, Long> reviveAt = new HashMap<>();  // spectateurs → tick de réapparition
    /**
     * Game mode saved before a player is forced into spectator. restoreMode() consumes it.
     */
    private static final Map<UUID, GameType> prevMode = new HashMap<>();
    // Valeurs d'origine de la config de horde, restaurées par restoreSpawnRadius
    private static HordeConfigMultiData.ConfigDataInner spawnCfg;
    /**
     * Original spawn radius. Both startHorde() and startSiegeHorde() take it before lowering the
     * radius, and restoreSpawnRadius() writes it back.
     */
    private static int spawnRadiusBackup;
    /**
     * Original totalWaves, taken only by startSiegeHorde(). Zero means nothing to restore, and
     * riftPayout() reads it as the horde's real wave count while the siege has overwritten
     * totalWaves.
     */
    private static int waveBackup;
    /**
     * Non-null between resumeSaved() and the start that consumes it. startHorde(), resumeLate()
     * and startSiegeHorde() each clear it once they have applied it.
     */
    private static RiftSession resuming;   // session sauvegardée en cours de reprise (null sinon)
    /**
     * Kept so that ensureRules() can put the chosen difficulty back every tick after the lobby if
     * something else cleared it.
     */
    private static String keepDiff = "";   // difficulté choisie, réappliquée par ensureRules
    private static String keepMuts = "";   // mutateurs choisis, réappliqués par ensureRules
    private static String modeBackup;      // mode/kingdom d'origine, écrasés pour basculer en kingdom durant le siège
    private static HordeConfigMultiData.KingdomSettings kingdomBackup;
    /**
     * True from a successful siege config swap until restoreSpawnRadius(). siegeAssaultsDone(),
     * kingdomSiege() and the wave total in riftPayout() all depend on it.
     */
    private static boolean kingdomOverride; // le siège a basculé le mode en kingdom
    /** Choix faits à l'ouverture ; "" = aucun. */
    public static void setChoice(String diff, String muts) {
        // Null is turned into "" so that ensureRules() can test isEmpty() and Difficulty.byId()
        // never receives null from here.
        keepDiff = diff == null ? "" : diff;
        keepMuts = muts == null ? "" : muts;
    }
    /** Réapplique la difficulté et les mutateurs choisis s'ils ont été perdus. */
    private static void ensureRules(MinecraftServer server) {
        // The difficulty is restored only when byId yields one and it differs from the active
        // difficulty, so a matching difficulty is never restarted.
        Difficulty d = Difficulty.byId(keepDiff);
        if (d != null && HordeDifficulty.active() != d) {
            HordeDifficulty.restore(d);
        }
        // Mutators are restored only when none are active at all. A partly changed set is left as
        // it is.
        if (!keepMuts.isEmpty() && !HordeMutators.any()) {
            HordeMutators.restoreQuiet(server, Mutator.parse(keepMuts));
        }
    }

    /**
     * Read when the interlude ends: SIEGE, COUNTER and TITAN start their phase, and anything else
     * ends in finalVictory(). freeBuild(), riftPayout() and captureSession() also read it to tell
     * which side of the siege an interlude is on.
     */
    private static Phase nextPhase = Phase.NONE;   // phase lancée à la fin de l'interlude

    /** Arrêt du serveur : sauvegarde la session puis ferme la faille sans jeter la sauvegarde. */
    public static void shutdown(MinecraftServer server) {
        // The session is captured before stop() runs, because stop() resets phase, horde and home,
        // which captureSession() needs. The keep flag is raised only around stop()'s
        // RiftSession.discard(), and the finally clause makes sure it never stays raised after
        // this call, even if stop() throws.
        if (active) {
            captureSession(server, false);
            RiftSession.setKeep(true);
            try {
                stop(server);
            } finally {
                RiftSession.setKeep(false);
            }
        }
    }
    /**
     * Absolute server tick. The INTERLUDE branch of flow() returns early until it is reached.
     */
    private static long interludeAt;              // tick de fin d'interlude (puis phase suivante)
    /**
     * Final island and fortress radius. open() keeps it between radius and 48: islandRadius 20
     * with siegeRadius 12 gives 20, and siegeRadius 70 gives 48.
     */
    private static int siegeFinal;                // rayon cible du siège (forteresse)
    /**
     * Ring-growth cursor during the siege: growCur moves toward growTarget by 2 per step.
     * resumeLate() sets both to siegeFinal so that no growth happens.
     */
    private static int growCur, growTarget;
    private static long growNextAt;
    private static long siegeStartAt;
    private static long nextReinforce;
    /**
     * False until startSiegeHorde() succeeds. While false, the SIEGE branch of flow() keeps
     * waiting for the fortress instead of watching waves.
     */
    private static boolean siegeHordeOn;          // horde du siège déjà lancée
    /**
     * Set when the fortress heart is spawned. After that, the next time counterTick() finds no
     * live targets, it ends the counter-attack.
     */
    private static boolean coreSpawned;
    /**
     * Reset to null when the siege horde starts, so the first state waveWatch() sees counts as a
     * transition.
     */
    private static HordeManager.State lastState;  // pour réagir aux transitions d'état de la horde
    /**
     * Island radius in blocks. It stays 16 until open() or resumeSaved() clamps it to 8..48, and
     * grows with the rings during the siege.
     */
    private static int radius = 16;

    /** Pehkui chargé ? (requis par la faille). */
    public static boolean available() { return ModList.get().isLoaded("pehkui"); }

    /** La faille est-elle ouverte (partie en cours) ? */
    public static boolean isActive() { return active; }

    public static HordeConfigMultiData horde() { return horde; }

    public static int radius() { return radius; }

    /**
     * Null outside a run, since stop() clears home.
     */
    static BlockPos altarOf() { return home; }
    /** Le portail est-il ouvert ? */
    public static boolean portalOpen() { return gate != null && gate.isOpen(); }

    // ── Autel ──────────────────────────────────────────────────────

    /** Ouvre la faille depuis un autel : prépare l'île et ouvre le portail. */
    public static boolean open(ServerPlayer starter, ServerLevel w, BlockPos altar, HordeConfigMultiData h) {
        // Every refusal below happens before any static field is written, so a failed open leaves
        // a running or idle state as it was.
        MinecraftServer server = w.m_7654_();
        if (!available()) {
            starter.m_213846_(Component.m_237113_(WSLang.t("rift.need_pehkui")));
            return false;
        }
        if (active) {
            starter.m_213846_(Component.m_237113_(WSLang.t("rift.already")));
            return false;
        }
        ServerLevel rd = server.m_129880_(RIFT_DIM);
        if (rd == null) {
            starter.m_213846_(Component.m_237113_(WSLang.t("rift.no_dim")));
            TorlaVelMod.LOGGER.error("[Faille] Dimension {} introuvable (data/torlavel/dimension/rift.json absent ?).",
                    RIFT_DIM.m_135782_());
            return false;
        }
        // A fresh open replaces any saved session and any pending resume.
        RiftSession.discard(server);
        resuming = null;
        horde = h; world = w; home = altar;
        HordeConfigMultiData.RiftSettings rs = h != null && h.configData != null ? h.configData.rift()
                : new HordeConfigMultiData.RiftSettings();
        // The island radius is kept within 8..48: an islandRadius of 60 becomes 48 and 4 becomes
        // 8.
        radius = Math.max(8, Math.min(48, rs.islandRadius));
        siegeFinal = Math.max(radius, Math.min(48, rs.siegeRadius));
        RiftFortress.select(rs.fortress);        // forteresse fixée au lancement
        // Needs to run before the horde starts so that the trees and deposits are part of its
        // chaos events.
        ensureResourceEvents(h);                  // arbres & gisements
        // Chunks are forced before buildIsland() because its clearIsland() only walks the chunk
        // keys recorded in FORCED.
        forceChunks(rd, rs);                      // chunks de la faille gardés chargés
        buildIsland(rd);
        active = true;
        // One-element out-parameter filled by RiftGate.plan() and passed straight to begin().
        boolean[] fresh = new boolean[1];
        // The run begins in PORTAL. flow() moves it to LOBBY once the gate reports it is open.
        phase = Phase.PORTAL; startAt = -1; endAt = -1;
        registered.clear(); joined.clear(); waiting.clear(); reviveAt.clear(); prevMode.clear();
        // The per-player sets were cleared just before, so a new gate never inherits players from
        // a previous run.
        gate = RiftGate.plan(w, altar, fresh);
        gate.begin(fresh[0], rs);
        TorlaVelMod.LOGGER.info("[Faille] Ouverte depuis l'autel {} (île de rayon {}).", altar, radius);
        return true;
    }

    /** Un joueur entre dans la faille. */
    public static void enter(ServerPlayer p) {
        // Does nothing while the rift is closed or its dimension is missing, so a stale portal
        // touch cannot pull a player in.
        ServerLevel rd = p.m_20194_().m_129880_(RIFT_DIM);
        if (!active || rd == null) return;
        // Only written when the player comes from outside, so re-entering from inside the rift
        // never overwrites the real origin.
        if (p.m_9236_().m_46472_() != RIFT_DIM) {   // mémorise d'où il vient
            p.getPersistentData().m_128359_(RETURN_TAG,
                    p.m_9236_().m_46472_().m_135782_() + "|"
                            + p.m_146903_() + "|" + p.m_146904_() + "|" + p.m_146907_());
        }
        // Mémorise l'autel d'origine pour le retour.
        if (world != null && home != null) {
            // Rewritten on every entry so that sendHome() can still find the altar after stop()
            // has cleared home, for example for a player who logs in later.
            p.getPersistentData().m_128359_(ALTAR_TAG,
                    world.m_46472_().m_135782_() + "|" + home.m_123341_()
                            + "|" + home.m_123342_() + "|" + home.m_123343_());
        }
        double[] at = arrival();
        p.m_8999_(rd, at[0], CENTER.m_123342_() + 1, at[1], 0f, 0f);
        p.f_19789_ = 0f;
        long now = p.m_20194_().m_129921_();
        // Players arriving mid-fight become spectators until the next wave. If waiting.add()
        // returns false the player is already waiting, and skipping the block keeps prevMode from
        // being overwritten with SPECTATOR.
        if (inCombat() && !registered.contains(p.m_20148_())) {
            // Le combat a déjà commencé : ce joueur attend la vague suivante.
            if (waiting.add(p.m_20148_())) {
                prevMode.put(p.m_20148_(), p.f_8941_.m_9290_());
                p.m_143403_(GameType.SPECTATOR);
                p.m_213846_(Component.m_237113_(WSLang.t("rift.waiting")));
            }
        } else if (phase == Phase.LOBBY && horde != null && startAt < 0) {
            // Only the first arrival in the lobby starts the countdown, because later arrivals see
            // startAt >= 0. A startDelaySeconds of 15 gives now + 300 ticks, and a negative value
            // starts on the next check.
            startAt = now + Math.max(0, settings().startDelaySeconds) * 20L;  // compte à rebours de départ
        }
        // Courte résistance à l'arrivée, puis titre d'entrée.
        p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, 4, false, false));
        p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 50, 20));
        p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                Component.m_237113_(WSLang.t("rift.enter_sub"))));
        p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237113_(WSLang.t("rift.enter_title"))));
        rd.m_5594_(null, p.m_20183_(), SoundEvents.f_12287_, SoundSource.PLAYERS, 0.6f, 0.8f);
    }

    /** Le monolithe doit-il être conservé (siège avec défense active) ? */
    public static boolean keepMonolith() {
        // Only during the siege, and only while AltarDefense reports an active defense.
        return active && phase == Phase.SIEGE && AltarDefense.isActive();
    }

    /** Les profaneurs sont-ils forcés durant la phase courante ? */
    public static boolean forceProfaners() {
        // COUNTER is left out of the phases, as are PORTAL, INTERLUDE and ENDING.
        return active && (phase == Phase.HORDE || phase == Phase.SIEGE
                || phase == Phase.LOBBY || phase == Phase.TITAN);
    }

    /** Rayon actuel de l'île (en croissance pendant le siège). */
    public static int islandRadiusNow() {
        // During the siege and the interludes around it, growCur tracks the growing ring. Taking
        // the max keeps the result from dropping below radius when growCur is smaller, for example
        // before the first siege, when it was never set in this run.
        return (phase == Phase.SIEGE || phase == Phase.INTERLUDE)
                ? Math.max(radius, growCur) : radius;
    }

    /** Le monolithe est tombé dans la faille pendant un combat : défaite.
     *  Vrai si la faille a pris l'événement en charge. */
    public static boolean monolithFell(ServerLevel level) {
        // False leaves the fall to the caller: rift closed, no combat phase, another dimension, or
        // a missing rift level.
        if (!active || !inCombat() || level.m_46472_() != RIFT_DIM) return false;
        MinecraftServer server = level.m_7654_();
        ServerLevel rd = server.m_129880_(RIFT_DIM);
        if (rd == null) return false;
        defeat(server, rd);
        return true;
    }

    /** Point d'arrivée aléatoire, légèrement décalé du centre vers +z. */
    private static double[] arrival() {
        // With CENTER at x = 0, z = 0, x falls in [-2, 3) and z in [4, 6), so arrivals land south
        // of the monolith rather than on it.
        return new double[]{
                CENTER.m_123341_() + 0.5 + (RNG.nextDouble() - 0.5) * 5.0,
                CENTER.m_123343_() + 0.5 + 3.5 + RNG.nextDouble() * 2.0};
    }

    /** Construction libre : dans la zone des îlots, on pose librement et on ne casse
     *  que les blocs posés par un joueur ; après le siège, tout est libre sauf la
     *  casse des blocs d'origine de la forteresse. */
    public static boolean freeBuild(BlockPos pos, boolean breaking) {
        // Returns true to allow the action. A closed rift always gives false.
        if (!active) return false;
        // Inside the islet build zone, placing is always allowed. Breaking is allowed only for
        // positions recorded in PLAYER_PLACED.
        if (RiftIslets.inBuildZone(pos))
            return !breaking
                    || PLAYER_PLACED.contains(pos.m_121878_()); // seuls les blocs placés
        // Outside the build zone, free building opens only once the siege is behind: during
        // COUNTER, TITAN, or an interlude leading to one of them.
        boolean late = phase == Phase.COUNTER || phase == Phase.TITAN
                || (phase == Phase.INTERLUDE && (nextPhase == Phase.COUNTER
                || nextPhase == Phase.TITAN));
        if (!late) return false;
        // Casse d'un bloc non posé par un joueur : interdite dans l'enceinte de la forteresse.
        if (breaking && !PLAYER_PLACED.contains(pos.m_121878_())) {
            // b holds the fortress rectangle as offsets from CENTER: [minX, maxX, minZ, maxZ],
            // inclusive. With b = {-10, 10, 20, 40}, breaking an original block at dx 0, dz 30 is
            // refused, and at dz 41 it is allowed.
            int[] b = RiftFortress.bounds(siegeFinal);
            int dx = pos.m_123341_() - CENTER.m_123341_();
            int dz = pos.m_123343_() - CENTER.m_123343_();
            return dx < b[0] || dx > b[1] || dz < b[2] || dz > b[3];
        }
        return true;
    }

    /** Blocs posés par des joueurs dans la faille (positions packées). */
    private static final Set<Long> PLAYER_PLACED = new HashSet<>();

    /**
     * Runs at LOWEST priority, after other handlers. Forge does not deliver cancelled events to
     * handlers that do not ask for them, so a placement cancelled earlier is never recorded.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onPlayerPlace(BlockEvent.EntityPlaceEvent e) {
        if (active && e.getEntity() instanceof ServerPlayer && e.getLevel() instanceof ServerLevel l
                && l.m_46472_() == RIFT_DIM) {
            PLAYER_PLACED.add(e.getPos().m_121878_());
        }
    }

    /**
     * Any break in the rift removes the position, so a block placed there later by something other
     * than a player is not mistaken for a player's block.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onPlayerBreak(BlockEvent.BreakEvent e) {
        if (active && e.getLevel() instanceof ServerLevel l && l.m_46472_() == RIFT_DIM)
            PLAYER_PLACED.remove(e.getPos().m_121878_());
    }

    /**
     * Reset by startTitan() and incremented after each pack in titanWave(). The first Titan wave
     * is therefore number 1 for the special-group and boss checks.
     */
    private static int titanWaveN; // vagues du Titan

    /**
     * Guards the list backups below. While true, a repeated startSiegeHorde() does not overwrite
     * the saved normal lists with the siege lists. restoreSpawnRadius() lowers it.
     */
    private static boolean listsSwapped;          // listes du siège en place
    private static List<HordeEntity> bkEntities;
    private static List<SpecialWave> bkSpecials;
    private static List<BossWave> bkBosses;
    private static boolean bkUseSpecial, bkUseBoss;
    private static int bkSpecialChance;

    /**
     * Counted by onRiftBossDeath() and reset by stop(). It adds to the PR base, the trophy count
     * and the payout message.
     */
    private static int riftBosses;   // boss tués dans la faille (→ récompenses)

    /** Un catalyseur est fermé : XP de vocation, effets et reliques du joueur. */
    static void catalystClosed(ServerLevel l, ServerPlayer by) {
        // The vocation XP goes to the Arcanist role holder whoever closed the catalyst. Relic
        // effects apply only when a closing player is known.
        MinecraftServer server = l.m_7654_();
        VocationXp.awardHolder(server, KingdomRoles.Role.ARCANIST,
                "catalyst_closed");
        VocationFx.onCatalystClosed(server);
        if (by != null) RelicSets.onCatalystClosed(by);
    }

    /** Une cible de la Faille (catalyseur/coeur) est-elle à portée du joueur ? */
    public static boolean riftCatalystNear(Player p, double r) {
        // Uses squared distance: with r = 5, a target counts as near at squared distance 25 or
        // less. On a level that is not a ServerLevel the loop stops at once and the result is
        // false.
        if (!active || p.m_9236_().m_46472_() != RIFT_DIM) return false;
        for (UUID id : RiftFortress.TARGETS.keySet()) {
            if (!(p.m_9236_() instanceof ServerLevel l)) break;
            Entity t = l.m_8791_(id);
            if (t != null && t.m_20280_(p) <= r * r) return true;
        }
        return false;
    }

    /** Tir depuis le siège d'un engin. */
    public static void engineFire(ServerPlayer p) {
        if (!active || p.m_9236_().m_46472_() != RIFT_DIM) return;
        RiftEngines.fireFromSeat(p);
    }

    /** Action depuis la fiche d'un engin. */
    public static void engineSheetAction(ServerPlayer p, int entityId, String action) {
        if (!active || p.m_9236_().m_46472_() != RIFT_DIM) return;
        RiftEngines.sheetAction(p, entityId, action);
    }

    /** Clic droit sur un engin. */
    public static void engineUse(ServerPlayer p, SiegeEngineEntity e) {
        if (!active || p.m_9236_().m_46472_() != RIFT_DIM) return;
        RiftEngines.onUse(p, e);
    }

    /**
     * The engine is placed only while a combat phase is running. Otherwise nothing is placed and
     * the fixed result 3 is returned.
     */
    public static int placeEngine(ServerLevel level, BlockPos at, boolean ballista) {
        if (active && inCombat()) return RiftEngines.place(level, at, ballista);
        return 3;
    }

    public static void engineDestroyed(SiegeEngineEntity e) {
        RiftEngines.destroyed(e);
    }

    /** Les monstres attaquent-ils les bâtiments durant la phase courante ? */
    public static boolean monstersHitBuildings() {
        // Needs both a late combat phase (siege, counter-attack or Titan) and the
        // monstersAttackBuildings setting.
        return active && (phase == Phase.SIEGE || phase == Phase.COUNTER || phase == Phase.TITAN)
                && settings().monstersAttackBuildings;
    }

    public static boolean hitEngineNear(Mob m, double maxDist, float dmg) {
        return m.m_9236_() instanceof ServerLevel l
                && active && l.m_46472_() == RIFT_DIM
                && RiftEngines.hitNear(l, m, maxDist, dmg);
    }

    public static void engineBlast(ServerLevel l, Vec3 c, double r, float dmg) {
        if (active && l.m_46472_() == RIFT_DIM) RiftEngines.damageNear(l, c, r, dmg);
    }

    // ── Cycle de vie ──────────────────────────────────────────────

    /** La faille est-elle engagée dans un combat ? */
    private static boolean inCombat() {
        // LOBBY, INTERLUDE, PORTAL and ENDING are not combat. In those phases there is no all-down
        // defeat check, and late arrivals are not parked as spectators.
        return phase == Phase.HORDE || phase == Phase.SIEGE || phase == Phase.COUNTER
                || phase == Phase.TITAN;
    }

    /**
     * Parallel lists: the key at index i, a one-element array holding the due tick, belongs to the
     * task at the same index. The tasks run in onTick() only while the rift is active, and stop()
     * clears both lists, so nothing scheduled in one run fires in the next.
     */
    private static final List<long[]> DUE_KEYS = new ArrayList<>();
    private static final List<Runnable> DUE_TASKS = new ArrayList<>();
    /** Planifie une tâche après {@code delay} ticks serveur. */
    static void later(MinecraftServer server, int delay, Runnable r) {
        // The due tick is the current tick plus delay. The due check runs after flow() in the same
        // tick, so a delay of 0 scheduled from flow() already runs that tick.
        DUE_KEYS.add(new long[]{server.m_129921_() + delay});
        DUE_TASKS.add(r);
    }

    // ── Flux de la vague ──────────────────────────────────────────

    /** Surveillance une fois par seconde : changement de vague et d'état de la horde. */
    private static void waveWatch(MinecraftServer server, ServerLevel rd, boolean siege) {
        // Called every 20 ticks by flow(). Each change of wave number moves waiting spectators
        // into the fight.
        HordeManager hm = HordeManager.get();
        int wv = hm.getCurrentWave();
        if (wv != lastWave) {
            lastWave = wv;
            promoteWaiting(server, rd);
        }
        HordeManager.State st = hm.getState();
        // lastState changes only on a transition, so the calm message is announced once per calm
        // and not every second.
        if (st != lastState) {
            lastState = st;
            if (siege && (st == HordeManager.State.WAITING_NEXT_WAVE
                    || st == HordeManager.State.PAUSED)) {
                settings();
                tellAll(rd, WSLang.t("rift.calm"));
            }
        }
    }

    private static void promoteWaiting(MinecraftServer server, ServerLevel rd) {
        // Iterates a copy because entries are removed from waiting inside the loop. Offline
        // players and players outside the rift are simply dropped without being registered.
        for (UUID id : new ArrayList<>(waiting)) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            waiting.remove(id);
            if (p == null || p.m_9236_().m_46472_() != RIFT_DIM) continue;
            // The mode is restored before the teleport, so the player lands on the island as a
            // normal player.
            restoreMode(p);
            registered.add(id); joined.add(id);
            respawnOnIsland(p, rd);
            p.m_213846_(Component.m_237113_(WSLang.t("rift.joined")));
        }
    }

    /** Les joueurs ayant participé à la partie, pour les récompenses. */
    public static List<ServerPlayer> rewardPlayers(ServerLevel rd) {
        return !active || rd == null ? List.of() : participants(rd.m_7654_(), rd);
    }

    private static int playerCount(ServerLevel rd) {
        // Never less than 1: with nobody registered, the scaling factors in startCounter() and
        // counterTick() still use one player.
        return Math.max(1, registered.size()); // joueurs engagés dans la partie
    }

    // ── Siège ─────────────────────────────────────────────────────

    /** Début du siège : l'île grandit jusqu'au rayon de la forteresse, qui se construit. */
    private static void startSiege(MinecraftServer server, ServerLevel rd, long now) {
        settings();
        phase = Phase.SIEGE; growCur = radius; growTarget = siegeFinal;
        growNextAt = now + 20L;
        // The horde waits for the last growth ring plus 40 ticks. With radius 16 and siegeFinal 30
        // there are (30 - 16 + 1) / 2 = 7 steps of 4 ticks, so the wait is now + 20 + 28 + 40 =
        // now + 88. flow() also waits for RiftFortress.built().
        siegeStartAt = now + 20L + (growTarget - growCur + 1) / 2 * 4L + 40L;
        siegeHordeOn = false;
        // Engines from a previous siege are dropped when the fortress build starts, so none
        // survive into this siege.
        RiftFortress.startBuild(siegeFinal, true);
        RiftEngines.clear();
        for (ServerPlayer p : rd.m_6907_()) {
            ShakePacket.send(p, 80, 1.2f);
            p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 60, 20));
            p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                    Component.m_237113_(WSLang.t("rift.siege_sub"))));
            p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                    Component.m_237113_(WSLang.t("rift.siege_title"))));
        }
        rd.m_5594_(null, CENTER, SoundEvents.f_215781_, SoundSource.HOSTILE, 8f, 0.6f);
        TorlaVelMod.LOGGER.info("[Faille] Siège : île {} → {}, forteresse en {}.",
                growCur, growTarget, RiftFortress.center(siegeFinal));
    }

    /** Fin du chantier : lance la horde du siège en mode kingdom. */
    private static void startSiegeHorde(MinecraftServer server, ServerLevel rd) {
        HordeConfigMultiData.RiftSettings rs = settings();
        // The live horde config is changed in place. Every field written below has a backup that
        // restoreSpawnRadius() writes back.
        spawnCfg = horde.configData;
        spawnRadiusBackup = spawnCfg.spawnRadius;
        waveBackup = spawnCfg.totalWaves;
        // Spawn radius becomes 5 and total waves becomes the configured assault count, at least 1.
        // The originals are kept so the horde keeps its own values after the rift.
        spawnCfg.spawnRadius = 5;
        spawnCfg.totalWaves = Math.max(1, rs.siegeAssaults);

        // Bascule la horde en mode kingdom pour le siège (restauré par restoreSpawnRadius).
        modeBackup = spawnCfg.mode;
        kingdomBackup = spawnCfg.kingdom;
        kingdomOverride = true;
        spawnCfg.mode = "kingdom";
        // The mode and kingdom settings are replaced by siege-only values built on the spot, and
        // restored when kingdomOverride is lowered.
        spawnCfg.kingdom = siegeKingdomSettings(rs);
        // Listes dédiées au siège ; les listes normales sont sauvegardées.
        {
            // The backups are taken only on the first swap, so running this again while swapped
            // cannot replace the originals with siege lists.
            if (!listsSwapped) {
                bkEntities = spawnCfg.hordeEntities;
                bkSpecials = spawnCfg.specialWaves;
                bkBosses = spawnCfg.bossWaves;
                bkUseSpecial = spawnCfg.useSpecialWaves;
                bkUseBoss = spawnCfg.useBossWaves;
                bkSpecialChance = spawnCfg.specialWaveChance;
                listsSwapped = true;
            }
            // Siege entities replace the normal ones only when the list has entries. Siege special
            // and boss lists replace theirs as soon as they are non-null, even if empty, and
            // switch the matching toggles to the rift settings.
            if (spawnCfg.siegeEntities != null && !spawnCfg.siegeEntities.isEmpty())
                spawnCfg.hordeEntities = spawnCfg.siegeEntities;
            if (spawnCfg.siegeSpecialWaves != null) {
                spawnCfg.specialWaves = spawnCfg.siegeSpecialWaves;
                spawnCfg.useSpecialWaves = rs.siegeSpecialOn;
                spawnCfg.specialWaveChance = rs.siegeSpecialChance;
            }
            if (spawnCfg.siegeBossWaves != null) {
                spawnCfg.bossWaves = spawnCfg.siegeBossWaves;
                spawnCfg.useBossWaves = rs.siegeBossOn;
            }
        }
        // Kills are copied before the start and written back after a successful start when not
        // resuming, so the ranking keeps the kills from the horde phase.
        Map<UUID, Integer> keptKills = new HashMap<>(KillTracker.snapshotKills());
        boolean ok = HordeManager.get().startAtQuiet(horde, server, MONOLITH, RIFT_DIM.m_135782_().toString());
        if (ok) ensureRules(server);
        if (ok && resuming == null) KillTracker.restore(keptKills);
        if (!ok) {
            restoreSpawnRadius();
            tellAll(rd, WSLang.t("rift.start_fail"));
            // After a failed start, the config is already restored and a retry is scheduled 200
            // ticks later. flow() calls this method again because siegeHordeOn is still false.
            siegeStartAt = server.m_129921_() + 200L; // nouvel essai plus tard
            return;
        }
        siegeHordeOn = true;
        RiftFortress.openPortcullis(rd, siegeFinal);
        boolean wasResume = resuming != null;
        // A fresh siege hands the grown island to the islets. A resumed siege restores the saved
        // islets in the block below instead.
        if (!wasResume) RiftIslets.onGrowthDone(rd, siegeFinal);
        // Reprise d'une session sauvegardée pendant le siège.
        if (resuming != null) {
            RiftSession s = resuming;
            resuming = null;
            RiftIslets.restore(rd, s.islets, siegeFinal);
            KillTracker.restore(s.kills);
            if (!s.kingdom.m_128456_())
                KingdomManager.restoreState(s.kingdom, server);
            RiftEngines.restore(rd, s.engines);
            // Saved phase 3 means the save was taken after the siege. The kingdom mobs are
            // cleared, the hold is entered, and siegeCleared() moves straight into the interlude
            // toward the counter-attack.
            if (s.phase == 3) { HordeManager.get().clearKingdomMobs();
                KingdomManager.enterHold(); siegeCleared(); }
            tellAll(rd, WSLang.t("rift.session.resumed", s.wave));
        }
        RiftIslets.onSiegeStart(rd, wasResume);
        // The current wave and a null state become the starting point for waveWatch(), so the next
        // change it sees is a real one.
        lastWave = HordeManager.get().getCurrentWave();
        lastState = null;
        tellAll(rd, WSLang.t("rift.siege_go"));
    }

    /** Réglages kingdom propres au siège de la faille (construits, jamais sauvegardés). */
    private static HordeConfigMultiData.KingdomSettings siegeKingdomSettings(HordeConfigMultiData.RiftSettings rs) {
        // A single fixed gate at the fortress spawn point, facing the monolith. Example clamps:
        // siegeBudget 3 becomes 5, siegeGrowthPercent 25 becomes 0.25, siegeCalmSeconds 10 becomes
        // 15, and with siegeFinal 30 the claim radius is 30.
        HordeConfigMultiData.KingdomSettings k = new HordeConfigMultiData.KingdomSettings();
        BlockPos g = RiftFortress.spawnPoint(siegeFinal);
        HordeConfigMultiData.KingdomSettings.GatePoint gp = new HordeConfigMultiData.KingdomSettings.GatePoint();
        gp.x = g.m_123341_(); gp.y = g.m_123342_(); gp.z = g.m_123343_();
        k.gatePlacement = "fixed";
        k.gatePoints = new ArrayList<>(List.of(gp));
        k.gateCount = 1;
        k.gateFacing = "monolith";
        k.portalScale = 2.0;
        k.portalHealth = 100000.0;
        k.assaultBudget = Math.max(5, rs.siegeBudget);
        k.assaultGrowth = Math.max(0, rs.siegeGrowthPercent) / 100.0;
        k.calmSeconds = Math.max(15, rs.siegeCalmSeconds);
        k.aliveCap = 60;
        k.maxCycles = 0;
        k.guardiansPerGate = 0;
        k.finalBoss = false;
        k.raidArena = false;
        k.smallBreachSeconds = 0;
        k.calmObjectives.enabled = false;
        k.claimRadius = Math.max(16, siegeFinal);
        k.buildOnlyInClaim = true;
        return k;
    }

    /** Le siège a-t-il atteint son nombre d'assauts ? */
    public static boolean siegeAssaultsDone(int cycle) {
        // With siegeAssaults 3, cycle 2 gives false and cycle 3 gives true. A setting of 0 or less
        // counts as one assault.
        return active && phase == Phase.SIEGE && kingdomOverride
                && cycle >= Math.max(1, settings().siegeAssaults);
    }

    /** Le siège est terminé : interlude avant la contre-attaque. */
    public static void siegeCleared() {
        // Also reached from a resume whose save was taken after the siege. The minimum interlude
        // is 3 s: interludeSeconds 0 gives 60 ticks.
        if (!active || phase != Phase.SIEGE) return;
        MinecraftServer server = world != null ? world.m_7654_() : null;
        ServerLevel rd = server != null ? server.m_129880_(RIFT_DIM) : null;
        if (rd == null) return;
        nextPhase = Phase.COUNTER;
        siegeHordeOn = false;
        tellAll(rd, WSLang.t("rift.next_counter"));
        phase = Phase.INTERLUDE; interludeAt = server.m_129921_()
                + Math.max(3, settings().interludeSeconds) * 20L;
    }

    /** Horde kingdom du siège en cours ? */
    public static boolean kingdomSiege() {
        return active && phase == Phase.SIEGE && kingdomOverride;
    }

    // ── Reprise de session (survit au redémarrage du monde) ──────

    /** Capture l'état de la partie dans la session sauvegardée. Phase 1 = horde,
     *  2 = siège, 3 = après le siège. Rien n'est capturé hors de ces cas. */
    static void captureSession(MinecraftServer server, boolean counterStart) {
        // Needs the horde config and the altar, because the session stores the horde name, the
        // dimension and the altar position used by resumeSaved().
        if (server == null || !active || horde == null || horde.configData == null
                || home == null || world == null) return;
        HordeManager hm = HordeManager.get();
        int wave = 0;
        CompoundTag kingdom = new CompoundTag();
        int ph;
        // startCounter() passes true right after switching to COUNTER, so entering the
        // counter-attack always stores a phase-3 save.
        if (counterStart) {
            ph = 3;
            kingdom = KingdomManager.saveState();
        } else if (phase == Phase.HORDE && hm.isRunning()) {
            // Between waves, the saved wave is the next one, so a resume does not replay a
            // finished wave. The value is kept within 1..totalWaves: after wave 4 of 10 the save
            // holds 5, and after wave 10 it stays 10.
            ph = 1;
            wave = hm.getCurrentWave();
            if (hm.getState() != HordeManager.State.RUNNING) wave++;
            wave = Math.max(1, Math.min(wave, Math.max(1, horde.configData.totalWaves)));
        } else if (phase == Phase.SIEGE && siegeHordeOn && KingdomManager.isActive()) {
            // In phase 2 the wave field holds the kingdom cycle. A save taken mid-assault lowers
            // the cycle by one so the assault is replayed: cycle 3 becomes 2, while during a calm
            // it stays 3.
            ph = 2;
            kingdom = KingdomManager.saveState();
            // Assaut en cours : il sera rejoué.
            if (!KingdomManager.isCalmPhase())
                kingdom.m_128405_("cycle", Math.max(0, kingdom.m_128451_("cycle") - 1));
            wave = kingdom.m_128451_("cycle");
        } else {
            // Any other case returns without writing, including the interlude between horde and
            // siege, so whatever was saved before stays in the session.
            if ((phase != Phase.COUNTER && phase != Phase.TITAN && phase != Phase.INTERLUDE)
                    || !nextPhaseIsAfterSiege() || !KingdomManager.isActive()) return;
            ph = 3;
            kingdom = KingdomManager.saveState();
        }
        RiftSession s = RiftSession.get(server);
        s.phase = ph;
        s.wave = wave;
        s.horde = horde.hordeName;
        s.dim = world.m_46472_().m_135782_().toString();
        s.altar = home;
        s.fortress = RiftFortress.currentId();
        s.kingdom = kingdom;
        s.engines = RiftEngines.save(server.m_129880_(RIFT_DIM));
        s.islets = RiftIslets.save();
        Difficulty diff = HordeDifficulty.active();
        s.difficulty = diff == null ? "" : diff.id;
        s.mutators = Mutator.join(HordeMutators.active());
        // The snapshot holds current hp, max hp and three defense levels, in that order.
        float[] snap = AltarDefense.snapshot();
        if (snap != null) {
            s.hp = snap[0];
            s.maxHp = snap[1];
            for (int i = 0; i < 3; i++) s.levels[i] = (int) snap[2 + i];
        }
        // Ticks since the horde started, or 0 when no start tick is recorded. startHorde() passes
        // it back to resumeAt().
        s.elapsed = hm.getStartedAtTick() > 0L ? Math.max(0L, server.m_129921_() - hm.getStartedAtTick()) : 0L;
        s.kills.clear();
        s.kills.putAll(KillTracker.snapshotKills());
        s.m_77762_();
    }

    public static void abandonSaved(MinecraftServer server) {
        RiftSession.discard(server);
    }

    /**
     * Same condition freeBuild() uses to decide whether the siege is behind.
     */
    private static boolean nextPhaseIsAfterSiege() {
        return phase == Phase.COUNTER || phase == Phase.TITAN
                || (phase == Phase.INTERLUDE && (nextPhase == Phase.COUNTER || nextPhase == Phase.TITAN));
    }

    /** Rouvre la faille depuis la session sauvegardée et y fait entrer tous les joueurs. */
    public static boolean resumeSaved(MinecraftServer server, ServerPlayer starter) {
        // Every refusal below comes before the session or the static state is touched.
        RiftSession s = RiftSession.get(server);
        if (!s.present()) {
            if (starter != null) starter.m_213846_(Component.m_237113_(WSLang.t("rift.session.none")));
            return false;
        }
        if (active) {
            if (starter != null) starter.m_213846_(Component.m_237113_(WSLang.t("rift.already")));
            return false;
        }
        if (!available()) {
            if (starter != null) starter.m_213846_(Component.m_237113_(WSLang.t("rift.need_pehkui")));
            return false;
        }
        HordeConfigMultiData h = TorlaVelMod.getConfig().findHorde(s.horde);
        ServerLevel rd = server.m_129880_(RIFT_DIM);
        ServerLevel w = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(s.dim)));
        if (h == null || rd == null || w == null || s.altar == null) {
            if (starter != null) starter.m_213846_(Component.m_237113_(WSLang.t("session.missing", s.horde)));
            return false;
        }
        // The working copy drives the resume, while the stored session has its phase set to 0 and
        // is saved.
        RiftSession copy = s.copy();
        s.phase = 0;
        s.m_77762_();
        horde = h; world = w; home = copy.altar;
        HordeConfigMultiData.RiftSettings rs = h.configData != null ? h.configData.rift()
                : new HordeConfigMultiData.RiftSettings();
        // The same clamps as open(), in one expression: siegeFinal is at least the clamped island
        // radius and at most 48.
        siegeFinal = Math.max(Math.max(8, Math.min(48, rs.islandRadius)), Math.min(48, rs.siegeRadius));
        // A horde-phase save restarts on the base island. A later save starts at full siege size,
        // because the island had already grown.
        radius = copy.phase == 1 ? Math.max(8, Math.min(48, rs.islandRadius)) : siegeFinal;
        RiftFortress.select(copy.fortress);
        ensureResourceEvents(h);
        forceChunks(rd, rs);
        buildIsland(rd);
        active = true;
        phase = Phase.LOBBY;
        long now = server.m_129921_();
        // A fixed 100-tick countdown. enter() will not reset it, because startAt is already
        // non-negative.
        startAt = now + 100L;
        endAt = -1;
        registered.clear(); joined.clear(); waiting.clear(); reviveAt.clear(); prevMode.clear();
        gate = null;
        resuming = copy;
        setChoice(copy.difficulty, copy.mutators);
        // Everyone online is pulled in through enter(), which also writes their return and altar
        // tags.
        for (ServerPlayer p : new ArrayList<>(server.m_6846_().m_11314_())) enter(p);
        TorlaVelMod.LOGGER.info("[Faille] Reprise de '{}' (phase {}, vague/assaut {}).",
                copy.horde, copy.phase, copy.wave);
        return true;
    }

    /** Reprise au siège ou après : relance la défense puis reconstruit la forteresse. */
    private static void resumeLate(MinecraftServer server, ServerLevel rd) {
        // Rebuilds the defense and the rules that the normal horde start would have set up, then
        // restores the saved defense state before the fortress is rebuilt.
        RiftSession s = resuming;
        ensureDefense(horde.hordeName);
        placeMonolith(rd);
        HordeDifficulty.setPending(Difficulty.byId(s.difficulty));
        HordeMutators.setPending(Mutator.parse(s.mutators));
        AltarDefense.onHordeStart(server, horde.hordeName, RIFT_DIM.m_135782_().toString(), MONOLITH);
        // When the defense cannot start, the countdown and the resume are both dropped. The rift
        // stays in LOBBY, and the next arrival restarts a countdown that will launch a fresh
        // horde.
        if (!AltarDefense.isActive()) {
            tellAll(rd, WSLang.t("rift.start_fail"));
            startAt = -1;
            resuming = null;
            return;
        }
        HordeDifficulty.begin(server);
        HordeMutators.begin(server, false);
        if (s.maxHp > 0f) AltarDefense.restore(s.hp, s.maxHp, s.levels);
        long now = server.m_129921_();
        phase = Phase.SIEGE;
        // growCur equals growTarget, so flow() skips ring growth and only waits for the rebuilt
        // fortress. startSiegeHorde() then applies the rest of the saved session.
        growCur = growTarget = siegeFinal;
        radius = siegeFinal;
        growNextAt = now;
        siegeStartAt = now + 20L;
        siegeHordeOn = false;
        RiftEngines.clear();
        RiftFortress.startBuild(siegeFinal, false);
        tellAll(rd, WSLang.t("rift.session.rebuilding"));
    }

    /** La faille est-elle en cours de campagne (d'autres phases suivront) ? */
    public static boolean midCampaign() {
        if (!active) return false;
        HordeConfigMultiData.RiftSettings s = settings();
        // Used to tell whether the end of the horde leads to further phases; during the siege the
        // answer is always yes.
        return (phase == Phase.HORDE && (s.siegeEnabled || s.titanEnabled))
                || phase == Phase.SIEGE;
    }

    /**
     * Builds defaults when no horde is set, and re-runs RiftSwaps.load on every call. Many callers
     * use it several times per second.
     */
    static HordeConfigMultiData.RiftSettings settings() {
        HordeConfigMultiData.RiftSettings s = horde != null && horde.configData != null ? horde.configData.rift()
                : new HordeConfigMultiData.RiftSettings();
        RiftSwaps.load(s);
        return s;
    }

    private static void tellAll(ServerLevel rd, String msg) {
        feed(rd, msg);
    }

    /** Message du fil d'événements ; couleur et icône selon le code couleur en tête. */
    static void feed(ServerLevel rd, String msg) {
        if (rd == null || msg == null) return;
        // The colour, the icon and the hard flag all follow from the first two characters. "§5..."
        // gets the second colour and the amethyst icon; "§a..." gets the third colour and the star
        // icon; text with no code gets the last colour.
        String c = msg.startsWith("§") && msg.length() > 1 ? msg.substring(0, 2) : "";
        int color = c.equals("§c") || c.equals("§4") ? 0xFFFF6A6A
                : c.equals("§d") || c.equals("§5") ? 0xFFC99BFF
                : c.equals("§a") ? 0xFF6FE08A
                : c.equals("§7") || c.equals("§8") ? 0xFF6FB7FF
                : 0xFFE8C34A;
        String icon = color == 0xFFFF6A6A ? "minecraft:iron_sword"
                : color == 0xFFC99BFF ? "minecraft:amethyst_shard"
                : "minecraft:nether_star";
        // Only messages starting with §c or §4 are sent as hard.
        boolean hard = color == 0xFFFF6A6A;
        EventFeedPacket.toAll(rd.m_7654_(),
                Component.m_237113_(msg), icon, color, hard);
    }

    /** Rend à la config de horde les valeurs modifiées pour la faille. */
    private static void restoreSpawnRadius() {
        // Safe to call repeatedly, and it is called from several end paths. Once spawnCfg is null
        // and listsSwapped is false, a call only resets the flags.
        if (spawnCfg != null && listsSwapped) {
            spawnCfg.hordeEntities = bkEntities;
            spawnCfg.specialWaves = bkSpecials;
            spawnCfg.useSpecialWaves = bkUseSpecial;
            spawnCfg.specialWaveChance = bkSpecialChance;
            spawnCfg.bossWaves = bkBosses;
            spawnCfg.useBossWaves = bkUseBoss;
        }
        listsSwapped = false;
        if (spawnCfg != null) {
            spawnCfg.spawnRadius = spawnRadiusBackup;
            // totalWaves is written back only when a siege backup exists. The horde phase changes
            // only the spawn radius and leaves waveBackup at 0.
            if (waveBackup > 0) spawnCfg.totalWaves = waveBackup;
            if (kingdomOverride) { // horde d'origine rendue dans son mode d'origine
                spawnCfg.mode = modeBackup;
                spawnCfg.kingdom = kingdomBackup;
            }
        }
        kingdomOverride = false;
        modeBackup = null;
        kingdomBackup = null;
        spawnCfg = null;
        waveBackup = 0;
    }

    /** Rend au joueur son mode de jeu d'avant (survie par défaut s'il était spectateur). */
    private static void restoreMode(ServerPlayer p) {
        // A stored mode other than SPECTATOR comes back as it was. A stored SPECTATOR, or no
        // stored mode while the first check holds, gives SURVIVAL. With neither, the mode is left
        // alone. Pending waits and revives are always dropped.
        GameType m = prevMode.remove(p.m_20148_());
        waiting.remove(p.m_20148_());
        reviveAt.remove(p.m_20148_());
        if (p.m_5833_() || m != null) p.m_143403_(m != null && m != GameType.SPECTATOR ? m : GameType.SURVIVAL);
    }

    public static void chooseEngineVariant(ServerPlayer p, int i) {
        if (active) RiftEngines.chooseVariant(p, i);
    }

    /** Pose le monolithe au centre de l'île, avec particules. */
    private static void placeMonolith(ServerLevel rd) {
        // Called right before the horde or the resumed defense starts, so the monolith is in place
        // when HordeManager and AltarDefense use MONOLITH.
        MonolithParts.place(rd, MONOLITH, null, 3);
        rd.m_8767_(ParticleTypes.f_123810_,
                MONOLITH.m_123341_() + 0.5, MONOLITH.m_123342_() + 1.6,
                MONOLITH.m_123343_() + 0.5, 30, 0.4, 0.6, 0.4, 0.05);
    }

    /** Garantit une défense du monolithe pour la horde (créée si absente). */
    private static void ensureDefense(String hordeName) {
        // An existing defense is kept as configured. Only a missing one is created, enabled, with
        // 800 max health.
        if (AltarRecipes.getDefense(hordeName) != null) return;
        AltarRecipes.Defense d = AltarRecipes.editDefense(hordeName);
        d.enabled = true; d.maxHealth = 800;
    }

    // ── Pool de ressources (arbres + gisements) ───────────────────

    /** Ajoute des événements de ressources à la horde si elle n'en a pas : copiés
     *  d'autres hordes (kingdom d'abord), sinon un arbre et un gisement par défaut. */
    private static void ensureResourceEvents(HordeConfigMultiData h) {
        if (h == null || h.configData == null) return;
        HordeConfigMultiData.ConfigDataInner cd = h.configData;
        if (cd.chaosEvents == null) cd.chaosEvents = new ArrayList<>();
        // Returns as soon as the horde already has any resource event, so reopening the rift never
        // adds a second set.
        for (ChaosEvent e : cd.chaosEvents)
            if (HordeManager.isResourceEvent(e)) return;
        int trees = 0, ores = 0;
        ModConfig cfg = TorlaVelMod.getConfig();
        if (cfg != null && cfg.hordeConfigMulti != null) {
            Gson gs = new Gson();
            // Pass 0 takes only kingdom hordes and pass 1 takes the other hordes, capped at 1 tree and 2
            // deposits overall.
            for (int pass = 0; pass < 2; pass++)
                for (HordeConfigMultiData o : cfg.hordeConfigMulti) {
                    // Skips the horde being prepared and any horde without chaos events.
                    if (o == null || o == h || o.configData == null
                            || o.configData.chaosEvents == null) continue;
                    if ((pass == 0) != o.configData.isKingdom()) continue;
                    for (ChaosEvent e : o.configData.chaosEvents) {
                        if (!HordeManager.isResourceEvent(e)) continue;
                        // Events typed "arbre" count as trees, and any other resource event counts
                        // as a deposit. A kingdom horde with 1 tree and 3 deposits yields 1 tree
                        // and 2 deposits, and the second pass then adds nothing.
                        boolean tree = "arbre".equalsIgnoreCase(e.type);
                        if (tree ? trees >= 1 : ores >= 2) continue;
                        // A deep copy through a JSON round trip, so setting guaranteed does not
                        // change the source horde's event.
                        ChaosEvent c = gs.fromJson(gs.toJson(e), ChaosEvent.class);
                        c.guaranteed = 2;
                        cd.chaosEvents.add(c);
                        if (tree) trees++; else ores++;
                    }
                }
        }
        // Defaults fill in only the kinds the copy loop found nothing for.
        if (trees == 0) { // arbre par défaut
            ChaosEvent t = new ChaosEvent();
            t.type = "arbre";
            t.blocks = new ArrayList<>(List.of("minecraft:oak_log",
                    "minecraft:oak_leaves"));
            ChaosEvent.Drop dr = new ChaosEvent.Drop();
            dr.item = "minecraft:oak_log"; dr.minQty = 2; dr.maxQty = 4;
            t.drops = new ArrayList<>(List.of(dr));
            t.minTier = 0;
            t.guaranteed = 2;
            cd.chaosEvents.add(t);
        }
        if (ores == 0) { // gisement par défaut
            ChaosEvent g = new ChaosEvent();
            g.type = "gisement";
            g.blocks = new ArrayList<>(List.of("minecraft:iron_ore",
                    "minecraft:stone"));
            ChaosEvent.Drop dr = new ChaosEvent.Drop();
            dr.item = "minecraft:raw_iron"; dr.minQty = 3; dr.maxQty = 6;
            g.drops = new ArrayList<>(List.of(dr));
            g.guaranteed = 2;
            cd.chaosEvents.add(g);
        }
        // Logged with a minimum of 1 because the defaults fill in any kind that was not copied.
        TorlaVelMod.LOGGER.info("[Faille] Arbres et gisements du Chaos ajoutés "
                + "à la horde '{}' ({} arbre(s), {} gisement(s)).",
                h.hordeName, Math.max(trees, 1), Math.max(ores, 1));
    }

    // ── Flux de la faille ─────────────────────────────────────────

    /** Termine la faille : renvoie tout le monde, vide l'île et remet l'état à zéro. */
    public static void stop(MinecraftServer server) {
        // Runs in a set order: the phase becomes NONE before the horde is stopped, so if stopping
        // reaches onHordeEnd() it returns at once. The config is restored before players leave.
        // world and home are cleared last, because sendHome() still needs them.
        riftBosses = 0;
        RiftLegacy.resetRun();
        RiftRelics.resetRun();
        RiftSession.discard(server);
        resuming = null;
        phase = Phase.NONE; sky = "horde"; skyWon = false; skyForced = null;
        if (HordeManager.get().isRunning())
            HordeManager.get().stopSilently();
        AltarDefense.onHordeEnd(server, false);
        RogueUpgradeManager.clearAllPlayers(server);
        restoreSpawnRadius();
        ServerLevel rd = server.m_129880_(RIFT_DIM);
        if (rd != null) {
            // Iterates a copy because sendHome() moves each player out of the level. The rift's
            // altar is still known here, so everyone lands at the altar.
            for (ServerPlayer p : new ArrayList<>(rd.m_6907_())) sendHome(p);
            TitanChest.clear(rd);
            RiftTitan.clear(rd);
            RiftFortress.clearTargets(rd);
            RiftFortress.reset();
            RiftEngines.clear();
            RiftIslets.clear(rd);
            clearIsland(rd);
        }
        DUE_KEYS.clear(); DUE_TASKS.clear();
        PLAYER_PLACED.clear();
        nextPhase = Phase.NONE; siegeHordeOn = false;
        coreSpawned = false;
        if (gate != null) { gate.seal(); gate = null; }
        // Chunks are released only after clearIsland(), which walks FORCED; releaseChunks() then
        // empties it.
        releaseChunks(rd);
        registered.clear(); joined.clear(); waiting.clear(); reviveAt.clear(); prevMode.clear();
        active = false; keepMuts = ""; keepDiff = "";
        // Sans horde en cours, la difficulté et les mutateurs tombent avec la faille.
        if (!HordeManager.get().isRunning()) {
            HordeDifficulty.clear();
            HordeMutators.clear();
        }
        horde = null; world = null; home = null;
    }

    /** Renvoie un joueur chez lui : devant l'autel d'origine en priorité, sinon au point
     *  d'entrée mémorisé, sinon au spawn du monde. */
    public static void sendHome(ServerPlayer p) {
        MinecraftServer server = p.m_20194_();
        ServerLevel dest = server.m_129783_();
        BlockPos to = null;
        String tag = p.getPersistentData().m_128461_(RETURN_TAG);
        String altarTag = p.getPersistentData().m_128461_(ALTAR_TAG);

        // 1) Autel d'origine : celui de la faille en cours, sinon celui mémorisé.
        ServerLevel altarLevel = world;
        BlockPos altar = home;
        // The stored altar tag is used only when the rift no longer knows its altar, for example
        // after stop() or for a player logging in later.
        if ((altarLevel == null || altar == null) && !altarTag.isEmpty()) {
            BlockPos[] at = new BlockPos[1];
            ServerLevel l = parseTag(server, altarTag, at);
            if (l != null && at[0] != null) { altarLevel = l; altar = at[0]; }
        }
        String via;
        if (altar != null && altarLevel != null) {
            dest = altarLevel;
            int x = altar.m_123341_();
            // The target is 3 blocks south of the altar, one below the surface height. For an
            // altar at (100, 64, 200) with surface 65 at (100, 203), the target is y 64 and the
            // player is placed at y 65.
            int z = altar.m_123343_() + 3; // 3 blocs devant l'autel (sud)
            // x >> 4 and z >> 4 are chunk coordinates; the chunk call comes before the heightmap
            // query.
            dest.m_6325_(x >> 4, z >> 4);
            to = new BlockPos(x, dest.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1, z);
            via = "monolithe";
        } else if (!tag.isEmpty()) {
            // 2) Point d'entrée dans la faille.
            BlockPos[] at = new BlockPos[1];
            // If the tag's dimension cannot be found, dest stays the default level while the
            // parsed position is still used.
            ServerLevel l = parseTag(server, tag, at);
            if (l != null) dest = l;
            to = at[0];
            if (to != null) dest.m_6325_(to.m_123341_() >> 4, to.m_123343_() >> 4);
            via = "entrée";
        } else {
            via = "spawn du monde";
        }
        // Dernier recours : le spawn du monde.
        if (to == null) to = dest.m_220360_();
        TorlaVelMod.LOGGER.info("[Faille] Sortie de {} : {} {} ({})", p.m_36316_().getName(),
                dest.m_46472_().m_135782_(), to, via);
        // Sans autel, un retour près du portail se fait devant celui-ci.
        if (home == null && gate != null && gate.gateLevel() == dest
                && to.m_123331_(gate.origin) <= 400.0)
            to = gate.frontSpot();
        // Every target here is the block to stand on; the teleport adds 1 to y.
        to = safeSpot(dest, to);
        // Both tags are removed before the teleport, so a later return cannot reuse an old origin.
        p.getPersistentData().m_128473_(RETURN_TAG);
        p.getPersistentData().m_128473_(ALTAR_TAG);
        restoreMode(p);
        p.m_8999_(dest, to.m_123341_() + 0.5, to.m_123342_() + 1, to.m_123343_() + 0.5, p.m_146908_(), 0f);
        p.f_19789_ = 0f; p.m_20334_(0, 0, 0);
        p.m_213846_(Component.m_237113_(WSLang.t("rift.left")));
    }

    /** Lit un tag "dimension|x|y|z" : renvoie la dimension et met la position dans out[0]. */
    private static ServerLevel parseTag(MinecraftServer server, String tag, BlockPos[] out) {
        // "minecraft:overworld|10|64|-5" gives the level for that key and out[0] = (10, 64, -5).
        // Any malformed tag, such as missing fields or non-numeric parts, ends in the catch with
        // out[0] null and a null level.
        try {
            String[] a = tag.split("\\|");
            out[0] = new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
            return server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(a[0])));
        } catch (Exception e) {
            out[0] = null;
            return null;
        }
    }

    /** Garde la cible si les pieds et la tête y sont libres, sinon redescend à la surface. */
    private static BlockPos safeSpot(ServerLevel l, BlockPos to) {
        // to is the block to stand on, so feet and head are the positions derived from it above.
        // The target is kept only when both have empty collision shapes and the feet position also
        // passes the fluid check.
        BlockPos feet = to.m_7494_(), head = to.m_6630_(2);
        boolean free = l.m_8055_(feet).m_60812_(l, feet).m_83281_()
                && l.m_8055_(head).m_60812_(l, head).m_83281_()
                && l.m_8055_(feet).m_60819_().m_76178_();
        if (free) return to;
        // Otherwise the heightmap surface of the same column, minus one, becomes the standing
        // block.
        int y = l.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, to.m_123341_(), to.m_123343_());
        return new BlockPos(to.m_123341_(), y - 1, to.m_123343_());
    }

    // ── Île : pose / nettoyage des blocs ──────────────────────────

    private static final Set<Long> FORCED = new HashSet<>();

    /** Construit l'île ; disque dallé de repli si RiftIsland ne l'a pas posée. */
    private static void buildIsland(ServerLevel l) {
        settings();
        // The old island is cleared first, so a failed placement never leaves blocks behind. If
        // RiftIsland.place() succeeds, the fallback disc is skipped.
        clearIsland(l);
        if (RiftIsland.place(l, radius)) return;
        int y = CENTER.m_123342_();
        BlockState tileA = Blocks.f_152555_.m_49966_();
        BlockState tileB = Blocks.f_152559_.m_49966_();
        BlockState rock = Blocks.f_152550_.m_49966_();
        BlockState edge = Blocks.f_50080_.m_49966_();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                double d = Math.hypot(dx, dz);
                // Columns are kept within radius + 0.5 of the centre, which gives a rounded disc.
                if (d > radius + 0.5) continue;
                // Plus épais au centre.
                int depth = 3 + (int) Math.round((1.0 - d / radius) * 6.0);
                for (int k = 0; k < depth; k++) {
                    // The top layer gets the edge block in the outer ring (d > radius - 1.5) and a
                    // checkerboard by the parity of dx + dz elsewhere. Every layer below is rock,
                    // and each state passes through RiftSwaps.sw().
                    BlockState st = k == 0 ? (d > radius - 1.5 ? edge : ((dx + dz) & 1) == 0 ? tileA : tileB) : rock;
                    l.m_7731_(m.m_122178_(CENTER.m_123341_() + dx, y - k, CENTER.m_123343_() + dz),
                            RiftSwaps.sw(st), 2);
                }
            }
        }
    }

    /** Vide tous les blocs des chunks forcés et retire toutes les entités hors joueurs. */
    private static void clearIsland(ServerLevel l) {
        BlockState air = Blocks.f_50016_.m_49966_();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Iterates a copy of FORCED. Only forced chunks are cleared, so anything built outside
        // them stays.
        for (Long c : new ArrayList<>(FORCED)) {
            LevelChunk ch = l.m_6325_(ChunkPos.m_45592_(c), ChunkPos.m_45602_(c));
            for (int i = 0; i < ch.m_151559_(); i++) {
                LevelChunkSection sec = ch.m_183278_(i);
                if (sec.m_188008_()) continue;
                // Sections are 16 blocks tall. Section i starts at (minimum section index + i) ×
                // 16.
                int y0 = (ch.m_151560_() + i) << 4;
                int x0 = ch.m_7697_().m_45604_();
                int z0 = ch.m_7697_().m_45605_();
                for (int dx = 0; dx < 16; dx++)
                    for (int dz = 0; dz < 16; dz++)
                        for (int dy = 0; dy < 16; dy++) {
                            m.m_122178_(x0 + dx, y0 + dy, z0 + dz);
                            if (!l.m_8055_(m).m_60795_()) l.m_7731_(m, air, 18);
                        }
            }
        }
        List<Entity> gone = new ArrayList<>();
        // Every entity the level's iteration returns is removed except server players, whether or
        // not it is inside a forced chunk.
        for (Entity e : l.m_8583_()) if (!(e instanceof ServerPlayer)) gone.add(e);
        for (Entity e : gone) e.m_146870_();
    }

    /** Force le chargement des chunks utilisés par les phases activées. */
    private static void forceChunks(ServerLevel l, HordeConfigMultiData.RiftSettings rs) {
        boolean far = rs.siegeEnabled || rs.titanEnabled;
        // The reach grows to the siege radius when a later phase is enabled. With siegeFinal 30
        // the reach is 46, which covers chunks -3..2 on each axis, 36 chunks in all.
        int reach = (far ? siegeFinal : radius) + 16;
        forceRect(l, -reach, reach, -reach, reach);
        if (rs.siegeEnabled) {
            int[] b = RiftFortress.bounds(siegeFinal);
            // Adds a 16-block margin around the fortress rectangle, using the same bounds
            // freeBuild() checks.
            forceRect(l, b[0] - 16, b[1] + 16, b[2] - 16, b[3] + 16);
        }
        if (rs.titanEnabled) {
            int d = (int) Math.ceil(RiftTitan.distance(rs, siegeFinal));
            // A 128 × 128 block area centred at x 0, at the Titan's distance along z.
            forceRect(l, -64, 64, d - 64, d + 64);
        }
        for (int[] a : RiftIslets.forceAreas(rs, siegeFinal)) forceRect(l, a[0], a[1], a[2], a[3]);
    }

    private static void forceRect(ServerLevel l, int x0, int x1, int z0, int z1) {
        // floorDiv keeps negative coordinates in the right chunk: -46 maps to chunk -3, where
        // plain division would give -2.
        for (int cx = Math.floorDiv(x0, 16); cx <= Math.floorDiv(x1, 16); cx++)
            for (int cz = Math.floorDiv(z0, 16); cz <= Math.floorDiv(z1, 16); cz++) {
                l.m_8602_(cx, cz, true);
                FORCED.add(ChunkPos.m_45589_(cx, cz));
            }
    }

    private static void releaseChunks(ServerLevel l) {
        // The keys are dropped even when the level is null, so FORCED never carries into the next
        // run.
        if (l != null)
            for (Long c : FORCED) l.m_8602_(ChunkPos.m_45592_(c), ChunkPos.m_45602_(c), false);
        FORCED.clear();
    }

    public static HordeConfigMultiData.RiftSettings settingsPublic() { return settings(); }

    static Phase phasePublic() { return phase; }

    static int siegeFinalPublic() { return siegeFinal; }

    public static boolean hurtTitan(DamageSource source, float amount) {
        return active && RiftTitan.hurtTitan(source, amount);
    }

    /**
     * 50 is returned while no rift is active.
     */
    public static int ruinRepairPercent() { return active ? settings().ruinRepairPercent : 50; }

    /** Un cristal du Titan est tombé. */
    static void titanCrystalDown(ServerLevel l) {
        if (active) RiftTitan.crystalDown(l);
    }

    static int testRadius() {
        // While active, the run's siege radius. Otherwise the default siege radius clamped to
        // 16..48.
        return active ? siegeFinal : Math.max(16, Math.min(48, new HordeConfigMultiData.RiftSettings().siegeRadius));
    }

    /** Pool d'entités d'une phase : sa liste dédiée si non vide, sinon la liste normale. */
    static List<HordeEntity> phaseEntities(String ph) {
        // Null without a horde. Callers check for null and empty before picking a template.
        if (horde == null || horde.configData == null) return null;
        HordeConfigMultiData.ConfigDataInner cd = horde.configData;
        List<HordeEntity> own = ph.equals("counter") ? cd.counterEntities
                : ph.equals("titan") ? cd.titanEntities : null;
        if (own != null && !own.isEmpty()) return own;
        // Pendant le siège, la liste normale est dans la sauvegarde.
        return listsSwapped ? bkEntities : cd.hordeEntities;
    }

    /** Groupe spécial de phase, tiré au sort selon les chances. */
    private static void phaseSpecial(ServerLevel l, String ph, BlockPos at, int radius, int wave) {
        if (horde == null || horde.configData == null) return;
        HordeConfigMultiData.ConfigDataInner cd = horde.configData;
        HordeConfigMultiData.RiftSettings rs = settings();
        boolean counter = ph.equals("counter");
        boolean on = counter ? rs.counterSpecialOn : rs.titanSpecialOn;
        int chance = counter ? rs.counterSpecialChance : rs.titanSpecialChance;
        List<SpecialWave> pool = counter ? cd.counterSpecialWaves : cd.titanSpecialWaves;
        // First roll: nextInt(100) has to fall below chance, so 30 passes on 0..29. A chance of 0
        // never spawns.
        if (!on || pool == null || pool.isEmpty() || RNG.nextInt(100) >= chance) return;
        int total = 0;
        List<SpecialWave> ok = new ArrayList<>();
        for (SpecialWave sw : pool)
            if (sw.entities != null && !sw.entities.isEmpty() && sw.chance > 0
                    && sw.allowedAt(wave)) { ok.add(sw); total += sw.chance; }
        if (total <= 0) return;
        // Weighted draw: with weights 10 and 30 the total is 40, so r in 0..9 picks the first
        // group and 10..39 the second. Only one group spawns.
        int r = RNG.nextInt(total);
        int cum = 0;
        for (SpecialWave sw : ok) {
            cum += sw.chance;
            if (r < cum) {
                for (SpecialWave.SpecialWaveEntity swe : sw.entities)
                    HordeSpawner.spawnMobs(l,
                            swe.toHordeEntity(), at, radius,
                            Math.max(1, swe.count), playerCount(l));
                feed(l, "§5" + WSLang.t("rift.special_group", WSLang.t(sw.name)));
                return;
            }
        }
    }

    /** Boss de phase prévus à la vague donnée. */
    private static void phaseBoss(ServerLevel l, String ph, BlockPos at, int radius, int n) {
        if (horde == null || horde.configData == null) return;
        HordeConfigMultiData.ConfigDataInner cd = horde.configData;
        HordeConfigMultiData.RiftSettings rs = settings();
        boolean counter = ph.equals("counter");
        if (!(counter ? rs.counterBossOn : rs.titanBossOn)) return;
        List<BossWave> pool = counter ? cd.counterBossWaves : cd.titanBossWaves;
        if (pool == null) return;
        // No roll: every boss entry whose waveNumber equals n spawns, so two entries for the same
        // wave both appear.
        for (BossWave bw : pool)
            if (bw != null && bw.waveNumber == n)
                BossManager.spawnBoss(l, bw, at, radius, l.m_7654_());
    }

    /** Une vague du Titan : meute tirée du pool titan, groupe spécial et boss de la vague. */
    static void titanWave(ServerLevel l, int count) {
        List<HordeEntity> pool = phaseEntities("titan");
        // The pool is read before the active check, but both have to pass before anything spawns.
        if (!active || pool == null || pool.isEmpty()) return;
        BlockPos p = RiftFortress.bridgePoint(siegeFinal, 26);
        l.m_8767_(ParticleTypes.f_123789_,
                p.m_123341_() + 0.5, p.m_123342_() + 2.0, p.m_123343_() + 0.5,
                80, 1.2, 2.0, 2.5, 0.2);
        l.m_8767_(ParticleTypes.f_123760_,
                p.m_123341_() + 0.5, p.m_123342_() + 1.5, p.m_123343_() + 0.5,
                60, 1.0, 1.5, 2.0, 0.5);
        l.m_5594_(null, p, SoundEvents.f_11860_, SoundSource.HOSTILE, 2.5f, 1.3f);
        // One random template per wave, spawned count times around the bridge point.
        HordeEntity tpl = pool.get(RNG.nextInt(pool.size()));
        HordeSpawner.spawnMobs(l, tpl, p, 3, count,
                playerCount(l));
        titanWaveN++;
        phaseSpecial(l, "titan", p, 3, titanWaveN);
        phaseBoss(l, "titan", p, 3, titanWaveN);
    }

    public static boolean titanAlive() { return active && RiftTitan.active(); }

    public static void titanCineSkip(ServerPlayer p) {
        if (active) {
            RiftTitan.cineSkip(p);
            RiftFortress.cineSkip(p);
        }
    }

    /** Déroulement automatique de la faille, appelé à chaque tick serveur. */
    private static void flow(MinecraftServer server, long now) {
        ServerLevel rd = server.m_129880_(RIFT_DIM);
        if (rd == null) return;
        // Réapparition des joueurs tombés.
        if (!reviveAt.isEmpty() && now % 10L == 0L) {
            for (UUID id : new ArrayList<>(reviveAt.keySet())) {
                if (now < reviveAt.get(id)) continue;
                ServerPlayer p = server.m_6846_().m_11259_(id);
                reviveAt.remove(id);
                if (p != null && p.m_9236_().m_46472_() == RIFT_DIM) {
                    restoreMode(p);
                    respawnOnIsland(p, rd);
                    Heritage.onRevive(p);
                    p.m_213846_(Component.m_237113_(WSLang.t("rift.revived")));
                }
            }
        }
        // Plus aucun joueur engagé debout : défaite.
        if (inCombat() && now % 20L == 0L && !registered.isEmpty()) {
            boolean anyAlive = false;
            for (UUID id : registered) {
                ServerPlayer p = server.m_6846_().m_11259_(id);
                if (p != null && p.m_9236_().m_46472_() == RIFT_DIM && p.m_6084_() && !p.m_5833_()) {
                    anyAlive = true;
                    break;
                }
            }
            if (!anyAlive) {
                defeat(server, rd);
                return;
            }
        }
        RiftEngines.tick(rd);
        RiftIslets.tick(rd, now);
        // Periodic save every 600 ticks (30 s). captureSession() writes only in phases it knows
        // how to resume.
        if (now % 600L == 0L) captureSession(server, false);
        switch (phase) {
            case SIEGE:
                RiftFortress.shield(rd, siegeFinal, now);
                RiftFortress.buildTick(rd, now);
                // L'île grandit par anneaux de 2 blocs.
                if (growCur < growTarget) {
                    if (now >= growNextAt) {
                        int to = Math.min(growTarget, growCur + 2);
                        // RiftIsland draws the ring when it can; otherwise the fortress's own ring
                        // drawing is used.
                        if (!RiftIsland.ring(rd, growCur, to, growTarget)) RiftFortress.islandRing(rd, growCur, to);
                        growCur = to;
                        // radius follows the growth, so islandRadiusNow(), placeChests() and the
                        // respawn logic see the current size.
                        radius = to;
                        if (to == growTarget) RiftIslets.onGrowthDone(rd, siegeFinal);
                        growNextAt = now + 4L;
                        for (ServerPlayer p : rd.m_6907_()) ShakePacket.send(p, 10, 0.5f);
                        rd.m_5594_(null, CENTER, SoundEvents.f_12442_, SoundSource.BLOCKS, 3f, 0.5f);
                    }
                    // Nothing else in the siege runs while rings are still growing: no cinematic,
                    // no horde start, no wave watch.
                    break;
                }
                if (!siegeHordeOn) {
                    if (RiftFortress.pendingCine()) RiftFortress.beginCine(rd, now);
                    // The siege horde needs both the scheduled tick and a finished fortress. A
                    // failed start pushes siegeStartAt back by 200 ticks.
                    if (now >= siegeStartAt && RiftFortress.built()) startSiegeHorde(server, rd);
                    break;
                }
                if (now % 20L == 0L) waveWatch(server, rd, true);
                break;
            case COUNTER:
                counterTick(server, rd, now);
                break;
            case TITAN:
                RiftTitan.tick(rd, now);
                // finalVictory() moves the phase to ENDING, so this fires only once.
                if (RiftTitan.isDead()) finalVictory(server, rd);
                break;
            case PORTAL:
                if (gate != null && gate.isOpen()) phase = Phase.LOBBY;
                break;
            case LOBBY:
                if (startAt < 0L) return;
                if (now % 20L == 0L) {
                    // Seconds left are rounded up: 101 ticks gives (101 + 19) / 20 = 6. The action
                    // bar shows multiples of 5 and the last three seconds.
                    long left = Math.max(0L, (startAt - now + 19L) / 20L);
                    if (left > 0L && (left % 5L == 0L || left <= 3L)) {
                        for (ServerPlayer p : rd.m_6907_())
                            p.m_5661_(Component.m_237113_(WSLang.t("rift.start_in", left)), true);
                    }
                }
                if (now >= startAt) startHorde(server, rd);
                break;
            case HORDE:
                if (now % 20L == 0L) waveWatch(server, rd, false);
                break;
            case INTERLUDE:
                if (now < interludeAt) return;
                // Each start method changes the phase, so the dispatch runs once per interlude.
                // Any value other than SIEGE, COUNTER or TITAN ends the run in victory.
                switch (nextPhase) {
                    case SIEGE -> startSiege(server, rd, now);
                    case COUNTER -> startCounter(server, rd, now);
                    case TITAN -> startTitan(server, rd, now);
                    default -> finalVictory(server, rd);
                }
                return;
            case ENDING: {
                if (now % 20L != 0L) return;
                // Shown as minutes:seconds: 75 seconds left gives "1:15".
                long left = Math.max(0L, (endAt - now + 19L) / 20L);
                String clock = left / 60L + ":" + String.format("%02d", left % 60L);
                for (ServerPlayer p : rd.m_6907_())
                    p.m_5661_(Component.m_237113_(WSLang.t("rift.closing", clock)), true);
                rd.m_8767_(ParticleTypes.f_123789_, EXIT_PORTAL.m_123341_() + 0.5, EXIT_PORTAL.m_123342_() + 1.5,
                        EXIT_PORTAL.m_123343_() + 0.5, 20, 0.8, 1.2, 0.2, 0.1);
                if (now >= endAt) stop(server);
                break;
            }
            default:
                break;
        }
    }

    /** Fin du compte à rebours : inscrit les joueurs présents et lance la horde. */
    private static void startHorde(MinecraftServer server, ServerLevel rd) {
        // Registration is rebuilt from the players in the rift. Waiting spectators are excluded,
        // and spectator-type or dead players are skipped unless they were registered before or are
        // awaiting a revive.
        Set<UUID> prev = new HashSet<>(registered);
        registered.clear();
        for (ServerPlayer p : rd.m_6907_()) {
            UUID id = p.m_20148_();
            if (waiting.contains(id)
                    || ((p.m_5833_() || !p.m_6084_()) && !prev.contains(id) && !reviveAt.containsKey(id))) continue;
            registered.add(id);
        }
        joined.addAll(registered);
        // With nobody to register, the countdown is cancelled and the rift stays in LOBBY until
        // the next arrival restarts it.
        if (registered.isEmpty() || horde == null || horde.configData == null) {
            startAt = -1;
            return;
        }
        // Saves from the siege or later go through resumeLate(). Only horde-phase saves continue
        // below.
        if (resuming != null && resuming.phase != 1) {
            resumeLate(server, rd);
            return;
        }
        if (resuming != null) {
            HordeDifficulty.setPending(Difficulty.byId(resuming.difficulty));
            HordeMutators.setPending(Mutator.parse(resuming.mutators));
        } else {
            HordeDifficulty.setPending(Difficulty.byId(keepDiff));
            HordeMutators.setPending(Mutator.parse(keepMuts));
        }
        spawnCfg = horde.configData;
        spawnRadiusBackup = spawnCfg.spawnRadius;
        // The spawn radius is kept 2 blocks inside the island and never below 4: radius 16 with
        // spawnRadius 30 gives 14, and spawnRadius 2 gives 4.
        spawnCfg.spawnRadius = Math.max(4, Math.min(spawnCfg.spawnRadius, radius - 2));
        ensureDefense(horde.hordeName);
        placeMonolith(rd);
        boolean ok = HordeManager.get().startAt(horde, server, MONOLITH, RIFT_DIM.m_135782_().toString());
        if (!ok) {
            restoreSpawnRadius();
            tellAll(rd, WSLang.t("rift.start_fail"));
            startAt = -1;
            return;
        }
        phase = Phase.HORDE;
        if (resuming != null) {
            RiftSession s = resuming;
            resuming = null;
            // The horde jumps to the saved wave and elapsed time after a normal start.
            HordeManager.get().resumeAt(s.wave, s.elapsed);
            if (s.maxHp > 0f) AltarDefense.restore(s.hp, s.maxHp, s.levels);
            KillTracker.restore(s.kills);
            tellAll(rd, WSLang.t("rift.session.resumed", s.wave));
        }
        lastWave = HordeManager.get().getCurrentWave();
        tellAll(rd, WSLang.t("rift.horde_go"));
        TorlaVelMod.LOGGER.info("[Faille] Horde '{}' lancée sur l'île ({} joueurs).", horde.hordeName,
                registered.size());
    }

    /**
     * Rewards are paid before toEnding(), because riftPayout() ranks progress from the current
     * phase and toEnding() replaces it with ENDING. onHordeEnd() returns early once the phase is
     * ENDING.
     */
    private static void defeat(MinecraftServer server, ServerLevel rd) {
        TorlaVelMod.LOGGER.info("[Faille] Défaite : plus aucun joueur debout.");
        tellAll(rd, WSLang.t("rift.defeat"));
        riftPayout(server, rd, false);
        RenaissanceRewards.consumeDefeat();
        toEnding(server, rd, false);
        HordeManager.get().stopSilently();
    }

    /** Fin de la horde (ou du siège) : interlude vers la phase suivante, ou clôture. */
    public static void onHordeEnd(boolean victory) {
        // Only reacts while the rift's own horde or siege is running.
        if (!active || (phase != Phase.HORDE && phase != Phase.SIEGE)) return;
        MinecraftServer server = world != null ? world.m_7654_() : null;
        if (server == null) return;
        ServerLevel rd = server.m_129880_(RIFT_DIM);
        if (rd == null) return;
        HordeConfigMultiData.RiftSettings rs = settings();
        // A loss jumps straight into ENDING with a 20-tick timer and no exit portal; flow() then
        // calls stop().
        if (!victory) {
            endAt = server.m_129921_() + 20L;
            phase = Phase.ENDING;
            restoreSpawnRadius();
            return;
        }
        restoreSpawnRadius();
        if (phase == Phase.HORDE) {
            // After the horde, the siege comes first if enabled, then the Titan, otherwise the run
            // is won.
            nextPhase = rs.siegeEnabled ? Phase.SIEGE : rs.titanEnabled ? Phase.TITAN : Phase.NONE;
            if (nextPhase == Phase.NONE) {
                finalVictory(server, rd);
                return;
            }
            tellAll(rd, WSLang.t(rs.siegeEnabled ? "rift.next_siege" : "rift.next_titan"));
        } else {
            nextPhase = Phase.COUNTER;
            siegeHordeOn = false;
            tellAll(rd, WSLang.t("rift.next_counter"));
        }
        phase = Phase.INTERLUDE;
        interludeAt = server.m_129921_() + Math.max(3, rs.interludeSeconds) * 20L;
    }

    /** Contre-attaque : des catalyseurs apparaissent dans la forteresse. */
    private static void startCounter(MinecraftServer server, ServerLevel rd, long now) {
        HordeConfigMultiData.RiftSettings rs = settings();
        phase = Phase.COUNTER;
        RiftRelics.onWaveStart(server);
        Heritage.onWaveStart(server);
        coreSpawned = false;
        // The phase is already COUNTER, so this stores a phase-3 save.
        captureSession(server, true);
        BlockPos c = RiftFortress.center(siegeFinal);
        // Target health grows 40 % per extra player: 3 players give 1.8, so catalystHp 500 becomes
        // 900.
        double f = 1.0 + 0.4 * Math.max(0, playerCount(rd) - 1); // PV selon le nombre de joueurs
        List<BlockPos> cs = RiftFortress.catalystPositions(siegeFinal);
        int n = Math.max(1, Math.min(cs.size(), rs.catalysts));
        for (int i = 0; i < n; i++) {
            // Picks spread indices: with 8 positions and 3 catalysts, indices 0, 2 and 5.
            BlockPos p = cs.get(i * cs.size() / n);
            RiftFortress.spawnTarget(rd, p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5,
                    (float) (rs.catalystHp * f), WSLang.t("rift.catalyst"), true);
        }
        rd.m_5594_(null, c, SoundEvents.f_11738_, SoundSource.HOSTILE, 8f, 0.5f);
        rd.m_8767_(ParticleTypes.f_123812_, c.m_123341_() + 0.5, c.m_123342_() + 6, c.m_123343_() + 0.5,
                4, 8.0, 4.0, 8.0, 0.0);
        for (ServerPlayer p : rd.m_6907_()) {
            ShakePacket.send(p, 60, 1.0f);
            p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 60, 20));
            p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                    Component.m_237113_(WSLang.t("rift.counter_sub", n))));
            p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                    Component.m_237113_(WSLang.t("rift.counter_title"))));
        }
        // The first reinforcement comes 100 ticks after the catalysts appear.
        nextReinforce = now + 100L;
    }

    /** Contre-attaque, chaque seconde : coeur après les catalyseurs, puis renforts. */
    private static void counterTick(MinecraftServer server, ServerLevel rd, long now) {
        if (now % 20L != 0L) return;
        HordeConfigMultiData.RiftSettings rs = settings();
        RiftFortress.catalystRegen(rd, Math.max(1, rs.catalystRegenRadius), rs.catalystRegenPercent);
        int alive = RiftFortress.aliveTargets(rd);
        BlockPos c = RiftFortress.center(siegeFinal);
        // The heart appears on the first check with no live catalyst. alive was counted before the
        // spawn, so the end branch can only fire on a later tick.
        if (!coreSpawned && alive == 0) {
            coreSpawned = true;
            double f = 1.0 + 0.4 * Math.max(0, playerCount(rd) - 1);
            BlockPos hp = RiftFortress.heart(siegeFinal);
            RiftFortress.spawnTarget(rd, hp.m_123341_() + 0.5, hp.m_123342_(), hp.m_123343_() + 0.5,
                    (float) (rs.coreHp * f), WSLang.t("rift.core"), false);
            tellAll(rd, WSLang.t("rift.core_appears"));
            for (ServerPlayer p : rd.m_6907_()) ShakePacket.send(p, 40, 1.0f);
        } else if (coreSpawned && alive == 0) {
            tellAll(rd, WSLang.t("rift.core_down"));
            // Once the heart is down, a 200-tick interlude leads to the Titan if enabled,
            // otherwise to the final victory.
            nextPhase = rs.titanEnabled ? Phase.TITAN : Phase.NONE;
            phase = Phase.INTERLUDE;
            interludeAt = now + 200L;
            return;
        }
        List<HordeEntity> counterPool = phaseEntities("counter");
        if (now >= nextReinforce && counterPool != null && !counterPool.isEmpty()) {
            nextReinforce = now + Math.max(5, rs.reinforceSeconds) * 20L;
            // Reinforcements wait while 35 or more monsters are within ±160 blocks horizontally
            // and ±60 vertically of the fortress centre.
            int near = rd.m_45976_(Monster.class, new AABB(c).m_82377_(160.0, 60.0, 160.0)).size();
            if (near < 35) {
                HordeEntity tpl = counterPool.get(RNG.nextInt(counterPool.size()));
                // Base plus increment, at least 2, plus one per player, then scaled by the
                // difficulty and kept at least 1. With base 3, increment 1 and 2 players the count
                // is 6; a multiplier of 1.5 makes it 9.
                int count = Math.max(2, tpl.baseCount + tpl.countIncrement) + playerCount(rd);
                count = Math.max(1, (int) Math.round(count * HordeDifficulty.countMultiplier()));
                HordeSpawner.spawnMobs(rd, tpl, RiftFortress.spawnPoint(siegeFinal), 5, count, playerCount(rd));
            }
        }
    }

    /** Descend jusqu'à 10 blocs pour trouver un air posé sur un bloc solide. */
    private static BlockPos onGround(ServerLevel l, BlockPos p) {
        // Checks p itself, then up to 10 blocks below it, for an air block over a block with a
        // non-empty collision shape. When none is found, p is returned unchanged.
        for (int dy = 0; dy <= 10; dy++) {
            BlockPos q = p.m_6625_(dy);
            if (l.m_8055_(q).m_60795_() && !l.m_8055_(q.m_7495_()).m_60812_(l, q.m_7495_()).m_83281_()) return q;
        }
        return p;
    }

    /** Pose les coffres roulette autour du monolithe, d'après la zone de la horde. */
    public static boolean placeChests(ServerLevel lvl) {
        if (!active || lvl == null || lvl.m_46472_() != RIFT_DIM) return false;
        int n = settings().riftChests;
        AltarRecipes.Zone src = horde != null ? AltarRecipes.peekZone(horde.hordeName) : null;
        AltarRecipes.Zone z = new AltarRecipes.Zone();
        if (src != null) {
            // A positive maxChests in the horde's zone overrides the rift setting. The lists are
            // copied, so the layout never changes the altar's zone.
            if (src.maxChests > 0) n = src.maxChests;
            if (src.excludedChests != null) z.excludedChests = new ArrayList<>(src.excludedChests);
            if (src.slots != null) z.slots = new ArrayList<>(src.slots);
            // Automatic layout is used whenever the zone has no explicit slots.
            z.autoLayout = src.autoLayout || src.slots == null || src.slots.isEmpty();
        } else {
            z.autoLayout = true;
        }
        // With no chests wanted, the method still reports that it handled the placement.
        if (n <= 0) return true;
        z.maxChests = n;
        // Chest radius: radius 16 in the horde gives 13. Later, siegeFinal 30 gives min(24, 18) =
        // 18, and siegeFinal 12 gives max(8, 6) = 8.
        int r = phase == Phase.HORDE ? Math.max(6, radius - 3) : Math.max(8, Math.min(siegeFinal - 6, 18));
        AltarLayout.Result layout = AltarLayout.compute(lvl, MONOLITH, r, z, List.of());
        RouletteChestSpawner.spawnAtSpots(lvl, layout.chests());
        return true;
    }

    /** Gardes autour d'un catalyseur, plus nombreux et renforcés à chaque palier. */
    static void catalystGuards(ServerLevel l, BlockPos at, int phase) {
        // The parameter phase is an escalation tier, not the Phase field it shadows.
        List<HordeEntity> guardPool = phaseEntities("counter");
        if (guardPool == null || guardPool.isEmpty()) return;
        HordeConfigMultiData.RiftSettings rs = settings();
        int lo = Math.max(1, rs.catalystGuardMin);
        int hi = Math.max(lo, rs.catalystGuardMax);
        // Guard count grows by one per tier up to the maximum: with min 2, max 6 and tier 3, the
        // count is 5.
        int n = Math.min(hi, lo + phase);
        // Stat boost per tier: 20 % at tier 3 gives a factor of 1.6. Tier 0 gives 1.0, and then
        // stats are left untouched.
        double boost = 1.0 + Math.max(0, rs.catalystGuardBoostPercent) / 100.0 * phase;
        // Specials and bosses use tier + 1 as the wave number, so tier 0 matches wave 1.
        phaseSpecial(l, "counter", at, 4, phase + 1);
        phaseBoss(l, "counter", at, 4, phase + 1);
        for (int i = 0; i < n; i++) {
            HordeEntity tpl = guardPool.get(RNG.nextInt(guardPool.size()));
            // Guards are spread evenly around a 3-block circle, each with an extra random offset
            // of up to 1 radian, and set down on the ground.
            double a = i * Math.PI * 2.0 / n + RNG.nextDouble();
            BlockPos pos = onGround(l,
                    at.m_7918_((int) Math.round(Math.cos(a) * 3.0), 0, (int) Math.round(Math.sin(a) * 3.0)));
            Entity e = HordeSpawner.spawnSummonFromTemplate(l, tpl, pos, playerCount(l));
            if (e instanceof LivingEntity le && boost > 1.0) {
                AttributeInstance hpAttr = le.m_21051_(Attributes.f_22276_);
                if (hpAttr != null) {
                    // The base values of hpAttr and dmg are multiplied by boost, and the guard is
                    // then healed to its new maximum.
                    hpAttr.m_22100_(hpAttr.m_22115_() * boost);
                    le.m_21153_(le.m_21233_());
                }
                AttributeInstance dmg = le.m_21051_(Attributes.f_22281_);
                if (dmg != null) dmg.m_22100_(dmg.m_22115_() * boost);
            }
        }
    }

    /** Phase du Titan : retire les ennemis et coffres restants puis fait apparaître le Titan. */
    private static void startTitan(MinecraftServer server, ServerLevel rd, long now) {
        // Waiting spectators are promoted first, so late arrivals fight the Titan.
        promoteWaiting(server, rd);
        List<Entity> gone = new ArrayList<>();
        // Leftover enemies and roulette chests are removed before the Titan appears.
        for (Entity e : rd.m_8583_()) if (e instanceof Enemy && !(e instanceof ServerPlayer)) gone.add(e);
        for (Entity e : gone) e.m_146870_();
        RouletteChestSpawner.despawnAll(server);
        phase = Phase.TITAN;
        titanWaveN = 0;
        RiftRelics.onWaveStart(server);
        Heritage.onWaveStart(server);
        RiftTitan.spawn(rd, settings(), playerCount(rd), siegeFinal);
    }

    private static void finalVictory(MinecraftServer server, ServerLevel rd) {
        tellAll(rd, WSLang.t("rift.victory"));
        // The death position is read before toEnding() calls RiftTitan.clear().
        double[] titanAt = RiftTitan.deathPos();
        finalRewards(server, rd);
        toEnding(server, rd, true);
        TitanChest.startVictory(rd, titanAt);
    }

    /** Récompenses de victoire : classement, distribution, PR, podium, butin. */
    private static void finalRewards(MinecraftServer server, ServerLevel rd) {
        if (horde == null) return;
        try {
            Map<UUID, Integer> kills = new HashMap<>(KillTracker.snapshotKills());
            // podiumRank has to be filled before riftPayout(), because RiftLegacy.onVictory()
            // reads it there. Equal kill counts keep the arbitrary HashMap order.
            podiumRank.clear();
            List<Map.Entry<UUID, Integer>> order = new ArrayList<>(kills.entrySet());
            order.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
            for (int i = 0; i < Math.min(3, order.size()); i++) podiumRank.put(order.get(i).getKey(), i + 1);
            RewardsDistributor.distribute(horde, server);
            riftPayout(server, rd, true);
            podium(server, rd, kills);
            PlayerStats.addForAll(server, "hordes_won", 1L);
            HordeProgress.recordWin(server, horde.hordeName);
        } catch (Exception ex) {
            TorlaVelMod.LOGGER.warn("[Faille] Récompenses de fin : {}", ex.getMessage());
        }
        // The fixed loot is given when the Titan is dead or the Titan phase is enabled.
        if (RiftTitan.isDead() || settings().titanEnabled) {
            for (ServerPlayer p : participants(server, rd)) {
                ItemHandlerHelper.giveItemToPlayer(p, new ItemStack(Items.f_42616_, 16));
                ItemHandlerHelper.giveItemToPlayer(p, new ItemStack(Items.f_151049_, 12));
                ItemHandlerHelper.giveItemToPlayer(p, new ItemStack(Items.f_42754_, 4));
                p.m_213846_(Component.m_237113_(WSLang.t("rift.loot")));
            }
        }
    }

    private static void trophyPayout(ServerPlayer p, int bosses) {
        int pr = RiftRelics.trophyPrFor(p, bosses);
        // Nothing is paid or announced when the relic gives no points.
        if (pr <= 0) return;
        RenaissanceStore.addPoints(p, pr);
        p.m_213846_(Component.m_237113_(WSLang.t("relic.trophee_titan.paid", pr, bosses)));
    }

    /** Compte les boss tués dans la faille. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onRiftBossDeath(LivingDeathEvent e) {
        // Runs at HIGHEST priority, on the server side only, for any boss that dies in the rift.
        if (active && !e.getEntity().m_9236_().f_46443_ && e.getEntity().m_9236_().m_46472_() == RIFT_DIM
                && BossManager.isBoss(e.getEntity().m_20148_())) {
            riftBosses++;
        }
    }

    /** Points de renaissance selon le palier atteint, puis butin de victoire. */
    private static void riftPayout(MinecraftServer server, ServerLevel rd, boolean victory) {
        if (horde == null || horde.configData == null) return;
        HordeConfigMultiData.RiftSettings rs = settings();
        // Palier atteint : 0 = horde en cours, 1 = horde finie, 2 = siège fini.
        int rank = switch (phase) {
            case SIEGE -> 1;
            case COUNTER, TITAN -> 2;
            case INTERLUDE -> nextPhase == Phase.SIEGE ? 1
                    : nextPhase == Phase.COUNTER ? 2
                    : nextPhase == Phase.TITAN ? (rs.siegeEnabled ? 2 : 1) : 0;
            default -> 0;
        };
        if (victory) rank = 2;
        boolean hordeDone = rank >= 1, siegeDone = rank >= 2 && rs.siegeEnabled;
        // During the siege totalWaves holds the assault count, so the saved original is used as
        // the horde's wave total.
        int hordeTotal = Math.max(1, kingdomOverride && waveBackup > 0
                ? waveBackup : horde.configData.totalWaves);
        int cur = Math.max(0, HordeManager.get().getCurrentWave() - 1);
        int hordeWaves = hordeDone ? hordeTotal : (phase == Phase.HORDE ? cur : 0);
        int assaults = siegeDone ? Math.max(1, rs.siegeAssaults)
                : (phase == Phase.SIEGE ? cur : 0);
        boolean titan = victory && RiftTitan.isDead();
        // Defeat during assault 3 (current wave 3, so cur 2) of a 10-wave horde with one boss:
        // base 10 + 2 × 2 + 1 = 15, bonus 5. With diff 1.2 and both other multipliers at 1, the
        // player gets round(20 × 1.2) = 24.
        int base = hordeWaves + assaults * 2
                 + riftBosses;
        int bonus = (hordeDone ? 5 : 0) + (siegeDone ? 5 : 0)
                + (titan ? Math.max(0, rs.titanPrBonus) : 0);
        double diff = RenaissanceRewards.difficultyMult();
        // Mutators can raise the payout but never lower it below the base.
        double muta = Math.max(1.0, HordeMutators.multiplier());
        HordeProgress progress = HordeProgress.get(server);
        for (ServerPlayer p : participants(server, rd)) {
            // Bonus de première victoire si aucune horde de la famille n'a encore été gagnée.
            boolean firstWin = victory;
            // The first-win bonus is lost if the player has any recorded result in any family of
            // this horde.
            if (firstWin) {
                for (String fam : AltarRecipes.familyOf(horde.hordeName))
                    if (progress.best(p.m_20148_(), fam) >= 0) { firstWin = false; break; }
            }
            double personal = Heritage.prMultiplier(p)
                    * RelicSets.prMultiplier(p);
            int total = (int) Math.round((base + bonus) * diff * muta * personal)
                    + (firstWin ? 15 : 0);
            // A player with no points gets no message, no sound and no trophy payout.
            if (total <= 0) continue;
            RenaissanceStore.addPoints(p, total);
            p.m_213846_(Component.m_237113_(WSLang.t("rift.pr.earned", total,
                    hordeWaves, assaults, riftBosses, titan ? rs.titanPrBonus : 0,
                    String.format("%.2f", diff * muta * personal))
                    + (firstWin ? WSLang.t("pr.first", 15) : "")));
            p.m_6330_(SoundEvents.f_144243_,
                    SoundSource.PLAYERS, 1f, 1.4f);
            // The Titan counts as one extra boss for the trophy.
            trophyPayout(p, riftBosses + (titan ? 1 : 0));
            TorlaVelMod.LOGGER.info("[Faille] {} +{} PR ({} vagues, {} assauts, "
                    + "{} boss, Titan={}, victoire={})", p.m_36316_().getName(), total,
                    hordeWaves, assaults, riftBosses, titan, victory);
        }
        // Shards, legacy and reliquaries are given only on victory.
        if (!victory) return;
        // Titan abattu : éclats de faille et héritage.
        if (titan) {
            Difficulty dd = HordeDifficulty.active();
            String diffId = dd != null ? dd.id : "normal";
            for (ServerPlayer p : participants(server, rd)) {
                // One extra shard for players who hold the third legacy.
                int shards = Math.max(0, rs.shardsPerPlayer)
                        + (RiftLegacy.has(p, 3) ? 1 : 0);
                if (shards > 0) {
                    ItemHandlerHelper.giveItemToPlayer(p,
                            new ItemStack(ModItems.RIFT_SHARD.get(), shards));
                    p.m_213846_(Component.m_237113_(
                            WSLang.t("rift.reward.shards", shards)));
                }
                RiftLegacy.onVictory(p, diffId,
                        podiumRank.getOrDefault(p.m_20148_(), 0));
            }
        }
        // Reliquaires scellés pour chaque participant.
        int n = Math.max(0, rs.rewardReliquaries);
        if (n > 0) {
            for (ServerPlayer p : participants(server, rd)) {
                ItemHandlerHelper.giveItemToPlayer(p,
                        new ItemStack(ModItems.RELIQUAIRE_SCELLE.get(), n));
                p.m_213846_(Component.m_237113_(WSLang.t("rift.reward.reliquary", n)));
            }
        }
    }

    /** Tous les participants : engagés et arrivés en cours de route (connectés), plus
     *  les joueurs présents dans la faille hors spectateurs en attente. */
    private static List<ServerPlayer> participants(MinecraftServer server, ServerLevel rd) {
        List<ServerPlayer> out = new ArrayList<>();
        // Registered players first, then others who joined, with no duplicates. Offline players
        // are skipped.
        Set<UUID> ids = new LinkedHashSet<>(registered);
        ids.addAll(joined);
        for (UUID id : ids) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null) out.add(p);
        }
        // Anyone in the rift who is not a waiting spectator is also included.
        if (rd != null) for (ServerPlayer p : rd.m_6907_())
            if (!out.contains(p) && !waiting.contains(p.m_20148_())) out.add(p);
        return out;
    }

    /** Rang au classement des kills (1 à 3), rempli à la victoire avant la distribution. */
    private static final Map<UUID, Integer> podiumRank = new HashMap<>();

    /** Récompense et annonce les trois meilleurs tueurs. */
    private static void podium(MinecraftServer server, ServerLevel rd, Map<UUID, Integer> kills) {
        HordeConfigMultiData.RiftSettings rs = settings();
        List<Map.Entry<UUID, Integer>> ranked = new ArrayList<>(kills.entrySet());
        ranked.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        // Index i of each array is the reward for rank i + 1.
        int[] pr = {rs.topPr1, rs.topPr2, rs.topPr3};
        int[] rel = {rs.topReliq1, rs.topReliq2, rs.topReliq3};
        int[] sh = {rs.topShards1, rs.topShards2, rs.topShards3};
        boolean titanDown = RiftTitan.isDead();
        String[] medal = {"§6§l", "§f§l", "§c§l"};
        for (int i = 0; i < Math.min(3, ranked.size()); i++) {
            // An offline top player gets no reward, and that rank is not announced.
            ServerPlayer p = server.m_6846_().m_11259_(ranked.get(i).getKey());
            if (p == null) continue;
            if (pr[i] > 0)
                RenaissanceStore.addPoints(p, pr[i]);
            if (rel[i] > 0)
                ItemHandlerHelper.giveItemToPlayer(p,
                        new ItemStack(ModItems.RELIQUAIRE_SCELLE.get(), rel[i]));
            // Shards are given only if the Titan is dead; points and reliquaries are given either
            // way.
            if (titanDown && sh[i] > 0) // éclats seulement si le Titan est tombé
                ItemHandlerHelper.giveItemToPlayer(p,
                        new ItemStack(ModItems.RIFT_SHARD.get(), sh[i]));
            for (ServerPlayer o : participants(server, rd)) {
                o.m_213846_(Component.m_237113_(medal[i]
                        + WSLang.t("rift.podium", i + 1, p.m_36316_().getName(),
                        ranked.get(i).getValue(), Math.max(0, pr[i]), Math.max(0, rel[i]))
                        + (titanDown && sh[i] > 0 ? WSLang.t("rift.podium_shards", sh[i]) : "")));
            }
        }
    }

    /** Position du portail de sortie. */
    private static final BlockPos EXIT_PORTAL = CENTER.m_7918_(0, 1, -7);

    public static boolean exitOpen() { return active && phase == Phase.ENDING; }

    /** Pose le portail de sortie : cadre, remplissage de portail de faille, son et particules. */
    private static void placeExitPortal(ServerLevel rd) {
        // A frame 5 wide and 6 tall. Its bottom edge has a different block in the inner three
        // columns, and the inner 3 × 4 area is filled with rift portal blocks.
        BlockState frame = Blocks.f_50723_.m_49966_();
        BlockState portal = ModBlocks.RIFT_PORTAL.get().m_49966_();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -1; dy <= 4; dy++) {
                BlockPos p = EXIT_PORTAL.m_7918_(dx, dy, 0);
                boolean edge = dx == -2 || dx == 2 || dy == -1 || dy == 4;
                rd.m_7731_(p, edge ? (dy == -1 && Math.abs(dx) < 2 ? Blocks.f_50080_.m_49966_() : frame) : portal, 3);
            }
        }
        rd.m_5594_(null, EXIT_PORTAL, SoundEvents.f_11860_, SoundSource.BLOCKS, 3f, 1f);
        rd.m_8767_(ParticleTypes.f_123789_, EXIT_PORTAL.m_123341_() + 0.5, EXIT_PORTAL.m_123342_() + 1.5,
                EXIT_PORTAL.m_123343_() + 0.5, 80, 1.0, 1.5, 0.3, 0.2);
    }

    /** Clôture : retire les monstres, ouvre le portail de sortie et lance la pause de fin. */
    private static void toEnding(MinecraftServer server, ServerLevel rd, boolean victory) {
        // The phase is set to ENDING first, so from here on exitOpen() is true and flow() runs the
        // closing countdown.
        phase = Phase.ENDING;
        if (victory) skyWon = true;
        VocationXp.finish(server, victory);
        // Here the horde is stopped only while a kingdom is active; defeat() stops it afterwards
        // in every case.
        if (HordeManager.get().isRunning() && KingdomManager.isActive())
            HordeManager.get().stopSilently();
        // The closing pause is at least 10 s: endPauseSeconds 5 still gives 200 ticks.
        endAt = server.m_129921_() + Math.max(10, settings().endPauseSeconds) * 20L;
        restoreSpawnRadius();
        RiftTitan.clear(rd);
        List<Entity> foes = new ArrayList<>();
        for (Entity e : rd.m_8583_()) if (e instanceof Monster) foes.add(e);
        for (Entity e : foes) e.m_146870_();
        placeExitPortal(rd);
        feed(rd, "§a" + WSLang.t("rift.exit_open"));
        // Les spectateurs reprennent leur mode et réapparaissent sur l'île.
        for (ServerPlayer p : new ArrayList<>(rd.m_6907_())) {
            // Spectators get their mode back and are put on the island; others only have leftover
            // waits and revives cleared.
            boolean wasOut = p.m_5833_();
            restoreMode(p);
            if (wasOut) respawnOnIsland(p, rd);
        }
    }

    // ── Téléportations différées d'un tick ───────────────────────
    private static final Map<UUID, Long> PORTAL_CD = new HashMap<>();

    /** Un joueur touche un portail de la faille : sortie si la clôture est ouverte,
     *  sinon retour au monolithe. */
    public static void portalTouch(ServerPlayer p) {
        if (!active || p.m_5833_() || !p.m_6084_()) return;
        long now = p.m_20194_().m_129921_();
        Long last = PORTAL_CD.get(p.m_20148_());
        // A 30-tick cooldown per player, so standing in the portal does not trigger it every scan.
        if (last != null && now - last < 30) return; // 1,5 s entre deux passages
        PORTAL_CD.put(p.m_20148_(), now);
        UUID id = p.m_20148_();
        MinecraftServer server = p.m_20194_();
        // The teleport runs at the start of the next tick, after checking that the player is still
        // online, alive and in the rift. If the exit is open the player goes home, otherwise back
        // to the monolith.
        later(() -> {
            ServerPlayer q = server.m_6846_().m_11259_(id);
            if (q == null || !q.m_6084_() || q.m_9236_().m_46472_() != RIFT_DIM) return;
            if (exitOpen()) sendHome(q);
            else if (active) backToMonolith(q);
        });
    }

    /** Tâches exécutées au début du tick suivant. */
    private static final List<Runnable> NEXT_TICK = new ArrayList<>();

    /**
     * Unlike the timed later(), these tasks run at the start of the next tick whether or not the
     * rift is active, and stop() does not clear them.
     */
    static void later(Runnable r) {
        NEXT_TICK.add(r);
    }

    /** Fait entrer un joueur dans la faille au tick suivant. */
    public static void enterLater(ServerPlayer p) {
        UUID id = p.m_20148_();
        MinecraftServer server = p.m_20194_();
        later(() -> {
            ServerPlayer q = server.m_6846_().m_11259_(id);
            // Skipped for a player who is offline, dead or already in the rift.
            if (q != null && q.m_6084_() && q.m_9236_().m_46472_() != RIFT_DIM) enter(q);
        });
    }

    /** Détecte les joueurs dont la hitbox touche un bloc de portail de faille. */
    private static void portalScan(ServerLevel rd) {
        Block portal = ModBlocks.RIFT_PORTAL.get();
        for (ServerPlayer p : new ArrayList<>(rd.m_6907_())) {
            if (p.m_5833_() || !p.m_6084_()) continue;
            // The hitbox is grown by 0.05 and each block it overlaps is tested, so touching the
            // portal's edge counts.
            AABB b = p.m_20191_().m_82400_(0.05);
            boolean in = false;
            for (BlockPos q : BlockPos.m_121940_(
                    BlockPos.m_274561_(b.f_82288_, b.f_82289_, b.f_82290_),
                    BlockPos.m_274561_(b.f_82291_, b.f_82292_, b.f_82293_)))
                if (rd.m_8055_(q).m_60713_(portal)) { in = true; break; }
            if (in) portalTouch(p);
        }
    }

    /** Ramène le joueur sur l'île, près du monolithe. */
    public static void backToMonolith(ServerPlayer p) {
        if (!active || !(p.m_9236_() instanceof ServerLevel rd)) return;
        respawnOnIsland(p, rd);
        rd.m_5594_(null, p.m_20183_(), SoundEvents.f_12287_, SoundSource.PLAYERS, 0.6f, 1.2f);
    }

    /** Réapparition sur l'île, avec une courte résistance. */
    private static void respawnOnIsland(ServerPlayer p, ServerLevel rd) {
        double[] at = arrival();
        p.m_8999_(rd, at[0], CENTER.m_123342_() + 1, at[1], p.m_146908_(), 0f);
        p.f_19789_ = 0f; p.m_20334_(0, 0, 0);
        // The respawn effect lasts 100 ticks at amplifier 4, longer than the one given on entry.
        p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 100, 4, false, false));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onDeath(LivingDeathEvent e) {
        if (!active || !(e.getEntity() instanceof ServerPlayer p)) return;
        if (p.m_9236_().m_46472_() != RIFT_DIM) return;
        ServerLevel rd = p.m_284548_();
        // Cancelled at HIGHEST priority, so nobody really dies in the rift: health is set back to
        // full before either branch.
        e.setCanceled(true);                               // pas de mort réelle dans la faille
        p.m_21153_(p.m_21233_()); p.m_20095_();
        p.f_19789_ = 0f;
        if (inCombat() && registered.contains(p.m_20148_())) {
            // Engagé : spectateur au-dessus du centre jusqu'à la réapparition.
            int secs = Heritage.respawnSeconds(p, Math.max(3, settings().reviveSeconds));
            if (RiftLegacy.has(p, 4))
                secs = Math.max(2, secs - 5);
            prevMode.put(p.m_20148_(), p.f_8941_.m_9290_());
            p.m_143403_(GameType.SPECTATOR);
            // The down player waits as a spectator 10 blocks above the centre, looking down.
            p.m_8999_(rd, CENTER.m_123341_() + 0.5, CENTER.m_123342_() + 10, CENTER.m_123343_() + 0.5, p.m_146908_(), 30f);
            reviveAt.put(p.m_20148_(), p.m_20194_().m_129921_() + secs * 20L);
            p.m_213846_(Component.m_237113_(WSLang.t("rift.down", secs)));
        } else {
            respawnOnIsland(p, rd); // hors combat : simple réapparition sur l'île
        }
    }

    @SubscribeEvent
    public void onTick(TickEvent.ServerTickEvent e) {
        // Tâches du tick suivant, exécutées même si la faille n'est plus active.
        if (e.phase == TickEvent.Phase.START && !NEXT_TICK.isEmpty()) {
            // The list is copied and cleared before running, so tasks queued during the run wait
            // for the next tick. Each task's exception is logged without stopping the others.
            List<Runnable> run = new ArrayList<>(NEXT_TICK);
            NEXT_TICK.clear();
            for (Runnable r : run) {
                try { r.run(); } catch (Exception ex) {
                    TorlaVelMod.LOGGER.warn("[Faille] Téléport différé : {}", ex.getMessage());
                }
            }
        }
        // Mode test de la forteresse.
        if (e.phase == TickEvent.Phase.END && RiftFortress.testing()) {
            ServerLevel trd = e.getServer().m_129880_(RIFT_DIM);
            if (trd != null) RiftFortress.testTick(trd, e.getServer().m_129921_());
        }
        if (e.phase == TickEvent.Phase.END && active) {
            // Pas avant le lancement : le choix peut encore changer.
            if (phase != Phase.PORTAL && phase != Phase.LOBBY) ensureRules(e.getServer());
            if (gate != null && gate.isRunning()) gate.tick();
            else if (gate != null) gate.tickOpen(e.getServer().m_129921_());
            MinecraftServer server = e.getServer();
            long now = server.m_129921_();
            flow(server, now);
            syncSky(server);
            // Tâches différées arrivées à échéance.
            for (int i = DUE_KEYS.size() - 1; i >= 0; i--) {
                if (now >= DUE_KEYS.get(i)[0]) {
                    Runnable r = DUE_TASKS.remove(i);
                    DUE_KEYS.remove(i);
                    try { r.run(); } catch (Exception ex) {
                        TorlaVelMod.LOGGER.warn("[Faille] Tâche différée : {}", ex.getMessage());
                    }
                }
            }
            // The portal scan runs every 4 ticks.
            if (now % 4 == 0) {
                ServerLevel prd = server.m_129880_(RIFT_DIM);
                if (prd != null) portalScan(prd);
            }
            if (now % 10 != 0) return;
            ServerLevel rd = server.m_129880_(RIFT_DIM);
            if (rd == null) return;
            // Les joueurs tombés dans le vide sont ramenés sur l'île, avec un peu de dégâts.
            for (ServerPlayer p : new ArrayList<>(rd.m_6907_())) {
                if (p.m_5833_() || !p.m_6084_()) continue;
                // Below CENTER.y - 40 a player is put back on the island and takes 2 damage.
                if (p.m_20186_() < CENTER.m_123342_() - 40) {
                    double[] at = arrival();
                    p.m_8999_(rd, at[0], CENTER.m_123342_() + 1, at[1], p.m_146908_(), 0f);
                    p.f_19789_ = 0f; p.m_20334_(0, 0, 0);
                    p.m_6469_(p.m_269291_().m_268989_(), 2f);
                }
            }
        }
    }

    /** Émeraudes (et parfois améthystes) sur les monstres tués dans la faille. */
    @SubscribeEvent
    public void onMonsterDrops(LivingDropsEvent e) {
        // Only hostile mobs killed in the rift drop coins, and Titan avatars are excluded.
        if (!active || !(e.getEntity() instanceof Enemy)
                || e.getEntity() instanceof ServerPlayer
                || e.getEntity().m_9236_().m_46472_() != RIFT_DIM
                || e.getEntity().getPersistentData().m_128471_("ws_rift_avatar")) return;
        HordeConfigMultiData.RiftSettings s = settings();
        int min = Math.max(0, s.emeraldMin), max = Math.max(min, s.emeraldMax);
        // The emerald count is uniform in [min, max]: min 1 and max 3 give 1 + nextInt(3).
        int n = min == max ? min : min + e.getEntity().m_217043_().m_188503_(max - min + 1);
        if (s.amethystDropChance > 0
                && e.getEntity().m_217043_().m_188503_(100) < s.amethystDropChance) {
            // The amethyst amount is 1..amethystDropMax before RiftIslets.prosper() adjusts it.
            int a = RiftIslets.prosper(1 + e.getEntity().m_217043_()
                    .m_188503_(Math.max(1, s.amethystDropMax)));
            e.getDrops().add(new ItemEntity(
                    e.getEntity().m_9236_(), e.getEntity().m_20185_(),
                    e.getEntity().m_20186_(), e.getEntity().m_20189_(),
                    new ItemStack(Items.f_151049_, a)));
        }
        // A count of zero after prosper() adds no drop.
        n = RiftIslets.prosper(n);
        if (n <= 0) return;
        e.getDrops().add(new ItemEntity(
                e.getEntity().m_9236_(), e.getEntity().m_20185_(),
                e.getEntity().m_20186_(), e.getEntity().m_20189_(),
                new ItemStack(Items.f_42616_, n)));
    }

    /** Mort d'un avatar du Titan (marqueur persistant). */
    @SubscribeEvent
    public void onAvatarDeath(LivingDeathEvent e) {
        if (!active || e.getEntity() instanceof ServerPlayer) return;
        if (!(e.getEntity().m_9236_() instanceof ServerLevel l)) return;
        // Avatars are recognised by the persistent ws_rift_avatar flag.
        if (e.getEntity().getPersistentData().m_128471_("ws_rift_avatar"))
            RiftTitan.onAvatarDeath(l, e.getEntity());
    }

    // ── Réparation des bâtiments détruits ────────────────────────
    /** Clic droit (main principale) sur une ruine : la reconstruit. */
    @SubscribeEvent
    public void onRuinUse(PlayerInteractEvent.RightClickBlock e) {
        if (!active || e.getLevel().f_46443_) return;
        // Only the main hand, so one click does not rebuild twice.
        if (e.getHand() != InteractionHand.MAIN_HAND) return;
        if (!KingdomDefenses.isRuin(e.getPos())) return;
        if (e.getEntity() instanceof ServerPlayer sp)
            KingdomDefenses.rebuild(sp, e.getPos());
        // The click is cancelled on both sides once it targets a ruin, even if no server player
        // rebuilt it.
        e.setCanceled(true);
    }

    /** Dégâts sur les cibles marquées et plafond de dégâts du Titan. */
    @SubscribeEvent
    public void onTitanHurt(LivingHurtEvent e) {
        // Damage to marked targets is adjusted first, then the Titan's damage cap is applied to
        // the result.
        if (active && e.getEntity().getPersistentData().m_128441_("ws_rift_mark"))
            e.setAmount(RiftEngines.markedDamage(e.getEntity(), e.getAmount()));
        if (active && RiftTitan.active() && RiftTitan.isTitan(e.getEntity()))
            e.setAmount(RiftTitan.capDamage(e.getAmount(), e.getEntity().m_20194_().m_129921_()));
    }

    /** Annule les morceaux de météore qui n'appartiennent plus au Titan. */
    @SubscribeEvent
    public void onMeteorJoin(EntityJoinLevelEvent e) {
        if (e.getLevel().f_46443_ || !(e.getEntity() instanceof Display.BlockDisplay d)) return;
        // Runs even while the rift is closed: a display tagged ws_meteor that the Titan does not
        // track is refused.
        if (d.m_19880_().contains("ws_meteor") && !RiftTitan.isMeteorPart(d.m_20148_()))
            e.setCanceled(true);
    }

    /** Le Titan ne peut pas être pris pour cible. */
    @SubscribeEvent
    public void onMobTarget(LivingChangeTargetEvent e) {
        if (!active || e.getNewTarget() == null) return;
        LivingEntity t = e.getNewTarget();
        // Cancels any new target that is the Titan or carries ws_rift_titan.
        if (RiftTitan.isTitan(t) || t.getPersistentData().m_128471_("ws_rift_titan"))
            e.setCanceled(true);
    }

    /** Coup de mêlée sur une cible de la forteresse. */
    @SubscribeEvent
    public void onAttackTarget(AttackEntityEvent e) {
        if (!active || !RiftFortress.isTarget(e.getTarget())) return;
        // The normal hit is cancelled on both sides. Only the server deals damage to the target,
        // at least 2 or the attacker's attack attribute.
        e.setCanceled(true);
        if (e.getEntity().m_9236_().f_46443_) return;
        RiftFortress.damageTarget(e.getTarget(), (float) Math.max(2.0, e.getEntity().m_21133_(Attributes.f_22281_)),
                e.getEntity() instanceof ServerPlayer sp ? sp : null);
    }

    /** Projectile sur une cible de la forteresse. */
    @SubscribeEvent
    public void onProjectileTarget(ProjectileImpactEvent e) {
        if (!active || !(e.getRayTraceResult() instanceof EntityHitResult hit)
                || !RiftFortress.isTarget(hit.m_82443_())) return;
        // The impact is cancelled, the target takes a fixed 6 damage on the server, and the
        // projectile is removed.
        e.setCanceled(true);
        if (e.getProjectile().m_9236_().f_46443_) return;
        RiftFortress.damageTarget(hit.m_82443_(), 6f,
                e.getProjectile().m_19749_() instanceof ServerPlayer sp ? sp : null);
        e.getProjectile().m_146870_();
    }

    /** Au démarrage, referme les portails restés ouverts. */
    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent e) {
        // Each recorded portal is sealed in the level whose dimension string matches.
        for (RiftPortals.Rec r : RiftPortals.all(e.getServer())) {
            for (ServerLevel l : e.getServer().m_129785_()) {
                if (l.m_46472_().m_135782_().toString().equals(r.dim())) RiftGate.of(l, r).seal();
            }
        }
    }

    /** Connexion dans la faille : renvoyé chez lui si elle est fermée, sinon reçoit le ciel. */
    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || p.m_20194_() == null) return;
        // A player logging into a closed rift is sent home. Otherwise the player gets the sky at
        // once, with no transition.
        if (p.m_9236_().m_46472_() == RIFT_DIM && !active) sendHome(p);
        else if (p.m_9236_().m_46472_() == RIFT_DIM) sendSky(p, true);
    }

    @SubscribeEvent
    public void onChangeDim(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p && e.getTo() == RIFT_DIM) sendSky(p, true);
    }

    /** Le ciel de la faille, selon la phase. */
    private static String skyWanted() {
        // An interlude keeps the last sky. ENDING shows the victory sky only after toEnding(true).
        return switch (phase) {
            case SIEGE -> "siege";
            case COUNTER -> "contre";
            case TITAN -> "titan";
            case INTERLUDE -> sky;
            case ENDING -> skyWon ? "victoire" : sky;
            default -> "horde";
        };
    }

    private static void syncSky(MinecraftServer server) {
        String w = skyWanted();
        // sky is updated even while a sky is forced, but nothing is sent then.
        if (w.equals(sky)) return;
        sky = w;
        if (skyForced != null) return; // ciel forcé : pas d'envoi
        ServerLevel rd = server.m_129880_(RIFT_DIM);
        if (rd != null) for (ServerPlayer p : rd.m_6907_()) sendSky(p, false);
    }

    /** Envoie l'état courant du ciel à un joueur ; {@code instant} sans transition. */
    public static void sendSky(ServerPlayer p, boolean instant) {
        // Sends skyNow(), so a forced sky wins over the phase sky.
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new RiftSkyPacket(skyNow(), instant, (float) settings().skyRiftYaw));
    }

    /** Force un ciel et l'envoie aux joueurs de la faille (et à {@code extra}). */
    public static void forceSky(MinecraftServer server, String ph, ServerPlayer extra) {
        skyForced = ph;
        ServerLevel rd = server.m_129880_(RIFT_DIM);
        // A set, so extra does not get the packet twice when it is already in the rift.
        Set<ServerPlayer> to = new LinkedHashSet<>();
        if (rd != null) to.addAll(rd.m_6907_());
        if (extra != null) to.add(extra);
        for (ServerPlayer p : to) sendSky(p, false);
    }

    /** Le ciel actuel : le ciel forcé s'il y en a un, sinon celui de la phase. */
    public static String skyNow() { return skyForced != null ? skyForced : sky; }

    /** Réapparition hors de la faille : efface les tags de retour. */
    @SubscribeEvent
    public void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        // Respawning outside the rift clears both return tags, so a later sendHome() does not
        // reuse an old origin.
        if (e.getEntity() instanceof ServerPlayer p && p.m_9236_().m_46472_() != RIFT_DIM) {
            p.getPersistentData().m_128473_(RETURN_TAG);
            p.getPersistentData().m_128473_(ALTAR_TAG);
        }
    }
}
