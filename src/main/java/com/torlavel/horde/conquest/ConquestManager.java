/*
 * Runs a whole conquest run in its own dimension, using static state and Forge event handlers. An
 * opening call (open, launch, startFor or resume) passes canOpen, sets the LOBBY phase and builds
 * an arrival isle. enter then stashes each player's inventory and moves them in. The server tick
 * handler counts down the lobby, switches to RUN once a built fortress exists, saves the session
 * and erases corridors the team has left. Fortresses are chained in FORTS, and each is built over
 * later ticks with a callback that clears the moving flag. Cash-out, game over, logout and server
 * stop all send players through leave and end in stop, which resets every listed module.
 */
package com.torlavel.horde.conquest;

import com.torlavel.TorlaVelMod;
import com.torlavel.compat.PmmoCompat;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.horde.HordeManager;
import com.torlavel.horde.benediction.RogueUpgradeManager;
import com.torlavel.horde.conquest.gen.FortressBuilder;
import com.torlavel.horde.conquest.gen.FortressGen;
import com.torlavel.horde.conquest.gen.FortressTheme;
import com.torlavel.horde.difficulty.Difficulty;
import com.torlavel.horde.difficulty.HordeDifficulty;
import com.torlavel.horde.endless.Endless;
import com.torlavel.horde.mutator.Mutator;
import com.torlavel.horde.rift.RiftManager;
import com.torlavel.horde.skill.DelayedActionScheduler;
import com.torlavel.horde.stats.PlayerStats;
import com.torlavel.i18n.WSLang;
import com.torlavel.item.RiftRelics;
import com.torlavel.network.ConquestLoadingPacket;
import com.torlavel.network.EventFeedPacket;
import com.torlavel.network.NetworkHandler;
import com.torlavel.registry.ModBlocks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Chef d'orchestre de l'Aventure : ouverture, salle d'attente, forteresses successives, sauvegarde
 * et reprise de session, retour des joueurs dans leur monde.
 */
@Mod.EventBusSubscriber(modid = "torlavel")
public final class ConquestManager {

    /**
     * Private constructor: the class is used only through its static members and event handlers.
     */
    private ConquestManager() {
    }

    /**
     * The phase drives most guards. NONE means no run and makes active() false. LOBBY is the
     * waiting room before the first fortress is ready. RUN is play, after onTick switches over.
     */
    public enum Phase {
        NONE,
        LOBBY,
        RUN
    }

    /**
     * Key of the conquest dimension. inDim compares a player's level key against it with ==, and
     * every lookup of the conquest level goes through it.
     */
    public static final ResourceKey<Level> DIM = ResourceKey.m_135785_(Registries.f_256858_,
            new ResourceLocation("torlavel", "conquest"));

    /**
     * Point d'arrivée de la salle d'attente, tiré dans une région lointaine à chaque lancement.
     */
    private static BlockPos arrival = new BlockPos(0, 100, 0);

    /**
     * Each fortress is shifted vertically so its bridge sits at this height, which is also the Y
     * of every arrival point drawn by prepare and resume.
     */
    private static final int BRIDGE_Y = 100;
    public static final int LOBBY_SECONDS = 30;

    // ===== État d'un lancement =====
    private static Phase phase = Phase.NONE;
    /**
     * Public and mutable, so other code may set it before the run starts. onTick hands it to
     * HordeDifficulty when the phase turns to RUN, a resumed run replaces it with the saved id,
     * and stop puts it back to NORMAL.
     */
    public static Difficulty difficulty = Difficulty.NORMAL;
    /**
     * Horde name taken from the config that opened the run, and empty when there is none.
     * captureSession writes "-" for empty, and resume maps "-" back to an empty string.
     */
    private static String hordeName = "";
    /**
     * Dimension holding the gathering portal. It is null for runs started without a portal
     * (launch, startFor, resume), and then removePortal restores nothing and isPortal returns
     * false.
     */
    private static ResourceKey<Level> portalDim;
    /**
     * Holds the block states replaced by the portal, in insertion order, so that removePortal can
     * put each one back.
     */
    private static final Map<BlockPos, BlockState> PORTAL = new LinkedHashMap<>();

    /** Échéance de la salle d'attente (-1 = personne n'est encore entré). */
    private static long runAt = -1;
    /**
     * Tick at which the lobby opened. While runAt is still -1, onTick stops the run once more than
     * 6000 ticks (5 minutes) have passed.
     */
    private static long openedAt = -1;

    /**
     * PLAYERS is the playing team. WAITING holds late joiners who entered during RUN without a
     * save and watch as spectators until sendTeamTo merges them at the next fortress. enter puts a
     * UUID into only one of the two.
     */
    private static final Set<UUID> PLAYERS = new HashSet<>();
    private static final Set<UUID> WAITING = new HashSet<>();

    /**
     * Raised only around ConquestStash.sendBack, so that onTravel lets that one dimension change
     * through. The surrounding try/finally blocks lower it again even if sending back throws.
     */
    private static boolean allowTravel;

    /** Couloirs d'escalade. Chaque conquête en construit un nouveau et efface le précédent. */
    private static final List<ConquestFortress> FORTS = new ArrayList<>();
    /**
     * True from the moment a new fortress is queued until its build callback runs. While true it
     * blocks another fortress, eraseBehind and the lobby-to-RUN switch, and the loading screen
     * treats the work as unfinished.
     */
    private static boolean moving;
    /**
     * Set once cash-out or game over begins, so neither can start twice and the periodic session
     * save stops. stop clears it.
     */
    private static boolean ending;

    /** Forteresses CONQUISES cette aventure (le score des records). */
    private static int conquered;

    /**
     * The first UUID added to the team, or the saved leader on resume. It is kept even if that
     * player leaves, until stop clears it.
     */
    private static UUID leader;

    /** Tick serveur de départ de l'aventure. */
    private static long runStart;

    /**
     * Aventure REPRISE depuis une session suspendue (cf. {@link #resume}) : les données de sauvegarde,
     * consommées au lancement pour reposer l'équipe. {@code null} = première aventure.
     */
    private static CompoundTag resumeData;
    /**
     * Players whose saved snapshot was restored by enter during this resume. stop removes them
     * from the saved players before paying the rest, and onLogin skips scheduling them again.
     */
    private static final Set<UUID> RESUMED = new HashSet<>();

    /** Joueurs ayant fait leur choix pour le lancement courant. */
    private static final Set<UUID> PICKED = new HashSet<>();

    /** Délai de grâce d'une reprise avant de partir sans les indécis. */
    private static final int PICK_GRACE_SECONDS = 90;

    /** Note que le joueur a fait son choix. */
    public static void picked(UUID id) {
        // PICKED is a set, so a repeated pick counts once. pickedCount only counts entries that
        // are also in PLAYERS.
        PICKED.add(id);
    }

    /** La salle d'attente peut-elle partir ? */
    private static boolean lobbyReady(long now) {
        // A resumed lobby skips the half-picked countdown. It waits for runAt, which resume sets
        // 200 ticks ahead, and then for every member to pick or for the grace delay to run out.
        if (resumeData != null) {
            // Reprise : échéance passée et tout le monde a choisi (ou délai de grâce écoulé).
            return now >= runAt && allPicked(now);
        }
        // An empty team never departs; onTick stops such a run separately.
        if (PLAYERS.isEmpty()) {
            return false;
        }
        // Example with 4 players. Four picks return true at once. Two or three picks start forceAt
        // at now + 1200 ticks (60 s), or keep an existing one. One pick resets forceAt to -1, so a
        // later second pick starts a fresh 60 s.
        int picked = pickedCount();
        if (picked >= PLAYERS.size()) {
            return true;
        }
        // Dès que la moitié a choisi, un compte à rebours force le départ.
        if (picked * 2 >= PLAYERS.size()) {
            // The deadline is set only once, so later calls compare against the same value and the
            // countdown shown by onTick keeps falling.
            if (forceAt < 0) {
                forceAt = now + 1200L;
            }
            return now >= forceAt;
        }
        forceAt = -1;
        return false;
    }

    /** Échéance donnée après que la moitié de la cohorte a choisi. */
    private static long forceAt = -1;

    /**
     * Counts picks among current team members only, so a player who picked and then left no longer
     * counts.
     */
    private static int pickedCount() {
        int n = 0;
        for (UUID id : PLAYERS) {
            if (PICKED.contains(id)) {
                n++;
            }
        }
        return n;
    }

    /** Tout le monde a choisi, ou le délai de grâce est écoulé. */
    private static boolean allPicked(long now) {
        // The grace ends 90 * 20 = 1800 ticks after runAt. Before that, every team member must be
        // in PICKED; containsAll is true for an empty team.
        return now >= runAt + PICK_GRACE_SECONDS * 20L || PICKED.containsAll(PLAYERS);
    }

    /**
     * True only while onServerStopping calls stop. In that case stop pays nothing (pct -1) and
     * keeps the saved session for a later resume.
     */
    private static boolean shuttingDown;

    private static final Random RNG = new Random();

    /** Durées de l'écran de chargement, en ticks : minimum (~5 s) et plafond (~60 s). */
    private static final int LOAD_MIN = 100;
    private static final int LOAD_MAX = 1200;
    /** tick de début du chargement (-1 = rien en cours) */
    private static long loadStart = -1;
    /** charge restante maximale vue (sert de 100 %) */
    private static long loadMaxWork = 0;

    /**
     * The common guard for most entry points: any phase other than NONE, the lobby included.
     */
    public static boolean active() {
        return phase != Phase.NONE;
    }

    public static Phase phase() {
        return phase;
    }

    /**
     * Compares the player's current dimension key with DIM.
     */
    public static boolean inDim(ServerPlayer p) {
        return p.m_9236_().m_46472_() == DIM;
    }

    public static boolean member(UUID id) {
        return PLAYERS.contains(id);
    }

    public static BlockPos arrivalPos() {
        return arrival;
    }

    public static int conquered() {
        return conquered;
    }

    public static UUID leader() {
        return leader;
    }

    /** Reprise d'une aventure suspendue en cours ? */
    public static boolean resuming() {
        return resumeData != null;
    }

    public static boolean moving() {
        return moving;
    }

    // ================= Ouverture =================

    /**
     * Ouvre la salle d'attente et pose un portail de rassemblement près de l'autel. Chaque échec
     * affiche SA raison (cf. {@link #canOpen}).
     */
    public static boolean open(ServerPlayer opener, ServerLevel level, BlockPos altar,
                               HordeConfigMultiData h) {
        // canOpen has already sent the opener the specific reason before false is returned here.
        if (!canOpen(opener))
            return false;
        phase = Phase.LOBBY;
        // Recording the opening tick starts the 5-minute empty-lobby timeout checked in onTick.
        openedAt = level.m_7654_().m_129921_();
        hordeName = h != null && h.hordeName != null ? h.hordeName : "";
        // Shares the horde config with ConquestRules; stop sets it back to null.
        ConquestRules.horde = h;
        portalDim = level.m_46472_();
        // prepare must run before the portal is built and before anyone enters. It clears old
        // fortress references, draws a new arrival point and builds the isle that enter teleports
        // to. The portal then goes 4 blocks along Z from the altar.
        prepare(level.m_7654_());
        // Portail à 4 blocs de l'autel.
        buildPortal(level, altar.m_7918_(0, 0, 4));
        level.m_5594_(null, altar, SoundEvents.f_11860_, SoundSource.BLOCKS, 1.5f, 1.2f);
        EventFeedPacket.toAll(level.m_7654_(), WSLang.c("conquest.portal_open"),
                "minecraft:ender_eye", 0xFF6FB7FF, true);
        TorlaVelMod.LOGGER.info("[Conquête] Portail ouvert à {} ({}).", altar.m_123344_(),
                level.m_46472_().m_135782_());
        return true;
    }

    /** Mêmes conditions que l'ouverture. */
    public static boolean canLaunch(ServerPlayer p) {
        return canOpen(p);
    }

    /**
     * Ouvre l'Aventure sans portail et y fait entrer directement {@code players}. Vrai si au moins
     * un joueur est entré.
     */
    public static boolean launch(ServerPlayer opener, ServerLevel level, HordeConfigMultiData h,
                                 java.util.List<ServerPlayer> players) {
        if (!canOpen(opener)) {
            return false;
        }
        phase = Phase.LOBBY;
        openedAt = level.m_7654_().m_129921_();
        hordeName = h != null && h.hordeName != null ? h.hordeName : "";
        ConquestRules.horde = h;
        // With no portal dimension, removePortal and isPortal do nothing for this run.
        portalDim = null; // départ immédiat : pas de portail
        prepare(level.m_7654_());
        // Counts only players that enter accepted. A player already inside, already listed, or
        // whose stash failed is skipped.
        int n = 0;
        for (ServerPlayer p : players) {
            if (enter(p)) {
                n++;
            }
        }
        EventFeedPacket.toAll(level.m_7654_(), WSLang.c("conquest.launcher.departed", n),
                "minecraft:ender_eye", 0xFF6FB7FF, true);
        TorlaVelMod.LOGGER.info("[Conquête] Lancée par l'Îlot enchaîné ({} joueur(s)).", n);
        // Even when nobody entered, the lobby stays open with runAt at -1, and onTick closes it
        // after 6000 ticks.
        return n > 0;
    }

    // ================= Départ (commande) =================

    /**
     * Ouvre la salle d'attente si besoin (sans portail) puis y fait entrer {@code players}.
     * Renvoie le nombre de joueurs entrés.
     */
    public static int startFor(MinecraftServer server, List<ServerPlayer> players) {
        // If a run is already active, the players are only added; during RUN, enter places
        // newcomers in WAITING.
        if (!active()) {
            // The first player, if any, receives the refusal message. An empty list passes null,
            // so no one is told.
            if (!canOpen(players.isEmpty()?null:players.get(0)))
                return 0;
            phase = Phase.LOBBY;
            openedAt = server.m_129921_();
            hordeName = "";
            ConquestRules.horde = null;
            portalDim = null;
            prepare(server);
        }
        int n = 0;
        for (ServerPlayer p : players) {
            if (enter(p)) {
                n++;
            }
        }
        return n;
    }

    /** Prépare le monde et l'île de départ (appelé à l'ouverture de la préparation). */
    private static void prepare(MinecraftServer server) {
        // Without the conquest level nothing is reset, so the phase stays LOBBY with no isle.
        ServerLevel level = server.m_129880_(DIM);
        if (level == null) {
            return;
        }
        // Only the fortress references are dropped here; stop erases fortress blocks before it
        // clears this list.
        FORTS.clear();
        moving = false;
        // Point d'arrivée vers une région LOINTAINE, différente à chaque lancement.
        arrival = new BlockPos((RNG.nextInt(400) - 200) * 4096, BRIDGE_Y, 0);
        // The point was just drawn with nextInt(400) - 200, giving -200..199, times 4096. X
        // therefore lies between -819200 and 815104 in 4096-block steps, with Z at 0, so
        // successive runs usually land far apart.
        buildArrival(level);
        // Démarre le choix sur la carte des chemins.
        ConquestMap.startChoice();
    }

    /** Pose la première forteresse. */
    public static boolean firstFortress(MinecraftServer server, String themeId) {
        // Refused while a fortress exists or one is being built, so only the first call after
        // prepare does anything.
        ServerLevel level = server.m_129880_(DIM);
        if (level == null || current() != null || moving) {
            return false;
        }
        // Rank 1, combat type, random seed and objectives, no forced curse. prev is null, so it is
        // placed in front of the arrival isle and the bonus curse roll is skipped.
        ConquestFortress f = newFortress(1, null, themeId, ConquestMap.Type.COMBAT, null, null, null);
        FORTS.add(f);
        moving = true;
        startLoading(server);
        // The build runs over later ticks, and the callback only marks it built and clears moving.
        // The team is not moved here: onTick starts the run in place once the fortress is built
        // and the lobby is ready.
        FortressBuilder.build(level, f.gen, f.origin, () -> {
            f.built = true;
            moving = false;
        });
        return true;
    }

    /**
     * Crée (sans la bâtir) la forteresse de rang {@code n}, placée après {@code prev} ou devant
     * l'île d'arrivée. Graine, objectifs et malédiction sont repris s'ils sont fournis.
     */
    private static ConquestFortress newFortress(int n, ConquestFortress prev, String themeId,
                                                ConquestMap.Type type, Long seedIn,
                                                List<FortressGen.Objective> objIn,
                                                String curseIn) {
        // An unknown or null theme id falls back to a random theme from the full list.
        List<FortressTheme> themes = FortressTheme.all();
        FortressTheme theme = themeId != null ? FortressTheme.byId(themeId) : null;
        if (theme == null) {
            theme = themes.get(RNG.nextInt(themes.size()));
        }
        // Boss fortresses always have one floor; other types ask FortressGen for rank n.
        int floors = type == ConquestMap.Type.BOSS ? 1 : FortressGen.floorsFor(n);
        long seed = seedIn != null ? seedIn : RNG.nextLong();
        // Given objectives are reused only if there is at least one per floor. Otherwise a fresh
        // set is rolled, for example when a save held no readable objective names.
        List<FortressGen.Objective> objs = objIn != null && objIn.size() >= floors
                ? objIn : ConquestRules.objectives(floors, RNG);
        ConquestRooms.install();
        FortressGen gen = new FortressGen(n, theme, seed, objs, floors, type == ConquestMap.Type.BOSS);
        // Le pont de la forteresse est aligné sur BRIDGE_Y.
        int originY = BRIDGE_Y - (gen.bridgeY - 1);
        // originY aligns the bridge on BRIDGE_Y. With gen.bridgeY = 5, originY is 100 - 4 = 96,
        // and local row 4 sits at 96 + 4 = 100.
        BlockPos origin;
        if (prev == null) {
            // The first fortress puts its bridge column at arrival X and starts its bridge 6
            // blocks toward negative Z from the arrival point.
            origin = new BlockPos(arrival.m_123341_() - gen.bridgeX, originY,
                    arrival.m_123343_() - 6 - gen.bridgeZ);
        } else {
            // Bâtie plus loin en X que la précédente.
            int px = prev.origin.m_123341_() + 26 + prev.gen.gw * 24 / 2;
            // Worked example: a previous origin at X 1000 with gw 3 gives px = 1000 + 26 + 3 * 24
            // / 2 = 1062, where the new bridge column lands. Z is the previous origin Z plus 8,
            // shifted by the new bridgeZ.
            origin = new BlockPos(px - gen.bridgeX, originY,
                    prev.origin.m_123343_() + 8 - gen.bridgeZ);
        }
        ConquestFortress f = new ConquestFortress(n, gen, origin);
        f.type = type;
        f.seed = seed;
        f.objectives = objs;
        // A non-null curse argument always wins. An empty string means no curse, and an unknown
        // name is swallowed, leaving curse null.
        if (curseIn != null) {
            if (!curseIn.isEmpty()) {
                try {
                    f.curse = Mutator.valueOf(curseIn);
                } catch (IllegalArgumentException ignored) {
                }
            }
        } else if (type == ConquestMap.Type.CURSED || (prev != null && ConquestBonus.takeCurse())) {
            // Without a saved curse, a CURSED fortress always rolls one of these six mutators.
            // Other fortresses get one only when ConquestBonus.takeCurse returns true, and that
            // call is never made for a fortress without a predecessor.
            Mutator[] curses = {Mutator.FRENZY, Mutator.ARMORED, Mutator.VOLATILE, Mutator.VENOMOUS,
                    Mutator.BRUTES, Mutator.ENRAGED};
            f.curse = curses[RNG.nextInt(curses.length)];
        }
        TorlaVelMod.LOGGER.info("[Conquête] Forteresse {} ({}{}) : thème {}, {} étage(s), grille {}×{}, à {}.",
                n, type, f.curse != null ? ", maudite " + f.curse : "", theme.id, gen.floorsCount,
                gen.gw, gen.gh, origin.m_123344_());
        return f;
    }

    public static ConquestFortress current() {
        // The last entry is the current fortress; earlier entries are corridors still waiting to
        // be erased.
        return FORTS.isEmpty() ? null : FORTS.get(FORTS.size() - 1);
    }

    /** Raccourci : forteresse de combat, avec avance forcée de la carte. */
    public static boolean nextFortress(MinecraftServer server, String themeId) {
        return nextFortress(server, themeId, ConquestMap.Type.COMBAT, true);
    }

    /**
     * Pose la suivante puis avance la CARTE de force ({@code test} n'est pas consulté).
     */
    public static boolean nextFortress(MinecraftServer server, String themeId,
                                       ConquestMap.Type type, boolean test) {
        // The map is forced forward only when the fortress was actually queued.
        boolean ok = nextFortress(server, themeId, type);
        if (ok) {
            ConquestMap.forceAdvance(current());
        }
        return ok;
    }

    /**
     * Pose la forteresse SUIVANTE puis, UNIQUEMENT une fois bâtie, y conduit l'escouade et efface
     * les précédentes.
     */
    public static boolean nextFortress(MinecraftServer server, String themeId,
                                       ConquestMap.Type type) {
        ServerLevel level = server.m_129880_(DIM);
        ConquestFortress cur = current();
        // Refused with no run, no conquest level, before the first fortress exists, or while one
        // is being built, so two builds cannot overlap.
        if (!active() || level == null || cur == null || moving) {
            return false;
        }
        // The rank goes up by one and the fortress is placed after the current one; seed,
        // objectives and curse are all fresh.
        ConquestFortress f = newFortress(cur.n + 1, cur, themeId, type, null, null, null);
        FORTS.add(f);
        moving = true;
        startLoading(server);
        // Order inside the callback matters. The outpost is built at the arrival point, the team
        // is then teleported onto it, and only after that are the previous fortresses erased,
        // sparing the new bridge corridor.
        FortressBuilder.build(level, f.gen, f.origin, () -> {
            f.built = true;
            moving = false;
            // Le bivouac est posé AVANT qu'on y conduise l'équipe.
            ConquestCamp.buildOutpost(level, f.arrivalPoint());
            sendTeamTo(server, f);
            eraseOld(level, f);
        });
        return true;
    }

    /**
     * Ouvre l'écran de chargement chez les joueurs de la dimension et accélère la construction
     * jusqu'à la fin du chargement ({@link #loadingTick}).
     */
    private static void startLoading(MinecraftServer server) {
        // A boost of 3 speeds up the builder while the loading screen shows; loadingTick or onTick
        // set it back to 1.
        loadStart = server.m_129921_();
        loadMaxWork = 0;
        FortressBuilder.boost = 3;
        // The first countdown shown is LOAD_MIN / 20 = 5 seconds.
        sendLoading(server, true, 0f, LOAD_MIN / 20);
    }

    public static boolean loading() {
        return loadStart >= 0;
    }

    /**
     * Met à jour l'écran de chargement ; le ferme une fois le chantier terminé (au moins
     * {@link #LOAD_MIN} ticks) ou au plafond {@link #LOAD_MAX}.
     */
    private static void loadingTick(MinecraftServer server, long now) {
        if (loadStart < 0) {
            return;
        }
        // Remaining work can grow during building, so the largest value seen is kept as the 100 %
        // reference.
        long left = FortressBuilder.remainingWork();
        loadMaxWork = Math.max(loadMaxWork, left);
        long el = now - loadStart;
        boolean workDone = !moving && !FortressBuilder.busy();
        // The screen closes once building has finished and at least 100 ticks have passed, or
        // after 1200 ticks whatever the state. The builder then carries on at boost 1.
        boolean done = (workDone && el >= LOAD_MIN) || el >= LOAD_MAX;
        if (done) {
            loadStart = -1;
            FortressBuilder.boost = 1; // retour à la puissance de croisière, sur le champ
            sendLoading(server, false, 1f, 0);
            return;
        }
        // Updates go out only on ticks divisible by 4, five per second.
        if (now % 4 != 0) {
            return; // ~5 MAJ/s suffisent au HUD
        }
        // Worked example: loadMaxWork 1000, left 400 and el 50 give work 0.6 and time 0.5, so p =
        // min(0.588, 0.5) = 0.5. Work counts for at most 0.98 until finished, and the time term
        // keeps the bar from filling before LOAD_MIN.
        float work = workDone ? 1f
                : loadMaxWork <= 0 ? 0f : 1f - (left / (float) loadMaxWork);
        float time = Math.min(1f, el / (float) LOAD_MIN);
        float p = Math.min(work * 0.98f + (workDone ? 0.02f : 0f), time);
        // Adding 19 rounds up to whole seconds: el 50 gives (100 - 50 + 19) / 20 = 3. Past
        // LOAD_MIN the division gives 0 or less, clamped to 0.
        int sec = (int) Math.max(0, (LOAD_MIN - el + 19) / 20);
        sendLoading(server, true, p, sec);
    }

    private static void sendLoading(MinecraftServer server, boolean show, float progress, int seconds) {
        ServerLevel lvl = server.m_129880_(DIM);
        if (lvl == null) {
            return;
        }
        // Only players currently in the conquest dimension get the packet.
        for (ServerPlayer p : lvl.m_6907_()) {
            NetworkHandler.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> p),
                    new ConquestLoadingPacket(show, progress, seconds));
        }
    }

    /**
     * Efface les forteresses précédentes et l'île d'arrivée, en ÉPARGNANT le pont de la nouvelle
     * forteresse.
     */
    private static void eraseOld(ServerLevel level, ConquestFortress keep) {
        // Removes from the front until keep is first or alone. Each erase spares keep's bridge
        // corridor so the path into the new fortress survives.
        while (FORTS.size() > 1 && FORTS.get(0) != keep) {
            ConquestFortress old = FORTS.remove(0);
            FortressBuilder.erase(level, old.min(), old.max(), keep.bridgeCorridor(), null);
            TorlaVelMod.LOGGER.info("[Conquête] Forteresse {} effacée.", old.n);
        }
        // The arrival area is erased on every call, not only on the first transition.
        eraseArrival(level);
    }

    /**
     * Intègre les joueurs en attente à l'équipe puis conduit les vivants à l'arrivée de la
     * forteresse {@code f}.
     */
    private static void sendTeamTo(MinecraftServer server, ConquestFortress f) {
        ServerLevel level = server.m_129880_(DIM);
        if (level == null) {
            return;
        }
        // Les joueurs en attente rejoignent l'escouade et repassent en survie.
        for (UUID id : new ArrayList<>(WAITING)) {
            // Iterates over a copy because WAITING changes inside the loop. Offline waiting
            // players are dropped rather than kept for the next fortress.
            ServerPlayer p = server.m_6846_().m_11259_(id);
            WAITING.remove(id);
            if (p == null) {
                continue;
            }
            PLAYERS.add(id);
            ConquestLives.join(p);
            ConquestStandards.activate(p);
            // Waiting players were made spectators by enter, so switching to survival here is what
            // lets them play again.
            p.m_143403_(GameType.SURVIVAL);
            p.m_213846_(WSLang.c("conquest.joined_team"));
        }
        // Lives are refreshed after the new members joined, so they are included.
        ConquestLives.newFortress(server);
        EventIsle.leave(level);
        BlockPos spot = f.arrivalPoint();
        for (UUID id : PLAYERS) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            // Dead and offline members are not moved.
            if (p != null && p.m_6084_()) {
                p.m_8999_(level, spot.m_123341_() + 0.5, spot.m_123342_(),
                        spot.m_123343_() + 0.5, 180f, 0f);
                // Clearing the fall distance stops the teleport from causing fall damage.
                p.f_19789_ = 0f;
            }
        }
        for (ServerPlayer p : level.m_6907_()) {
            p.m_213846_(WSLang.c("conquest.fortress_reached", f.n,
                    WSLang.t(f.gen.theme.nameKey), f.gen.floorsCount));
        }
        // ConquestRun starts only after the team is in place; standards then react to reaching
        // rank f.n.
        ConquestRun.begin(server, f);
        ConquestStandards.onReached(server, f.n);
    }

    /** Une forteresse vient d'être CONQUISE : compte, bonus et annonce. */
    static void fortressConquered(MinecraftServer server, ConquestFortress f) {
        // conquered counts fortresses actually cleared and is the score. It differs from the rank
        // f.n, which the team reaches on arrival.
        conquered++;
        ConquestBonus.onConquered(server, f);
        ConquestStandards.onConquered(server, f);
        EventFeedPacket.toAll(server, WSLang.c("conquest.conquered_feed", f.n),
                "minecraft:beacon", 0xFF6FB7FF, true);
        TorlaVelMod.LOGGER.info("[Conquête] Forteresse {} conquise ({} au total).", f.n, conquered);
    }

    // ================= Exposition =================

    /** Ticks écoulés depuis le départ de l'aventure. */
    static long elapsedTicks(MinecraftServer server) {
        // Clamped at 0. On resume, runStart is moved back by the saved elapsed ticks, so this
        // value continues from the save.
        return Math.max(0, server.m_129921_() - runStart);
    }

    static String difficultyId() {
        return difficulty == null ? "normal" : difficulty.id;
    }

    static List<UUID> members() {
        // Returns a copy, so callers cannot change the team.
        return new ArrayList<>(PLAYERS);
    }

    /**
     * ENCAISSE : annonce, enregistre le score, renvoie tout le monde avec la part de cash-out, puis
     * arrête l'aventure.
     */
    public static void cashOut(MinecraftServer server, ServerPlayer who) {
        // Only during RUN and only once: a second cash-out, or one after a game over has begun, is
        // ignored.
        if (phase != Phase.RUN || ending) {
            return;
        }
        ending = true;
        int pct = ConquestRules.cfg().payCashOut;
        ServerLevel level = server.m_129880_(DIM);
        if (level != null) {
            for (ServerPlayer p : level.m_6907_()) {
                p.m_213846_(WSLang.c("conquest.cashout_by", who.m_36316_().getName(), conquered));
            }
        }
        // The score is recorded before anyone leaves, because record lists only players still in
        // PLAYERS and leave removes them.
        record(server, true);
        // Waiting spectators are sent home too, with the same cash-out share.
        Set<UUID> everyone = new HashSet<>(PLAYERS);
        everyone.addAll(WAITING);
        for (UUID id : everyone) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null) {
                leave(p, "conquest.cashed_out", pct);
            }
        }
        // Here leave has emptied PLAYERS and WAITING; stop still goes over anyone left in the
        // dimension, then erases and resets.
        stop(server);
    }

    // ================= Enregistrement du score =================

    /** Fige la chronique et inscrit l'équipe en ligne dans les records. */
    private static void record(MinecraftServer server, boolean cashedOut) {
        // Nothing is recorded if no fortress was ever placed.
        ConquestFortress f = current();
        if (f == null) {
            return;
        }
        StringBuilder names = new StringBuilder();
        List<ServerPlayer> team = new ArrayList<>();
        for (UUID id : PLAYERS) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            // Offline members are left out of both the names and the rewarded team.
            if (p == null) {
                continue;
            }
            team.add(p);
            names.append(names.length() > 0 ? ", " : "").append(p.m_36316_().getName());
            if (cashedOut) {
                PlayerStats.add(p, "conquest_cashouts", 1L);
            }
        }
        // With no online member, the chronicle, nemesis and records are left untouched.
        if (team.isEmpty()) {
            return;
        }
        // At least 1 tick, so a record never stores a zero duration.
        long ticks = Math.max(1, server.m_129921_() - runStart);
        ConquestChronicle.freeze(server, cashedOut, f.n, conquered, ticks);
        ConquestNemesis.remember(server, PLAYERS);
        // rank is what the records table returns for this entry, limited to topSize. 1 shows the
        // record message, any other positive value the rank message, and 0 or less shows nothing.
        int rank = ConquestRecords.get(server).submit(
                new ConquestRecords.Entry(names.toString(), f.n, conquered, ticks, cashedOut),
                ConquestRules.cfg().topSize);
        for (ServerPlayer p : team) {
            p.m_213846_(WSLang.c("conquest.result", f.n, conquered, Endless.formatTime(ticks)));
            if (rank > 0) {
                p.m_213846_(WSLang.c(rank == 1 ? "conquest.record" : "conquest.rank", rank));
            }
        }
    }

    /**
     * Efface les couloirs QUITTÉS dès que chaque joueur vivant est passé sur la forteresse courante,
     * au-delà de l'origine de la précédente.
     */
    private static void eraseBehind(MinecraftServer server) {
        ServerLevel level = server.m_129880_(DIM);
        ConquestFortress cur = current();
        // Skipped while building, before the current fortress is complete, or when only one
        // fortress exists.
        if (level == null || cur == null || !cur.built || FORTS.size() < 2 || moving) {
            return;
        }
        boolean anyone = false;
        for (UUID id : PLAYERS) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            // Dead, spectating, offline or out-of-dimension members neither block nor trigger the
            // erase.
            if (p == null || !p.m_6084_() || p.m_5833_() || !inDim(p)) {
                continue;
            }
            ConquestFortress prev = FORTS.get(FORTS.size() - 2);
            // A member counts as across when inside the current fortress box and at a Z below the
            // previous origin. One member short of that cancels the erase for this pass, which
            // onTick repeats every 40 ticks.
            boolean on = cur.box().m_82390_(p.m_20182_()) && p.m_20189_() < prev.origin.m_123343_();
            if (!on) {
                return;
            }
            anyone = true;
        }
        // At least one counted member is required, so an empty or all-spectator team erases
        // nothing.
        if (!anyone) {
            return;
        }
        // Unlike eraseOld, this removes every older fortress, since the current one is always
        // last.
        while (FORTS.size() > 1) {
            ConquestFortress old = FORTS.remove(0);
            FortressBuilder.erase(level, old.min(), old.max(), cur.bridgeCorridor(), null);
            TorlaVelMod.LOGGER.info("[Conquête] Forteresse {} effacée.", old.n);
        }
        eraseArrival(level);
    }

    private static void eraseArrival(ServerLevel level) {
        // Erases the camp bounds around the arrival point with no spared corridor.
        FortressBuilder.erase(level, ConquestCamp.min(arrival), ConquestCamp.max(arrival), null, null);
    }

    /** Les mods OBLIGATOIRES de l'Aventure, avec le NOM à afficher (dans cet ordre). */
    public static final Map<String, String> REQUIRED_MODS = new LinkedHashMap<>(Map.of());

    static {
        // Insertion order fixes the order in which missing names appear in the error message.
        REQUIRED_MODS.put("irons_spellbooks", "Iron's Spells 'n Spellbooks");
        REQUIRED_MODS.put("dungeons_and_combat", "Dungeons & Combat");
        REQUIRED_MODS.put("cataclysm", "L_Ender's Cataclysm");
    }

    /** Mods requis mais ABSENTS. */
    public static List<String> missingMods() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, String> e : REQUIRED_MODS.entrySet()) {
            // Checks each mod id against the loaded mod list and keeps the display names of
            // missing ones, in map order.
            if (!ModList.get().isLoaded(e.getKey())) {
                out.add(e.getValue());
            }
        }
        return out;
    }

    /** Garde d'ouverture : aucun autre mode en cours + mods requis présents. Notifie si KO. */
    private static boolean canOpen(ServerPlayer p) {
        // Missing mods are checked first, so their message takes priority over the busy message.
        List<String> miss = missingMods();
        if (!miss.isEmpty()) {
            if (p != null) {
                p.m_213846_(WSLang.c("conquest.err.mods", String.join(", ", miss)));
            }
            return false;
        }
        // An active conquest gives conquest.err.active; otherwise a running horde or an active
        // rift gives conquest.err.busy. With a null player the result is the same but nobody is
        // told.
        String why = active() ? "conquest.err.active"
                : HordeManager.get().isRunning() || RiftManager.isActive() ? "conquest.err.busy" : null;
        if (why != null && p != null) {
            p.m_213846_(WSLang.c(why));
        }
        return why == null;
    }

    // ================= Portail de rassemblement (comme le Rift) =================

    private static void buildPortal(ServerLevel level, BlockPos base) {
        // Clearing first means only the latest portal's original blocks are remembered.
        PORTAL.clear();
        BlockState frame = Blocks.f_50723_.m_49966_(); // cadre
        BlockState surface = ModBlocks.RIFT_PORTAL.get().m_49966_();
        // The portal is 5 wide (dx -2..2) and 6 high (dy -1..4) in the X/Y plane, 30 blocks in
        // all. The outer ring is frame, except the three middle bottom blocks, which use a second
        // block. The inner 3 by 4 are the portal surface.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -1; dy <= 4; dy++) {
                BlockPos q = base.m_7918_(dx, dy, 0);
                boolean edge = dx == -2 || dx == 2 || dy == -1 || dy == 4;
                // Each previous state is recorded before it is replaced, so removePortal can
                // restore it.
                PORTAL.put(q.m_7949_(), level.m_8055_(q));
                level.m_7731_(q, edge ? (dy == -1 && Math.abs(dx) < 2
                        ? Blocks.f_50080_.m_49966_() : frame) : surface, 3);
            }
        }
    }

    private static void removePortal(MinecraftServer server) {
        // If the portal dimension is null or not loaded, nothing is restored, but the map is still
        // cleared.
        ServerLevel lvl = portalDim == null ? null : server.m_129880_(portalDim);
        if (lvl != null) {
            for (Map.Entry<BlockPos, BlockState> e : PORTAL.entrySet()) {
                lvl.m_7731_(e.getKey(), e.getValue(), 3);
            }
        }
        PORTAL.clear();
    }

    public static boolean isPortal(Level level, BlockPos pos) {
        // False with no active run, when the run has no portal, in another dimension, or at a
        // position outside the recorded portal.
        return active() && portalDim != null && level.m_46472_() == portalDim && PORTAL.containsKey(pos);
    }

    // ================= Entrée / sortie =================

    /** Entrée différée d'un tick. */
    public static void enterLater(ServerPlayer p) {
        // Only the UUID and server are captured, and the player is looked up again one tick later.
        // A player who logged out, died or is already inside is skipped.
        UUID id = p.m_20148_();
        MinecraftServer server = p.m_20194_();
        DelayedActionScheduler.schedule(server, 1, () -> {
            ServerPlayer q = server.m_6846_().m_11259_(id);
            if (q != null && q.m_6084_() && !inDim(q)) {
                enter(q);
            }
        }, "conquest enter");
    }

    public static boolean enter(ServerPlayer p) {
        MinecraftServer server = p.m_20194_();
        ServerLevel level = server == null ? null : server.m_129880_(DIM);
        // Refused with no active run, no conquest level, or when the player is already inside the
        // dimension.
        if (!active() || level == null || inDim(p)) {
            return false;
        }
        // Déjà dans l'équipe ou en attente.
        if (PLAYERS.contains(p.m_20148_()) || WAITING.contains(p.m_20148_())) {
            return false;
        }
        // The inventory must be stashed before anything is restored or given. If stashing fails
        // the player stays out and is told why.
        if (!ConquestStash.stash(p)) {
            p.m_213846_(WSLang.c("conquest.err.stash"));
            return false;
        }
        // Aventure REPRISE : on restaure l'état sauvegardé du joueur.
        CompoundTag saved = resumeData != null
                && resumeData.m_128469_("players").m_128441_(p.m_20148_().toString())
                ? resumeData.m_128469_("players").m_128469_(p.m_20148_().toString()) : null;
        // Un joueur restauré a déjà fait son choix.
        if (saved != null) {
            // A restored player counts as having picked; a fresh entry removes any old pick, so
            // that player must choose again.
            PICKED.add(p.m_20148_());
        } else {
            PICKED.remove(p.m_20148_());
        }
        if (saved != null) {
            // A resumed player gets the saved inventory, curios, relics, blessings and banner
            // back; a newcomer gets the kit of the chosen profile.
            restorePlayer(p, saved);
        } else {
            ConquestProfile.chosen(p).giveKit(p);
        }
        long now = server.m_129921_();
        // During RUN, a player without a save goes to WAITING, while a saved player rejoins the
        // team directly.
        boolean late = phase == Phase.RUN; // l'Aventure est lancée : nouveau venu = en attente
        if (late && saved == null) {
            WAITING.add(p.m_20148_());
        } else {
            PLAYERS.add(p.m_20148_());
            // The first player added to the team becomes leader, unless resume already loaded one.
            if (leader == null) {
                leader = p.m_20148_();
            }
            if (saved != null) {
                // Lives come from the save instead of a fresh join.
                ConquestLives.setLives(p.m_20148_(), saved.m_128451_("lives"));
                RESUMED.add(p.m_20148_());
            } else {
                ConquestLives.join(p);
            }
            // The first team entry sets the lobby deadline at now + 600 ticks. Later entries do
            // not extend it, and resume sets it beforehand.
            if (runAt < 0) {
                runAt = now + 30 * 20;
            }
        }
        // Choice of spawn point. A restored player during RUN goes to the run's entrance point
        // when ConquestRun has one. Another late player goes to the current fortress's arrival
        // point, but only once more than one fortress exists. Everyone else lands one block above
        // the arrival point.
        ConquestFortress cur = current();
        // Restauré en cours de partie : devant l'entrée ; retardataire : à l'arrivée de la
        // forteresse courante ; sinon : sur l'île d'arrivée.
        BlockPos at = late && saved != null && ConquestRun.entrancePoint() != null
                ? ConquestRun.entrancePoint()
                : late && cur != null && FORTS.size() > 1 ? cur.arrivalPoint()
                : arrival.m_7494_();
        // Teleports facing yaw 180; the fall distance is cleared next so the move causes no
        // damage.
        p.m_8999_(level, at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 180f, 0f);
        p.f_19789_ = 0f;
        PmmoCompat.onEnter(p);
        if (late && saved != null) {
            ConquestStandards.activate(p);
            p.m_213846_(WSLang.c("conquest.session.rejoined"));
        } else if (late) {
            // Arrivée en cours de partie : spectateur jusqu'à la prochaine forteresse.
            p.m_143403_(GameType.SPECTATOR);
            p.m_213846_(WSLang.c("conquest.waiting"));
        } else {
            p.m_213846_(WSLang.c("conquest.entered", 30));
        }
        level.m_5594_(null, p.m_20183_(), SoundEvents.f_12287_, SoundSource.PLAYERS,
                0.5f, 1.2f);
        // Écran des bannières pour les nouveaux venus, une fois posés dans le niveau.
        if (saved == null) {
            // A new player gets the banner screen 10 ticks later, once placed in the level, and
            // only if still in the dimension.
            UUID pid = p.m_20148_();
            DelayedActionScheduler.schedule(server, 10, () -> {
                ServerPlayer q = server.m_6846_().m_11259_(pid);
                if (q != null && inDim(q)) {
                    ConquestStandards.openScreen(q);
                }
            }, "conquest banners");
        }
        TorlaVelMod.LOGGER.info("[Conquête] {} entre ({}).", p.m_36316_().getName(),
                late ? "en attente" : "équipe");
        // True only here, after the teleport; every refusal returns false before any move.
        return true;
    }

    // ================= Île d'arrivée =================

    private static void buildArrival(ServerLevel level) {
        ConquestCamp.buildArrival(level, arrival);
    }

    // ================= Décès / déconnexion =================

    public static void leave(ServerPlayer p, String reasonKey) {
        // The share is the game-over share during RUN, and -1 (no payout, no end items) otherwise.
        leave(p, reasonKey, phase == Phase.RUN ? ConquestRules.cfg().payGameOver : -1);
    }

    /**
     * Sort le joueur de l'aventure et le renvoie chez lui ; {@code pct} &lt; 0 = pas de paiement ni
     * d'objets de fin.
     */
    public static void leave(ServerPlayer p, String reasonKey, int pct) {
        // Membership, lives and the bar are dropped on every call, even when nothing else applies.
        PLAYERS.remove(p.m_20148_());
        WAITING.remove(p.m_20148_());
        ConquestLives.forget(p.m_20148_());
        ConquestRun.dropBar(p);
        // A player without the stash flag, or a dead one, gets no payout or return here. For a
        // dead player, onRespawn calls leave again if the flag is still set.
        if (!ConquestStash.flagged(p) || !p.m_6084_()) {
            return;
        }
        // Payout and removal of run effects happen before ConquestStash.restore brings the stashed
        // inventory back.
        sacrifice(p, pct);
        CompoundTag ret = ConquestStash.restore(p);
        // Lets onTravel pass this one dimension change out of the conquest.
        allowTravel = true;
        try {
            ConquestStash.sendBack(p, ret);
        } finally {
            allowTravel = false;
        }
        PmmoCompat.sync(p);
        if (reasonKey != null) {
            p.m_213846_(WSLang.c(reasonKey));
        }
        // End items come last, once the player is back with their own inventory.
        giveEndItems(p, pct);
    }

    private static void giveEndItems(ServerPlayer p, int pct) {
        // A negative share (lobby, shutdown, saved-session login) means no end items at all.
        if (pct < 0) {
            return;
        }
        // Nemesis items come first, then bonus items scaled by pct.
        List<ItemStack> items = new ArrayList<>(ConquestNemesis.endItems());
        items.addAll(ConquestBonus.endItems(pct));
        for (ItemStack st : items) {
            p.m_213846_(WSLang.c("conquest.end_item", st.m_41613_(), st.m_41786_().getString()));
            // Inventaire plein : l'objet tombe au sol.
            if (!p.m_150109_().m_36054_(st)) {
                p.m_36176_(st, false);
            }
        }
    }

    /** Convertit le butin (si {@code pct} &gt;= 0) puis retire tout ce qui tient à l'aventure. */
    private static void sacrifice(ServerPlayer p, int pct) {
        // A failed loot conversion is logged and does not stop the cleanup below.
        if (pct >= 0) {
            p.m_213846_(WSLang.c("conquest.recap", conquered, ConquestBonus.trophyLine()));
            try {
                ConquestChronicle.deliver(p, ConquestLoot.payout(p, pct));
            } catch (Exception e) {
                TorlaVelMod.LOGGER.error("[Conquête] Conversion du butin de {} en PR impossible : {}",
                        p.m_36316_().getName(), e.toString());
            }
        }
        // This cleanup runs whatever pct is, so blessings, camp chest, bonuses and standards are
        // removed on every exit path through sacrifice.
        RogueUpgradeManager.clearAll(p);
        ConquestCampChest.clear(p);
        ConquestBonus.strip(p);
        ConquestStandards.deactivate(p);
    }

    public static void checkGameOver(MinecraftServer s) {
        // Only during RUN, once, and not for an empty team.
        if (phase != Phase.RUN || ending || PLAYERS.isEmpty()) {
            return;
        }
        for (UUID id : PLAYERS) {
            ServerPlayer p = s.m_6846_().m_11259_(id);
            // A single online member in the dimension who is not down is enough to continue.
            if (p != null && inDim(p) && !ConquestLives.down(id)) {
                return; // quelqu'un peut encore jouer
            }
        }
        // ending is set now, so cash-out and repeated checks are blocked during the 100-tick (5 s)
        // delay before settlement.
        ending = true;
        ServerLevel lvl = s.m_129880_(DIM);
        if (lvl != null) {
            for (ServerPlayer p : lvl.m_6907_()) {
                p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(WSLang.c("conquest.gameover_title")));
                p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                        WSLang.c("conquest.gameover_sub", conquered)));
                p.m_6330_(SoundEvents.f_12556_, SoundSource.MASTER, 0.6f, 0.8f);
            }
        }
        DelayedActionScheduler.schedule(s, 100, () -> {
            // If the run was stopped during the delay, for example by onServerStopping, which
            // settles it itself, the task does nothing.
            if (!active()) {
                return;
            }
            settleGameOver(s);
            stop(s);
        }, "conquest game over");
    }

    /** Records the lost run, then sends everyone home with the game-over share. */
    private static void settleGameOver(MinecraftServer s) {
        // Recording runs first, while members are still in PLAYERS.
        record(s, false);
        int pct = ConquestRules.cfg().payGameOver;
        Set<UUID> all = new HashSet<>(PLAYERS);
        all.addAll(WAITING);
        for (UUID id : all) {
            ServerPlayer p = s.m_6846_().m_11259_(id);
            if (p != null) {
                leave(p, "conquest.game_over", pct);
            }
        }
    }

    // ================= Cycle de vie =================

    /** Arrête l'aventure : renvoie tout le monde, efface le chantier et remet l'état à zéro. */
    public static void stop(MinecraftServer server) {
        // A second call after the reset returns at once.
        if (!active()) {
            return;
        }
        Set<UUID> everyone = new HashSet<>(PLAYERS);
        everyone.addAll(WAITING);
        // The share is none at shutdown, the cash-out share when a running run is stopped, and
        // none from the lobby.
        int pct = shuttingDown ? -1 : phase == Phase.RUN ? ConquestRules.cfg().payCashOut : -1;
        for (UUID id : everyone) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null) {
                leave(p, "conquest.ended", pct);
            }
        }
        ServerLevel level = server.m_129880_(DIM);
        if (level != null) {
            // Iterates a copy because leave sends players out of the dimension. This also catches
            // anyone inside who is in neither set.
            for (ServerPlayer p : new ArrayList<>(level.m_6907_())) {
                leave(p, "conquest.ended", pct);
            }
        }
        removePortal(server);
        // The builder queue is cleared, then every listed fortress area, the arrival isle and the
        // event isles are erased.
        FortressBuilder.clear();
        if (level != null) {
            for (ConquestFortress f : FORTS) {
                FortressBuilder.erase(level, f.min(), f.max(), null, null);
            }
            eraseArrival(level);
            EventIsle.eraseAll(level);
        }
        FORTS.clear();
        moving = false;
        PLAYERS.clear();
        WAITING.clear();
        // Session close : les joueurs repris non revenus sont payés, puis la sauvegarde est vidée.
        if (!shuttingDown && (phase == Phase.RUN || resumeData != null)) {
            // Skipped at shutdown, so the save survives for resume. A lobby that was never a
            // resume has no session to close.
            ConquestSession ses = ConquestSession.get(server);
            if (resumeData != null) {
                // Works on a copy. Players restored this session are removed from it, and the
                // remaining saved players, who never came back, are paid the game-over share
                // before the session is cleared.
                CompoundTag d = resumeData.m_6426_();
                CompoundTag ps = d.m_128469_("players");
                for (UUID id : RESUMED) {
                    ps.m_128473_(id.toString());
                }
                d.m_128365_("players", ps);
                ConquestSession.payAll(server, ses, d, ConquestRules.cfg().payGameOver);
            }
            ses.clear();
        }
        resumeData = null;
        RESUMED.clear();
        // Each module keeps its own run state; all are reset here so nothing carries into the next
        // opening.
        ConquestRun.reset(server);
        ConquestLives.reset();
        ConquestMap.reset();
        ConquestBonus.reset();
        ConquestNemesis.reset();
        ConquestPrisoner.reset();
        ConquestPacts.reset();
        ConquestChronicle.reset();
        ConquestNook.reset();
        ConquestVault.reset();
        ConquestStandards.reset();
        leader = null;
        ConquestRules.horde = null;
        ending = false;
        conquered = 0;
        RiftRelics.resetRun();
        // HordeDifficulty was begun only when the phase reached RUN, so it is cleared only then;
        // the phase itself is reset just after this check.
        if (phase == Phase.RUN) {
            HordeDifficulty.clear();
        }
        difficulty = Difficulty.NORMAL;
        phase = Phase.NONE;
        runAt = -1;
        openedAt = -1;
        PICKED.clear();
        forceAt = -1;
        hordeName = "";
        portalDim = null;
        TorlaVelMod.LOGGER.info("[Conquête] Terminée.");
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent e) {
        // Works once per server tick, at END.
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        // FortressBuilder.tick runs even with no active run. Without a run, a loading screen still
        // marked open is ended and the boost set back to 1.
        FortressBuilder.tick();
        if (!active()) {
            if (loadStart >= 0) {
                loadStart = -1;
                FortressBuilder.boost = 1;
            }
            return;
        }
        MinecraftServer server = e.getServer();
        long now = server.m_129921_();
        // Cadence: the loading screen every tick (sending every 4), corridor erase every 40 ticks
        // (2 s), session save every 600 ticks (30 s) during a run, and lobby logic every 20 ticks
        // (1 s).
        loadingTick(server, now);
        if (now % 40 == 0) {
            eraseBehind(server);
        }
        // Sauvegarde périodique de la session.
        if (now % 600 == 0 && phase == Phase.RUN && !ending) {
            // Not during ending, so a finishing run is not saved over.
            captureSession(server);
        }
        if (now % 20 != 0) {
            return;
        }
        ServerLevel level = server.m_129880_(DIM);
        // Lobby logic runs only once someone has joined the team and runAt is set.
        if (phase == Phase.LOBBY && runAt > 0) {
            // Whole seconds to runAt, clamped at 0.
            long left = Math.max(0, (runAt - now) / 20);
            boolean ready = lobbyReady(now);
            Component bar;
            // A resumed lobby shows the countdown to runAt, then the grace countdown ending 1800
            // ticks past it. A normal lobby shows the pick count, plus the forced-departure
            // seconds once half have picked. A ready lobby asks for a choice or reports
            // construction.
            if (resumeData != null && !ready) {
                bar = left > 0 ? WSLang.c("conquest.lobby_bar", left, PLAYERS.size())
                        : WSLang.c("conquest.lobby_wait",
                        Math.max(0, (runAt + PICK_GRACE_SECONDS * 20L - now) / 20));
            } else if (!ready) {
                bar = forceAt > 0
                        ? WSLang.c("conquest.lobby_force", Math.max(0, (forceAt - now) / 20),
                        pickedCount(), PLAYERS.size())
                        : WSLang.c("conquest.lobby_pick", pickedCount(), PLAYERS.size());
            } else if (current() == null) {
                bar = WSLang.c("conquest.lobby_choose");
            } else {
                bar = WSLang.c("conquest.lobby_building");
            }
            if (level != null) {
                for (ServerPlayer p : level.m_6907_()) {
                    p.m_5661_(bar, true);
                }
            }
            // Prêts sans forteresse : vote de départ (avec rappel toutes les 10 s).
            if (ready && current() == null && !moving) {
                // The start vote opens once; while it stays open, a reminder goes out every 200
                // ticks (10 s).
                if (!ConquestMap.voting()) {
                    ConquestMap.openStartVote(server);
                } else if (now % 200 == 0) {
                    ConquestMap.remindStart(server);
                }
            }
            // Switches to RUN only with a built fortress and no pending build, so the run never
            // starts on an unfinished structure.
            if (ready && current() != null && current().built && !moving) {
                phase = Phase.RUN;
                // A saved difficulty id replaces the current one; an unknown id keeps it.
                if (resumeData != null && resumeData.m_128441_("difficulty")) {
                    Difficulty rd = Difficulty.byId(resumeData.m_128461_("difficulty"));
                    if (rd != null) {
                        difficulty = rd;
                    }
                }
                HordeDifficulty.setPending(difficulty);
                HordeDifficulty.begin(server);
                // Moves the start back by the saved elapsed ticks. A save at 36000 ticks resumed
                // at tick 500000 gives runStart 464000, so timers continue from 30 minutes.
                runStart = now - (resumeData != null ? resumeData.m_128454_("elapsed") : 0L);
                // Chronicle start and nemesis recall run only for fresh runs; resume has already
                // loaded both from the save.
                if (resumeData == null) {
                    ConquestChronicle.start();
                    ConquestNemesis.recall(server, PLAYERS);
                }
                for (UUID id : PLAYERS) {
                    ServerPlayer q = server.m_6846_().m_11259_(id);
                    if (q != null) {
                        ConquestStandards.activate(q);
                    }
                }
                if (current() != null) {
                    ConquestRun.begin(server, current());
                }
                // If the saved fortress had its summit cleared, ConquestRun is told, so the
                // fortress is treated as conquered again.
                if (resumeData != null && resumeData.m_128471_("conqueredHere")) {
                    ConquestRun.resumeConquered(server);
                }
                // A resumed run is saved at once, so the session reflects the restarted state.
                if (resumeData != null) {
                    captureSession(server);
                }
                if (level != null) {
                    for (ServerPlayer p : level.m_6907_()) {
                        p.m_213846_(WSLang.c("conquest.run_started"));
                        p.m_6330_(SoundEvents.f_12355_.m_203334_(), SoundSource.MASTER, 1f, 1f);
                    }
                }
            }
        }
        // Plus personne, ou salle d'attente ouverte depuis 5 min sans aucune entrée.
        if (runAt > 0 && PLAYERS.isEmpty() && WAITING.isEmpty()) {
            // Once someone has entered, an empty team and waiting list stops the run. The branch
            // below closes a lobby nobody entered, 6000 ticks (5 min) after openedAt.
            stop(server);
        } else if (runAt < 0 && openedAt > 0 && now - openedAt > 6000) {
            stop(server);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDrops(LivingDropsEvent e) {
        // At highest priority, cancels drops for players in the dimension or still flagged as
        // stashed, so this event drops nothing of theirs on death.
        if (e.getEntity() instanceof ServerPlayer p && (inDim(p) || ConquestStash.flagged(p))) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onXpDrop(LivingExperienceDropEvent e) {
        // The same rule for experience drops.
        if (e.getEntity() instanceof ServerPlayer p && (inDim(p) || ConquestStash.flagged(p))) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent e) {
        // Lowest priority plus the cancel check let other handlers veto the death first; only a
        // death that goes through removes the player from both sets.
        if (!e.isCanceled() && e.getEntity() instanceof ServerPlayer p && inDim(p)) {
            PLAYERS.remove(p.m_20148_());
            WAITING.remove(p.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        // A respawn that is not the end-portal return sends a flagged player home. The
        // two-argument leave pays the game-over share in RUN and nothing in the lobby.
        if (!e.isEndConquered() && e.getEntity() instanceof ServerPlayer p && ConquestStash.flagged(p)) {
            leave(p, "conquest.died");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !ConquestStash.flagged(p)) {
            return;
        }
        // Computed before the sets change, since it decides both the share and whether to check
        // for game over.
        boolean run = phase == Phase.RUN && (PLAYERS.contains(p.m_20148_()) || WAITING.contains(p.m_20148_()));
        PLAYERS.remove(p.m_20148_());
        WAITING.remove(p.m_20148_());
        ConquestLives.forget(p.m_20148_());
        ConquestRun.dropBar(p);
        // A living player has the run effects removed and the stash restored, without any
        // teleport.
        if (p.m_6084_()) {
            sacrifice(p, run ? ConquestRules.cfg().payGameOver : -1);
            ConquestStash.restore(p);
        }
        if (run) {
            // The team just shrank, so nobody may be left able to play.
            checkGameOver(p.m_20194_());
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // Checked before any change: a player still listed after reconnecting keeps playing and is
        // not sent home below.
        boolean member = PLAYERS.contains(p.m_20148_()) || WAITING.contains(p.m_20148_());
        if (!p.m_6084_()) {
            return;
        }
        MinecraftServer server = p.m_20194_();
        ConquestSession ses = server == null ? null : ConquestSession.get(server);
        boolean inSave = ses != null && ses.present() && ses.player(p.m_20148_()) != null;
        // Revenu d'une session sauvegardée : on met son état à jour avant de le rendre.
        if (ConquestStash.flagged(p) && !member && inSave) {
            // A flagged non-member who has a snapshot in the save has the current run state
            // written back into the session, and into a running resume's data. The player is then
            // sent home without pay, so a later resume restores those items.
            CompoundTag t = savePlayer(p, ses.player(p.m_20148_()));
            ses.putPlayer(p.m_20148_(), t);
            if (resumeData != null) {
                resumeData.m_128469_("players").m_128365_(p.m_20148_().toString(), t);
            }
            leave(p, "conquest.session.saved_login", -1);
        }
        // Reprise en cours qui l'attend : il y rentre une seconde plus tard.
        if (active() && resumeData != null && !member && !RESUMED.contains(p.m_20148_())
                && resumeData.m_128469_("players").m_128441_(p.m_20148_().toString())) {
            // A player listed in the resumed save and not yet restored is scheduled to enter 20
            // ticks later. The handler returns here, so the return paths below do not run.
            UUID id = p.m_20148_();
            DelayedActionScheduler.schedule(server, 20, () -> {
                ServerPlayer q = server.m_6846_().m_11259_(id);
                if (q != null && q.m_6084_() && active() && !inDim(q)) {
                    enter(q);
                }
            }, "conquest rejoin");
            return;
        }
        // Other flagged non-members are sent home with the two-argument share. An unflagged
        // non-member still in the dimension goes to the last recorded return point.
        if (ConquestStash.flagged(p) && !member) {
            leave(p, "conquest.restored_login");
        } else if (inDim(p) && !member) {
            CompoundTag ret = ConquestStash.lastReturn(p);
            allowTravel = true;
            try {
                ConquestStash.sendBack(p, ret);
            } finally {
                allowTravel = false;
            }
        }
        // Reached by every path that did not return early.
        ConquestStash.cleanRestored(p);
    }

    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock e) {
        // Cancels right-clicks on this one block type inside the dimension and shows an action-bar
        // message.
        if (e.getEntity() instanceof ServerPlayer p
                && inDim(p) && e.getLevel().m_8055_(e.getPos()).m_60713_(Blocks.f_50265_)) {
            e.setCanceled(true);
            p.m_5661_(WSLang.c("conquest.no_ender_chest"), true);
        }
    }

    @SubscribeEvent
    public static void onTravel(EntityTravelToDimensionEvent e) {
        // For flagged players, leaving the conquest dimension is cancelled unless allowTravel was
        // raised around a sendBack call.
        if (!allowTravel && e.getEntity() instanceof ServerPlayer p && inDim(p) && e.getDimension() != DIM
                && ConquestStash.flagged(p)) {
            e.setCanceled(true);
            p.m_5661_(WSLang.c("conquest.no_exit"), true);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent e) {
        // A live run is saved before shutdown.
        if (phase == Phase.RUN && !ending) {
            captureSession(e.getServer());
        }
        // A game over still waiting on its delayed task is recorded and paid the game-over share
        // here, and its session closed, as that task would have done.
        boolean gameOver = phase == Phase.RUN && ending;
        // Settles a game over still waiting on its delayed task: it records the run and pays the
        // game-over share.
        if (gameOver) {
            settleGameOver(e.getServer());
        }
        // Arrêt du serveur : la session est conservée pour une reprise, sans paiement.
        shuttingDown = !gameOver && (phase == Phase.RUN || resumeData != null);
        // shuttingDown is true only for a live or resumed run without a settled game over. Then
        // stop pays nothing and keeps the session; otherwise stop runs as usual and closes it.
        try {
            stop(e.getServer());
        } finally {
            // Lowers the flag even if stop throws.
            shuttingDown = false;
        }
    }

    // ================= Session (sauvegarde / reprise) =================

    /** Instantané d'un joueur pour la session, par-dessus {@code old}. */
    private static CompoundTag savePlayer(ServerPlayer p, CompoundTag old) {
        // Starts from a copy of the previous snapshot, so keys not written below keep their old
        // values, e.g. lives or banner for a non-member.
        CompoundTag t = old != null ? old.m_6426_() : new CompoundTag();
        t.m_128365_("inv", p.m_150109_().m_36026_(new ListTag()));
        ListTag curios = ConquestStash.curiosSnapshot(p);
        if (curios != null) {
            t.m_128365_("curios", curios);
        }
        if (p.getPersistentData().m_128441_("ws_relic_equip")) {
            t.m_128365_("relics", p.getPersistentData().m_128423_("ws_relic_equip").m_6426_());
        }
        CompoundTag bless = new CompoundTag();
        for (Map.Entry<String, Integer> en : RogueUpgradeManager.levels(p).entrySet()) {
            bless.m_128405_(en.getKey(), en.getValue());
        }
        t.m_128365_("bless", bless);
        // Run-specific values (lives, banner, standards state) are written only for active team
        // members.
        if (active() && PLAYERS.contains(p.m_20148_())) {
            t.m_128405_("lives", ConquestLives.lives(p.m_20148_()));
            ConquestBanner b = ConquestStandards.bannerOf(p);
            t.m_128359_("banner", (b != null ? b : ConquestProfile.chosen(p)).id);
            int[] st = ConquestStandards.state(p.m_20148_());
            // Indexes 0, 1 and 2 of the standards state are stored as relief, survivor (true when
            // 1) and campaign; restorePlayer reads the same keys.
            t.m_128405_("relief", st[0]);
            t.m_128379_("survivor", st[1] == 1);
            t.m_128405_("campaign", st[2]);
        }
        return t;
    }

    /** Réinjecte l'instantané {@code t} d'un joueur repris. */
    private static void restorePlayer(ServerPlayer p, CompoundTag t) {
        // The inventory is replaced from the save; curios and relics are restored only when their
        // keys exist.
        p.m_150109_().m_36035_(t.m_128437_("inv", 10));
        if (t.m_128441_("curios")) {
            ConquestStash.curiosRestore(p, t.m_128437_("curios", 10));
        }
        if (t.m_128441_("relics")) {
            p.getPersistentData().m_128365_("ws_relic_equip", t.m_128423_("relics").m_6426_());
        }
        CompoundTag bless = t.m_128469_("bless");
        // Each saved blessing level is set first, then reapplyAll applies them together.
        for (String id : bless.m_128431_()) {
            RogueUpgradeManager.setLevel(p, id, bless.m_128451_(id));
        }
        RogueUpgradeManager.reapplyAll(p);
        if (t.m_128441_("banner")) {
            ConquestProfile.choose(p, ConquestBanner.byId(t.m_128461_("banner")));
        }
        ConquestStandards.resumeState(p.m_20148_(), t.m_128451_("relief"), t.m_128471_("survivor"),
                t.m_128451_("campaign"));
        p.m_150109_().m_6596_();
        p.f_36095_.m_38946_();
    }

    /** Sauvegarde l'aventure en cours (forteresse courante, modules, joueurs). */
    static void captureSession(MinecraftServer server) {
        ConquestFortress f = current();
        // Saves only during RUN with a fortress in place.
        if (f == null || phase != Phase.RUN) {
            return;
        }
        ConquestSession ses = ConquestSession.get(server);
        // The previous save is read so that absent players keep their snapshot.
        CompoundTag old = ses.present() ? ses.copy() : new CompoundTag();
        CompoundTag d = new CompoundTag();
        // An empty horde name is written as "-"; resume maps it back.
        d.m_128359_("horde", hordeName != null && !hordeName.isEmpty() ? hordeName : "-");
        d.m_128359_("difficulty", difficulty.id);
        d.m_128405_("n", f.n);
        d.m_128359_("type", f.type.name());
        d.m_128359_("theme", f.gen.theme.id);
        d.m_128356_("seed", f.seed);
        StringBuilder objectives = new StringBuilder();
        if (f.objectives != null) {
            for (FortressGen.Objective o : f.objectives) {
                // Objective names are joined with commas; resume splits on commas and skips names
                // it cannot parse.
                objectives.append(objectives.length() > 0 ? "," : "").append(o.name());
            }
        }
        d.m_128359_("objectives", objectives.toString());
        d.m_128359_("curse", f.curse == null ? "" : f.curse.name());
        d.m_128405_("conquered", conquered);
        // True only when no build is pending, ConquestRun's fortress is this one and its summit is
        // cleared; onTick replays it through resumeConquered.
        d.m_128379_("conqueredHere", !moving && ConquestRun.fortress() == f && ConquestRun.summitCleared());
        // Elapsed run ticks, clamped at 0; onTick subtracts them from the tick count on resume to
        // rebuild runStart.
        d.m_128356_("elapsed", Math.max(0, server.m_129921_() - runStart));
        if (leader != null) {
            d.m_128359_("leader", leader.toString());
        }
        d.m_128365_("map", ConquestMap.save());
        d.m_128365_("bonus", ConquestBonus.save());
        d.m_128365_("nemesis", ConquestNemesis.save());
        d.m_128365_("prisoner", ConquestPrisoner.save());
        d.m_128365_("pacts", ConquestPacts.save());
        d.m_128365_("chronicle", ConquestChronicle.save());
        d.m_128365_("nook", ConquestNook.save());
        // Les joueurs absents gardent leur instantané précédent.
        CompoundTag oldPlayers = old.m_128469_("players");
        CompoundTag players = new CompoundTag();
        for (String k : oldPlayers.m_128431_()) {
            players.m_128365_(k, oldPlayers.m_128469_(k));
        }
        // Online members overwrite their entry, offline members keep the copy made above, and
        // waiting players are not saved.
        for (UUID id : PLAYERS) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null) {
                players.m_128365_(id.toString(), savePlayer(p, oldPlayers.m_128469_(id.toString())));
            }
        }
        d.m_128365_("players", players);
        ses.set(d);
    }

    /** Reprend l'aventure sauvegardée : rebâtit sa forteresse et y fait entrer les joueurs en ligne. */
    public static boolean resume(MinecraftServer server, ServerPlayer starter) {
        ConquestSession ses = ConquestSession.get(server);
        // Without a save, the starter is told and nothing changes.
        if (!ses.present()) {
            if (starter != null) {
                starter.m_213846_(WSLang.c("conquest.session.none"));
            }
            return false;
        }
        if (!canOpen(starter)) {
            return false;
        }
        ServerLevel level = server.m_129880_(DIM);
        if (level == null) {
            return false;
        }
        CompoundTag d = ses.copy();
        // The horde is looked up by its saved name; the result goes to ConquestRules as is.
        HordeConfigMultiData h = TorlaVelMod.getConfig().findHorde(d.m_128461_("horde"));
        phase = Phase.LOBBY;
        openedAt = server.m_129921_();
        hordeName = d.m_128461_("horde").equals("-") ? "" : d.m_128461_("horde");
        ConquestRules.horde = h;
        portalDim = null;
        // Setting resumeData switches enter, lobbyReady, onTick and stop to their resume
        // behaviour.
        resumeData = d;
        RESUMED.clear();
        conquered = d.m_128451_("conquered");
        // A malformed leader string leaves leader null, and the first entered player becomes
        // leader.
        try {
            leader = d.m_128441_("leader") ? UUID.fromString(d.m_128461_("leader")) : null;
        } catch (IllegalArgumentException ex) {
            leader = null;
        }
        ConquestBonus.load(d.m_128469_("bonus"));
        ConquestNemesis.load(d.m_128469_("nemesis"));
        ConquestPrisoner.load(d.m_128469_("prisoner"));
        ConquestPacts.load(d.m_128469_("pacts"));
        ConquestChronicle.load(d.m_128469_("chronicle"));
        ConquestNook.load(d.m_128469_("nook"));
        FORTS.clear();
        moving = false;
        // A new arrival point and isle, as in prepare, but without restarting the map choice,
        // since the saved map loads below.
        arrival = new BlockPos((RNG.nextInt(400) - 200) * 4096, BRIDGE_Y, 0);
        buildArrival(level);
        ConquestMap.Type type;
        try {
            // An unknown type name falls back to COMBAT.
            type = ConquestMap.Type.valueOf(d.m_128461_("type"));
        } catch (IllegalArgumentException ex) {
            type = ConquestMap.Type.COMBAT;
        }
        List<FortressGen.Objective> objs = new ArrayList<>();
        // An empty saved string splits into one empty name, which valueOf rejects. objs stays
        // empty and newFortress rolls fresh objectives.
        for (String o : d.m_128461_("objectives").split(",")) {
            try {
                objs.add(FortressGen.Objective.valueOf(o));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Rank is at least 1, and prev null places the fortress in front of the new arrival isle.
        // The saved seed, objectives and curse rebuild the same fortress.
        ConquestFortress f = newFortress(Math.max(1, d.m_128451_("n")), null, d.m_128461_("theme"), type,
                d.m_128454_("seed"), objs, d.m_128461_("curse"));
        FORTS.add(f);
        // If the saved map cannot be loaded, a new map starts from this fortress's theme.
        if (!ConquestMap.load(d.m_128469_("map"))) {
            ConquestMap.start(f.gen.theme.id);
        }
        // Only marks the fortress built. There is no loading screen or team move here; onTick
        // starts the run once the lobby is ready.
        FortressBuilder.build(level, f.gen, f.origin, () -> f.built = true);
        // The lobby deadline is 200 ticks (10 s) away; with the 1800-tick grace, undecided players
        // are left behind at most 100 s from now.
        runAt = server.m_129921_() + 200;
        int n = 0;
        // Iterates a copy because enter teleports players. Only players with a saved snapshot
        // enter, and enter restores that snapshot.
        for (ServerPlayer p : new ArrayList<>(server.m_6846_().m_11314_())) {
            if (ses.player(p.m_20148_()) != null && enter(p)) {
                n++;
            }
        }
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            p.m_213846_(WSLang.c("conquest.session.resumed", f.n, n));
        }
        TorlaVelMod.LOGGER.info("[Conquête] Reprise : forteresse {} ({}), {} joueur(s).",
                f.n, type, n);
        return true;
    }

    public static List<Component> status(MinecraftServer server) {
        List<Component> out = new ArrayList<>();
        // Shows the phase, the team and waiting counts, and "-" when there is no horde name.
        out.add(WSLang.c("conquest.status", phase.name(), PLAYERS.size(), WAITING.size(),
                hordeName.isEmpty() ? "-" : hordeName));
        // The pending list from ConquestStash is added only when it is not empty.
        List<String> pending = ConquestStash.pending(server);
        if (!pending.isEmpty()) {
            out.add(WSLang.c("conquest.status_pending", String.join(", ", pending)));
        }
        return out;
    }
}
